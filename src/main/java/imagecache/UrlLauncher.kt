package imagecache

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.draratix.android.sdk.utility.DraraTixLog

/** Opens a URL in the app that handles it (store, browser, dialer...). */
object UrlLauncher {
    /** Returns whether an app took the URL. */
    fun open(context: Context, url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        DraraTixLog.d("UrlLauncher", "No app for $url")
        false
    }
}
