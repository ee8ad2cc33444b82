package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixBaseViewController

internal class DraraTixBrowserCoroutine(
    private val controller: DraraTixBaseViewController,
    private val url: String
){
    /**
     * url goes to controller.activityController unchanged and is not checked here.
     */
    suspend fun run(){
        controller.activityController.showDraraTixBrowser(url)
    }
}
