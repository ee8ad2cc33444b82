package app.scripts

import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.utility.DraraTixProperties

/** The running controller, for the parts that the core script or Android reach without one. */
object SdkSingleton {
    @JvmStatic
    var controller: DraraTixController? = null

    /** Whether the core script talks to the ad service over TLS (the scheme of its base URL). */
    val security: Boolean get() = DraraTixProperties.baseUrl.startsWith("https:")
}
