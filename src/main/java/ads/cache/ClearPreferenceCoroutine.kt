/*
 * Removes the entry under SdkStorage.inAppSspKey from the given mutable preferences and leaves
 * every other entry as it is.
 */
package ads.cache

import androidx.datastore.preferences.core.MutablePreferences

object ClearPreferenceCoroutine {
    suspend fun clearPreference(preferences: MutablePreferences) {
        preferences.remove(SdkStorage.inAppSspKey)
    }
}
