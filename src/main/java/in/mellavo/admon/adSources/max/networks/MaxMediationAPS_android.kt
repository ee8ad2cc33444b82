/*
 * Registers the Amazon APS SDK with the given app id on the UI thread of the stored activity, sets
 * the supported MRAID versions and a custom MRAID policy, and turns on APS testing and logging
 * when the mediation config is in test mode. With no stored activity, it only logs and skips
 * setup.
 */
package `in`.mellavo.admon.adSources.max.networks

import android.app.Activity

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

fun initAPSPlatform(apsAppId: String){
    val context: Activity? = AdmonMediationSettings.instance.activity
    if(context !=null)
    // Called off the UI thread, the block is posted and the function returns before registration
    // finishes; exceptions thrown inside are caught and logged here, not passed to the caller.
    context.runOnUiThread {
        try {
            AdRegistration.getInstance(apsAppId, context)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            if(AdmonMediation.instance.admonConfig.testMode()){
                AdRegistration.enableTesting(true)
                AdRegistration.enableLogging(true)
                Logger.d("MultiMediation:", "maxAPS: APS test mode and logging ENABLED")
            }
            Logger.d("MultiMediation:", "maxAPS: AdRegistration.getInstance completed with appId: $apsAppId")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "maxAPS: AdRegistration.getInstance failed", e)
        }
    }else{
        Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
    }
}
