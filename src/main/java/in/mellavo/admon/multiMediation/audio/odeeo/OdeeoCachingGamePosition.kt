package `in`.mellavo.admon.multiMediation.audio.odeeo

import `in`.mellavo.admon.audio.odeeo.OdeeoGamePosition
import io.odeeo.sdk.AdUnit

/**
 * The Odeeo icon placement for cached audio ads: the same layout rules as the single mediation's.
 */
object OdeeoCachingGamePosition {
    private val gamePosition = OdeeoGamePosition()

    fun setLogoPosition(adUnit: AdUnit, gameId: Int, uiVariant: Int) = gamePosition.setLogoPosition(adUnit, gameId, uiVariant)
}
