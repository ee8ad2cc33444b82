package ads.cache

/**
 * Converts a numeric character code to a single-character [String] (e.g. `72` to `"H"`).
 */
object CharFromCode : (Int) -> String {
    /**
     * Only the low 16 bits are kept, so codes above 65535 wrap.
     */
    override fun invoke(n: Int): String = n.toChar().toString()
}
