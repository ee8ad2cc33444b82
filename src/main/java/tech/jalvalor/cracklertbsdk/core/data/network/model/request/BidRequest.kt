package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An OpenRTB-style bid request for one impression, as the RTB SDK sends it. */
@Serializable
class BidRequest(
    val device: Device,
    val user: User,
    val app: App,
    val imp: Impression,
    val regs: Regulation,
    val test: Int,
    /** The OM SDK version the ad will be measured with. */
    val omidpv: String,
    val cur: String,
    val tmax: Int,
)

@Serializable
class Device(
    val geo: Geo,
    val lmt: Int,
    val dnt: Int,
    val ua: String,
    val devicetype: Int,
    val make: String,
    val model: String,
    val os: String,
    var osv: String,
    val hwv: String,
    val h: Int,
    val w: Int,
    val ppi: Int,
    val pxratio: Float,
    val js: Int,
    val language: String,
    val carrier: String,
    val mccmnc: String,
    @SerialName("connectiontype") var connectionType: Int,
    var ifa: String,
    val sha1: String,
    val md5: String,
    /** The device signals (DeviceExtensions). */
    val de: DeviceExtensions,
    var crackleId: String,
)

@Serializable
class Geo(val country: String, @SerialName("utcoffset") val utcOffset: Int)

@Serializable
class User(val buyeruid: String, var ext: String)

@Serializable
class App(val id: String, val bundle: String, val name: String, val ver: String, val publisher: String)

@Serializable
class Regulation(val coppa: Int, val gdpr: Int, val gpp: String, @SerialName("gpp_sid") val gppSid: String)

@Serializable
class Impression(
    val id: String,
    val banner: Banner?,
    val tagid: String,
    val bidfloor: Double,
    val bidfloorcur: String,
    /** The SDK version shown as the display manager's. */
    val displaymanagerver: String,
)

@Serializable
class Banner(val w: Int, val h: Int, val format: List<BannerFormat>)

@Serializable
class BannerFormat(val w: Int, val h: Int)

/** An SDK error sent to the bid server's log. */
@Serializable
class ErrorLog(val bidId: String, val bundleId: String, val errorMessage: String, val errorType: String)
