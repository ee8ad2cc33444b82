package `in`.mellavo.admon.feature

import android.content.Intent
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

/**
 * Force close v1 on Android: the full-screen ad is closed by bringing the game activity back.
 */
internal object AndroidForceClose {
    fun forceCloseAd() {
        val settings = AdmonMediationSettings.instance
        val context = (if (AdmonMediation.instance.admonConfig.isGameOnFlutterActivity) settings.flutterActivity else settings.activity)
            ?: return Logger.e("Feature:", "ForceClose: activity is null can't close current ad")
        try {
            // CLEAR_TOP drops the ad activity above the game and SINGLE_TOP reuses the game's.
            val intent = Intent(context.applicationContext, context.javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.applicationContext.startActivity(intent)
            AdmonMediation.instance.featureController.forceClose.trackForceCloseAttempt()
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: Error closing ad", e)
        }
    }
}
