package app.presentation.actions

import android.view.ViewTreeObserver

/** Drops the date listener once the picker's window goes, so the dialog holds no activity. */
internal class DatePickerWindowAttachListener(private val wrapper: DatePickerListener) : ViewTreeObserver.OnWindowAttachListener {
    override fun onWindowAttached() = Unit

    override fun onWindowDetached() {
        wrapper.mListener = null
    }
}
