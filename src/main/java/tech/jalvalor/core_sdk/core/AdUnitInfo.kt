/*
 * Holds the config of one ad unit as letter-keyed fields that AdUnitInfoSerializer reads and
 * writes. Readable getters each return one of those fields, and several getters share a field, so
 * they always agree. Decoding goes through the mask constructor: it starts from the defaults and
 * overwrites only the fields whose bit is set. write$Self hands every field to writeElements. Both
 * the bit order and the write order follow the order the fields are declared in, so a field added
 * or moved must take the same position in both.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.AdUnitInfoSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The config of one ad unit (wire name "g2"). The server sends the letter keys; the readable
 * properties below name the same values for the loaders.
 */
@Keep
@Serializable(with = AdUnitInfoSerializer::class)
class AdUnitInfo(
    var a: String = "",
    var b: String = "",
    var c: String = "",
    var d: String = "",
    var e: String = "",
    var f: Double = 0.0,
    var g: Double = 0.0,
    var h: AdUnitCollection<String> = AdUnitCollection(),
    var i: AdUnitCollection<Int> = AdUnitCollection(),
    var j: Int = 0,
    var k: Int = 0,
    var l: Int = 0,
    var m: Int = 0,
    var n: String = "",
    var o: Int = 0,
    var p: Int = 0,
    var q: AdUnitCollection<SspConfig> = AdUnitCollection(),
    var r: Int = 0,
    var s: Int = 0,
    var t: Int = 0,
    var u: Boolean = false,
    var v: Int = 0,
    var w: Boolean = false,
    var x: String = "",
    var z: Int = 0,
    var aa: Int = 0,
    var ab: Int = 0,
    var ac: Int = 0,
    var ad: Int = 0,
    var ae: Int = 0,
    var af: String = "",
    var ag: Int = 0,
    var ah: String = "",
    var ai: Int = 0,
    var aj: String = "",
    var ak: Int = 0,
    var al: AdUnitCollection<Int> = AdUnitCollection(),
    var am: AdUnitCollection<Double> = AdUnitCollection(),
    var an: String = "",
    var ao: Int = 0,
    var aq: Long = 0L,
    var at: Int = 0,
    var au: Int = 0,
    var av: String = "",
    var aw: Int = 0,
    var ax: Int = 0,
    var ay: Int = 0,
    var az: Int = 0,
    var ba: Double = 0.0,
    var bb: Double = 0.0,
    var bc: Double = 0.0,
    var bd: Double = 0.0,
    var be: Double = 0.0,
    var bf: Double = 0.0,
    var bg: Boolean = false,
    var bh: Double = 0.0,
    var bi: String = "",
    var bj: String = "",
    var bk: String = "",
    var bl: String = "",
    var bm: String = "",
    var bn: String = "",
    var bo: String = "",
    var bp: String = "",
    var bq: String = "",
    var br: String = "",
    var bs: String = "",
    var bt: String = "",
    var bu: String = "",
    var bv: String = "",
    var bw: String = "",
    var bx: String = "",
    var cc: String = "",
    var cd: Boolean = false,
    var ce: Boolean = false,
    var cf: Boolean = false,
) {
    /** Called by AdUnitInfoSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, seen1: Int, seen2: Int, a: String?, b: String?, c: String?, d: String?, e: String?, f: Double?, g: Double?, h: AdUnitCollection<String>?, i: AdUnitCollection<Int>?, j: Int?, k: Int?, l: Int?, m: Int?, n: String?, o: Int?, p: Int?, q: AdUnitCollection<SspConfig>?, r: Int?, s: Int?, t: Int?, u: Boolean?, v: Int?, w: Boolean?, x: String?, z: Int?, aa: Int?, ab: Int?, ac: Int?, ad: Int?, ae: Int?, af: String?, ag: Int?, ah: String?, ai: Int?, aj: String?, ak: Int?, al: AdUnitCollection<Int>?, am: AdUnitCollection<Double>?, an: String?, ao: Int?, aq: Long?, at: Int?, au: Int?, av: String?, aw: Int?, ax: Int?, ay: Int?, az: Int?, ba: Double?, bb: Double?, bc: Double?, bd: Double?, be: Double?, bf: Double?, bg: Boolean?, bh: Double?, bi: String?, bj: String?, bk: String?, bl: String?, bm: String?, bn: String?, bo: String?, bp: String?, bq: String?, br: String?, bs: String?, bt: String?, bu: String?, bv: String?, bw: String?, bx: String?, cc: String?, cd: Boolean?, ce: Boolean?, cf: Boolean?, marker: Any?) : this() {
        // seen0 covers the first 32 fields, a through ag; seen1 the next 32, ah through bp; seen2
        // the last 12, bq through cf. A set bit takes the argument and a clear bit keeps the
        // default from this(). For example, seen0 = 0x6 sets b and c and leaves a as "". A set bit
        // with a null argument throws, because !! is applied.
        this.a = if (seen0 and 0x1 != 0) a!! else this.a
        this.b = if (seen0 and 0x2 != 0) b!! else this.b
        this.c = if (seen0 and 0x4 != 0) c!! else this.c
        this.d = if (seen0 and 0x8 != 0) d!! else this.d
        this.e = if (seen0 and 0x10 != 0) e!! else this.e
        this.f = if (seen0 and 0x20 != 0) f!! else this.f
        this.g = if (seen0 and 0x40 != 0) g!! else this.g
        this.h = if (seen0 and 0x80 != 0) h!! else this.h
        this.i = if (seen0 and 0x100 != 0) i!! else this.i
        this.j = if (seen0 and 0x200 != 0) j!! else this.j
        this.k = if (seen0 and 0x400 != 0) k!! else this.k
        this.l = if (seen0 and 0x800 != 0) l!! else this.l
        this.m = if (seen0 and 0x1000 != 0) m!! else this.m
        this.n = if (seen0 and 0x2000 != 0) n!! else this.n
        this.o = if (seen0 and 0x4000 != 0) o!! else this.o
        this.p = if (seen0 and 0x8000 != 0) p!! else this.p
        this.q = if (seen0 and 0x10000 != 0) q!! else this.q
        this.r = if (seen0 and 0x20000 != 0) r!! else this.r
        this.s = if (seen0 and 0x40000 != 0) s!! else this.s
        this.t = if (seen0 and 0x80000 != 0) t!! else this.t
        this.u = if (seen0 and 0x100000 != 0) u!! else this.u
        this.v = if (seen0 and 0x200000 != 0) v!! else this.v
        this.w = if (seen0 and 0x400000 != 0) w!! else this.w
        this.x = if (seen0 and 0x800000 != 0) x!! else this.x
        this.z = if (seen0 and 0x1000000 != 0) z!! else this.z
        this.aa = if (seen0 and 0x2000000 != 0) aa!! else this.aa
        this.ab = if (seen0 and 0x4000000 != 0) ab!! else this.ab
        this.ac = if (seen0 and 0x8000000 != 0) ac!! else this.ac
        this.ad = if (seen0 and 0x10000000 != 0) ad!! else this.ad
        this.ae = if (seen0 and 0x20000000 != 0) ae!! else this.ae
        this.af = if (seen0 and 0x40000000 != 0) af!! else this.af
        // The 32nd bit is the sign bit, so it is tested with Int.MIN_VALUE. Any negative seen0
        // therefore means ag was given.
        this.ag = if (seen0 and Int.MIN_VALUE != 0) ag!! else this.ag
        // seen1 starts again at bit 0 with ah, so bit k of seen1 selects field 33+k in declaration
        // order. Its bit 31 (Int.MIN_VALUE) is bp.
        this.ah = if (seen1 and 0x1 != 0) ah!! else this.ah
        this.ai = if (seen1 and 0x2 != 0) ai!! else this.ai
        this.aj = if (seen1 and 0x4 != 0) aj!! else this.aj
        this.ak = if (seen1 and 0x8 != 0) ak!! else this.ak
        this.al = if (seen1 and 0x10 != 0) al!! else this.al
        this.am = if (seen1 and 0x20 != 0) am!! else this.am
        this.an = if (seen1 and 0x40 != 0) an!! else this.an
        this.ao = if (seen1 and 0x80 != 0) ao!! else this.ao
        this.aq = if (seen1 and 0x100 != 0) aq!! else this.aq
        this.at = if (seen1 and 0x200 != 0) at!! else this.at
        this.au = if (seen1 and 0x400 != 0) au!! else this.au
        this.av = if (seen1 and 0x800 != 0) av!! else this.av
        this.aw = if (seen1 and 0x1000 != 0) aw!! else this.aw
        this.ax = if (seen1 and 0x2000 != 0) ax!! else this.ax
        this.ay = if (seen1 and 0x4000 != 0) ay!! else this.ay
        this.az = if (seen1 and 0x8000 != 0) az!! else this.az
        this.ba = if (seen1 and 0x10000 != 0) ba!! else this.ba
        this.bb = if (seen1 and 0x20000 != 0) bb!! else this.bb
        this.bc = if (seen1 and 0x40000 != 0) bc!! else this.bc
        this.bd = if (seen1 and 0x80000 != 0) bd!! else this.bd
        this.be = if (seen1 and 0x100000 != 0) be!! else this.be
        this.bf = if (seen1 and 0x200000 != 0) bf!! else this.bf
        this.bg = if (seen1 and 0x400000 != 0) bg!! else this.bg
        this.bh = if (seen1 and 0x800000 != 0) bh!! else this.bh
        this.bi = if (seen1 and 0x1000000 != 0) bi!! else this.bi
        this.bj = if (seen1 and 0x2000000 != 0) bj!! else this.bj
        this.bk = if (seen1 and 0x4000000 != 0) bk!! else this.bk
        this.bl = if (seen1 and 0x8000000 != 0) bl!! else this.bl
        this.bm = if (seen1 and 0x10000000 != 0) bm!! else this.bm
        this.bn = if (seen1 and 0x20000000 != 0) bn!! else this.bn
        this.bo = if (seen1 and 0x40000000 != 0) bo!! else this.bo
        this.bp = if (seen1 and Int.MIN_VALUE != 0) bp!! else this.bp
        // seen2 uses only its low 12 bits, 0x1 for bq up to 0x800 for cf, and ignores any higher
        // bits.
        this.bq = if (seen2 and 0x1 != 0) bq!! else this.bq
        this.br = if (seen2 and 0x2 != 0) br!! else this.br
        this.bs = if (seen2 and 0x4 != 0) bs!! else this.bs
        this.bt = if (seen2 and 0x8 != 0) bt!! else this.bt
        this.bu = if (seen2 and 0x10 != 0) bu!! else this.bu
        this.bv = if (seen2 and 0x20 != 0) bv!! else this.bv
        this.bw = if (seen2 and 0x40 != 0) bw!! else this.bw
        this.bx = if (seen2 and 0x80 != 0) bx!! else this.bx
        this.cc = if (seen2 and 0x100 != 0) cc!! else this.cc
        this.cd = if (seen2 and 0x200 != 0) cd!! else this.cd
        this.ce = if (seen2 and 0x400 != 0) ce!! else this.ce
        this.cf = if (seen2 and 0x800 != 0) cf!! else this.cf
    }

    /** A unit of [adFormat] with its short id and full name, as the built-in defaults give them. */
    constructor(adFormat: String, adUnitId: String, adUnitName: String) : this(a = adFormat, b = adUnitName, c = adUnitId)

    /** The format name ("Interstitial", "Banner", ...), matched against [AdFormat.a]. */
    val formatName get() = a
    /** The ad unit id, e.g. "p_A_q_r_B". */
    val adUnitId get() = b
    // adId, adUnitKey, name and unitId all return b, the value adUnitId returns. The
    // three-argument constructor fills b from its adUnitName argument and c from its adUnitId
    // argument.
    val adId get() = b
    val adUnitKey get() = b
    val name get() = b
    /** Short id of the unit: rotation key, SSP "9"/"10" unit id and the house-ad ids it takes. */
    val id get() = c
    // cKey and queueKey read the strings d and e, which stay empty unless the config sends them.
    val cKey get() = d
    val queueKey get() = e
    // floorPrice, minFloor, minFloorPrice and price all read f, and share reads g. Each is 0.0
    // when the config omits it.
    val floorPrice get() = f
    val minFloor get() = f
    val minFloorPrice get() = f
    val price get() = f
    val share get() = g
    /** Names of the SSPs enabled for this unit. */
    val sspConfig get() = h
    // collection, targeting and sspNames return the very object sspConfig returns. Replacing h
    // changes what all four return.
    val collection get() = h
    val targeting get() = h
    val sspNames get() = h
    // Unlike the other collection getters, weights returns i.items rather than the collection
    // itself.
    val weights get() = i.items
    /** Seconds between banner refreshes; 0 turns refresh off. */
    val refreshInterval get() = k
    // bannerRefresh reads the same k as refreshInterval, so both are 0 when the config leaves
    // refresh out.
    val bannerRefresh get() = k
    // displayTimeLimit and adParams both read the Int m.
    val displayTimeLimit get() = m
    val adParams get() = m
    val unitId get() = b
    /** SSPs loaded at once; 1 means bidders first, then the waterfall one by one. */
    val concurrency get() = t
    // batchSize, strategy, parallelCount and parallelLimit all read t, the value concurrency
    // returns; t defaults to 0.
    val batchSize get() = t
    val strategy get() = t
    val parallelCount get() = t
    val parallelLimit get() = t
    // cacheCount, maxRetries and maxCacheSize read z, o and p in turn, and each defaults to 0.
    val cacheCount get() = z
    val maxRetries get() = o
    val maxCacheSize get() = p
    // sspSettings, sspConfigs and sspOrder return the same q collection of SspConfig entries.
    val sspSettings get() = q
    val sspConfigs get() = q
    val sspOrder get() = q
    // The flags u and w default to false, so both formats read as disabled unless the config sets
    // them.
    val interstitialEnabled get() = u
    val rewardedInterstitialEnabled get() = w
    // frequencyCap reads l and frequencyCapWindowSeconds reads s. minRandom and maxRandom read aa
    // and ab.
    val frequencyCap get() = l
    val frequencyCapWindowSeconds get() = s
    val minRandom get() = aa
    val maxRandom get() = ab
    // cacheDelay widens the Int ac to a Long without scaling, so 1500 comes back as 1500L.
    val cacheDelay get() = ac.toLong()
    // variant reads ad and bidFlags reads ae, both Ints defaulting to 0.
    val variant get() = ad
    val bidFlags get() = ae
    // dayRanges and discounts return the al and am collections themselves.
    val dayRanges get() = al
    val discounts get() = am
    // timeout and its four aliases all read the Long aq and return the same number; it is 0L when
    // the config omits it.
    val timeout get() = aq
    val loadTimeout get() = aq
    val loadTimeoutMillis get() = aq
    val timeoutMs get() = aq
    val delayMillis get() = aq
    // bidStep through ceilingDiscount read ba to bh, which are Doubles defaulting to 0.0.
    // useBidderCeiling is the exception: it reads the Boolean bg, defaulting to false.
    val bidStep get() = ba
    val defaultBid get() = bb
    val floorBid get() = bc
    val highThreshold get() = bd
    val highRatioLimit get() = be
    val lowThreshold get() = bf
    val lowRatioLimit get() = bf
    val adjustShare get() = bb
    val useBidderCeiling get() = bg
    val ceilingDiscount get() = bh
    // Each priceN/sizeN pair reads two Int fields that do not sit next to each other; for example
    // price12 reads az and size12 reads v. Each returns 0 when the config omits it.
    val price1 get() = ag
    val size1 get() = ai
    val price4 get() = ak
    val size4 get() = ao
    val price6 get() = at
    val size6 get() = aw
    val price11 get() = ax
    val size11 get() = ay
    val price12 get() = az
    val size12 get() = v
    val price15 get() = j
    val size15 get() = r
    // The idsN getters return String fields, empty when omitted. Each suffix letter picks its own
    // field, so ids5 reads av while ids5N, ids5A and ids5I read bi, bj and bk.
    val ids1 get() = n
    val ids1I get() = x
    val ids2 get() = af
    val ids2I get() = ah
    val ids4 get() = aj
    val ids4I get() = an
    val ids5 get() = av
    val ids5N get() = bi
    val ids5A get() = bj
    val ids5I get() = bk
    val ids6 get() = bl
    val ids6I get() = bm
    val ids9I get() = bn
    val ids10I get() = bo
    val ids11 get() = bp
    val ids11N get() = bq
    val ids11I get() = br
    val ids12 get() = bs
    val ids12N get() = bt
    val ids12I get() = bu
    val ids12A get() = bv
    val ids15 get() = bw
    val ids15I get() = bx
    // extras reads the string cc, and isFixedFormats reads the flag cd, which defaults to false.
    val extras get() = cc
    val isFixedFormats get() = cd
    // isRetryEnabled and retryEnabled both read ce. adjustEnabled reads the same bg as
    // useBidderCeiling, so those two always agree.
    val isRetryEnabled get() = ce
    val retryEnabled get() = ce
    // fallbackEnabled reads cf, the last field in declaration order and bit 0x800 of seen2.
    val fallbackEnabled get() = cf
    val adjustEnabled get() = bg

    companion object {
        /**
         * Passes all 76 fields to writeElements in declaration order, the same order as the
         * constructor's mask bits. A field added to the class must be added here at the matching
         * position.
         */
        @JvmStatic
        fun `write$Self`(self: AdUnitInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, AdUnitInfoSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h, self.i, self.j, self.k, self.l, self.m, self.n, self.o, self.p, self.q, self.r, self.s, self.t, self.u, self.v, self.w, self.x, self.z, self.aa, self.ab, self.ac, self.ad, self.ae, self.af, self.ag, self.ah, self.ai, self.aj, self.ak, self.al, self.am, self.an, self.ao, self.aq, self.at, self.au, self.av, self.aw, self.ax, self.ay, self.az, self.ba, self.bb, self.bc, self.bd, self.be, self.bf, self.bg, self.bh, self.bi, self.bj, self.bk, self.bl, self.bm, self.bn, self.bo, self.bp, self.bq, self.br, self.bs, self.bt, self.bu, self.bv, self.bw, self.bx, self.cc, self.cd, self.ce, self.cf)
    }
}
