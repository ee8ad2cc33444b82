package tech.jalvalor.core_sdk.core

import ads.cache.PayloadSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * An ad request payload of 32 string fields (wire "o1").
 */
@Keep
@Serializable(with = PayloadSerializer::class)
class AdPayload(
    var appid: String = "",
    var payload: String = "",
    var mads: String = "",
    var placed: String = "",
    var order: String = "",
    var pubid: String = "",
    var cru: String = "",
    var osd: String = "",
    var requestId: String = "",
    var cru2: String = "",
    var generativeAi: String = "",
    var super1: String = "",
    var ic1: String = "",
    var backupNetwork: String = "",
    var lat: String = "",
    var snid1: String = "",
    var hs: String = "",
    var emid: String = "",
    var sts: String = "",
    var ram: String = "",
    var siv: String = "",
    var fnt: String = "",
    var acm: String = "",
    var pcm: String = "",
    var kgn: String = "",
    var uaps: String = "",
    var aiid: String = "",
    var adid: String = "",
    var psn: String = "",
    var apn: String = "",
    var crq: String = "",
    var keywords: String = "",
) {

    companion object {
        @JvmStatic
        fun `write$Self`(self: AdPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, PayloadSerializer.childSerializers(), self.appid, self.payload, self.mads, self.placed, self.order, self.pubid, self.cru, self.osd, self.requestId, self.cru2, self.generativeAi, self.super1, self.ic1, self.backupNetwork, self.lat, self.snid1, self.hs, self.emid, self.sts, self.ram, self.siv, self.fnt, self.acm, self.pcm, self.kgn, self.uaps, self.aiid, self.adid, self.psn, self.apn, self.crq, self.keywords)
    }
}
