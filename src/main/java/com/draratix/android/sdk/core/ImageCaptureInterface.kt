package com.draratix.android.sdk.core

/** Receives the picture taken for the in-app browser, or null when none was taken. */
interface ImageCaptureInterface {
    fun imageCaptured(url: String?)
}
