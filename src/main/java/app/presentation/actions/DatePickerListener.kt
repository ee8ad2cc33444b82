package app.presentation.actions

import android.app.DatePickerDialog
import android.widget.DatePicker

/**
 * Wrapper class for DatePickerDialog.OnDateSetListener.
 */
internal class DatePickerListener(
    /** The underlying OnDateSetListener that this wrapper delegates to. */
    var mListener: DatePickerDialog.OnDateSetListener?
) : DatePickerDialog.OnDateSetListener {

    /**
     * Attaches the wrapper to a dialog.
     *
     * @param dialog The dialog to which to attach the wrapper.
     */
    fun attachTo(dialog: DatePickerDialog) {
        // This throws if the dialog has no window yet.
        val window = dialog.window!!
        window.decorView.viewTreeObserver.addOnWindowAttachListener(DatePickerWindowAttachListener(this))
    }

    /**
     * Method invoker for DatePickerDialog.OnDateSetListener.onDateSet.
     *
     * @param view The view associated with this listener.
     * @param year The year that was set.
     * @param month The month that was set (0-11) for compatibility with [Calendar].
     * @param dayOfMonth The day of the month that was set
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Does nothing while mListener is null, so clearing it silences the callback without
        // detaching the wrapper.
        mListener?.onDateSet(view, year, month, dayOfMonth)
    }
}
