/*
 * Checks whether the splash handler is ready for the stored unit id, either through isAppOpenReady
 * or by invoking the object.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

class AppOpenReadyCheck(
    private val handler: MBSplashHandler,
    private val unitId: String
) : () -> Boolean {
    fun isAppOpenReady() = handler.isReady(unitId)

    override fun invoke() = handler.isReady(unitId)
}
