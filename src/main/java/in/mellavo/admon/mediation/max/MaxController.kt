package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MaxController {
    fun updateUserIdentifier(userId: String) {
        // The update runs later on the main thread, so the identifier is not yet set when this
        // method returns.
        CoroutineScope(Dispatchers.Main).launch {
            // Fall back to the config's sync id when no usable user id is given
            val userId = if (!MediationUtil.isValidString(userId)) AdmonMediation.getInstance().admonConfig.syncId() else userId
            val platform = maxPlatform
            platform.updateUserIdentifier(userId)
        }
    }
}
