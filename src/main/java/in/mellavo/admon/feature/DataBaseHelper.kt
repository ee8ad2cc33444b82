/*
 * Keeps one shared handle to a key-value settings store and a SQL database, both built by platform
 * factory functions, and adds a missing column to an older schema once. The instance getter keeps
 * rebuilding the helper until both stores exist. The settings accessors go through instance and
 * quietly do nothing while it is not ready; the file and truncate helpers call the platform layer
 * directly.
 */
package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import com.russhwolf.settings.Settings

/**
 * Obtained through instance. Construction opens the settings store and the database, and runs
 * the one-time column migration.
 */
class DataBaseHelper {
    /**
     * Set only when createDriver returns a driver; reading it while unset throws, so check
     * isInitialized first.
     */
    lateinit var database: MainAppDatabase
    /**
     * Left unset when createSettings returns null, and then runMigrationFixes skips all its work.
     */
    lateinit var primitiveSettings: Settings
    private var driver: SqlDriver? = null
    var isInitialized: Boolean = false

    init {
        try {
            val settings = createSettings()
            if (settings != null) {
                primitiveSettings = settings
            }
            // The driver is built even if settings failed. In that case isInitialized stays false
            // and the next instance call constructs a fresh helper.
            driver = createDriver()
            val sqlDriver = driver
            if (sqlDriver != null) {
                database = MainAppDatabase(sqlDriver)
                // A migration failure is logged, but the helper still counts as initialized.
                try {
                    runMigrationFixes(sqlDriver)
                } catch (e: Exception) {
                    Logger.e("Feature:", "HistoricalClient: DataBaseHelper failed to run Migration Fix", e)
                }
            }
            // True only when both the settings and the database were created, so a helper made
            // before the activity was set is rebuilt by instance.
            isInitialized = this::primitiveSettings.isInitialized && this::database.isInitialized
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: DataBaseHelper initialization", e)
        }
    }

    /** Adds the multiplier column to ImpressionLevelData once and remembers it in the settings */
    private fun runMigrationFixes(sqlDriver: SqlDriver) {
        if (this::primitiveSettings.isInitialized) {
            // A missing flag reads as false, so a store that never recorded the migration attempts
            // it.
            val migrationApplied = primitiveSettings.getBooleanOrNull("migration_column_addition") ?: false
            if (migrationApplied) {
                Logger.d("Feature:", "DataBaseHelper: migration is already applied for multiplier column")
                return
            }
        }
        if (this::primitiveSettings.isInitialized) {
            // When calendarDay is 0, the flag is recorded and the table is not altered.
            if (AdmonMediation.instance.applicationData.calendarDay == 0) {
                Logger.d(
                    "Feature:",
                    "DataBaseHelper: Fresh install detected, skipping migration (schema already has column)"
                )
                primitiveSettings.putBoolean("migration_column_addition", true)
                return
            }
            try {
                sqlDriver.execute(
                    null,
                    "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0",
                    0
                )
                Logger.d("Feature:", "DataBaseHelper: Added missing multiplier column")
            } catch (e: Exception) {
                // The flag below is set even when the statement fails, so the ALTER is tried at
                // most once per settings store.
                Logger.e("Feature:", "DataBaseHelper: column already exists", e)
            }
            primitiveSettings.putBoolean("migration_column_addition", true)
        }
    }

    companion object {
        private var created: DataBaseHelper? = null

        /**
         * Created on first use and reused once initialized, so every caller shares one settings
         * store and one database.
         */
        val instance: DataBaseHelper
            /**
             * Concurrent callers are serialized. A helper that is not initialized is replaced on
             * every call, so each call made while no activity is set constructs again.
             */
            @Synchronized get() {
                if (created?.isInitialized != true) created = DataBaseHelper()
                return created!!
            }

        /**
         * Returns false on any exception instead of throwing.
         */
        fun saveToFile(fileName: String, content: String): Boolean {
            return try {
                saveToFileNative(fileName, content)
            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "HistoricalClient: saveToFile: Exception: fileName:$fileName, Exception: $e",
                    e
                )
                false
            }
        }

        /**
         * Null covers both a missing file and a failed read.
         */
        fun getFromFile(fileName: String): String? {
            return try {
                getFromFileNative(fileName)
            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "HistoricalClient: getFromFile: Exception: fileName:$fileName, Exception: $e",
                    e
                )
                null
            }
        }

        fun saveToSettings(store: String, value: String) {
            try {
                val helper = instance
                // Reading instance may construct the helper; while it is not ready the value is
                // dropped without a log.
                if (!helper.isInitialized) {
                    return
                }
                helper.primitiveSettings.putString(store, value)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToSettings: Exception: store:$store, data:$value", e)
            }
        }

        /**
         * Null when the key is absent, the helper is not ready, or the read throws.
         */
        fun getFromSettings(store: String) : String? {
            try {
                val helper = instance
                if (!helper.isInitialized) {
                    return null
                }
                return helper.primitiveSettings.getStringOrNull(store)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromSettings: Exception: store:$store", e)
                return null
            }
        }

        /**
         * Deletes the database file through the platform layer; does nothing when no activity is
         * set.
         */
        fun truncateDatabase() {
            truncateDatabaseNative()
        }
    }
}
