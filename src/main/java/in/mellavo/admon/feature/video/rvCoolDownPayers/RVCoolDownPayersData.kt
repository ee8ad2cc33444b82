package `in`.mellavo.admon.feature.video.rvCoolDownPayers

/**
 * Saved state of the RV cooldown for payers: the payer predictions of the model (-1 when unknown)
 * and the sampled tracking flag (-1 before sampling) with the fraction it was sampled at.
 */
class RVCoolDownPayersData {
    var dsModelFirstPayerPrediction: Double = -1.0
    var dsModelCurrentPayerPrediction: Double = -1.0
    var rvCoolDownPayersTrackingFlag: Int = -1
    var rvCoolDownPayersTrackingFraction: Double = 0.0

    override fun toString() = "$dsModelFirstPayerPrediction@$dsModelCurrentPayerPrediction@$rvCoolDownPayersTrackingFlag@$rvCoolDownPayersTrackingFraction"
}
