/*
 * Android implementations of the storage hooks, each taking the app context from AndroidData and
 * returning null or false, or doing nothing, when it is absent. Files live in the app's private
 * files directory, settings in the private SharedPreferences file "admon", and the database in
 * "admonData.db", which the driver opens and truncateDatabaseNative deletes.
 */
package `in`.mellavo.admon.features

import android.content.Context

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.MainAppDatabase

import j.d_2

import java.io.File

import r5.b_2
import r5.e_2

actual fun getFromFileNative(fileName: String): String? {
    return try {
        val context = AndroidData.context ?: return null
        val file = File(context.filesDir, fileName)
        // A missing file reads as null, the same as a failure, so callers cannot tell the two
        // apart.
        if (file.exists()) file.readText() else null
    } catch (ignored: Exception) {
        null
    }
}

actual fun saveToFileNative(fileName: String, content: String): Boolean {
    return try {
        val context = AndroidData.context ?: return false
        val file = File(context.filesDir, fileName)
        // writeText replaces any existing content instead of appending.
        file.writeText(content)
        true
    } catch (ignored: Exception) {
        false
    }
}

actual fun truncateDatabaseNative() {
    val context = AndroidData.context ?: return
    // This name must match the one given to the driver in createDriver.
    context.deleteDatabase("admonData.db")
}

actual fun createSettings(): b_2? {
    val context = AndroidData.context ?: return null
    return e_2(
        context.getSharedPreferences(
            "admon",
            Context.MODE_PRIVATE
        )
    )
}

actual fun createDriver(): d_2? {
    val context = AndroidData.context ?: return null
    return AndroidSqliteDriver(schema = MainAppDatabase.Companion.schema, context =
    context, name = "admonData.db")

}
