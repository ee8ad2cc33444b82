package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** The auction result of a loaded ad: its eCPM and creative size. */
@Keep
data class CrackleAd(var eCpm: Double, var width: Int, var height: Int)
