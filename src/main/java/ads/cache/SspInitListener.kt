package ads.cache

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ssp.SSP

/** Runs when an adapter finished its init: the adapter joins the ready ones. */
internal class SspInitListener(
    private val context: Context,
    private val ssp: SSP,
) : () -> Unit {
    override fun invoke() = CrackleSdk.onSspInitialized(context, ssp)
}
