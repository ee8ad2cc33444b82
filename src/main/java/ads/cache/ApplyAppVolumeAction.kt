package ads.cache

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Notifies the SDK that an SSP was initialized and applies the configured app volume to it when not 1.0.
 */
public class ApplyAppVolumeAction(
    private val context: Context,
    private val sspEntry: Pair<String, SSP>,
) : () -> Unit {
    override fun invoke() {
        // The SDK is notified before any volume is applied.
        CrackleSdk.onSspInitialized(context, sspEntry.second)
        // A volume of 1.0 is treated as the default, so setAppVolume is skipped for it.
        if (CrackleConfig.config.appVolume != 1.0) {
            sspEntry.second.setAppVolume(context, CrackleConfig.config.appVolume)
        }
    }
}
