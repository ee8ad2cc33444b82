package com.draratix.android.sdk.overlay

import android.app.Activity
import android.content.Intent
import com.draratix.android.sdk.core.ImageCaptureInterface

/** Lets the user pick a picture for the browser's page and hands its address back. */
class ImageCaptureController {
    fun attach(activity: Activity) {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE)
    }

    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, capture: ImageCaptureInterface) {
        if (requestCode != REQUEST_CODE) return
        capture.imageCaptured(if (resultCode == Activity.RESULT_OK) data?.data?.toString() else null)
    }

    private companion object {
        const val REQUEST_CODE = 7001
    }
}
