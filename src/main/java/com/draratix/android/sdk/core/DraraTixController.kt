package com.draratix.android.sdk.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.bidding.BiddingController
import app.scripts.ApplicationModule
import app.scripts.ManagedComponent
import com.draratix.android.sdk.placement.Placement
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

/**
 * The SDK's runtime after initialize: [a] the module (its dependency graph), [b] the bidding
 * controller, [g] the state, [h] the components to clean up when a new initialization replaces it.
 * Watches the app's process lifecycle and tells the core script of background and foreground.
 */
class DraraTixController(
    val a: ApplicationModule,
    val b: BiddingController,
) : LifecycleEventObserver, CoroutineScope by a.scope {

    /** The module, as the jobs that run scripts reach it. */
    val d: ApplicationModule get() = a

    /** The clear flag the core script gave with the placements. */
    var f: Int = 0

    var g: DraraTixState = DraraTixState.NOT_INITIALIZED

    val h: MutableList<WeakReference<ManagedComponent>> = mutableListOf()

    var sharingEndpoint: String? = null

    /** The placement named [name], or null. */
    fun c(name: String): Placement? = a.placementController.getPlacement(name)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> a.appLifecycleController.onAppForegrounded()
            Lifecycle.Event.ON_STOP -> a.appLifecycleController.onAppBackgrounded()
            else -> Unit
        }
    }
}
