package co.mellavo.crux_sdk_android.safemode

/**
 * Results of SafeModePlugin's update check, and the notice before it restarts the app.
 */
interface SafeModeCallback {
    fun onUpdateAvailable()

    fun onNoUpdateAvailable()

    fun onTriggerPause()
}
