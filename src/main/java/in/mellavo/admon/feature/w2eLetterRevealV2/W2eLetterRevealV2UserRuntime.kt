/*
 * Holds mutable integer settings that kotlinx.serialization maps to JSON under short keys, plus
 * two fields kept only in memory.
 */
package `in`.mellavo.admon.feature.w2eLetterRevealV2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class W2eLetterRevealV2UserRuntime(
    @Transient
    var minDiff: Int = -1,
    @Transient
    var walletBalanceCap: Int = -1,
    @SerialName("mdp")
    var minDailyPuzzle: Int,
    @SerialName("wlht")
    var w2eLetterHelpTimer: Int,
    @SerialName("msc")
    var minScreenChanges: Int,
    @SerialName("mwf")
    var minWordFails: Int,
    @SerialName("mit")
    var minIdleTime: Int,
    @SerialName("pops")
    var puzzleOpenSwitch: Int,
    @SerialName("psc")
    var puzzleSurfacingCap: Int,
    @SerialName("pgc")
    var puzzleGrantCap: Int,
    @SerialName("dgc")
    var dailyGrantCap: Int,
    @SerialName("spl")
    var spawnLogic: Int,
    @SerialName("pus")
    var popupSwitch: Int,
    @SerialName("cbs")
    var closeButtonSwitch: Int
)
