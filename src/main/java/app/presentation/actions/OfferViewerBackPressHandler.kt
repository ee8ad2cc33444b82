package app.presentation.actions

import androidx.activity.OnBackPressedCallback
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity

class OfferViewerBackPressHandler(
    private val activity: DraraTixOfferViewerActivity,
) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        // Does nothing when viewController is null; otherwise the back press is forwarded.
        activity.viewController?.sharedConnector?.onBackPressed()
    }
}
