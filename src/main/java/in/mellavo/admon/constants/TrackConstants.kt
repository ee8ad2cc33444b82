package `in`.mellavo.admon.constants

object TrackConstants {
    /**
     * Why an app-open ad was not shown, by reason: a lower number is the more telling reason and
     * wins when several checks fail.
     */
    val AD_APP_OPEN_TRACKING_PRIORITY = mapOf(
        "min_session" to 1,
        "launch_cooldown_time" to 2,
        "it_ad_cooldown" to 3,
        "w2e_ad_cooldown" to 4,
        "puzzle_gap" to 5,
        "frequency_gap" to 6
    )
}
