/*
 * Holds one shared key-value settings store and one database, both built by the platform
 * createSettings and createDriver functions when an instance is constructed. Companion functions
 * go through getInstance, which rebuilds the holder until both parts exist, so initialization is
 * retried on later calls if it failed. Settings reads and writes return null or do nothing while
 * uninitialized. Settings and file failures are logged through the mediation config instead of
 * thrown, and the file and database-reset calls pass straight to the platform functions.
 */
package `in`.mellavo.admon.features

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase

import j.d_2

import r5.b_2

class DataBaseHelper {

    /**
     * True only when init created both the settings store and the database; getInstance uses it to
     * decide whether to rebuild.
     */
    var isInitialized = false

    lateinit var primitiveSettings: b_2
    private var driver: d_2? = null
    lateinit var database: MainAppDatabase

    companion object {

        private var instance: DataBaseHelper? = null

        /**
         * Created on first call and reused once initialized, so every caller shares one settings
         * store and one database.
         */
        fun getInstance(): DataBaseHelper {
            // Example: if the context was null on the first call, isInitialized stays false, so
            // the next call builds a fresh helper instead of returning the incomplete one.
            if (instance == null || !instance!!.isInitialized)
                instance = DataBaseHelper()

            return instance!!
        }

        fun saveToSettings(store: String, value: String) {
            try {
                val instance = getInstance()
                if (!instance.isInitialized)
                    return

                instance.primitiveSettings.putString(store, value)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception(
                        "mediation log: adsSdk: saveToSettings: Exception: store:$store, data:$value" +
                                " Exception: $e", e
                    )
                )
            }
        }

        fun getFromSettings(store: String): String? {
            try {
                val instance = getInstance()
                if (!instance.isInitialized)
                    return null

                // A missing key gives an empty string, so null from here means only an
                // uninitialized helper or a caught exception.
                return instance.primitiveSettings.getStringOrNull(store) ?: ""
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception(
                        "mediation log: adsSdk: getFromSettings: Exception: store:$store, Exception: $e",
                        e
                    )
                )
            }
            return null
        }

        fun truncateDatabase() {
            truncateDatabaseNative()
        }

        fun saveToFile(fileName: String, content: String): Boolean {
            return try {
                saveToFileNative(fileName, content)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception(
                        "mediation log: adsSdk: saveToFile: Exception: fileName:$fileName, Exception: $e",
                        e
                    )
                )
                false
            }
        }

        fun getFromFile(fileName: String): String? {
            return try {
                getFromFileNative(fileName)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception(
                        "mediation log: adsSdk: getFromFile: Exception: fileName:$fileName, Exception: $e",
                        e
                    )
                )
                null
            }
        }
    }

    init {
        try {
            // Each part is assigned only when its factory returns non-null; otherwise the lateinit
            // property stays unset.
            createSettings()?.let { primitiveSettings = it }
            driver = createDriver()
            driver?.let { database = MainAppDatabase.invoke(driver = it) }
            // Checking the property references avoids reading an unset lateinit field, which would
            // throw.
            isInitialized = ::primitiveSettings.isInitialized && ::database.isInitialized
        } catch (e: Exception) {
            // A failure here leaves isInitialized false, so getInstance constructs a new helper on
            // the next call.
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
