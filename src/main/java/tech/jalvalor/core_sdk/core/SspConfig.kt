package tech.jalvalor.core_sdk.core

import ads.cache.SspConfigSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Per-SSP settings of an ad unit (wire "g1"): name, share, default bid, reporting flag, extras
 * and the SSP's own frequency cap and window.
 */
@Keep
@Serializable(with = SspConfigSerializer::class)
class SspConfig(
    var a: String = "",
    var b: Double = 0.0,
    var c: Double = 0.0,
    var d: Double = 0.0,
    var e: Boolean = false,
    var f: String = "",
    var g: Int = 0,
    var h: Int = 0,
) {
    /** Called by SspConfigSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: String?, b: Double?, c: Double?, d: Double?, e: Boolean?, f: String?, g: Int?, h: Int?, marker: Any?) : this() {
        this.a = if (seen0 and 0x1 != 0) a!! else this.a
        this.b = if (seen0 and 0x2 != 0) b!! else this.b
        this.c = if (seen0 and 0x4 != 0) c!! else this.c
        this.d = if (seen0 and 0x8 != 0) d!! else this.d
        this.e = if (seen0 and 0x10 != 0) e!! else this.e
        this.f = if (seen0 and 0x20 != 0) f!! else this.f
        this.g = if (seen0 and 0x40 != 0) g!! else this.g
        this.h = if (seen0 and 0x80 != 0) h!! else this.h
    }

    val name get() = a
    val sspName get() = a
    val share get() = b
    val rate get() = b
    val bid get() = c
    val extras get() = f
    val frequencyCap get() = g
    val frequencyWindow get() = h

    companion object {
        @JvmStatic
        fun `write$Self`(self: SspConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SspConfigSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h)
    }
}
