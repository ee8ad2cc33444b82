/*
 * Holds the tunable settings for app-open ad surfacing. The defaults stay in place until
 * loadRuntime replaces them from one colon-separated string of fourteen fields, three of which are
 * underscore-separated integer lists. enabledScreens is derived from the per-screen flags and is
 * rebuilt only after every field has parsed. toString gives the values back in colon form.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger

class SurfacingAppOpenRuntime {

    var launchSwitch = 1
    var minCohort = 14
    var payerFlag: List<Int> = ArrayList(mutableListOf(0,1))
    var minPuzzle = 50
    var launchCoolDownTime = 10L
    var frequencyGap = 1
    var timeLastAds: List<Int> = ArrayList(mutableListOf(120,60))
    var minSessionDay = 2
    var puzzleGap = 1
    var itCompareSwitch = 0
    var itCompareMultiplier = 1.2
    /**
     * One flag per position, read only by loadRuntime; position i selects entry i of the surface
     * screen map for enabledScreens.
     */
    private var screenEnableInfo: List<Int> = ArrayList(mutableListOf(1,0,0,0,0))
    var appOpenBackfillSwitch = 0
    var trackingSamplingRate = 1.0
    var enabledScreens = mutableListOf<String?>()

    /**
     * Load runtime data
     */
    fun loadRuntime(runtimeData: String): Boolean {
        // Any number-format or index failure below is caught, logged and turned into false, but
        // fields assigned before the failing one keep their new values.
        try {
            // For example "1:14:0_1:50:10:1:120_60:2:1:0:1.2:1_0_0_0_0:0:1.0" splits into 14
            // fields, giving payerFlag [0, 1], timeLastAds [120, 60] and screen flags [1, 0, 0, 0,
            // 0].
            val valueList = runtimeData.split(":")
            // Fewer than 14 fields rejects the string before any field changes. An empty string
            // splits into one field and fails here, and fields past index 13 are ignored.
            if (valueList.size < 14) return false
            launchSwitch = valueList[0].toInt()
            minCohort = valueList[1].toInt()
            payerFlag = valueList[2].split("_").map { it.toInt() }
            minPuzzle = valueList[3].toInt()
            launchCoolDownTime = valueList[4].toLong()
            frequencyGap = valueList[5].toInt()
            timeLastAds = valueList[6].split("_").map { it.toInt() }
            minSessionDay = valueList[7].toInt()
            puzzleGap = valueList[8].toInt()
            itCompareSwitch = valueList[9].toInt()
            itCompareMultiplier = valueList[10].toDouble()
            screenEnableInfo = valueList[11].split("_").map { it.toInt() }
            appOpenBackfillSwitch = valueList[12].toInt()
            trackingSamplingRate = valueList[13].toDouble()
            // The list is rebuilt on each successful load from the screen flags that are set to 1.
            enabledScreens.clear()
            // Only flags equal to exactly 1 count, so with flags 1_0_0_0_0 just entry 0 of the
            // screen map is added.
            screenEnableInfo.forEachIndexed { index, flag ->
                if (flag == 1) enabledScreens.add(FeatureConstants.AD_APP_OPEN_SURFACE_SCREEN_MAP[index])
            }
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchSwitch ${launchSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minCohort ${minCohort}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: payerFlag ${payerFlag}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minPuzzle ${minPuzzle}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchCoolDownTime ${launchCoolDownTime}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: frequencyGap ${frequencyGap}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: timeLastAds ${timeLastAds}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minSessionDay ${minSessionDay}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: puzzleGap ${puzzleGap}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareSwitch ${itCompareSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareMultiplier ${itCompareMultiplier}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: screenEnableInfo ${FeatureConstants.AD_APP_OPEN_SURFACE_SCREEN_MAP[0]}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: appOpenBackfillSwitch ${appOpenBackfillSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: trackingSamplingRate ${trackingSamplingRate}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: enabledScreens ${enabledScreens}")
            return true
        } catch ( ex : Exception) {
            Logger.e("Mediation: Max: Feature:", "AppOpen: Could not parse runtime of App Open Runtime", ex)
        }
        return false
    }

    /**
     * String Convertor.
     */
    override fun toString(): String {
        // The list fields print in the standard list form rather than the underscore form
        // loadRuntime reads, and trackingSamplingRate is not included.
        return "$launchSwitch:$minCohort:$payerFlag:$minPuzzle:$launchCoolDownTime" +
                ":$frequencyGap:$timeLastAds:$minSessionDay:$puzzleGap:$itCompareSwitch" +
                ":$itCompareMultiplier:$screenEnableInfo:$appOpenBackfillSwitch"
    }
}
