/*
 * Supplies a built-in fallback RemoteConfig and a random ten-character id, and exposes a
 * preferences DataStore through ConfigStorage's delegate. createDefaultConfig builds a new config
 * on each call, holding seventeen AdUnitInfo entries, one per listed AdFormat, each tagged with
 * that format's name string. generateRandomId is independent of the config and shares no state
 * with it.
 */
package ads.cache

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.RemoteConfig

object DefaultConfigs {
    /**
     * Because this extension is a member of an object, it can be used only inside DefaultConfigs
     * or under with(DefaultConfigs). Every read is forwarded to ConfigStorage.dataStoreDelegate,
     * which decides which instance is returned.
     */
    val Context.dataStore: DataStore<Preferences> by ConfigStorage.dataStoreDelegate

    // Random 10-character alphanumeric string
    fun generateRandomId(): String {
        // Joining the three ranges gives a 62-element List<Char> (26 lowercase, 26 uppercase, 10
        // digits), so one id has 62^10 possible values.
        val characters = ('a'..'z') + ('A'..'Z') + ('0'..'9')

        // The capacity hint of 10 matches the exact output length, so the builder never has to
        // grow.
        return buildString(10) {
            repeat(10) {
                // Each position is drawn independently and uniformly from the 62 characters using
                // Kotlin's default Random. Characters can repeat within an id, and two calls can,
                // with low probability, return the same id.
                append(characters.toList().random())
            }
        }
    }

    /**
     * Returns a fresh object graph on every call, so a caller can change the returned list without
     * affecting the defaults that later calls produce.
     */
    fun createDefaultConfig(): RemoteConfig {
        // The listOf elements are copied into a CopyOnWriteArrayList, so the unit list can be
        // iterated while other threads add or remove entries, and each write copies the whole
        // backing array. Twelve of the seventeen entries share the adUnitId DefaultBanner, and
        // several also share an adUnitName. The parameterized formats get zero and empty arguments
        // because only their name is read here.
        return RemoteConfig(
            b = AdUnitCollection(
                CopyOnWriteArrayList(
                    listOf(
                        // App Open Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.AO.name,
                            adUnitId = "DefaultAppOpen",
                            adUnitName = "/NETWORK_CODE/default/APO_9999_9999_1",
                        ),
                        // Interstitial Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.InterstitialFormat.name,
                            adUnitId = "DefaultInterstitial",
                            adUnitName = "/NETWORK_CODE/default/INT_9999_9999_1",
                        ),
                        // Rewarded Video Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.InterstitialFormat2.name,
                            adUnitId = "DefaultRewardedVideo",
                            adUnitName = "/NETWORK_CODE/default/RWD_9999_9999_1",
                        ),
                        // Rewarded Interstitial Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.RI.name,
                            adUnitId = "DefaultRewardedInterstitial",
                            adUnitName = "/NETWORK_CODE/default/RWI_9999_9999_1",
                        ),
                        // Native Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.NativeFormat.name,
                            adUnitId = "DefaultNative",
                            adUnitName = "/NETWORK_CODE/default/NAT_0001_0001_1",
                        ),
                        // Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.B().name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0050_0320_1",
                        ),
                        // Large Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.LB().name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0100_0320_1",
                        ),
                        // Rectangle Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.RB.name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0250_0300_1",
                        ),
                        // Leaderboard Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.LeB.name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0050_0320_1",
                        ),
                        // Adaptive Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.AB(0, "").name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/ADP_0001_0001_1",
                        ),
                        // Custom Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.CB(0, 0).name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/CUS_0001_0001_1",
                        ),
                        // Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.UnifiedBannerFormat().name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0050_0320_1",
                        ),
                        // Large Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.LU().name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0100_0320_1",
                        ),
                        // Rectangle Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.RU.name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0250_0300_1",
                        ),
                        // Leaderboard Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.LeU.name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/BAN_0050_0320_1",
                        ),
                        // Adaptive Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.AU(0, "").name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/ADP_0001_0001_1",
                        ),
                        // Custom Unified Banner Ad Format
                        AdUnitInfo(
                            adFormat = AdFormat.CU(0, 0).name,
                            adUnitId = "DefaultBanner",
                            adUnitName = "/NETWORK_CODE/default/CUS_0001_0001_1",
                        ),
                    )
                )
            )
        )
    }
}
