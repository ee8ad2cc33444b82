package ads.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.CachedSettings

/**
 * Wraps one CachedSettings value so it can be stored as JSON inside a preferences edit.
 */
class PreferencesWriter(
    private val payload: CachedSettings,
) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        // This replaces any earlier value under serverInfoKey. Reading it back needs the same
        // ConfigStore.json settings and CachedSettingsSerializer, or the stored string won't parse.
        preferences[ConfigStore.serverInfoKey] = ConfigStore.json.encodeToString(
            serializer = CachedSettingsSerializer,
            value = payload,
        )
    }

}
