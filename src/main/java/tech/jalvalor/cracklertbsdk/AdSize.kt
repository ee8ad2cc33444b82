package tech.jalvalor.cracklertbsdk

import androidx.annotation.Keep

/** A banner size asked for in a bid request, in dp. */
@Keep
sealed class AdSize(val width: Int, val height: Int) {
    object BANNER : AdSize(320, 50)
    object LARGE : AdSize(320, 100)
    object RECTANGLE : AdSize(300, 250)
    object LEADERBOARD : AdSize(728, 90)
    class CUSTOM(width: Int, height: Int) : AdSize(width, height)
}
