package tech.jalvalor.core_sdk.core

import ads.cache.SessionStateSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * A session id with its records (wire "o4").
 */
@Keep
@Serializable(with = SessionStateSerializer::class)
class SessionState(
    var a: String = "",
    var b: List<String> = emptyList(),
) {
    /** Called by SessionStateSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: String?, b: List<String>?, marker: Any?) : this() {
        this.a = if (seen0 and 0x1 != 0) a!! else this.a
        this.b = if (seen0 and 0x2 != 0) b!! else this.b
    }

    companion object {
        @JvmStatic
        fun `write$Self`(self: SessionState, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SessionStateSerializer.childSerializers(), self.a, self.b)
    }
}
