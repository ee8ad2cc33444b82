/*
 * Decides whether the W2E letter-reveal feature applies to the current user and reports the
 * outcome to the game. initialize stores the history client, exits early on a missing or false
 * "w2elrv2" flag or control variant 0, picks a platform-specific runtime key, and loads it into a
 * new model. It then runs checkFeatureEligibility and passes the result to sendDataToGame, which
 * posts JSON to the game on a background coroutine.
 */
package `in`.mellavo.admon.features.w2eLetterRevealV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class W2eLetterRevealV2() {

    private var historicClient: HistoricClient? = null
    var w2eLetterRevealV2Model: W2eLetterRevealV2Model? = null

    /**
     * A minDiff of -1 always fails the check, while a walletBalanceCap of -1 skips the balance
     * test; e.g. a sum of 300 over 3 active days averages 100, which fails a cap of 80.
     */
    private suspend fun checkFeatureEligibility(): Boolean {
        val userBasedOnCD =
            AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()
        // The model must already be assigned, as initialize does before calling this, or the
        // non-null assertion throws.
        if (w2eLetterRevealV2Model!!.w2eLetterRevealV2Runtimes == null) return false
        val minDiff = w2eLetterRevealV2Model!!.w2eLetterRevealV2Runtimes!!.minDiff
        if(minDiff == -1 || userBasedOnCD < minDiff){
            return false
        }
        // Window covering the last 7 days up to yesterday's midnight
        val startTime = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        // The older bound, seven midnights back, is passed first and yesterday's midnight second.
        val endTime = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val dau = historicClient!!.getDauDaysLastNDays(endTime, startTime)
        val walletBalanceSum = historicClient!!.getWalletBalanceSumLastNDays(endTime, startTime)
        Logger.d("mediation log: adsSdk: dau and wallet balance sum $dau $walletBalanceSum")
        val walletBalanceCap = w2eLetterRevealV2Model!!.w2eLetterRevealV2Runtimes!!.walletBalanceCap
        if(walletBalanceCap != -1){
            var walletBalanceDau: Double = 0.0
            // With no active days the average stays 0.0, avoiding division by zero.
            if(dau > 0) walletBalanceDau = walletBalanceSum.toDouble()/dau
            if(walletBalanceDau > walletBalanceCap){
                return false
            }
        }
        return true
    }

    private fun sendDataToGame(isFeatureEnabled: Boolean) {
        CoroutineManager.launchDefault {
            try {
                var jObj: JsonObject = buildJsonObject { put("fe", JsonPrimitive(isFeatureEnabled)) }
                // Model fields are merged only when enabled; with Map.plus, a model key named "fe"
                // would replace the flag.
                if (isFeatureEnabled == true) jObj = JsonObject(jObj + (w2eLetterRevealV2Model!!.getJsonObject() ?: emptyMap()))
                val response = Json.encodeToString(JsonObject.serializer(), jObj)
                AdmonMediation.getInstance().admonConfig.makeGameCall("mediationObj", "updateW2eLetterRevealV2Values", response)
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so the game receives no call.
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    suspend fun initialize(historicClient: HistoricClient) {
        this.historicClient = historicClient
        val enableFeature: Boolean? =
            AdmonMediation.getInstance().admonConfig.featureFlags["w2elrv2"] as Boolean?
        if(enableFeature == null || enableFeature == false) {
            Logger.d("mediation log: adsSdk: w2eLetterRevealV2: Feature not enabled in game")
            return
        }
        val variant =
            AdmonMediation.getInstance().admonConfig.getExperimentVariant("w2e_letter_reveal_v2")

        if (variant == 0) {
            Logger.d("mediation log: adsSdk: w2eLetterRevealV2: Feature in control")
            return
        }

        val isAndroid = AdmonMediation.getInstance().currentPlatform == "Android"
        // Variants other than 1 to 3 yield an empty key, which is passed as an empty string
        // instead of fetching a runtime.
        val runtimeKey = when (variant) {
            1 -> if (isAndroid) "w2e_letter_reveal2_var1" else "w2e_letter_reveal2_ios_var1"
            2 -> if (isAndroid) "w2e_letter_reveal2_var2" else "w2e_letter_reveal2_ios_var2"
            3 -> if (isAndroid) "w2e_letter_reveal2_var3" else "w2e_letter_reveal2_ios_var3"
            else -> ""
        }

        w2eLetterRevealV2Model = W2eLetterRevealV2Model(historicClient)

        // Only an explicit false from loadRuntimes stops here; in that case the game is not
        // notified.
        if (w2eLetterRevealV2Model?.loadRuntimes(
                if (runtimeKey == "") "" else AdmonMediation.getInstance().admonConfig.getRuntime(runtimeKey)
            ) == false
        ) {
            Logger.d("mediation log: adsSdk: w2eLetterRevealV2: Runtimes not parsed correctly")
            return
        }
        val isFeatureEnabled = checkFeatureEligibility()
        sendDataToGame(isFeatureEnabled)
    }
}
