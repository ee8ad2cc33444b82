package app.presentation.actions

import android.text.InputFilter
import android.text.Spanned
import com.draratix.android.sdk.utility.DraraTixLog

internal class MaxValueInputFilter(
    private val maxValue: Int
) : InputFilter {

    /**
     * An edit is accepted only if the full resulting text parses as an Int no greater than
     * maxValue.
     */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dStart: Int,
        dEnd: Int
    ): CharSequence? {
        // Example: with text "12", typing "5" at the end gives 125. With maxValue 100, "" is
        // returned and the keystroke is dropped.
        try {
            val input = source.subSequence(start, end).toString()
            val destBegin = dest.toString().substring(0, dStart) // Cannot be null
            val destEnd =
                dest.toString().substring(dEnd, dest.toString().length) // Cannot be null

            // Add the substrings together to get possible value of the edit text
            val newVal = (destBegin + input + destEnd).toInt()

            // If the new value is within our max range it's available to be set in the text field.
            if (newVal <= maxValue) {
                // Returning null keeps the edit as typed.
                return null
            }
        } catch (ex: NumberFormatException) {
            // Text that fails to parse lands here and is rejected, including empty text and values
            // past Int range.
            DraraTixLog.d("DraraTixRequiredInformationActivity", "NumberFormatException for EditText field input: ${ex.localizedMessage}")
        }

        /*
        If we reach this point we can assume the input is invalid
        and return an empty string so that it is rejected.
        */
        return ""
    }
}
