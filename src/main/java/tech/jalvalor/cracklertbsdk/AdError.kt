package tech.jalvalor.cracklertbsdk

import androidx.annotation.Keep

/** An error of the RTB SDK: a code and its message. */
@Keep
data class AdError(val code: Int, val message: String)
