/*
 * Stops loading on the web view obtained from controller.r, then calls destroy on controller.r.
 */
package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController

internal class StopWebLoadingCoroutine(private var controller: DraraTixWebTrafficViewController) {
    suspend fun run(){
        controller.r.getWebView().stopLoading()
        controller.r.destroy()
    }
}
