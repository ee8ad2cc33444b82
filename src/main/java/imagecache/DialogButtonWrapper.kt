package imagecache

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

/** Passes button clicks on until the dialog's window goes, then drops the listener (no leak). */
class DialogButtonWrapper(private var listener: DialogInterface.OnClickListener?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener?.onClick(dialog, which)
    }

    fun attachToDialog(dialog: Dialog) {
        dialog.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(object : ViewTreeObserver.OnWindowAttachListener {
            override fun onWindowAttached() = Unit

            override fun onWindowDetached() {
                listener = null
            }
        })
    }
}
