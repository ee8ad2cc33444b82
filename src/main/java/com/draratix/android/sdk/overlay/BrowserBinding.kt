package com.draratix.android.sdk.overlay

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.draratix.android.R

/** The in-app browser's views: [navigation] its navigation bar, [header] its header. */
class BrowserBinding(activity: Activity) {
    val navigation = NavigationBinding(activity)
    val header = HeaderBinding(activity)

    /** The back, forward and share buttons. */
    class NavigationBinding(activity: Activity) {
        val backButton: Button = activity.requireViewById(R.id.draratix_browser_back)
        val forwardButton: Button = activity.requireViewById(R.id.draratix_browser_forward)
        val shareButton: Button = activity.requireViewById(R.id.draratix_browser_share)
    }

    /** The title and the close button. */
    class HeaderBinding(activity: Activity) {
        val title: TextView = activity.requireViewById(R.id.draratix_browser_title)
        val closeButton: Button = activity.requireViewById(R.id.draratix_browser_close)
    }
}
