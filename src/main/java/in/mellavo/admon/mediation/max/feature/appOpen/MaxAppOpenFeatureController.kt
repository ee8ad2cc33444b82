package `in`.mellavo.admon.mediation.max.feature.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen

/**
 * Forwards lifecycle and puzzle-clear events to the one SurfacingAppOpen created with this
 * controller.
 */
class MaxAppOpenFeatureController {

    val surfacingAppOpen = SurfacingAppOpen()

    suspend fun initialize() {
        // When config turns the app-open feature off, initialization completes at once and
        // surfacing is never set up.
        if (!AdmonMediation.instance.admonConfig.featureAppOpenEnabled()) {
            return
        }
        surfacingAppOpen.initialize()
    }

    fun onPuzzleClear() {
        surfacingAppOpen.onPuzzleClear()
    }

    fun appResume() {
        surfacingAppOpen.appResume()
    }

    fun appPause() {
        surfacingAppOpen.appPause()
    }
}
