package ads.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.RemoteConfig

// Stores the given config as JSON in the preferences being edited
fun saveConfigAction(config: RemoteConfig): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[ConfigStorage.remoteConfigKey] =
        ConfigStorage.json.encodeToString(RemoteConfig.serializer(), config)
}
