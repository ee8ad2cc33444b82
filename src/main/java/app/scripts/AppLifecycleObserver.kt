/*
 * Callbacks for the app moving to background and returning to foreground.
 */
package app.scripts

import com.draratix.android.sdk.annotation.RetainMethodSignature

interface AppLifecycleObserver {
    @RetainMethodSignature
    fun onAppBackgrounded()

    @RetainMethodSignature
    fun onAppForegrounded()
}
