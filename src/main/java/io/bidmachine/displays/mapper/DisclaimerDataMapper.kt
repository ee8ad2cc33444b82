/*
 * Reads an optional disclaimer off a native ad asset into DisclaimerData, with its text and a
 * ratio from its percent, and returns null if there is none.
 */
package io.bidmachine.displays.mapper

import com.explorestack.protobuf.adcom.Ad
import io.bidmachine.internal.DisclaimerData
import io.bidmachine.util.toRatio

class DisclaimerDataMapper {

    fun map(asset: Ad.Display.Native.Asset): DisclaimerData? {
        return try {
            if (asset.hasDisclaimer()) {
                val disclaimer = asset.disclaimer
                val text = disclaimer.text
                val ratio: Float = disclaimer.percent.toRatio(100.0f)
                DisclaimerData(text, ratio)
            } else {
                null
            }
        } catch (ignored: Throwable) {
            null
        }
    }

}
