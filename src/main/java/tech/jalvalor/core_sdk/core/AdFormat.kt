/*
 * Names each ad format by a fixed string in [a], which formatName, name and toString all return.
 * Formats without options are singleton objects. Banner and unified formats that take a position
 * or a size are data classes, so two instances with equal fields are equal and hash alike. The
 * typealiases add extra names for these same subclasses.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * Ad formats; [a] is the format name that ad units carry in the config ("Interstitial", ...).
 * Banner and unified formats carry their collapsible position [p], adaptive ones a width [w]
 * and type [t] ("inline" or "anchored"), custom ones a width [w] and height [h].
 */
@Keep
sealed class AdFormat(val a: String) {
    val formatName: String get() = a
    val name: String get() = a

    object I : AdFormat("Interstitial")
    object R : AdFormat("Rewarded")
    object RI : AdFormat("Rewarded Interstitial")
    object AO : AdFormat("App Open")
    object N : AdFormat("Native")
    object FSN : AdFormat("Full Screen Native")
    /**
     * The position defaults to an empty string, so B() equals B(""). B("top") differs from both,
     * although all three report "Banner".
     */
    data class B(val p: String = "") : AdFormat("Banner") { val position get() = p }
    data class LB(val p: String = "") : AdFormat("Large Banner") { val position get() = p }
    object RB : AdFormat("Rectangle Banner")
    object LeB : AdFormat("Leaderboard Banner")
    /**
     * Two adaptive formats with the same width but different [t] are not equal. [t] has no
     * readable getter of its own, unlike [w] and [p].
     */
    data class AB(val w: Int, val t: String, val p: String = "") : AdFormat("Adaptive Banner") {
        val width get() = w
        val position get() = p
    }
    /**
     * Width and height have no defaults, so every custom size must be given in full.
     */
    data class CB(val w: Int, val h: Int) : AdFormat("Custom Banner") {
        val width get() = w
        val height get() = h
    }
    data class U(val p: String = "") : AdFormat("Unified") { val position get() = p }
    data class LU(val p: String = "") : AdFormat("Large Unified") { val position get() = p }
    object RU : AdFormat("Rectangle Unified")
    object LeU : AdFormat("Leaderboard Unified")
    data class AU(val w: Int, val t: String, val p: String = "") : AdFormat("Adaptive Unified") {
        val width get() = w
        val position get() = p
    }
    data class CU(val w: Int, val h: Int) : AdFormat("Custom Unified") {
        val width get() = w
        val height get() = h
    }

    /**
     * Each alias names an existing subclass, so code using an alias gets the same object or data
     * class and the same format name.
     */
    typealias Interstitial = I
    typealias InterstitialFormat = I
    typealias InterstitialFormat2 = R
    typealias RewardedFormat = R
    typealias RewardedInterstitialFormat = RI
    typealias AppOpenFormat = AO
    typealias NativeFormat = N
    typealias NativeFormat1 = N
    typealias FallbackFormat = FSN
    typealias BannerFormat = B
    typealias BannerFormat2 = B
    typealias LargeBannerFormat = LB
    typealias RectangleBannerFormat = RB
    typealias LeaderboardFormat = LeB
    typealias AdaptiveBannerFormat = AB
    typealias CustomBannerFormat = CB
    typealias UnifiedBannerFormat = U
    typealias LargeUnifiedFormat = LU
    typealias RectangleUnifiedFormat = RU
    typealias LeaderboardUnifiedFormat = LeU
    typealias AdaptiveUnifiedFormat = AU
    typealias CustomUnifiedFormat = CU

    /**
     * Only the format name is printed, so B("top") and AB(320, "inline") print "Banner" and
     * "Adaptive Banner" without their options.
     */
    override fun toString(): String = a
}
