package tech.jalvalor.core_sdk.core

import ads.cache.InHouseInfoSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The house-ad stats of one ad unit as sent to the server (wire "i3").
 */
@Keep
@Serializable(with = InHouseInfoSerializer::class)
class InHouseInfoPayload(
    var a: String = "",
    var b: String = "",
    var c: String = "",
    var d: String = "",
    var e: String = "",
    var f: String = "",
    var g: String = "",
    var h: String = "",
    var i: String = "",
    var j: String = "",
    var k: String = "",
    var l: String = "",
    var m: String = "",
    var n: String = "",
    var o: String = "",
    var p: String = "",
    var q: String = "",
    var r: String = "",
    var s: String = "",
    var t: String = "",
    var u: String = "",
    var v: String = "",
    var w: String = "",
    var x: String = "",
    var y: String = "",
) {
    /** Called by InHouseInfoSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: String?, b: String?, c: String?, d: String?, e: String?, f: String?, g: String?, h: String?, i: String?, j: String?, k: String?, l: String?, m: String?, n: String?, o: String?, p: String?, q: String?, r: String?, s: String?, t: String?, u: String?, v: String?, w: String?, x: String?, y: String?, marker: Any?) : this() {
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
        this.y = if (seen0 and 0x1000000 != 0) y!! else this.y
    }

    companion object {
        @JvmStatic
        fun `write$Self`(self: InHouseInfoPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, InHouseInfoSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h, self.i, self.j, self.k, self.l, self.m, self.n, self.o, self.p, self.q, self.r, self.s, self.t, self.u, self.v, self.w, self.x, self.y)
    }
}
