/*
 * Shows a short toast of a string resource, skipped while the presenter's context is null.
 */
package app.browser

import android.widget.Toast

class ToastShower(
    private val presenter: BrowserPresenter,
    private val messageResId: Int
) {
    fun show() {
        presenter.context?.let { context ->
            Toast.makeText(context, context.getString(messageResId), Toast.LENGTH_SHORT).show()
        }
    }
}
