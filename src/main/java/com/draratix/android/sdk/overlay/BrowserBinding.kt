package com.draratix.android.sdk.overlay

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.draratix.android.R

/** The in-app browser's views: [b] its navigation bar, [c] its header. */
class BrowserBinding(activity: Activity) {
    val b = NavigationBinding(activity)
    val c = HeaderBinding(activity)
    val navigation: NavigationBinding get() = b

    /** [b] back, [c] forward, [d] share. */
    class NavigationBinding(activity: Activity) {
        val b: Button = activity.requireViewById(R.id.draratix_browser_back)
        val c: Button = activity.requireViewById(R.id.draratix_browser_forward)
        val d: Button = activity.requireViewById(R.id.draratix_browser_share)
        val backButton: Button get() = b
    }

    /** [b] the title, [c] close. */
    class HeaderBinding(activity: Activity) {
        val b: TextView = activity.requireViewById(R.id.draratix_browser_title)
        val c: Button = activity.requireViewById(R.id.draratix_browser_close)
    }
}
