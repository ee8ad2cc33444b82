/*
 * Holds the ad SDK's process-wide shared state in one object: the adapter maps, the list of cached
 * ads with their expiry times, the remote config and one-shot request flags. scheduleExpiry
 * removes and destroys cached ads past expiryTime, then schedules removeExpiredAds at the earliest
 * remaining expiry, which calls scheduleExpiry again, so the check keeps re-arming itself while
 * anything is cached. destroyAds passes each removed ad to its adapter's destroy method by format,
 * then calls AdUnitUtils.loadAdByType for the same unit. buildRequestBundle turns config, device
 * country and per-process flags into the Bundle attached to a bid request, under one of two key
 * schemes chosen by the adapter. Small helpers parse tilde-separated key strings, pick the
 * AdUnitInfo for a format and unit id, and decrypt AES-GCM payloads.
 */
package ads.cache

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.random.Random
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CachedSettings
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.RemoteConfig
import tech.jalvalor.core_sdk.core.SecretProvider
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.TimeoutConfig
import tech.jalvalor.core_sdk.ssp.SSP

internal object AdCache {
    val pendingKey: AtomicReference<String> = AtomicReference("")
    val cacheMap: ConcurrentHashMap<String, SSP> = ConcurrentHashMap()
    val sspsByName: ConcurrentHashMap<String, SSP> = ConcurrentHashMap()
    /**
     * Ads with their expiryTime; scheduleExpiry and removeExpiredAds remove entries whose time has
     * passed, and shouldCacheAd reads it to refuse a second ad for the same format and unit.
     */
    val cachedAds: CopyOnWriteArrayList<CacheAd> = CopyOnWriteArrayList()
    val listeners: CopyOnWriteArrayList<CacheAd> = CopyOnWriteArrayList()
    val adUnitMap: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    @Volatile var config: RemoteConfig = ConfigStore.createDefaultConfig()
    @Volatile var expiryConfig: CachedSettings = CachedSettings()
    /**
     * Cleared by the first mode-1 request bundle in the process, so "co" can be sent at most once
     * per process.
     */
    val firstRequest: AtomicBoolean = AtomicBoolean(true)
    /**
     * Cleared by the first mode-2 request bundle, so "ctr" can be sent at most once per process.
     */
    val firstCtrRequest: AtomicBoolean = AtomicBoolean(true)
    /**
     * Used as the content URL only when config.j is "1"; while it holds an empty string no
     * "content_url" key is added.
     */
    val contentUrlRef: AtomicReference<String> = AtomicReference("")
    @Volatile var timeoutConfig = TimeoutConfig()
    val defaultRef: AtomicReference<String> = AtomicReference("default")
    @Volatile var consentFlags = GamParameters(false, false)
    /**
     * Written and cancelled only inside the synchronized scheduleExpiry, so at most one expiry
     * check is pending at a time.
     */
    var expiryFuture: ScheduledFuture<*>? = null

    /** Every compatible adapter found by reflection, ready or not. */
    val sspClassExist get() = cacheMap
    /** The adapters that are ready to load. */
    val sspMap get() = sspsByName
    /** Ads handed to a publisher object and not yet shown. */
    val servedAds get() = listeners
    /** The app's package name, sent with error reports. */
    val instance get() = pendingKey
    /**
     * country and countryCode return the same AtomicReference, so a value set through either name
     * is seen through the other.
     */
    val country get() = defaultRef
    val countryCode get() = defaultRef
    var gamParameters: GamParameters
        get() = consentFlags
        set(value) { consentFlags = value }
    /**
     * Returns the same timeoutConfig object rather than a separate store.
     */
    val statsStore get() = timeoutConfig

    /**
     * These wrappers forward their arguments unchanged to the functions below, so both names give
     * identical results.
     */
    fun getSspKeyValue(classPath: String, key: String) = getClassPathValue(classPath, key)

    fun decodeConfig(cipherText: String, iv: String) = decrypt(cipherText, iv)

    fun isCached(adUnitInfo: AdUnitInfo) = shouldCacheAd(adUnitInfo)

    fun getConfig(adFormat: AdFormat, adUnitId: String?) = findAdUnitInfo(adFormat, adUnitId)

    fun getBidRequestHashMap(
        context: Context, ssp: SSP, adUnitId: String, minFloorPrice: Double, h: String, isFloor: Boolean,
        memoryThreadInfo: List<String>
    ) = buildRequestBundle(context, ssp, adUnitId, minFloorPrice, h, isFloor, memoryThreadInfo)

    fun getCrackleValue(crackleKey: String, key: String): String {
        // Segments are split on three tildes and the first one starting with key wins; for
        // "a=1~~~b=2" and key "b=" the result is "2", and a missing key gives "".
        val value = crackleKey.split("~~~").firstOrNull { it.startsWith(key) }
        return value?.substringAfter(key) ?: ""
    }

    fun getClassPathValue(classPath: String, key: String): String {
        // Same lookup as getCrackleValue but split on four tildes; for "p=x~~~~q=y" and key "q="
        // the result is "y".
        val value = classPath.split("~~~~").firstOrNull { it.startsWith(key) }
        return value?.substringAfter(key) ?: ""
    }

    fun decrypt(cipherText: String, iv: String): String {
        val keyStr = SecretProvider.a.z()
        val keyBytes = keyStr.toByteArray(Charsets.UTF_8)
        // The key bytes are the UTF-8 bytes of the provided string, so cipher.init throws unless
        // that string encodes to 16, 24 or 32 bytes.
        val key = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ivBytes = Base64.decode(iv, Base64.DEFAULT)
        // A 128-bit GCM tag is expected; doFinal throws if the tag does not verify, and nothing
        // here catches it, so callers receive the exception.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, ivBytes))
        val plaintextBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))
        return String(plaintextBytes, Charsets.UTF_8)
    }

    fun getUtcDateString(): String {
        val now = System.currentTimeMillis()
        val date = Date(now)
        // SimpleDateFormat keeps mutable state, so a new formatter is built on each call instead
        // of one being shared between threads.
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    /**
     * Removes and destroys cached ads that have passed their expiry time, then reschedules the check.
     */
    @Synchronized
    fun removeExpiredAds(context: Context) {
        try {
            // Find and remove expired ads
            val expiredAds = cachedAds.filter { it.expiryTime < System.currentTimeMillis() }

            if (expiredAds.isNotEmpty()) {
                cachedAds.removeAll(expiredAds)
                // The cast works because filter builds an ArrayList.
                destroyAds(context, expiredAds as ArrayList<CacheAd>)
            }

            // Schedule next expiry check
            scheduleExpiry(context)
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                t.stackTraceToString(), "EXPIRY_ADS_INTERNAL_EXCEPTION"
            )
        }
    }

    fun shouldCacheAd(adUnitInfo: AdUnitInfo): Boolean {
        try {
            // A z of 0 always means no caching, whatever is already in the list.
            if (adUnitInfo.z == 0) {
                return false
            }
            // Cache only when no ad for the same format and unit is cached yet
            return cachedAds.filter { it.adUnitInfo.a == adUnitInfo.a && it.adUnitInfo.b == adUnitInfo.b }.size == 0

        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                t.stackTraceToString(), "SHOULD_CACHE_AD_EXCEPTION"
            )
        }
        return false
    }

    /**
     * Retrieves AdUnitInfo using the provided AdFormat and adUnitId.
     * @param adFormat The AdFormat to match against the AdUnitInfo list
     * @return AdUnitInfo matching the provided parameters, else the first one of the format,
     * or a default instance on error
     */
    fun findAdUnitInfo(adFormat: AdFormat, adUnitId: String?): AdUnitInfo {
        return try {
            // Only units whose a equals the format's a are candidates; if none match, first()
            // throws and the catch returns a default AdUnitInfo.
            val adUnitInfoList = config.b.b.filter { it.a == adFormat.a }
            val normalizedAdUnitId = adUnitId.orEmpty()
            if (normalizedAdUnitId.isEmpty()) {
                adUnitInfoList.first()
            } else {
                // Matching compares the fourth part from the end and the last part after splitting
                // on "_"; "x_p_q_r_s" matches "y_p_z_w_s" because "p" and "s" agree, while ids
                // with fewer than four parts always fall back to the first unit of the format.
                val inputParts = normalizedAdUnitId.split("_")
                adUnitInfoList.firstOrNull { info ->
                    val storedParts = info.b.split("_")
                    storedParts.size >= 4 && inputParts.size >= 4 &&
                            storedParts[storedParts.size - 4] == inputParts[inputParts.size - 4] &&
                            storedParts.last() == inputParts.last()
                } ?: adUnitInfoList.first()
            }

        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                t.stackTraceToString(), "GET_AD_UNIT_INFO_EXCEPTION"
            )
            AdUnitInfo()
        }
    }

    fun buildRequestBundle(
        context: Context,
        ssp: SSP,
        adUnitId: String,
        minFloorPrice: Double,
        h: String,
        isFloor: Boolean,
        memoryThreadInfo: List<String>
    ): Bundle {
        val requestBundle = Bundle()
        val adKeyGenerationPre = ssp.canPassKeyValueInReporting()
        // A 0 from the adapter means no key-values at all, so an empty Bundle is returned before
        // any device or config lookup.
        if (adKeyGenerationPre == 0) return requestBundle
        requestBundle.putString("v", "1.2.4")
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simCountryIso = tm?.networkCountryIso
        // The country comes from networkCountryIso and falls back to "default" when the value is
        // null or empty.
        val countryCode = if (!simCountryIso.isNullOrEmpty()) simCountryIso else "default"
        requestBundle.putString("cn", countryCode)
        val raSsps = config.ac.b
        // A request agent is sent only when the adapter's name is in config.ac.b and
        // CrackleAdManager.a has an entry under that name plus "_ra".
        val sspNameHasExt = if (raSsps.contains(ssp.name)) {
            CrackleAdManager.a[ssp.name + "_ra"]
        } else null
        if (sspNameHasExt != null) requestBundle.putString("request_agent", sspNameHasExt.b)
        val contentUrlFlag = config.j
        // "0" sends no content URL, "1" sends the stored contentUrlRef, and any other value is
        // itself sent as the URL.
        val contentUrl = when (contentUrlFlag) {
            "0" -> ""
            "1" -> contentUrlRef.get()
            else -> config.j
        }
        if (contentUrl.isNotEmpty()) requestBundle.putString("content_url", contentUrl)
        // Both modes send the same values and differ only in key names, for example "seq" in mode
        // 1 and "o" in mode 2.
        when (adKeyGenerationPre) {
            1 -> {
                requestBundle.putString("seq", h)
                requestBundle.putString(
                    "uid", (abs(AdStatsTracker.data.d.hashCode()) % 100 + 1).toString()
                )
                requestBundle.putString("x", AdStatsTracker.data.d)
                // nextInt(1, 101) excludes 101, so the value is drawn from 1 to 100 on each
                // request.
                requestBundle.putString("rn", Random.nextInt(1, 101).toString())
                requestBundle.putString("ex", config.r)
                requestBundle.putString("pc", if (isFloor) "1" else "0")
                if (CrackleAdManager.b.length > 0) requestBundle.putString("cs", CrackleAdManager.b)
                // getAndSet runs before the unit-id check, so the flag is used up even when the
                // unit id contains the default path and "co" is left out.
                if (firstRequest.getAndSet(false) && !adUnitId.contains("/23043175892/default/"))
                    requestBundle.putString("co", config.t.toString())
                if (isFloor && minFloorPrice > 0.0)
                    // The price is sent in hundredths and rounded up; the 1e-9 keeps 1.23, whose
                    // product is slightly above 123 in doubles, at 123 instead of 124, while 1.231
                    // gives 124.
                    requestBundle.putString("pf", ceil(100 * minFloorPrice - 1e-9).toInt().toString())
                // The memory and thread values are read only when exactly two entries are given,
                // and each empty entry is skipped on its own.
                if (memoryThreadInfo.size == 2) {
                    if (memoryThreadInfo[0].isNotEmpty())
                        requestBundle.putString("mi", memoryThreadInfo[0])
                    if (memoryThreadInfo[1].isNotEmpty())
                        requestBundle.putString("ti", memoryThreadInfo[1])
                }
            }

            2 -> {
                requestBundle.putString("o", h)
                requestBundle.putString(
                    "id", (abs(AdStatsTracker.data.d.hashCode()) % 100 + 1).toString()
                )
                requestBundle.putString("i", AdStatsTracker.data.d)
                requestBundle.putString(
                    "r", Random.nextInt(1, 101).toString()
                )
                requestBundle.putString("e", config.r)
                requestBundle.putString("p", if (isFloor) "1" else "0")
                if (CrackleAdManager.b.length > 0)
                    requestBundle.putString("me", CrackleAdManager.b)
                if (firstCtrRequest.getAndSet(false))
                    requestBundle.putString("ctr", config.t.toString())
                if (isFloor && minFloorPrice > 0.0)
                    requestBundle.putString(
                        "f", ceil(100 * minFloorPrice - 1e-9).toInt().toString()
                    )
                if (memoryThreadInfo.size == 2) {
                    if (memoryThreadInfo[0].isNotEmpty())
                        requestBundle.putString("m", memoryThreadInfo[0])
                    if (memoryThreadInfo[1].isNotEmpty())
                        requestBundle.putString("t", memoryThreadInfo[1])
                }
            }
        }
        return requestBundle
    }

    @Synchronized
    fun scheduleExpiry(context: Context) {
        try {
            // cancel(false) lets a check that is already running finish and stops only one that
            // has not started yet.
            expiryFuture?.cancel(false)
            val now = System.currentTimeMillis()
            val expiredAds = cachedAds.filter { it.expiryTime < now }

            if (expiredAds.isNotEmpty()) {
                cachedAds.removeAll(expiredAds)
                destroyAds(context, expiredAds as ArrayList<CacheAd>)
            }

            // With no ads left nothing is scheduled, and the future cancelled above stays
            // cancelled, so the chain stops until this is called again.
            if (cachedAds.isEmpty()) return
            val earliest = cachedAds.minOf { it.expiryTime }
            // Ads earlier than now were removed just above, so this delay is not negative;
            // expiries at now+5000 and now+9000 give a 5000 ms delay.
            val delayMillis = earliest - now
            expiryFuture = TaskExecutor.scheduler.schedule(
                Runnable { removeExpiredAds(context) },
                delayMillis,
                TimeUnit.MILLISECONDS
            )
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                t.stackTraceToString(), "EXPIRY_ADS_EXCEPTION"
            )
        }
    }


    fun destroyAds(
        context: Context,
        expiredAds: ArrayList<CacheAd>
    ) {
        expiredAds.forEach { cachedAd ->
            try {
                when (cachedAd.adFormat) {
                    is AdFormat.AB, is AdFormat.B, is AdFormat.LeB, is AdFormat.CB,
                    is AdFormat.LB, is AdFormat.RB, is AdFormat.AU, is AdFormat.CU,
                    is AdFormat.LeU, is AdFormat.LU, is AdFormat.RU, is AdFormat.U, is AdFormat.N -> {
                        val baseAd = cachedAd.ad
                        // Banner-like and native formats may store a List, and only its last
                        // element is destroyed; an ad of any other type in these formats is not
                        // destroyed.
                        if (baseAd is List<*>) {
                            baseAd.lastOrNull()?.let { sspsByName[cachedAd.ssp]?.destroyBannerAd(it) }
                        } else if (baseAd is CrackleNativeAd) {
                            // When sspsByName has no adapter under cachedAd.ssp, the safe call
                            // skips destroying but the reload below still runs.
                            sspsByName[cachedAd.ssp]?.destroyNativeAd(baseAd)
                        }
                    }

                    is AdFormat.I -> sspsByName[cachedAd.ssp]?.destroyInterstitialAd(
                        cachedAd.ad
                    )

                    is AdFormat.R -> sspsByName[cachedAd.ssp]?.destroyRewardedAd(
                        cachedAd.ad
                    )

                    is AdFormat.AO -> sspsByName[cachedAd.ssp]?.destroyAppOpenAd(
                        cachedAd.ad
                    )

                    is AdFormat.RI -> sspsByName[cachedAd.ssp]?.destroyRewardedInterstitialAd(
                        cachedAd.ad
                    )

                    else -> {}
                }

                // Every ad in the list triggers this load after its destroy step, passing the unit
                // info and the eCpm the expired ad carried.
                AdUnitUtils.loadAdByType(cachedAd.adUnitInfo, context, cachedAd.crackleAd.eCpm)
            } catch (t: Throwable) {
                // Each ad has its own try, so an exception on one ad does not skip the ads after it.
                ErrorReporter.reportErrorWithDefaults(t.stackTraceToString(), "HANDLE_EXPIRY_ADS_EXCEPTION")
            }
        }
    }
}

/** The SDK's shared state under the names its readers use. */
internal typealias CrackleConfig = AdCache
/**
 * All four aliases name the same object, so state read or changed through any of them is shared.
 */
internal typealias Utils = AdCache
internal typealias SdkConfig = AdCache
internal typealias CrackleConfigAccess = AdCache
