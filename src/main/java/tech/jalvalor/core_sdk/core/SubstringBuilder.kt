package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

internal object SubstringBuilder {

    // Takes a slice of the first string and appends a fixed suffix
    @Keep
    internal fun z(): String {
        val letters = "avfjhgdmasplxkrzbiqnbpes".toCharArray()
        // With 24 letters, end is 14, so indices 1 through 13 are taken and the first is skipped.
        val end = letters.size / 2 + 2
        return buildString {
            for (i in 1 until end) {
                append(letters[i])
            }
        } + "rzboqwtchmsadhvg8yn"
    }
}
