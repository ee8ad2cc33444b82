package app.privacy

/**
 * This class will do some basic validation checking for ccpa strings using a simple regex
 */
object CcpaValidator {
    /**
     * Exactly four characters: a leading 1, then three of n, N, y, Y or -. For example, "1YN-"
     * matches, while "1YNNN" and "2YNN" do not.
     */
    private val ccpaPattern = "^[1][nNyY-][nNyY-][nNyY-]$".toRegex()

    /**
     * This function will perform minor regex validation to determine if the ccpa string looks valid
     *
     * @param ccpaString The ccpa string to validate
     *
     * @return boolean to determine if the input string looks valid
     */
    fun isValidString(ccpaString: String): Boolean {
        return ccpaPattern.matches(ccpaString)
    }
}
