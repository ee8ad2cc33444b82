package app.scripts

import android.content.Context
import com.draratix.android.sdk.core.DraraTixController

/** Builds a controller with a new module for each initialization. */
class ControllerFactory {
    fun create(context: Context, distributorId: String): DraraTixController {
        val module = DraraTixAppModule(context, distributorId)
        return DraraTixController(module, module.biddingController)
    }
}
