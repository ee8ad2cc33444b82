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
 * The SDK's runtime after initialize: [module] (its dependency graph), the bidding
 * controller, the state, and the components to clean up when a new initialization replaces it.
 * Watches the app's process lifecycle and tells the core script of background and foreground.
 */
class DraraTixController(
    val module: ApplicationModule,
    val biddingController: BiddingController,
) : LifecycleEventObserver, CoroutineScope by module.scope {

    /** The clear flag the core script gave with the placements. */
    var clearFlag: Int = 0

    var state: DraraTixState = DraraTixState.NOT_INITIALIZED

    val managedComponents: MutableList<WeakReference<ManagedComponent>> = mutableListOf()

    var sharingEndpoint: String? = null

    /** The placement named [name], or null. */
    fun getPlacement(name: String): Placement? = module.placementController.getPlacement(name)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> module.appLifecycleController.onAppForegrounded()
            Lifecycle.Event.ON_STOP -> module.appLifecycleController.onAppBackgrounded()
            else -> Unit
        }
    }
}
