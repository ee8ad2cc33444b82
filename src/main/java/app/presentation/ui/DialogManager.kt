package app.presentation.ui

import android.app.Activity
import android.app.AlertDialog
import app.jsengine.JsEngine
import imagecache.DialogButtonWrapper

/** Shows the core script's dialogs; a button press runs the script stored under its label. */
class DialogManager(private val jsEngine: JsEngine) {
    val buttonScripts: MutableMap<String, String?> = LinkedHashMap()

    /** Up to three buttons: the first positive, the second negative, the third neutral. */
    fun present(activity: Activity, title: String?, message: String?, labels: List<String>) {
        val wrapper = DialogButtonWrapper { dialog, which ->
            dialog.dismiss()
            val label = when (which) {
                AlertDialog.BUTTON_POSITIVE -> labels.getOrNull(0)
                AlertDialog.BUTTON_NEGATIVE -> labels.getOrNull(1)
                else -> labels.getOrNull(2)
            }
            buttonScripts[label]?.let { jsEngine.evaluate(it) }
        }
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
        labels.getOrNull(0)?.let { builder.setPositiveButton(it, wrapper) }
        labels.getOrNull(1)?.let { builder.setNegativeButton(it, wrapper) }
        labels.getOrNull(2)?.let { builder.setNeutralButton(it, wrapper) }
        val dialog = builder.create()
        dialog.show()
        wrapper.attachToDialog(dialog)
    }
}
