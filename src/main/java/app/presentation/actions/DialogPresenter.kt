/*
 * Parses a JSON dialog description and hands it to the controller's dialog manager. show() first
 * builds the title, the message and an optional button list, and a JSONException aborts it with
 * only a log line. It then returns without presenting if the activity is finishing, if the message
 * is null or if there are no buttons. Otherwise it records each button's script under its name in
 * the manager's shared buttonScripts map before presenting.
 */
package app.presentation.actions

import app.presentation.ui.DialogButton
import app.presentation.ui.DialogPresentation
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog
import imagecache.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

class DialogPresenter(
    private val jsonString: String,
    private val controller: DraraTixBaseViewController,
) {
    fun show() {
        DraraTixLog.d("DraraTixBaseViewController", "showDialog")
        val dialogPresentation: DialogPresentation
        try {
            val dialogJSON = JSONObject(jsonString)
            val title = dialogJSON.getStringOrNull("title")
            val message = dialogJSON.getStringOrNull("message")
            val buttonsJSON = dialogJSON.optJSONArray("buttons")
            val buttons =
                when {
                    buttonsJSON == null -> null
                    else -> ArrayList<DialogButton>().apply {
                        // An empty array makes the range 0..-1, giving an empty list, which later
                        // blocks presentation.
                        for (i in IntRange(0, buttonsJSON.length() - 1)) {
                            val buttonObject = buttonsJSON.getJSONObject(i)
                            val label = buttonObject.getStringOrNull("name")
                            val script = buttonObject.getStringOrNull("script")
                            add(DialogButton(name = label, script = script))
                        }
                    }
                }
            dialogPresentation = DialogPresentation(title = title, message = message, buttons = buttons)
        } catch (e: JSONException) {
            DraraTixLog.e("DraraTixBaseViewController", e.message.orEmpty())
            return
        }

        if (controller.activity.isFinishing) {
            return
        }

        val dialogManager = controller.dialogManager
        val activity = controller.activity

        val message = dialogPresentation.message
        val buttons = dialogPresentation.buttons
        if (message != null && !buttons.isNullOrEmpty()) {
            for (button in buttons) {
                // Unnamed buttons are dropped, and a repeated name keeps the last script. Entries
                // left in buttonScripts by earlier dialogs stay, and every key in the map becomes
                // a button label below.
                button.name?.let { dialogManager.buttonScripts[it] = button.script }
            }
            dialogManager.present(activity, dialogPresentation.title, dialogPresentation.message, dialogManager.buttonScripts.keys.toList())
        }
    }
}
