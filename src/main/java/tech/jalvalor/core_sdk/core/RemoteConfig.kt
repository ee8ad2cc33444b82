/*
 * Holds the SDK's remote settings as 40 letter-named fields, filled by RemoteConfigSerializer
 * through the two-mask constructor and written back by write$Self in the same a-to-ao order. Every
 * field has a default, so a config missing a key still yields a usable object, and h starts at 1.0
 * where the other numbers start at 0. The read-only properties after the constructor are aliases:
 * several names can read one field, and a few widen an Int to Long on read.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.RemoteConfigSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The SDK config (wire "g3") from its backend. The server sends the letter keys; the readable
 * properties below name the same values for their readers.
 */
@Keep
@Serializable(with = RemoteConfigSerializer::class)
class RemoteConfig(
    var a: Boolean = false,
    var b: AdUnitCollection<AdUnitInfo> = AdUnitCollection(),
    var c: Long = 0L,
    var d: AdUnitCollection<String> = AdUnitCollection(),
    var e: Long = 0L,
    var f: Boolean = false,
    var g: Boolean = false,
    var h: Double = 1.0,
    var i: Int = 0,
    var j: String = "",
    var k: Int = 0,
    var l: Int = 0,
    var m: Boolean = false,
    var n: Int = 0,
    var o: Boolean = false,
    var p: String = "",
    var q: Long = 0L,
    var r: String = "",
    var s: String = "",
    var t: Int = 0,
    var u: Double = 0.0,
    var w: Boolean = false,
    var x: String = "",
    var y: Int = 0,
    var z: Boolean = false,
    var aa: Boolean = false,
    var ab: Boolean = false,
    var ac: AdUnitCollection<String> = AdUnitCollection(),
    var ad: Int = 0,
    var ae: Int = 0,
    var af: Int = 0,
    var ag: Int = 0,
    var ah: Int = 0,
    var ai: Int = 0,
    var aj: AdUnitCollection<String> = AdUnitCollection(),
    var ak: AdUnitCollection<String> = AdUnitCollection(),
    var al: Int = 0,
    var am: Int = 0,
    var an: AdUnitCollection<String> = AdUnitCollection(),
    var ao: Int = 0,
) {
    /** Called by RemoteConfigSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, seen1: Int, isEnabled: Boolean?, unitIds: AdUnitCollection<AdUnitInfo>?, expirationTimestamp: Long?, placementIds: AdUnitCollection<String>?, maxTtl: Long?, isHighCpmCacheEnabled: Boolean?, honorAllBids: Boolean?, bidMultiplier: Double?, waitBid: Int?, kmpPrefix: String?, prefillDownloadThreads: Int?, cacheDownloadThreads: Int?, impressionBasedTrimming: Boolean?, impressionsPerTrim: Int?, isEventReportingEnabled: Boolean?, eventReportingLevel: String?, defaultMinPrice: Long?, hostUrl: String?, configUrl: String?, cacheTimeoutMs: Int?, floorPriceMultiplier: Double?, isOmsdkEnabled: Boolean?, omsdkUrl: String?, omsdkValueCustomReferenceData: Int?, isOmsdkVideoEventsEnabled: Boolean?, allnetFlag: Boolean?, dynamicWaitbid: Boolean?, rewardSupport: AdUnitCollection<String>?, minVideoPlayTime: Int?, mustCheckGoodPlacement: Int?, allBid: Int?, hbMaxAge: Int?, overrideHbPrefix: Int?, showUseWaitBid: Int?, rtbConnectorsMapping: AdUnitCollection<String>?, unitIdFirstMapping: AdUnitCollection<String>?, webViewUrl: Int?, fillConnectorsExclude: Int?, placementTtlMapping: AdUnitCollection<String>?, staleAdTtl: Int?, serializationConstructorMarker: Any?) : this() {
        // seen0 covers the first 32 fields, a through ag, one bit each from 0x1 upward, and seen1
        // covers the remaining eight, ah through ao; with seen0 = 0x3 and seen1 = 0, a and b come
        // from the input and the other 38 keep their defaults.
        this.a = if (seen0 and 0x1 != 0) isEnabled!! else this.a
        this.b = if (seen0 and 0x2 != 0) unitIds!! else this.b
        this.c = if (seen0 and 0x4 != 0) expirationTimestamp!! else this.c
        this.d = if (seen0 and 0x8 != 0) placementIds!! else this.d
        this.e = if (seen0 and 0x10 != 0) maxTtl!! else this.e
        this.f = if (seen0 and 0x20 != 0) isHighCpmCacheEnabled!! else this.f
        this.g = if (seen0 and 0x40 != 0) honorAllBids!! else this.g
        // When bit 0x80 is clear, h stays at its default 1.0, not 0.0, so appVolume reads 1.0.
        this.h = if (seen0 and 0x80 != 0) bidMultiplier!! else this.h
        this.i = if (seen0 and 0x100 != 0) waitBid!! else this.i
        this.j = if (seen0 and 0x200 != 0) kmpPrefix!! else this.j
        this.k = if (seen0 and 0x400 != 0) prefillDownloadThreads!! else this.k
        this.l = if (seen0 and 0x800 != 0) cacheDownloadThreads!! else this.l
        this.m = if (seen0 and 0x1000 != 0) impressionBasedTrimming!! else this.m
        this.n = if (seen0 and 0x2000 != 0) impressionsPerTrim!! else this.n
        this.o = if (seen0 and 0x4000 != 0) isEventReportingEnabled!! else this.o
        this.p = if (seen0 and 0x8000 != 0) eventReportingLevel!! else this.p
        this.q = if (seen0 and 0x10000 != 0) defaultMinPrice!! else this.q
        this.r = if (seen0 and 0x20000 != 0) hostUrl!! else this.r
        this.s = if (seen0 and 0x40000 != 0) configUrl!! else this.s
        this.t = if (seen0 and 0x80000 != 0) cacheTimeoutMs!! else this.t
        this.u = if (seen0 and 0x100000 != 0) floorPriceMultiplier!! else this.u
        this.w = if (seen0 and 0x200000 != 0) isOmsdkEnabled!! else this.w
        this.x = if (seen0 and 0x400000 != 0) omsdkUrl!! else this.x
        this.y = if (seen0 and 0x800000 != 0) omsdkValueCustomReferenceData!! else this.y
        this.z = if (seen0 and 0x1000000 != 0) isOmsdkVideoEventsEnabled!! else this.z
        this.aa = if (seen0 and 0x2000000 != 0) allnetFlag!! else this.aa
        this.ab = if (seen0 and 0x4000000 != 0) dynamicWaitbid!! else this.ab
        this.ac = if (seen0 and 0x8000000 != 0) rewardSupport!! else this.ac
        this.ad = if (seen0 and 0x10000000 != 0) minVideoPlayTime!! else this.ad
        this.ae = if (seen0 and 0x20000000 != 0) mustCheckGoodPlacement!! else this.ae
        this.af = if (seen0 and 0x40000000 != 0) allBid!! else this.af
        // Int.MIN_VALUE is the sign bit, bit 31, the last slot in seen0; the != 0 test works even
        // though a mask with this bit set is negative.
        this.ag = if (seen0 and Int.MIN_VALUE != 0) hbMaxAge!! else this.ag
        // From here the count restarts at 0x1 in seen1, so ah is bit 0 of the second mask.
        this.ah = if (seen1 and 0x1 != 0) overrideHbPrefix!! else this.ah
        this.ai = if (seen1 and 0x2 != 0) showUseWaitBid!! else this.ai
        this.aj = if (seen1 and 0x4 != 0) rtbConnectorsMapping!! else this.aj
        this.ak = if (seen1 and 0x8 != 0) unitIdFirstMapping!! else this.ak
        this.al = if (seen1 and 0x10 != 0) webViewUrl!! else this.al
        this.am = if (seen1 and 0x20 != 0) fillConnectorsExclude!! else this.am
        this.an = if (seen1 and 0x40 != 0) placementTtlMapping!! else this.an
        this.ao = if (seen1 and 0x80 != 0) staleAdTtl!! else this.ao
    }

    /** The ad units of the app. */
    val adUnitData get() = b
    /** Names of the SSPs the app uses; adapters not listed are dropped after init. */
    val sspData get() = d
    /**
     * sspNames and enabledNetworks return the same collection object as sspData.
     */
    val sspNames get() = d
    val enabledNetworks get() = d
    val lastUpdateMillis get() = c
    val cacheDuration get() = e
    /** Milliseconds between stats syncs. */
    val syncIntervalMillis get() = q
    /** Minutes a cache entry counts; 0 turns caching of ads off. */
    val cacheTimeout get() = t.toLong()
    val crashReportingEnabled get() = f
    val isCrashEventTrackingEnabled get() = f
    val bidderCeilingEnabled get() = g
    val appVolume get() = h
    /**
     * The three thread counts read i, k and l; j, a String, lies between them and is read by no
     * property here.
     */
    val threadLowCount get() = i
    val threadMidCount get() = k
    val threadHighCount get() = l
    val ecpmReportingEnabled get() = m
    val ecpmEnabled get() = m
    /**
     * The three memory percents read n, y and ad, which sit far apart in the field order, so
     * changing one threshold means finding its letter here.
     */
    val memoryLowPercent get() = n
    val memoryMidPercent get() = y
    val memoryHighPercent get() = ad
    /** The crackle key: "~~~"-separated "sN=value" entries, one for each SSP. */
    val packageKey get() = p
    /**
     * crackleKey reads p too, so packageKey and crackleKey always agree.
     */
    val crackleKey get() = p
    val region get() = r
    /** "~~~~"-separated "sN=value" class paths of the SSPs. */
    val sspKey get() = s
    /**
     * classCodes repeats sspKey, while sspKeyFor10 and classCode below read the separate String x,
     * so the two pairs can differ.
     */
    val classCodes get() = s
    val sspKeyFor10 get() = x
    val classCode get() = x
    val defaultShare get() = u
    val useVersionName get() = aa
    val refreshHours get() = ae
    val sspTimeout get() = af
    /**
     * zoneSize reads ag, whose flag is the sign bit of seen0.
     */
    val zoneSize get() = ag
    val sspInitParam get() = ah
    val mediumSspList get() = aj
    val fallbackSspList get() = ak
    val androidVersionBlocked get() = an
    /**
     * adReturnedTtlMinutes and counterExpiryMinutes both widen ao to Long, so ao = 30 gives 30L
     * through either name.
     */
    val adReturnedTtlMinutes get() = ao.toLong()
    val counterExpiryMinutes get() = ao.toLong()
    /**
     * consecutiveImpressionCount widens the Int ai to Long; ai is the second field flagged in
     * seen1 (0x2).
     */
    val consecutiveImpressionCount get() = ai.toLong()
    /**
     * adjustEnabled reads z and isAdIdEnabled reads o, both Booleans that stay false when their
     * bits are clear.
     */
    val adjustEnabled get() = z
    val isAdIdEnabled get() = o

    /**
     * write$Self hands writeElements all 40 values in declaration order, a through ao, matching
     * the bit order of the two masks, so a new field must take the same position in both places.
     */
    companion object {
        @JvmStatic
        fun `write$Self`(self: RemoteConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, RemoteConfigSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h, self.i, self.j, self.k, self.l, self.m, self.n, self.o, self.p, self.q, self.r, self.s, self.t, self.u, self.w, self.x, self.y, self.z, self.aa, self.ab, self.ac, self.ad, self.ae, self.af, self.ag, self.ah, self.ai, self.aj, self.ak, self.al, self.am, self.an, self.ao)
    }
}
