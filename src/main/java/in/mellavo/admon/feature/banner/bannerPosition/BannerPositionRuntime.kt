/*
 * Holds two banner-position settings, a tracking fraction and a bottom padding, with defaults of
 * 0.2 and 25.0. They are updated from runtime strings in two formats: Var1 is a single number, and
 * Var2 is "fraction:padding". toString writes the Var2 format, so its output can be read back by
 * loadRuntimeVar2.
 */
package `in`.mellavo.admon.feature.banner.bannerPosition

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BannerPositionRuntime {
    var trackingFraction = 0.2
    var flexiBottomPadding = 25.0

    fun loadRuntimeVar1(runtimeData: String): Boolean {
        Logger.d("Feature:", "BannerPosition: loadRuntimeVar1: runtimeData - $runtimeData")
        if (!MediationUtil.isValidString(runtimeData)) return false
        return try {
            val parsed = runtimeData.toDoubleOrNull() ?: return false
            trackingFraction = parsed
            Logger.d("Feature:", "BannerPosition: Var1: trackingFraction $trackingFraction")
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "BannerPosition: Var1: error while reading runtime values ", e)
            false
        }
    }

    fun loadRuntimeVar2(runtimeData: String): Boolean {
        if (!MediationUtil.isValidString(runtimeData)) return false
        Logger.d("Feature:", "BannerPosition: loadRuntimeVar2: runtimeData - $runtimeData")
        return try {
            // "0.3:40" splits into ["0.3","40"]; extra fields, as in "0.3:40:9", are ignored,
            // while "0.3" alone fails the size check.
            val dataArray = runtimeData.split(":")
            if (dataArray.size < 2) {
                Logger.e("Feature:", "BannerPosition: Var2: invalid runtime format")
                return false
            }
            // Fields are assigned one at a time, so with "0.3:x" the fraction becomes 0.3 before
            // the padding parse fails and false is returned.
            trackingFraction = dataArray[0].toDoubleOrNull() ?: return false
            flexiBottomPadding = dataArray[1].toDoubleOrNull() ?: return false
            Logger.d(
                "Feature:",
                "BannerPosition: Var2: trackingFraction $trackingFraction, flexiBottomPadding $flexiBottomPadding"
            )
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "BannerPosition: Var2: error while reading runtime values ", e)
            false
        }
    }

    override fun toString(): String = "$trackingFraction:$flexiBottomPadding"
}
