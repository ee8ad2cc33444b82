package `in`.mellavo.admon.feature.w2eLetterRevealV2

/**
 * The user's last seven days, read from the history before the runtime buckets are chosen.
 * Averages are per active (DAU) day; main puzzle clears stand for interstitial opportunities.
 */
data class W2eLetterRevealV2PreloadedData(
    val avgWalletBalanceLast7Days: Double,
    val avgImpsLast7Days: Double,
    val avgInterstitialLast7Days: Double
) {
    val w2ePerDauDay: Double
        get() = avgImpsLast7Days

    val clearsPerDauDay: Double
        get() = avgInterstitialLast7Days
}
