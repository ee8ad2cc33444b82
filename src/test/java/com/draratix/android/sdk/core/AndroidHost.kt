package com.draratix.android.sdk.core

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import com.draratix.android.R
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The Android host's part under Robolectric: a WebView provider, the main looper, starting activities. */
object AndroidHost {
    val app get() = RuntimeEnvironment.getApplication()

    fun installWebView() = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })

    /** Runs the main looper (clock included) until [done], for at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Starts the next activity the SDK asked for, as Android would. */
    fun <T : Activity> launch(type: Class<T>): ActivityController<T> {
        var intent: android.content.Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        check(intent!!.component!!.className == type.name) { "Started ${intent!!.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Initializes the SDK for [distributorId] against [service] and waits for the result. */
    fun initialize(service: AdServiceStandIn, distributorId: String = "distributor-1"): InitResult {
        com.draratix.android.sdk.utility.DraraTixProperties.baseUrl = service.url
        DraraTix.initialize(app, distributorId, object : DraraTixIf.DraraTixInitializationListener {
            override fun onInitialized(result: InitResult) {
                this@AndroidHost.result = result
            }
        })
        waitFor { this.result != null }
        return this.result!!.also { this.result = null }
    }

    private var result: InitResult? = null

    fun webView(activity: Activity): WebView = activity.requireViewById(R.id.Q)

    fun <T> jsInterface(activity: Activity, name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadowOf(webView(activity)).getJavascriptInterface(name) as T
    }
}
