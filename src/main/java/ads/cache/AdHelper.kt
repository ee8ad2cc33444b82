/*
 * Sorts current heap use and thread count into level strings using thresholds from CrackleConfig,
 * then picks an SSP list for the ad format from the worse of the two levels. Both measurements and
 * the final choice report failures to ErrorReporter and fall back rather than throw. A suspending
 * ad-id lookup runs on the IO dispatcher, and AdHelper forwards to both extension functions.
 */
package ads.cache

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.core.AdFormat

// Memory and thread levels: "0".."2" by threshold, "3" on error, "4" critical, "5" when no thresholds are configured.
fun Context.getSspList(crackleAdFormat: AdFormat): Pair<List<String>, List<*>>
{
    // Starts at "3" so a throw before the assignment leaves the error level in place.
    var memoryClassValue: String = "3"
        try
        {
            memoryClassValue = if (CrackleConfig.config.memoryHighPercent == 0
                && CrackleConfig.config.memoryMidPercent == 0
                && CrackleConfig.config.memoryLowPercent == 0)
            {
                "5"
            }
            else
            {
                val maxMemory = Runtime.getRuntime().maxMemory()
                val freeMemory = Runtime.getRuntime().freeMemory()
                val totalMemory = Runtime.getRuntime().totalMemory()

                // Free share of the maximum heap, counting unallocated heap as free: max 512 MB,
                // total 200, free 50 gives (512 − 150) × 100 / 512 ≈ 70.7.
                val memFreePercentage = (maxMemory - (totalMemory - freeMemory)) * 100.0 / maxMemory

                when
                {
                    // Low is checked before mid, so the most severe band wins. With high = 60,
                    // 70.7 gives "0". A value that matches no branch, such as one equal to every
                    // threshold, gives "".
                    memFreePercentage> CrackleConfig.config.memoryHighPercent -> "0"     // High heap
                    memFreePercentage < CrackleConfig.config.memoryLowPercent -> "4"    // Low heap
                    memFreePercentage < CrackleConfig.config.memoryMidPercent -> "2"     // Mid heap
                    memFreePercentage < CrackleConfig.config.memoryHighPercent -> "1"
                    else -> ""
                }
            }
        }
        catch (e: Throwable)
        {
            ErrorReporter.reportError(e.stackTraceToString(), "GET_MEMORY_EXCEPTION")
        }

    var threadClassValue: String = "3"
        try
        {
            threadClassValue = if (CrackleConfig.config.threadLowCount == 0
                && CrackleConfig.config.threadMidCount == 0
                && CrackleConfig.config.threadHighCount == 0)
            {
                "5"
            }
            else
            {
                val totalMemory = Runtime.getRuntime().maxMemory()
                val totalThreads = Thread.activeCount().toDouble()

                val totalMemoryInMB = totalMemory / 1048576.0
                // Active threads per MB of maximum heap, times 100: 40 threads with 512 MB gives ≈
                // 7.8. Unlike memory, a higher value here is worse.
                val threadFreePercentage = totalThreads * 100.0 / totalMemoryInMB

                when
                {
                    threadFreePercentage < CrackleConfig.config.threadLowCount -> "0"
                    threadFreePercentage > CrackleConfig.config.threadHighCount -> "4"
                    threadFreePercentage > CrackleConfig.config.threadMidCount -> "2"
                    threadFreePercentage > CrackleConfig.config.threadLowCount -> "1"
                    else -> ""
                }
            }
        }
        catch (e: Throwable)
        {
            ErrorReporter.reportError(e.stackTraceToString(), "GET_THREAD_COUNT_EXCEPTION")
        }

    val memorySettingList = listOf(memoryClassValue, threadClassValue)

    return try
    {
        // "4" in either slot is checked first, then "2", then "1". Levels "0", "3", "5" and "" all
        // get the default list. For example, ["0","2"] with a banner format gives an empty list.
        when
        {
            memorySettingList.contains("4") -> Pair(memorySettingList, emptyList())
            memorySettingList.contains("2") ->
            {
                // Only BannerFormat is a type check; the other three formats are compared by
                // equality.
                when (crackleAdFormat)
                {
                    is AdFormat.BannerFormat, AdFormat.NativeFormat1, AdFormat.AO, AdFormat.RI ->
                        Pair(memorySettingList, emptyList())

                    else -> Pair(memorySettingList, CrackleConfig.config.fallbackSspList)
                }
            }
            memorySettingList.contains("1") -> Pair(memorySettingList, CrackleConfig.config.mediumSspList)
            else -> Pair(memorySettingList, DefaultSspList.sspList)
        }
    } catch (t: Throwable)
    {
        // The computed levels are still returned; only the list falls back to the default.
        ErrorReporter.reportError(t.stackTraceToString(), "GET_SSP_LIST_WITH_MEMORY_EXCEPTION")
        Pair(memorySettingList, DefaultSspList.sspList)
    }
}

/**
 * Runs GetAdIdCoroutine on the IO dispatcher, cast to a suspending block that returns the id
 * string.
 */
suspend fun Context.getAdId(): String = withContext(Dispatchers.IO, GetAdIdCoroutine(this, null) as suspend CoroutineScope.() -> String)

/** The context helpers above for callers that name them through this object. */
internal object AdHelper {
    // Forwards unchanged to the extension, for callers without Context receiver syntax.
    fun getSspList(context: Context, crackleAdFormat: AdFormat) = context.getSspList(crackleAdFormat)

    suspend fun getAdId(context: Context) = context.getAdId()
}
