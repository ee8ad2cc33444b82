/*
 * Collects the information an offer asks for. onCreate claims the RequiredInfoController stored
 * under the intent's view-model identifier and finishes if there is none. It shows only the age
 * field and date-of-birth button that requiredInformation names, then wires submit, cancel and
 * back. Submit gathers the answers that were filled in and launches
 * RequiredInfoPresentationCoroutine; cancel goes through PresentationCancelWaiter; both then
 * finish.
 */
package com.draratix.android.sdk.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.presentation.actions.BackPressCallback
import app.presentation.actions.DatePickerListener
import app.presentation.actions.MaxValueInputFilter
import app.presentation.actions.PresentationCancelWaiter
import app.presentation.actions.RequiredInfoController
import app.presentation.actions.RequiredInfoPresentationCoroutine
import app.presenter.ViewPresenterFactory
import app.scripts.SdkSingleton
import com.draratix.android.R
import java.util.Calendar
import kotlinx.coroutines.launch

/** Asks the user what an offer requires (age, date of birth) and hands the answers to the core script. */
class DraraTixRequiredInformationActivity : ComponentActivity() {
    lateinit var requiredInfoController: RequiredInfoController
    var backPressed: Boolean = false
    /**
     * Set only by the date picker, as yyyy-MM-dd; it stays null until a date is picked.
     */
    private var dateOfBirth: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = SdkSingleton.controller?.module?.presenterFactory as? ViewPresenterFactory
        val controller = factory?.pending?.remove(intent.getStringExtra(ViewPresenterFactory.VIEW_MODEL_IDENTIFIER)) as? RequiredInfoController
        if (controller == null) {
            finish()
            return
        }
        requiredInfoController = controller
        setContentView(R.layout.draratix_required_information)
        controller.uiComponents.title?.let { requireViewById<TextView>(R.id.draratix_required_title).text = it }
        val age = requireViewById<EditText>(R.id.draratix_required_age)
        val dob = requireViewById<Button>(R.id.draratix_required_dob)
        // MaxValueInputFilter is built with MAX_AGE and applied to what is typed in the age field.
        age.filters = arrayOf(MaxValueInputFilter(MAX_AGE))
        age.visibility = if ("age" in controller.requiredInformation) View.VISIBLE else View.GONE
        dob.visibility = if ("date_of_birth" in controller.requiredInformation) View.VISIBLE else View.GONE
        dob.setOnClickListener {
            val now = Calendar.getInstance()
            val listener = DatePickerListener { _, year, month, day ->
                dateOfBirth = "%04d-%02d-%02d".format(year, month + 1, day)
                dob.text = dateOfBirth
            }
            // The picker opens on today's day and month, 18 years back.
            val dialog = DatePickerDialog(this, listener, now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
            dialog.show()
            listener.attachTo(dialog)
        }
        requireViewById<Button>(R.id.draratix_required_submit).setOnClickListener {
            val answers = HashMap<String, String>()
            // Empty answers are left out, so the map holds only what the user gave, possibly
            // nothing.
            age.text.toString().takeIf { it.isNotEmpty() }?.let { answers["age"] = it }
            dateOfBirth?.let { answers["date_of_birth"] = it }
            // The coroutine is launched in the controller's scope, so it is not tied to this
            // activity, which finishes on the next line.
            controller.launch { RequiredInfoPresentationCoroutine(controller, answers).run() }
            finish()
        }
        requireViewById<Button>(R.id.draratix_required_cancel).setOnClickListener {
            PresentationCancelWaiter(controller).cancel()
            finish()
        }
        val handler = BackPressCallback(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handler(this)
        })
    }

    private companion object {
        const val MAX_AGE = 120
    }
}
