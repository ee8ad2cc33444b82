package app.presentation.actions

import androidx.activity.OnBackPressedCallback
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import kotlinx.coroutines.launch

class NoOffersBackPressHandler(
    private val activity: DraraTixNoOffersActivity,
) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        activity.backPressed = true
        val presentationScope = activity.presentationScope
        // With a null presentationScope no result is reported, yet the activity still finishes.
        presentationScope?.launch {
            ActivityResultWaiter(presentationScope = presentationScope).await()
        }
        // finish() does not wait for the launched report to run.
        activity.finish()
    }
}
