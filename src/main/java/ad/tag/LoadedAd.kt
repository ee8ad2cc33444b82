/*
 * Bundles a rendered ad's WebView with its metadata and config, as carried by AdEvent.AdLoaded.
 */
package ad.tag

import android.webkit.WebView

data class LoadedAd(
    val view: WebView,
    val metadata: AdMetadata,
    val config: AdConfig
)
