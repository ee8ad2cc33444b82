/*
 * Chooses where and how large the audio logo icon appears, keyed by game id and UI variant, and
 * applies that to an AdUnit. setLogoPosition first recomputes the anchor, x and y offsets and size
 * into the instance fields, then pushes them to the AdUnit. Every branch assigns the anchor and
 * both offsets, so nothing carries over from a prior call. On phones several layouts derive the
 * offset from the display cutout's top or bottom safe inset, converted from pixels to dp. Each of
 * these has a floor and a fixed fallback if reading the inset throws.
 */
package `in`.mellavo.admon.audio.odeeo

import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import io.odeeo.sdk.AdPosition
import io.odeeo.sdk.AdUnit
import kotlin.math.max
import kotlin.math.roundToInt

class OdeeoGamePosition {

    private var position: AdPosition.IconPosition? = null
    private var xOffset = 0
    private var yOffset = 0
    private var size = 0

    private fun updateLogoPosition(gameId: Int, uiVariant: Int) {
        val isTablet = AndroidDeviceUtil.isTablet()
        // Height over width. In landscape it drops below 1, so for game 17 the 16:9 branch then
        // always applies.
        val aspectRatio = AndroidDeviceUtil.getScreenHeight().toDouble() / AndroidDeviceUtil.getScreenWidth()

        when (gameId) {
            9, 11, 15, 31 -> {
                xOffset = 0
                if (uiVariant == 10) {
                    position = AdPosition.IconPosition.BottomRight
                    if (isTablet) {
                        yOffset = 45
                    } else {
                        // Example: a 63 px bottom inset at density 2.625 gives 24 dp, max(34, 15)
                        // = 34, plus 20 is 54. With no cutout, or below API 29, it is max(10, 15)
                        // + 20 = 35, matching the catch fallback.
                        yOffset = try {
                            // Edges of the screen aren't safe to place elements
                            var navBarHeightDp = 0
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                // Reads the bottom safe inset of the display cutout, or 0 when the
                                // display reports none. A null activity throws here and lands in
                                // the catch, giving 35.
                                val navBarHeightPx = AdmonMediationSettings.instance.activity!!.windowManager
                                    .defaultDisplay.cutout
                                    ?.safeInsetBottom ?: 0
                                val metrics = Resources.getSystem().displayMetrics
                                // Dividing the pixel count by the system display density gives dp;
                                // the Int/Float division keeps the fraction until rounding.
                                navBarHeightDp = (navBarHeightPx / metrics.density).roundToInt()
                            }
                            max((navBarHeightDp + 10).toDouble(), 15.0).toInt() + 20
                        } catch (e: Exception) {
                            // API limitations
                            Logger.e("Audio:", "Error in setting odeeo audio ads UI", e)
                            35
                        }
                    }
                } else if (uiVariant == 2) {
                    position = AdPosition.IconPosition.CenterLeft
                    // Tablets use -50 and phones 20 relative to the centered anchor.
                    yOffset = if (AndroidDeviceUtil.isTablet()) -50 else 20
                } else {
                    position = AdPosition.IconPosition.CenterRight
                    yOffset = if (AndroidDeviceUtil.isTablet()) -50 else 20
                }
            }
            14 -> {
                position = AdPosition.IconPosition.CenterRight
                yOffset = if (AndroidDeviceUtil.isTablet()) -60 else -20
                xOffset = 0
            }
            17 -> when (uiVariant) {
                1 -> {
                    position = AdPosition.IconPosition.CenterLeft
                    if (isTablet) {
                        xOffset = 5
                        yOffset = 210
                    } else {
                        yOffset = 140
                        xOffset = 2
                        // Example: 1920x1080 gives 16/9 exactly, so 110. 2040x1080 equals 17/9 and
                        // gives 125. 2340x1080 gives about 2.17 and keeps 140.
                        if (aspectRatio <= (16.0 / 9)) { // Variable screen ratios
                            yOffset -= 30
                        } else if (aspectRatio <= (17.0 / 9)) {
                            yOffset -= 15
                        }
                    }
                }
                else -> {
                    position = AdPosition.IconPosition.TopRight
                    // takeIf yields 5 on tablets and null on phones, so phones get 0.
                    xOffset = 5.takeIf { isTablet } ?: 0
                    yOffset = 5.takeIf { isTablet } ?: 0
                }
            }
            22, 43 -> {
                if (uiVariant == 10) {
                    position = AdPosition.IconPosition.BottomRight
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 10
                    } else {
                        yOffset = try {
                            // Edges of the screen aren't safe to place elements
                            var navBarHeightDp = 0
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val navBarHeightPx = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay.cutout?.safeInsetBottom ?: 0
                                val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
                                navBarHeightDp = (navBarHeightPx / metrics.density).roundToInt()
                            }
                            // No extra 20 here: with no cutout this is max(10, 15) = 15, the same
                            // as the fallback.
                            max((navBarHeightDp + 10).toDouble(), 15.0).toInt()
                        } catch (e: Exception) {
                            // API limitations
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                            15
                        }
                    }
                } else if (uiVariant == 7) {
                    position = AdPosition.IconPosition.TopCenter
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 70
                    } else {
                        yOffset = try {
                            // Edges of the screen aren't safe to place elements
                            var statusBarHeightDp = 0
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val statusBarHeightPx = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay.cutout?.safeInsetTop ?: 0
                                val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
                                statusBarHeightDp = (statusBarHeightPx / metrics.density).roundToInt()
                            }
                            // Floor of 25 dp; a 30 dp top inset would give 30.
                            max(statusBarHeightDp.toDouble(), 25.0).toInt()
                        } catch (e: Exception) {
                            // API limitations
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                            25
                        }
                    }
                } else {
                    position = AdPosition.IconPosition.TopRight
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 135
                    } else {
                        yOffset = try {
                            // Edges of the screen aren't safe to place elements
                            var statusBarHeightDp = 0
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val statusBarHeightPx = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay.cutout?.safeInsetTop ?: 0
                                val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
                                statusBarHeightDp = (statusBarHeightPx / metrics.density).roundToInt()
                            }
                            // Adds 40 to the top inset with a floor of 70. For example, a 35 dp
                            // inset gives 75, and no inset gives 70, matching the fallback.
                            max((statusBarHeightDp + 40).toDouble(), 70.0).toInt()
                        } catch (e: Exception) {
                            // API limitations
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                            70
                        }
                    }
                }
            }
            else -> {
                // Games not listed use the top-left corner with no offset.
                position = AdPosition.IconPosition.TopLeft
                xOffset = 0
                yOffset = 0
            }
        }
        // Size depends only on the device class, never on game or variant.
        size = if (isTablet) 90 else 70
    }

    fun setLogoPosition(adUnit: AdUnit, gameId: Int, uiVariant: Int) {
        updateLogoPosition(gameId, uiVariant)
        // updateLogoPosition has just assigned position on every path, so the non-null assertion
        // holds.
        adUnit.setIconPosition(position!!, xOffset, yOffset)
        adUnit.setIconSize(size)
    }
}
