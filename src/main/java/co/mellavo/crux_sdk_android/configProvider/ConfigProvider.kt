/*
 * Gives one lazily created ConfigProvider whose SDKConfig receives the companion's GlobalSettings
 * during construction, so initialiseSDKConfig must run before instance is first read; later calls
 * do not update the existing config.
 */
package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.utils.UtilLogger

class ConfigProvider {
    companion object {

        var g: GlobalSettings? = null
        var Log : UtilLogger = UtilLogger()
        private lateinit var shared: ConfigProvider
        val instance: ConfigProvider
            get() {
                // Locking on the companion keeps racing threads from building two instances.
                return synchronized(this) {
                    if (!::shared.isInitialized) {
                        shared = ConfigProvider()
                    }
                    shared
                }
            }
        
        fun initialiseSDKConfig(g: GlobalSettings) {
            ConfigProvider.g = g
            Log.info(descriptionLine = "initialiseSDKConfig Done")
        }
    }

    var config : SDKConfig = SDKConfig(null)

    init {
        if(g == null) {
            Log.error(descriptionLine = "You must call initialiseSDKConfig before accessing ConfigProvider.shared")
        } else {
            config.g = g!!
        }
    }
}
