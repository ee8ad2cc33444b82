/*
 * Supplies the Android side of DataBaseHelper: a SQLite driver, a SharedPreferences-backed
 * settings store, and plain text files in the app's internal files directory. Every function takes
 * its Context from the activity in AdmonMediationSettings and returns null, false or nothing while
 * that activity is unset.
 */
package `in`.mellavo.admon.feature

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.cash.sqldelight.db.SqlDriver
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.MainAppDatabase
import java.io.File
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

internal fun createDriver(): SqlDriver? {
    val context = AdmonMediationSettings.instance.activity ?: return null
    // truncateDatabaseNative deletes this same file name. On a new file, the driver creates the
    // tables from MainAppDatabase.Schema.
    return AndroidSqliteDriver(MainAppDatabase.Schema, context, "admonData.db")
}

internal fun createSettings(): Settings? {
    val context = AdmonMediationSettings.instance.activity ?: return null
    val sharedPreferences = context.getSharedPreferences("admon", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(sharedPreferences)
}

internal fun getFromFileNative(fileName: String): String? {
    return try {
        val context = AdmonMediationSettings.instance.activity ?: return null
        val file = File(context.filesDir, fileName)
        if (file.exists()) {
            file.readText()
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

internal fun saveToFileNative(fileName: String, content: String): Boolean {
    return try {
        val context = AdmonMediationSettings.instance.activity ?: return false
        val file = File(context.filesDir, fileName)
        // Overwrites any earlier content of the file.
        file.writeText(content)
        true
    } catch (e: Exception) {
        false
    }
}

internal fun truncateDatabaseNative() {
    val context = AdmonMediationSettings.instance.activity ?: return
    context.deleteDatabase("admonData.db")
}
