/*
 * Holds the process-wide state that every bid request reuses. device and deviceExtensions are
 * lateinit and must be assigned before their first read. user and regulation are built once, when
 * the object is first accessed, so buyeruid stays the same for the whole process and coppa keeps
 * the value it had at that moment.
 */
package bidding

import java.util.UUID
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User

internal object BidState {

    lateinit var device: Device
    lateinit var app: App
    lateinit var deviceExtensions: DeviceExtensions
    val user = User(
        buyeruid = UUID.randomUUID().toString(),
        ext = ""
    )
    val regulation = Regulation(
        coppa = CrackleRtbSdk.coppa.get(),
        0,
        gpp = "",
        gppSid = ""
    )
}
