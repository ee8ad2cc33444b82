/*
 * Holds one error report as eleven String fields, each empty by default. Besides the message, code
 * and ids, it carries the request body, headers, params and endpoint. The mask constructor builds
 * it from decoded values field by field. write$Self sends the same fields out again in the same
 * order.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.ErrorInfoSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * An error report as the fail-log endpoint takes it.
 */
@Keep
@Serializable(with = ErrorInfoSerializer::class)
class ErrorInfo(
    var errorMsg: String = "",
    var errorCode: String = "",
    var adId: String = "",
    var version: String = "",
    var type: String = "",
    var isGetDataPresent: String = "",
    var userId: String = "",
    var requestBody: String = "",
    var requestHeaders: String = "",
    var requestParams: String = "",
    var requestEndpoint: String = "",
) {
    /** Called by ErrorInfoSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, errorMsg: String?, errorCode: String?, adId: String?, version: String?, type: String?, isGetDataPresent: String?, userId: String?, requestBody: String?, requestHeaders: String?, requestParams: String?, requestEndpoint: String?, marker: Any?) : this() {
        // Bit k of seen0 selects field k+1 in declaration order, from 0x1 for errorMsg to 0x400
        // for requestEndpoint. For example, seen0 = 0x3 keeps errorMsg and errorCode and leaves
        // the other nine empty. A set bit with a null argument throws, because !! is applied.
        this.errorMsg = if (seen0 and 0x1 != 0) errorMsg!! else this.errorMsg
        this.errorCode = if (seen0 and 0x2 != 0) errorCode!! else this.errorCode
        this.adId = if (seen0 and 0x4 != 0) adId!! else this.adId
        this.version = if (seen0 and 0x8 != 0) version!! else this.version
        this.type = if (seen0 and 0x10 != 0) type!! else this.type
        // isGetDataPresent is a String, not a Boolean, so it holds whatever text was decoded, or
        // empty when its 0x20 bit is clear.
        this.isGetDataPresent = if (seen0 and 0x20 != 0) isGetDataPresent!! else this.isGetDataPresent
        this.userId = if (seen0 and 0x40 != 0) userId!! else this.userId
        this.requestBody = if (seen0 and 0x80 != 0) requestBody!! else this.requestBody
        this.requestHeaders = if (seen0 and 0x100 != 0) requestHeaders!! else this.requestHeaders
        this.requestParams = if (seen0 and 0x200 != 0) requestParams!! else this.requestParams
        this.requestEndpoint = if (seen0 and 0x400 != 0) requestEndpoint!! else this.requestEndpoint
    }

    /**
     * The write order here must match the bit order above, since both follow declaration order. A
     * new field needs the next bit, 0x800, and a matching spot in this list.
     */
    companion object {
        @JvmStatic
        fun `write$Self`(self: ErrorInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, ErrorInfoSerializer.childSerializers(), self.errorMsg, self.errorCode, self.adId, self.version, self.type, self.isGetDataPresent, self.userId, self.requestBody, self.requestHeaders, self.requestParams, self.requestEndpoint)
    }
}
