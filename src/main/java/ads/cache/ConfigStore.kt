package ads.cache

import android.content.Context
import android.telephony.TelephonyManager
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.core.CachedSettings
import tech.jalvalor.core_sdk.core.FrequencyStore
import tech.jalvalor.core_sdk.core.InHouseStatsRoot
import tech.jalvalor.core_sdk.core.RemoteConfig
import tech.jalvalor.core_sdk.core.InAppBids
import tech.jalvalor.core_sdk.core.TimeoutConfig
import tech.jalvalor.core_sdk.core.SdkData
import tech.jalvalor.core_sdk.network.DataState

/**
 * The SDK's stored state in DataStore preferences: the config, house-ad config, bidder stats,
 * ad stats, frequency caps, pending bids and the country code. Each value is JSON made by its
 * hand-written serializer; a missing or unreadable value reads as its default.
 */
internal class ConfigStore(private val context: Context) {

    private val dataStore get() = with(DefaultConfigs) { context.dataStore }

    private suspend fun <T> read(key: Preferences.Key<String>, serializer: KSerializer<T>, default: () -> T): T =
        runCatching { dataStore.data.first()[key]?.let { json.decodeFromString(serializer, it) } }.getOrNull() ?: default()

    suspend fun getAdUnits(): RemoteConfig = read(remoteConfigKey, RemoteConfigSerializer) { createDefaultConfig() }

    suspend fun getServerInfo(): CachedSettings = read(serverInfoKey, CachedSettingsSerializer) { CachedSettings() }

    suspend fun getUserInfo(): TimeoutConfig = read(userInfoKey, ExpiryListSerializer) { TimeoutConfig() }

    suspend fun getSdkData(): SdkData = read(sdkDataKey, SdkDataSerializer) { SdkData() }

    suspend fun getServerData(): InHouseStatsRoot = read(serverDataKey, InHouseStatsRootSerializer) { InHouseStatsRoot() }

    suspend fun getFreqCap(): FrequencyStore = read(freqCapKey, FrequencyStoreSerializer) { FrequencyStore() }

    suspend fun getInAppBid(): InAppBids = read(inAppSspKey, InAppBidsSerializer) { InAppBids() }

    /** The stored country, else the network's country, else "default". */
    suspend fun getCountryCode(context: Context): String =
        dataStore.data.first()[countryCodeKey]?.takeIf { it.isNotEmpty() }
            ?: (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso
                ?.takeIf { it.isNotEmpty() } ?: "default"

    suspend fun setCountryCode(code: String) {
        dataStore.edit(PreferenceSetter(code, null) as suspend (MutablePreferences) -> Unit)
    }

    /** Writes the in-memory stats, caps and pending bids. */
    suspend fun updateValues() {
        dataStore.edit { PreferencesSaver.save(it) }
    }

    suspend fun deleteInAppBid() {
        dataStore.edit { ClearPreferenceCoroutine.clearPreference(it) }
    }

    /** Keeps the house-ad creatives the backend sent (a JSON array) and when they were synced. */
    suspend fun saveInHouseApi(payload: String) {
        val ads = json.decodeFromString(ListSerializer(InHouseInfoSerializer), payload)
        val settings = CachedSettings(
            System.currentTimeMillis(), AdUnitCollection(java.util.concurrent.CopyOnWriteArrayList(ads)),
            System.currentTimeMillis() + 60 * 60 * 1000L
        )
        AdCache.expiryConfig = settings
        dataStore.edit { PreferencesWriter(settings)(it) }
    }

    /**
     * Fetches the app's config (its ad units and SSP settings) from the backend and keeps it,
     * stamped with the time it arrived. [sdkVersion] is the config version the remote settings
     * name for this SDK; the backend answers for the SDK's own version.
     */
    suspend fun fetchAndSaveApi(@Suppress("UNUSED_PARAMETER") sdkVersion: String) {
        val response = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
            AdUnitsRequest.fetchAdUnitsMap(context, AdCache.countryCode.get(), continuation)
        } as DataState<*>
        val body = response.data as? String ?: return
        val config = json.decodeFromString(RemoteConfigSerializer, body)
        config.c = System.currentTimeMillis()
        // The stats record which SDK version fetched the config they count under.
        AdStatsTracker.data.label = tech.jalvalor.core_sdk.core.SdkInfo.coreVersion
        AdCache.config = config
        dataStore.edit(saveConfigAction(config))
    }

    companion object {
        val json = Json(builderAction = JsonConfigurer)
        val dataStoreDelegate = preferencesDataStore("crackle_sdk")
        val remoteConfigKey = stringPreferencesKey("g3")
        val serverInfoKey = stringPreferencesKey("h3")
        val userInfoKey = stringPreferencesKey("h5")
        val sdkDataKey = stringPreferencesKey("d1")
        val serverDataKey = stringPreferencesKey("h1")
        val freqCapKey = stringPreferencesKey("f1")
        val inAppSspKey = stringPreferencesKey("d2")
        val countryCodeKey = stringPreferencesKey("cc")
        /** The key of an older stored format, dropped on every save. */
        val dataKey = stringPreferencesKey("data")

        fun createDefaultConfig(): RemoteConfig = DefaultConfigs.createDefaultConfig()
    }
}

/** The store under the names its other readers use. */
internal typealias ConfigStorage = ConfigStore
internal typealias SdkStorage = ConfigStore
