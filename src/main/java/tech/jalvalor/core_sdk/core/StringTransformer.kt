package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import java.util.Locale

internal object StringTransformer {
    private fun swapHalves(s: String): String {
        // For odd lengths the extra character goes to the second half, so "abcde" becomes "cdeab".
        val midIndex = s.length / 2
        val firstHalf = s.substring(0, midIndex)
        val secondHalf = s.substring(midIndex)
        return secondHalf + firstHalf
    }

    private fun reverseLower(s: String): String {
        // For ASCII input the net effect is reversed and lower-cased. Locale.ROOT keeps case
        // mapping independent of the device locale.
        return s.reversed().uppercase(Locale.ROOT).lowercase(Locale.ROOT)
    }

    // Assembles the value from scrambled character groups
    @Keep
    internal fun z(): String {
        val one = "wms1"
            .uppercase(Locale.ROOT)
            .reversed()
            .let(::reverseLower)

        val two = listOf('a', 'u', 'q', 'z', 'b', 'v', 'd')
            .joinToString("")
            .uppercase(Locale.ROOT)
            .let(::swapHalves)
            .let(::reverseLower)

        val three = listOf('f', 'h', 'o')
            .joinToString("")
            .reversed()
            .let(::swapHalves)
            .let(::reverseLower)

        val four = listOf('h', 'g', 'j', 's', 'y', 'k', 'a')
            .joinToString("")
            .uppercase(Locale.ROOT)
            .let(::swapHalves)
            .let(::reverseLower)

        val five = listOf('v', 'f', 'j', '3', 'd', 'p')
            .joinToString("")
            .reversed()
            .let(::swapHalves)
            .let(::reverseLower)

        val six = listOf('c', 'm', 'g', 'l', 'x')
            .joinToString("")
            .uppercase(Locale.ROOT)
            .let(::swapHalves)
            .let(::reverseLower)

        // The groups are joined in fixed order, and changing any list, its order or a step changes
        // the result.
        return one + two + three + four + five + six
    }
}
