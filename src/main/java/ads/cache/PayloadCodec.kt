package ads.cache

import android.util.Base64

/**
 * Reads the GAM parameters a network response may carry: Base64 text holding "iv:cipherText",
 * both themselves Base64. Anything else carries none.
 */
internal object PayloadCodec {
    fun decode(payload: String): String? =
        runCatching { String(Base64.decode(payload, Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull()
            ?.takeIf { it.count { c -> c == ':' } == 1 }

    /** The IV and the cipher text; empty strings when the decoded text has no separator. */
    fun split(decoded: String): Pair<String, String> =
        decoded.substringBefore(':', "") to decoded.substringAfter(':', "")
}
