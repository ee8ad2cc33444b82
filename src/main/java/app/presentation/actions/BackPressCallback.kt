/*
 * Back-press handler: flags the activity as backed out, launches a wait for the presentation
 * result, and then finishes the activity.
 */
package app.presentation.actions

import androidx.activity.OnBackPressedCallback
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import kotlinx.coroutines.launch

internal class BackPressCallback(
    private val activity: DraraTixRequiredInformationActivity
) : (OnBackPressedCallback)-> Unit {

    override fun invoke(callback: OnBackPressedCallback) {
        activity.backPressed = true
        val requiredInfoController = activity.requiredInfoController
        requiredInfoController.launch {
            PresentationResultWaiter(requiredInfoController).await()
        }
        // This runs without waiting for the launched coroutine, which keeps going in the
        // controller's scope.
        activity.finish()
    }
}
