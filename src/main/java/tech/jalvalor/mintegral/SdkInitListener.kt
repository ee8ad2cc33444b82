/*
 * Reacts to the SDK's initialization result. Success sets the shared flag and runs each registered
 * init callback. Failure reports an SSP exception only once the retry count reaches 5.
 */
package tech.jalvalor.mintegral

import app.ads.MintegralAdapterState
import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.s5.ZZS5

internal class SdkInitListener(
    private val initialized: AtomicBoolean,
    private val retryCount: Int,
    private val appKey: String,
    private val adapter: ZZS5,
) : SDKInitStatusListener {
    override fun onInitSuccess() {
        initialized.set(true)
        // Run every callback that was waiting for the SDK to initialize
        MintegralAdapterState.initCallbacks.map { it() }
    }

    override fun onInitFail(errorMsg: String) {
        // With retryCount 4 nothing is reported; with 5 or more, the error message, keys and retry
        // count are sent.
        if (retryCount >= 5) {
            val log =
                "init:errorMessage=$errorMsg&appKey=$appKey&pubKey=${MintegralAdapterState.appId}&retryAttempt=$retryCount"

            CrackleAdManager.reportSspException(log, "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0")
        }
    }
}
