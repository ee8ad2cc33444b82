/*
 * Turns one colon-separated runtime string into bucket thresholds, four per-bucket matrices and
 * scalar settings, then picks the values that apply to one user. loadRuntimes must run first: it
 * splits the string, parses the thresholds and applies a default to each scalar. It keeps the
 * matrices as raw text and returns false if validateMatrixDimensions finds a matrix whose shape
 * differs from w2eToUnlock. calculateUserBuckets then maps rvIpd and wallet balance to bucket
 * indexes through MediationUtil.getBucketIndex and reads one cell from each matrix with
 * parseBucketMatrixValue. It stores the results in the resolved fields, which the rest of the
 * feature reads.
 */
package `in`.mellavo.admon.feature.mysteryBox

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MysteryBoxRuntime {
    /**
     * Stays -1 when field 0 is missing or not an integer.
     */
    var featureMinDiff: Int = -1
        private set
    
    // Bucketing thresholds
    var rvIpdBucketThresholds: List<Double> = emptyList()
        private set
    /**
     * Like the RV list above, this is empty when its field is "-1", blank, or holds any
     * non-numeric element, because parseBucketThresholds drops the whole list on one bad value.
     */
    var walletBalanceBucketThresholds: List<Double> = emptyList()
        private set
    
    // Matrices
    private var w2eToUnlockMatrix: String = ""
    /**
     * The matrices are only shape-checked at load time; their cells are parsed one at a time in
     * calculateUserBuckets, so bad cell text shows up as 0 there, not as a load failure.
     */
    private var hintGrantMatrix: String = ""
    /**
     * Unlike the four matrices, this field is not resolved per bucket and validateMatrixDimensions
     * does not check its shape.
     */
    var extraHintGrantProbability: String = ""
        private set
    private var burstHintProbabilityMatrix: String = ""
    private var rewardSystemMatrix: String = ""
    
    // Scalar configs
    var dailyGrantLimit: Int = 2
        private set
    /**
     * Each scalar default here matches the ?: fallback for the same field in loadRuntimes, so a
     * non-integer field gives the same value as a fresh instance; change both together.
     */
    var cooldownDurationMinutes: Int = 360  // 6 hours default
        private set
    var ssPosition: Int = 1
        private set
    var ssW2eIconSwitch: Int = 1
        private set
    var notifAvailability: Int = -1
        private set
    var notifExpiry: Int = 1
        private set
    var timedHintType: Int = 2
        private set
    var timedHintDurationMinutes: Int = 180
        private set
    
    // Resolved user bucket values
    var userRvIpdBucket: Int = 0
        private set
    var userWalletBucket: Int = 0
        private set
    /**
     * The resolved values stay 0 until calculateUserBuckets runs, and are also 0 when a matrix is
     * blank or its cell is not numeric.
     */
    var resolvedRequiredRvCount: Int = 0
        private set
    var resolvedHintGrant: Int = 0
        private set
    var resolvedBurstHintProbability: Double = 0.0
        private set
    var resolvedRewardSystem: Int = 0
        private set

    companion object {
        /**
         * Upper bound only: resolved counts of zero or below pass through unchanged.
         */
        private const val MAX_W2E_TO_UNLOCK = 5
    }
    
    /**
     * Rows are split on "@" and columns on "_"; an index past the end falls back to the last row
     * or column. For example, "1_2@3_4" with rvIpdBucket 5 and walletBucket 0 picks row "3_4",
     * then "3", giving 3.0. A negative index throws, which is caught and gives 0.0.
     */
    private fun parseBucketMatrixValue(matrixStr: String, rvIpdBucket: Int, walletBucket: Int): Double {
        if (!MediationUtil.isValidString(matrixStr.trim())) return 0.0
        
        return try {
            // Split by @ for RV bucket rows
            val rows = matrixStr.trim().split("@").map { it.trim() }
            val targetRow = if (rvIpdBucket < rows.size) rows[rvIpdBucket] else rows.last()
            
            // Split by _ for wallet balance columns
            val values = targetRow.split("_").map { it.trim() }
            val targetValue = if (walletBucket < values.size) values[walletBucket] else values.last()
            
            // An empty cell, as in "1__2", or any non-number yields 0.0 instead of failing.
            targetValue.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error parsing bucket matrix: $matrixStr", e)
            0.0
        }
    }
    
    /**
     * "0.5_2" gives [0.5, 2.0]. The order of the values is not checked, and "-1" means no
     * thresholds.
     */
    private fun parseBucketThresholds(thresholdStr: String): List<Double> {
        if (!MediationUtil.isValidString(thresholdStr.trim()) || thresholdStr.trim() == "-1") return emptyList()
        return try {
            thresholdStr.trim().split("_").map { it.trim().toDouble() }
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error parsing bucket thresholds: $thresholdStr", e)
            emptyList()
        }
    }

    // Description of the last matrix dimension mismatch found
    var matrixDimensionMismatch: String = ""
        private set

    /**
     * Uses w2eToUnlock as the reference shape and compares only counts, not cell contents, so
     * "1_2@3_4" and "a_b@c_d" agree. Because split always returns at least one element, a blank
     * matrix counts as 1x1. For example, a 2x2 reference rejects "1_2_3@4_5_6" at row 0 with 3 vs
     * 2.
     */
    private fun validateMatrixDimensions(): Boolean {
        val matrices = mapOf(
            "w2eToUnlock" to w2eToUnlockMatrix,
            "hintGrant" to hintGrantMatrix,
            "burstHintProbability" to burstHintProbabilityMatrix,
            "rewardSystem" to rewardSystemMatrix
        )

        // 1. Get Dimensions from the Source of Truth (w2eToUnlockMatrix)
        val rows = w2eToUnlockMatrix.split("@").map { it.trim() }
        val expectedRvBuckets = rows.size
        // Split the first row by "_" to find columns count
        val expectedWalletBuckets = if (rows.isNotEmpty()) rows[0].split("_").size else 0

        // 2. Verify w2eToUnlockMatrix itself is consistent (Rows have same column count)
        for (i in rows.indices) {
            val cols = rows[i].split("_").size
            if (cols != expectedWalletBuckets) {
                // Only the first mismatch is recorded, and nothing clears this field, so after a
                // later successful load it still holds the earlier text.
                matrixDimensionMismatch = "w2eToUnlock row $i wallet count mismatch: $cols vs expected $expectedWalletBuckets"
                return false
            }
        }

        // 3. Compare all other matrices against this reference
        for ((name, matrixStr) in matrices) {
            val otherRows = matrixStr.split("@").map { it.trim() }

            // Check RV Bucket (Outer) dimension
            if (otherRows.size != expectedRvBuckets) {
                matrixDimensionMismatch = "$name RV bucket count mismatch: ${otherRows.size} vs expected $expectedRvBuckets"
                return false
            }

            // Check Wallet Bucket (Inner) dimension for each row
            for (i in otherRows.indices) {
                val cols = otherRows[i].split("_").size
                if (cols != expectedWalletBuckets) {
                    matrixDimensionMismatch = "$name row $i wallet count mismatch: $cols vs expected $expectedWalletBuckets"
                    return false
                }
            }
        }

        Logger.d("Feature:", "mysteryBox: Matrix dimensions validated - ${expectedRvBuckets}x$expectedWalletBuckets")
        return true
    }

    // Resolve the user's buckets and the matrix values for them, capping the required RV count
    fun calculateUserBuckets(rvIpd: Double, avgWalletBalance: Double) {
        // Must follow a successful loadRuntimes; before that every matrix is blank, so all
        // resolved values come out 0 whatever the bucket indexes are.
        userRvIpdBucket = MediationUtil.getBucketIndex(rvIpd, rvIpdBucketThresholds)
        userWalletBucket = MediationUtil.getBucketIndex(avgWalletBalance, walletBalanceBucketThresholds)

        Logger.d("Feature:", "mysteryBox: rvIpd=$rvIpd, userRvIpdBucket=$userRvIpdBucket")
        Logger.d("Feature:", "mysteryBox: avgWalletBalance=$avgWalletBalance, userWalletBucket=$userWalletBucket")

        // Resolve values from the matrices
        resolvedRequiredRvCount = parseBucketMatrixValue(w2eToUnlockMatrix, userRvIpdBucket, userWalletBucket).toInt()
        // A cell of 8 is capped to 5; values of 5 or less are kept.
        if (resolvedRequiredRvCount > MAX_W2E_TO_UNLOCK) {
            resolvedRequiredRvCount = MAX_W2E_TO_UNLOCK
        }
        resolvedHintGrant = parseBucketMatrixValue(hintGrantMatrix, userRvIpdBucket, userWalletBucket).toInt()
        // Left as a Double, unlike the other resolved values, so fractional probabilities survive.
        resolvedBurstHintProbability = parseBucketMatrixValue(burstHintProbabilityMatrix, userRvIpdBucket, userWalletBucket)
        resolvedRewardSystem = parseBucketMatrixValue(rewardSystemMatrix, userRvIpdBucket, userWalletBucket).toInt()

        Logger.d("Feature:", "mysteryBox: resolvedRequiredRvCount=$resolvedRequiredRvCount")
        Logger.d("Feature:", "mysteryBox: resolvedHintGrant=$resolvedHintGrant")
        Logger.d("Feature:", "mysteryBox: resolvedBurstHintProbability=$resolvedBurstHintProbability")
        Logger.d("Feature:", "mysteryBox: resolvedRewardSystem=$resolvedRewardSystem")
    }

    /*
    Runtime Format (":"-separated, at least 16 fields):
    featureMinDiff:w2eRvIpdBuckets:w2eWalletBalBuckets:w2eToUnlockMatrix:hintGrantMatrix:hintGrantProbability:burstProbMatrix:rewardsMatrix:dailyGrantLimit:cooldownMinutes:ssPos:ssW2eIcon:notifAvail:notifExp:timedHintType:timedHintMinutes
    
    Field Order (0-indexed):
    0. featureMinDiff (default: -1)
    1. w2eRvIpdBuckets: RV_IPD bucket thresholds separated by "_" ("-1" = none)
    2. w2eWalletBalBuckets: Wallet balance bucket thresholds separated by "_" ("-1" = none)
    3. w2eToUnlockMatrix: RVs required per bucket, rows by "@", columns by "_" (hard cap = 5)
    4. hintGrantMatrix: Hints granted per bucket
    5. hintGrantProbability
    6. burstHintProbabilityMatrix: Probability per bucket
    7. rewardSystemMatrix
    8. dailyGrantLimit (default: 2)
    9. cooldownDurationMinutes (default: 360 = 6 hours)
    10. ssPosition (default: 1)
    11. ssW2eIconSwitch (default: 1)
    12. notifAvailability (default: -1)
    13. notifExpiry (default: 1)
    14. timedHintType (default: 2)
    15. timedHintMinutes: Timed hint duration in minutes (default: 180)
    */
    fun loadRuntimes(runtimeString: String): Boolean {
        // Fields are parsed in order, then the matrices are validated.
        if (!MediationUtil.isValidString(runtimeString)) {
            Logger.d("Feature:", "mysteryBox: Runtime string is invalid")
            return false
        }
        try {
            // Fields after index 15 are ignored. A ":" inside any field shifts every later field,
            // and the shape check or the integer fallbacks then act on the shifted text.
            val runtimes = runtimeString.split(":").map { it.trim() }
            if (runtimes.size < 16) {
                Logger.d("Feature:", "mysteryBox: Runtime length insufficient ${runtimes.size}")
                return false
            }
            
            // A non-integer field falls back to the same default the property starts with.
            featureMinDiff = runtimes[0].toIntOrNull() ?: -1
            
            // Parse bucket thresholds
            rvIpdBucketThresholds = parseBucketThresholds(runtimes[1])
            walletBalanceBucketThresholds = parseBucketThresholds(runtimes[2])
            
            // Parse matrices (store as strings for bucket resolution)
            w2eToUnlockMatrix = runtimes[3]
            // Stored as given, after the outer trim, with no per-cell parsing here.
            hintGrantMatrix = runtimes[4]
            extraHintGrantProbability = runtimes[5]
            burstHintProbabilityMatrix = runtimes[6]
            rewardSystemMatrix = runtimes[7]
            
            // Parse scalar configs
            dailyGrantLimit = runtimes[8].toIntOrNull() ?: 2
            // Fallbacks mirror the property initializers, so "abc" in field 9 leaves 360 minutes.
            cooldownDurationMinutes = runtimes[9].toIntOrNull() ?: 360
            ssPosition = runtimes[10].toIntOrNull() ?: 1
            ssW2eIconSwitch = runtimes[11].toIntOrNull() ?: 1
            notifAvailability = runtimes[12].toIntOrNull() ?: -1
            notifExpiry = runtimes[13].toIntOrNull() ?: 1
            timedHintType = runtimes[14].toIntOrNull() ?: 2
            timedHintDurationMinutes = runtimes[15].toIntOrNull() ?: 180
            
            Logger.d("Feature:", "mysteryBox: featureMinDiff=$featureMinDiff")
            Logger.d("Feature:", "mysteryBox: rvIpdBucketThresholds=$rvIpdBucketThresholds")
            Logger.d("Feature:", "mysteryBox: walletBalanceBucketThresholds=$walletBalanceBucketThresholds")
            Logger.d("Feature:", "mysteryBox: w2eToUnlockMatrix=$w2eToUnlockMatrix")
            Logger.d("Feature:", "mysteryBox: hintGrantMatrix=$hintGrantMatrix")
            Logger.d("Feature:", "mysteryBox: hintGrantProbability=$extraHintGrantProbability")
            Logger.d("Feature:", "mysteryBox: burstHintProbabilityMatrix=$burstHintProbabilityMatrix")
            Logger.d("Feature:", "mysteryBox: rewardSystemMatrix=$rewardSystemMatrix")
            Logger.d("Feature:", "mysteryBox: dailyGrantLimit=$dailyGrantLimit")
            Logger.d("Feature:", "mysteryBox: cooldownDurationMinutes=$cooldownDurationMinutes")
            Logger.d("Feature:", "mysteryBox: ssPosition=$ssPosition")
            Logger.d("Feature:", "mysteryBox: ssW2eIconSwitch=$ssW2eIconSwitch")
            Logger.d("Feature:", "mysteryBox: notifAvailability=$notifAvailability")
            Logger.d("Feature:", "mysteryBox: notifExpiry=$notifExpiry")
            Logger.d("Feature:", "mysteryBox: timedHintType=$timedHintType")
            Logger.d("Feature:", "mysteryBox: timedHintDurationMinutes=$timedHintDurationMinutes")

            // Runs after every field is assigned, so a false return still leaves the new
            // thresholds, matrices and scalars in place; earlier resolved values are not
            // recomputed.
            if (!validateMatrixDimensions()) {
                Logger.d("Feature:", "mysteryBox: Matrix dimension mismatch - $matrixDimensionMismatch")
                return false
            }
            
        } catch (e: Exception) {
            // The threshold parser catches its own errors, so this returns false for anything else
            // thrown during the load, and fields assigned up to that point keep their new values.
            Logger.e("Feature:", "mysteryBox: Exception in parsing runtimes", e)
            return false
        }
        return true
    }

    /**
     * Labels each value as key=value and appends the resolved user fields, so the output is not in
     * the input format of loadRuntimes and cannot be fed back into it.
     */
    override fun toString(): String {
        return "featureMinDiff=$featureMinDiff" +
                ":rvIpdBuckets=${rvIpdBucketThresholds.joinToString("_")}" +
                ":walletBuckets=${walletBalanceBucketThresholds.joinToString("_")}" +
                ":w2eToUnlock=$w2eToUnlockMatrix" +
                ":hintGrant=$hintGrantMatrix" +
                ":hintGrantProb=$extraHintGrantProbability" +
                ":burstProb=$burstHintProbabilityMatrix" +
                ":rewardSystem=$rewardSystemMatrix" +
                ":dailyLimit=$dailyGrantLimit" +
                ":cooldownMinutes=$cooldownDurationMinutes" +
                ":ssPos=$ssPosition" +
                ":ssW2eIcon=$ssW2eIconSwitch" +
                ":notifAvail=$notifAvailability" +
                ":notifExpiry=$notifExpiry" +
                ":timedHintType=$timedHintType" +
                ":timedHintMinutes=$timedHintDurationMinutes" +
                ":userRvBucket=$userRvIpdBucket" +
                ":userWalletBucket=$userWalletBucket" +
                ":resolvedRvCount=$resolvedRequiredRvCount" +
                ":resolvedHintGrant=$resolvedHintGrant" +
                ":resolvedBurstProb=$resolvedBurstHintProbability" +
                ":resolvedRewardSys=$resolvedRewardSystem"
    }
}
