/*
 * Holds the tunable settings for screen-transition ads, each with a default, and refills them from
 * one colon-separated runtime string. loadRuntimes splits that string into fields and parses them
 * in a fixed order, writing each into its property as soon as it is parsed. Two private helpers
 * handle the screen-frequency list and the app-open unit abbreviations. A short sub-list, a "-1"
 * screen field or a number that fails to parse makes the load return false, but properties
 * assigned before that point keep their new values, so a failed load can leave old and new
 * settings mixed. toString joins the current values with colons for logging.
 */
package `in`.mellavo.admon.feature.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ScreenTransitionAdsRuntime {
  var eligibleDiff = listOf(-1,14)
  var minPuzzle = 50
  var transitionFreqThreshold = 3
  var screenTransitionAdsCooldown = 180
  var appOpenAdsCooldown = 180
  var audioAdsCooldown = -1
  var itAdsCooldown = 120
  var rvAdsCooldown = 60
  var midPuzzleAdsCooldown = -1
  var puzzleGap = 0
  var maxScreenTransitionAds = 0
  /**
   * Only replaced when field 6 is not "-1", so a "-1" keeps whatever list an earlier load set.
   */
  var popUpConsiderationVals = mutableListOf<String>()
  var puzzleTransitionSwitch = true
  var otherScreensTransitionSwitch = false
  var eligibleScreensData = mutableMapOf<String,Int>()
  var itCompareEligibleDiff = listOf(-1, 14)
  var itCompareMultiplier1 = 1.5
  var itCompareMultiplier2 = 1.2
  var appOpenReloadAdUnits = mutableListOf<String>()
  var appOpenReloadCount = 0
  var appOpenReloadCpmThreshold = 0.0
  var rewardFlow = false
  var rewardValue = 0
  var splashScreenSwitch = false
  var showCallDelay = 0

  // Parses "screen@freq^screen@freq..." into a screen -> frequency map, skipping malformed entries
  private fun loadEligibleScreensData(eligibleScreensInput: String){
    val entries = eligibleScreensInput.split("^")
    // For "A@3^B^C@x" only the first entry survives, because "B" has one part and "x" is not an
    // integer. With duplicate names, toMap keeps the last frequency.
    val eligibleScreens = entries.mapNotNull {
      val details = it.split("@")
      if(details.size != 2) return@mapNotNull null
      val className = MediationUtil.sanitizeToLowercaseAlphabets(details[0])
      val freq = details[1].toIntOrNull() ?: return@mapNotNull null
      className to freq
    }
      .toMap().toMutableMap()
    // Replaces the whole map instead of merging into the previous one.
    eligibleScreensData = eligibleScreens
  }

  // Turns "AO1_AO2..." into "app_open_1", "app_open_2", ...
  private fun getAdUnitNamesFromAbbreviation(computedAdUnits: String): MutableList<String> {
    val adUnitsSequences = computedAdUnits.split("_")
    val adUnits = mutableListOf<String>()
    adUnitsSequences.forEach { sequence ->
      if(sequence.startsWith("AO") && sequence.length>2){
        val adUnitAlias = try{
          "app_open_" + sequence.substring(2).toInt()
        }catch (e: NumberFormatException){
          // The bad entry is logged and turned into an empty alias, so it is skipped without
          // aborting the whole load.
          AdmonMediation.instance.admonConfig.logException(e)
          ""
        }
        if(adUnitAlias.isNotEmpty())
          adUnits.add(adUnitAlias)
      }
    }
    return adUnits
  }

  fun loadRuntimes(runtimeString: String) : Boolean {
    if(!MediationUtil.isValidString(runtimeString)) return false
    try{
      val appConfigVars = runtimeString.split(":")
      // Fields beyond index 17 are ignored. Fewer than 18 fields returns false before any property
      // changes.
      if(appConfigVars.size < 18) return false
      val eligibleDiffVals = appConfigVars[0].split("_")
      if(eligibleDiffVals.size < 2) return false
      // Only the first two underscore-separated values are read; any extra values are ignored.
      eligibleDiff = listOf(eligibleDiffVals[0].toInt(), eligibleDiffVals[1].toInt())
      minPuzzle = appConfigVars[1].toInt()
      transitionFreqThreshold = appConfigVars[2].toInt()
      val actionCooldowns = appConfigVars[3].split("_")
      // This check runs after eligibleDiff, minPuzzle and transitionFreqThreshold have already
      // been overwritten, so a short cooldown field still leaves those three changed.
      if(actionCooldowns.size < 6) return false
      screenTransitionAdsCooldown = actionCooldowns[0].toInt()
      appOpenAdsCooldown = actionCooldowns[1].toInt()
      audioAdsCooldown = actionCooldowns[2].toInt()
      itAdsCooldown = actionCooldowns[3].toInt()
      rvAdsCooldown = actionCooldowns[4].toInt()
      midPuzzleAdsCooldown = actionCooldowns[5].toInt()
      puzzleGap = appConfigVars[4].toInt()
      maxScreenTransitionAds = appConfigVars[5].toInt()
      if (appConfigVars[6] != "-1") {
        popUpConsiderationVals = appConfigVars[6].split("@").toMutableList()
        for ( i in 0 until popUpConsiderationVals.size){
          popUpConsiderationVals[i] = MediationUtil.sanitizeToLowercaseAlphabets(popUpConsiderationVals[i])
        }
      }
      val transitionSwitches = appConfigVars[7].split("_")
      if(transitionSwitches.size < 2) return false
      // Any value other than exactly "1", including "true", turns a switch off.
      puzzleTransitionSwitch = transitionSwitches[0] == "1"
      otherScreensTransitionSwitch = transitionSwitches[1] == "1"

      // The screen list is mandatory: "-1" rejects the load even though fields 0 to 7 were already
      // applied.
      if (appConfigVars[8] != "-1") {
        loadEligibleScreensData(appConfigVars[8])
      }
      else return false
      val itCompareEligibleDiffVals = appConfigVars[9].split("_")
      if(itCompareEligibleDiffVals.size < 2) return false
      itCompareEligibleDiff = listOf(itCompareEligibleDiffVals[0].toInt(), itCompareEligibleDiffVals[1].toInt())
      val itCompareMultipliersData = appConfigVars[10].split("_")
      if (itCompareMultipliersData.size < 2) return false
      itCompareMultiplier1 = itCompareMultipliersData[0].toDouble()
      itCompareMultiplier2 = itCompareMultipliersData[1].toDouble()
      // This call never rejects the load. If no segment matches, the reload unit list simply
      // becomes empty.
      appOpenReloadAdUnits = getAdUnitNamesFromAbbreviation(appConfigVars[11])
      appOpenReloadCount = appConfigVars[12].toInt()
      appOpenReloadCpmThreshold = appConfigVars[13].toDouble()
      // Like the transition switches, these flags are true only for the literal "1".
      rewardFlow = appConfigVars[14] == "1"
      rewardValue = appConfigVars[15].toInt()
      splashScreenSwitch = appConfigVars[16] == "1"
      showCallDelay = appConfigVars[17].toInt()

      Logger.d("Feature:", "sta: runtime: eligibleDiff: $eligibleDiff")
      Logger.d("Feature:", "sta: runtime: minPuzzle: $minPuzzle")
      Logger.d("Feature:", "sta: runtime: transitionFreqThreshold: $transitionFreqThreshold")
      Logger.d("Feature:", "sta: runtime: placement cooldowns: $actionCooldowns")
      Logger.d("Feature:", "sta: runtime: puzzleGap: $puzzleGap")
      Logger.d("Feature:", "sta: runtime: maxScreenTransitionAds: $maxScreenTransitionAds")
      Logger.d("Feature:", "sta: runtime: popUpConsiderationVals: $popUpConsiderationVals")
      Logger.d("Feature:", "sta: runtime: transitionSwitches: $transitionSwitches")
      Logger.d("Feature:", "sta: runtime: eligibleScreensData: $eligibleScreensData")
      Logger.d("Feature:", "sta: runtime: itCompareEligibleDiff: $itCompareEligibleDiff")
      Logger.d("Feature:", "sta: runtime: itCompareMultipliersData: $itCompareMultipliersData")
      Logger.d("Feature:", "sta: runtime: appOpenReloadAdUnits: $appOpenReloadAdUnits")
      Logger.d("Feature:", "sta: runtime: appOpenReloadCount: $appOpenReloadCount")
      Logger.d("Feature:", "sta: runtime: appOpenReloadCpmThreshold: $appOpenReloadCpmThreshold")
      Logger.d("Feature:", "sta: runtime: rewardFlow: $rewardFlow")
      Logger.d("Feature:", "sta: runtime: rewardValue: $rewardValue")
      Logger.d("Feature:", "sta: runtime: splashScreenSwitch: $splashScreenSwitch")
      Logger.d("Feature:", "sta: runtime: showCallDelay: $showCallDelay")
    } catch(e: Exception){
      Logger.e("Feature:", "sta: loadRuntime", e)
      return false
    }
    return true
  }

  /**
   * The output cannot be fed back into loadRuntimes. Lists and the map print in Kotlin's bracket
   * form, the six cooldowns become separate fields, the multipliers appear as two fields, and
   * booleans print as true or false instead of "1".
   */
  override fun toString(): String {
    return "$eligibleDiff:$minPuzzle:$transitionFreqThreshold:" +
            "$screenTransitionAdsCooldown:$appOpenAdsCooldown:$audioAdsCooldown:$itAdsCooldown:" +
            "$rvAdsCooldown:$midPuzzleAdsCooldown:" +
            "$puzzleGap:$maxScreenTransitionAds:$popUpConsiderationVals:" +
            "$puzzleTransitionSwitch:$otherScreensTransitionSwitch:" +
            "$eligibleScreensData:$itCompareEligibleDiff:" +
            "$itCompareMultiplier1:$itCompareMultiplier2:$appOpenReloadAdUnits:" +
            "$appOpenReloadCount:$appOpenReloadCpmThreshold:" +
            "$rewardFlow:$rewardValue:$splashScreenSwitch:$showCallDelay"
  }
}
