package tech.jalvalor.core_sdk.core

import android.util.Base64
import androidx.annotation.Keep

internal object Base64Decoder {

    @Keep
    internal fun z(): String {
        val encoded = "eWh6eG1jd2pmdm9icXNkYW1samthZGdoZnZzZHBnaGs="
        // Base64.DEFAULT accepts padding and line breaks, and the bytes are read as UTF-8.
        val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
        return String(decodedBytes, Charsets.UTF_8)
    }
}
