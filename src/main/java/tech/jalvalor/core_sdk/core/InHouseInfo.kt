package tech.jalvalor.core_sdk.core

import ads.cache.InHouseInfoSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * A house-ad creative (wire "h4") with its weight, cap, schedule and price.
 */
@Keep
@Serializable(with = InHouseInfoSerializer::class)
class InHouseInfo(
    var a: String = "",
    var b: String = "",
    var c: String = "",
    var d: String = "",
    var e: String = "",
    var f: String = "",
    var g: Int = 0,
    var h: Int = 0,
    var i: Long = 0L,
    var j: Long = 0L,
    var k: Double = 0.0,
    var l: String = "",
    var m: String = "",
    var n: String = "",
    var o: Int = 0,
) {
    /** Called by InHouseInfoSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: String?, b: String?, c: String?, d: String?, e: String?, f: String?, g: Int?, h: Int?, i: Long?, j: Long?, k: Double?, l: String?, m: String?, n: String?, o: Int?, marker: Any?) : this() {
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
    }

    /** The six values handed to the house-ad SSP: two tag values, an id, the render type ("0" image,
     * "1" script, "2" RTB MREC, "3" video MREC, "4" tag), the base URL and the content markers. */
    val key1 get() = a
    val key2 get() = b
    val key3 get() = c
    val key4 get() = d
    val key5 get() = e
    val key6 get() = f
    val firstPayload get() = a
    val secondPayload get() = b
    val thirdPayload get() = c
    val fourthPayload get() = d
    val fifthPayload get() = e
    val sixthPayload get() = f
    val payloadPart1 get() = a
    val payloadPart2 get() = b
    val payloadPart3 get() = c
    val payloadPart4 get() = d
    val payloadPart5 get() = e
    val payloadPart6 get() = f
    val adUnitIdA get() = a
    val adUnitIdB get() = b
    val adUnitIdC get() = c
    val adUnitIdD get() = d
    val adUnitIdE get() = e
    val adUnitIdF get() = f
    val title get() = a
    val description get() = b
    val imageUrl get() = c
    val clickUrl get() = d
    val impressionUrl get() = e
    val callToAction get() = f
    val weight get() = g
    val frequencyCap get() = h
    val frequency get() = h
    val startTime get() = i
    val endTime get() = j
    val price get() = k
    val id get() = l
    val type get() = m
    /** The creative the house-ad SSP loads (image URL, script, RTB unit); also its stats and cap key. */
    val adUnitId get() = n
    val bidKey get() = n
    val tagId get() = n
    val sspKey get() = n
    val fallbackId get() = n
    val overrideKey get() = n
    val frequencyCapWindowSeconds get() = o

    companion object {
        @JvmStatic
        fun `write$Self`(self: InHouseInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, InHouseInfoSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h, self.i, self.j, self.k, self.l, self.m, self.n, self.o)
    }
}
