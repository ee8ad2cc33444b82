package app.presentation.actions

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import imagecache.DialogButtonWrapper

internal class MessageDialogCoroutine (
    private val controller: DraraTixBaseViewController,
    private val message: String
){
    /**
     * With setCancelable(false) and outside taps off, the OK button is the only way out, so
     * onOkPressed runs before the dialog goes.
     */
    suspend fun run(){
        val onClickListener = DialogInterface.OnClickListener {
                dialog: DialogInterface,
                which: Int -> onOkPressed (
            controller,
            dialog,
            which
        )}

        val wrapper = DialogButtonWrapper(onClickListener)
        val messageDialog: Dialog = AlertDialog.Builder(controller.activity)
            .setMessage(message)
            .setNegativeButton(controller.activity.getString(
                android.R.string.ok),
                wrapper
            )
            .setCancelable(false)
            .create()
        messageDialog.setCanceledOnTouchOutside(false)

        // Nothing is shown once controller.activity is finishing, but the wrapper below is still
        // attached.
        if (!controller.activity.isFinishing) {
            messageDialog.show()
        }
        wrapper.attachToDialog(messageDialog)
    }

    private companion object {

        /**
         * Click handler for generic dialog messages.
         * @param dialog the dialog interface.
         * @param which the button pressed.
         */
        fun onOkPressed(controller: DraraTixBaseViewController, dialog: DialogInterface, which: Int) {
            // The dialog is dismissed before controller.sharedConnector is told.
            dialog.dismiss()
            controller.sharedConnector.onDialogOkPressed()
        }
    }
}
