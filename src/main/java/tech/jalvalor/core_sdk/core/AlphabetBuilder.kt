package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

internal object AlphabetBuilder {

    // Builds the value from a list of character codes
    @Keep
    internal fun z(): String {
        val codes = listOf(
            120, 100, 104, 103, 102, 112, 115, 109, 121, 114, 97, 106, 98, 111, 113, 108,
            116, 99, 119, 122, 118, 110, 107, 97, 100, 104, 115, 118, 102, 106, 49, 109
        )
        // Each integer becomes one character by its code, and list order is output order.
        return codes.joinToString(separator = "", transform = { it.toChar().toString() })
    }
}
