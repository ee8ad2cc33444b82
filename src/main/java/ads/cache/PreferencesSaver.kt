package ads.cache

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.CopyOnWriteArrayList

import tech.jalvalor.core_sdk.core.InHouseStatsRoot
import tech.jalvalor.core_sdk.core.Measurement
import tech.jalvalor.core_sdk.core.InAppBids

/**
 * Object responsible for persisting various SDK-related data to the DataStore Preferences.
 * This includes configuration, stats, bid data, and pending bids.
 */
internal object PreferencesSaver {

    /**
     * Saves different SDK-specific values into the provided DataStore instance.
     *
     * This function handles serializing and storing:
     * - Timeout configurations
     * - SDK data
     * - In-House Bid Data
     * - Frequency cap data
     * - Pending bids
     * - Removal of the [ConfigStore.dataKey] entry
     *
     * @param store The MutablePreferences instance used to store serialized data.
     */
    suspend fun save(store:MutablePreferences){
        // This is called with a MutablePreferences instance, so every write and removal here takes
        // effect in a single edit.
        store[ConfigStore.userInfoKey] = ConfigStore.json.encodeToString(ExpiryListSerializer,AdCache.timeoutConfig)
        store[ConfigStore.sdkDataKey] = ConfigStore.json.encodeToString(SdkDataSerializer, AdStatsTracker.data)

        // A new collection is built, so filtering does not touch the live in-house data.
        val inHouseDataHolder = InHouseStatsRoot(
            AdUnitCollection(items = CopyOnWriteArrayList( AdStatsTracker.inHouseData.inHouseData.items
                .filter { it.primaryCount !=0 || it.secondaryCount !=0}))
        )
        // The key is removed rather than written empty, so an old value does not survive a later
        // load.
        if(inHouseDataHolder.inHouseData.items.isEmpty()){
            store.remove(ConfigStore.serverDataKey)
        }else{
            store[ConfigStore.serverDataKey] = ConfigStore.json.encodeToString(InHouseStatsRootSerializer, inHouseDataHolder)
        }
        if(FrequencyCapper.store.records.items.isEmpty()){
            store.remove(ConfigStore.freqCapKey)
        }else{
            store[ConfigStore.freqCapKey] = ConfigStore.json.encodeToString(FrequencyStoreSerializer, FrequencyCapper.store)
        }
        // Takes a snapshot first so that concurrent changes to pendingBids do not disturb the
        // iteration. Only persistable bids with a String payload are saved.
        val storeVal = MaxBidLoader.pendingBids.toList().mapNotNull {
            if(it.persistable && it.payload is String){
                Measurement(it.name , it.id, it.payload  as String, it.value, it.extra, it.info)
            } else{
                null
            }
        }
        if(storeVal.isEmpty()){
            store.remove(ConfigStore.inAppSspKey)
        } else{
            store[ConfigStore.inAppSspKey] = ConfigStore.json.encodeToString(InAppBidsSerializer, InAppBids().apply { bids.items.addAll(storeVal) })
        }

        // The dataKey entry is always dropped after the other keys are written.
        store.remove(ConfigStore.dataKey)
    }
}
