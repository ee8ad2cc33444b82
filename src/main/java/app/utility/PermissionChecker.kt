/*
 * Tells whether this process, or the process calling into it over IPC, holds a given Android
 * permission.
 */
package app.utility

import android.content.Context
import android.content.pm.PackageManager

object PermissionChecker {
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
