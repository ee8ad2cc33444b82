/*
 * Turns the core script's presentation requests into activity launches. Each request runs on the
 * coroutine scope, so the script's call returns before any work is done. The request builds a
 * session or presenter through the controller's module, stores it in pending under the view model
 * id, and then starts the matching activity with that id as an intent extra. A missing controller
 * or module silently drops the request.
 */
package app.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.activity.jobs.FullScreenSharedConnector
import app.ad.Ad
import app.browser.BrowserPresenter
import app.jsengine.JsEngine
import app.presentation.activityresult.ActivityResultListener
import app.presentation.ui.UiComponents
import app.scripts.SdkSingleton
import app.viewmodel.ViewModelRemoveCommand
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import com.draratix.android.sdk.annotation.RetainMethodSignature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Presents what the core script asks for (`HYPRPresenterFactory`): the full-screen ad, the
 * no-offers screen and the required-information form, each for one view model; the activity takes
 * its presentation from [pending]. Also caches the in-app browser presenters.
 */
class ViewPresenterFactory(override val jsEngine: JsEngine, override val scope: CoroutineScope) : PresenterFactory {

    val presenters: MutableMap<String, BrowserPresenter> = mutableMapOf()
    /**
     * Values differ in type per screen, hence Any. A second request with the same id overwrites
     * the entry.
     */
    val pending: MutableMap<String, Any> = mutableMapOf()

    init {
        jsEngine.addInterface("HYPRPresenterFactory", this)
    }

    private fun present(viewModelIdentifier: String, presentation: Any, activity: Class<out Activity>) {
        // Without a module there is no context, so nothing is stored and no activity starts.
        val context: Context = SdkSingleton.controller?.module?.context ?: return
        // Stored before startActivity, so the entry is in place by the time the launched activity
        // looks for it.
        pending[viewModelIdentifier] = presentation
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        context.startActivity(
            Intent(context, activity).putExtra(VIEW_MODEL_IDENTIFIER, viewModelIdentifier).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    @RetainMethodSignature
    fun presentFullscreenAd(viewModelIdentifier: String, adJson: String) {
        // Malformed adJson makes JSONObject throw inside this coroutine, not back in the script's
        // call.
        scope.launch {
            val module = SdkSingleton.controller?.module ?: return@launch
            // One remover instance is shared by the session and the connector. It carries the
            // script function name it invokes for this view model.
            val publisher = ViewModelRemoveCommand(jsEngine, viewModelIdentifier, "ViewModelController.removeViewModel")
            val session = module.createAdSession(
                module,
                Ad(viewModelIdentifier, JSONObject(adJson)),
                ActivityResultListener(jsEngine, viewModelIdentifier),
                publisher,
                FullScreenSharedConnector(publisher),
            )
            // The offer viewer activity shows the ad session.
            present(viewModelIdentifier, session, DraraTixOfferViewerActivity::class.java)
        }
    }

    @RetainMethodSignature
    fun presentNoOffers(viewModelIdentifier: String, uiJson: String) {
        scope.launch {
            val module = SdkSingleton.controller?.module ?: return@launch
            // The overlay presenter gets the screen texts parsed from uiJson and reports its end
            // through the result listener.
            val presenter = module.createOverlayPresenter(
                ActivityResultListener(jsEngine, viewModelIdentifier),
                UiComponents(JSONObject(uiJson)),
            )
            present(viewModelIdentifier, presenter, DraraTixNoOffersActivity::class.java)
        }
    }

    @RetainMethodSignature
    fun presentRequiredInformation(viewModelIdentifier: String, uiJson: String, requiredInformationJson: String) {
        scope.launch {
            val module = SdkSingleton.controller?.module ?: return@launch
            // Each element becomes text, so a number 5 gives "5". The list keeps the array's order
            // and length.
            val fields = JSONArray(requiredInformationJson)
            val presenter = module.createPlacementPresenter(
                ActivityResultListener(jsEngine, viewModelIdentifier),
                module.imageCacheManager,
                UiComponents(JSONObject(uiJson)),
                List(fields.length()) { fields.optString(it, null) },
            )
            // The required-information activity shows this presenter's form.
            present(viewModelIdentifier, presenter, DraraTixRequiredInformationActivity::class.java)
        }
    }

    companion object {
        /**
         * Intent extra key that carries the view model id to the launched activity, matching the
         * key used in pending.
         */
        const val VIEW_MODEL_IDENTIFIER = "viewModelIdentifier"
    }
}
