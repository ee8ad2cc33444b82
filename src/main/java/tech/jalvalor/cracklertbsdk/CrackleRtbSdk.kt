package tech.jalvalor.cracklertbsdk

import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import bidding.BidState
import com.iab.omid.library.crackletech.Omid
import bidding.collectDeviceInfo
import device.info.populateDeviceExtensions
import device.info.populateUserSettings
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions

/**
 * The RTB SDK. [init] reads the app and the device (signals, settings, advertising id) that every
 * bid request carries; ads load only once it has finished. Set [pubId], [coppa] and [testMode]
 * before.
 */
@Keep
object CrackleRtbSdk {
    /** The publisher's id with the bid server. */
    @JvmStatic
    var pubId: String = ""

    /** 1 when the user is a child (COPPA). */
    val coppa = AtomicInteger(0)

    /** 1 asks the bid server for test ads. */
    val testMode = AtomicInteger(0)

    val isInitialized = AtomicBoolean(false)
    val isSdkInitialized get() = isInitialized

    @JvmStatic
    fun init(context: Context, onInitialized: Runnable) {
        val appContext = context.applicationContext ?: context
        AdSessionStore.packageName.set(appContext.packageName)
        AdSessionStore.crackleId.set(pubId)
        val packageInfo = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0) }.getOrNull()
        BidState.app = App(
            id = pubId,
            bundle = appContext.packageName,
            name = appContext.applicationInfo.loadLabel(appContext.packageManager).toString(),
            ver = packageInfo?.versionName.orEmpty(),
            publisher = pubId,
        )
        // Viewability of the ads is measured with the OM SDK.
        runCatching { Omid.activate(appContext) }
        BidState.deviceExtensions = DeviceExtensions()
        populateDeviceExtensions(appContext)
        populateUserSettings(appContext)
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            collectDeviceInfo(appContext) {
                isInitialized.set(true)
                onInitialized.run()
            }
        }
    }
}
