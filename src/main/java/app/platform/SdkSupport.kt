package app.platform

import android.os.Build

object SdkSupport {
    /** The SDK needs Android 9 (API 28) or newer. */
    fun isOldOs(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
}
