package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixBaseViewController

internal class PlatformBrowserCoroutine (
    private val controller: DraraTixBaseViewController,
    private val url: String
){
    suspend fun run(){
        // controller.sharedConnector is told only after showPlatformBrowser returns without throwing.
        controller.activityController.showPlatformBrowser(url)
        controller.sharedConnector.onPlatformBrowserShown()
    }
}
