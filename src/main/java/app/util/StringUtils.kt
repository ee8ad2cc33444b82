package app.util

/**
 * Ensures the trimmed string has a scheme, prefixing https:// when it has none.
 *
 * @return Trimmed string with https scheme, if it had no scheme already.
 */
fun String.addHttpsIfNeeded(): String {
    val trimmed = this.trim()
    return if (trimmed.contains("://")) {
        trimmed
    } else {
        return "https://$trimmed"
    }
}
