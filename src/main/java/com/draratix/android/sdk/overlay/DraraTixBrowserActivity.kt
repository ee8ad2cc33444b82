/*
 * Runs the in-app browser for an ad's view model. onCreate looks up the BrowserPresenter
 * registered under the intent's baseAdId and finishes if either is missing. It links the presenter
 * to this activity and hosts a WebViewHost bound to that view model. Button taps and back presses
 * are reported to the presenter, and the setters here (header, forward button, toast, share,
 * calendar) update the screen. Activity and permission results also go back through the presenter.
 */
package com.draratix.android.sdk.overlay

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.browser.ActivityController
import app.browser.ActivityResultJob
import app.browser.BackPressedCallback
import app.browser.BrowserPresenter
import app.browser.OverlayAdapter
import app.browser.ViewModelEventCoroutine
import app.presenter.ViewPresenterFactory
import app.scripts.SdkSingleton
import app.webview.WebViewHost
import com.draratix.android.R
import kotlinx.coroutines.launch

/**
 * The in-app browser: a page of the view model [baseAdId][EXTRA_BASE_AD_ID] with a header and a
 * navigation bar; its [presenter] tells the view model, which drives it back through the controller.
 */
class DraraTixBrowserActivity : ComponentActivity() {
    var activityController: ActivityController? = null
    var binding: BrowserBinding? = null
    var webViewHost: WebViewHost? = null
    var backPressedCallback: OnBackPressedCallback? = null
    var presenter: BrowserPresenter? = null
    val controller = ImageCaptureController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseAdId = intent.getStringExtra(EXTRA_BASE_AD_ID)
        // The presenter is read with get, not removed, so it stays registered in presenters after
        // this activity is gone.
        val presenter = (SdkSingleton.controller?.module?.presenterFactory as? ViewPresenterFactory)?.presenters?.get(baseAdId)
        if (baseAdId == null || presenter == null) {
            finish()
            return
        }
        this.presenter = presenter
        presenter.activity = this
        // Reuses the overlay adapter of the presenter's adapter listener when there is one;
        // otherwise it wraps this activity in a new OverlayAdapter.
        activityController = presenter.adapterListener?.overlayAdapter ?: OverlayAdapter(this)
        setContentView(R.layout.draratix_browser)
        val views = BrowserBinding(this).also { binding = it }
        webViewHost = WebViewHost(this).also {
            it.containingActivity = this
            it.bindViewModel(baseAdId, null)
            requireViewById<FrameLayout>(R.id.draratix_browser_content).addView(it)
        }
        views.navigation.backButton.setOnClickListener { presenter.sharedInterface.notifyNavigateBack() }
        views.navigation.forwardButton.setOnClickListener { presenter.sharedInterface.notifyNavigateForward() }
        views.navigation.shareButton.setOnClickListener { presenter.sharedInterface.notifySharePressed() }
        views.header.closeButton.setOnClickListener { presenter.close() }
        val handler = BackPressedCallback(this)
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handler(this)
        }.also { onBackPressedDispatcher.addCallback(this, it) }
        // Called only after the binding, web view and handlers exist, so setter calls that follow
        // find binding set.
        presenter.notifyReady()
    }

    fun setHeader(header: String) {
        binding?.header?.title?.text = header
    }

    fun setForwardButtonEnabled(enabled: Boolean) {
        binding?.navigation?.forwardButton?.isEnabled = enabled
    }

    fun showToast(messageId: Int) {
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show()
    }

    fun storePicture(url: String) {
        // Hands the picture's address to the view model in the presenter's scope. Nothing happens
        // while no presenter is set.
        presenter?.let { it.launch { ViewModelEventCoroutine(it, url).run() } }
    }

    fun createCalendarEvent(data: String) {
        activityController?.createCalendarEvent(data)
    }

    fun openShareSheet(data: String) {
        activityController?.openShareSheet(data)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ActivityResultJob gets the raw request code, result code and data, and runs in the
        // presenter's scope.
        presenter?.launch { ActivityResultJob(this@DraraTixBrowserActivity, requestCode, resultCode, data).invoke(this) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Keeps only the granted permissions, matched to results by index. For example, [CAMERA,
        // LOCATION] with results [GRANTED, DENIED] passes [CAMERA].
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        presenter?.onPermissionResults(ArrayList(granted), requestCode)
    }

    override fun onDestroy() {
        webViewHost?.destroy()
        webViewHost = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_BASE_AD_ID = "baseAdId"
    }
}
