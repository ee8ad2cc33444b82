package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixBaseViewController

internal class ToastCoroutine(
    private val controller: DraraTixBaseViewController ,
    private val messageId: Int
) {
    /**
     * messageId goes to controller.activityController unchanged and is not checked here.
     */
    suspend fun run(){
        controller.activityController.showToast(messageId)
    }
}
