/*
 * Adds or removes a tiny clickable view in the controller's root layout, and keeps the Open
 * Measurement friendly-obstruction list in step with it. Each click on the view calls close on the
 * shared connector. toggle() branches on the constructor flag. When it is true, toggle() creates
 * the view, pins it to the top-right corner and registers it with the measurement session as a
 * close-ad obstruction. When it is false, toggle() finds the view by id, detaches it and
 * unregisters it from the ad session. The view id is the only state the two branches share, so a
 * later hide finds only what an earlier show added under that same id.
 */
package app.presentation.actions

import android.view.View
import android.widget.RelativeLayout
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import imagecache.dpToPx

class CustomCloseToggle(
    private val show: Boolean,
    private val controller: DraraTixBaseViewController,
) {
    fun toggle() {
        if (this.show) {
            // The lookup by id makes showing idempotent: a second show while the view exists only
            // logs, so duplicate views are never stacked.
            if (this.controller.rootLayout().findViewById<View?>(R.id.i) != null) {
                DraraTixLog.d("DraraTixBaseViewController", "Custom close already enabled.")
            } else {
                val closeView = View(this.controller.activity)
                // Assigning this id is what lets both the guard above and the hide branch locate
                // the view later.
                closeView.setId(R.id.i)
                closeView.setOnClickListener(
                    View.OnClickListener { view: View? ->
                        onCloseClicked(
                            this.controller,
                            view
                        )
                    }
                )
                // Width and height both come from dpToPx(1, ...) on the base context, so the view
                // is tiny. The margins below convert with the activity itself as context.
                val layoutParams =
                    RelativeLayout.LayoutParams(
                        dpToPx(
                            1,
                            this.controller
                                .activity.baseContext
                        ),
                        dpToPx(
                            1,
                            this.controller
                                .activity.baseContext
                        )
                    )
                // With the margins below, the view sits 15dp in from the top-right corner.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layoutParams.setMargins(
                    0,
                    dpToPx(15, this.controller.activity),
                    dpToPx(15, this.controller.activity),
                    0
                )
                this.controller.rootLayout().addView(closeView, layoutParams)
                // Registration happens only after addView; with a null measurement or session the view is
                // shown but never registered.
                val openMeasurementController =
                    this.controller.measurement
                if (openMeasurementController != null) {
                    val friendlyObstructionPurpose =
                        FriendlyObstructionPurpose.CLOSE_AD
                    try {
                        val openMeasurementAdSession =
                            openMeasurementController.session
                        // A null session skips registration silently. An IllegalArgumentException
                        // from addObstruction is logged and swallowed, leaving the view attached
                        // but unregistered.
                        openMeasurementAdSession?.addObstruction(
                            closeView,
                            friendlyObstructionPurpose
                        )
                    } catch (e: IllegalArgumentException) {
                        DraraTixLog.e(
                            "OpenMeasurementController",
                            "Error registering obstruction with error msg - " + e.localizedMessage
                        )
                    }
                }
            }
        } else {
            // Hiding is a no-op when no view carries the id, so hiding twice or before any show
            // changes nothing.
            val closeView =
                this.controller.rootLayout()
                    .findViewById<View?>(R.id.i)
            if (closeView != null) {
                // The view is detached before unregistering, so a failure in either unregister
                // step still leaves it out of the layout.
                this.controller.rootLayout().removeView(closeView)
                val openMeasurementController =
                    controller.measurement
                if (openMeasurementController != null) {
                    try {
                        val openMeasurementAdSession =
                            openMeasurementController.session
                        if (openMeasurementAdSession != null) {
                            try {
                                // Removal goes through the session's inner adSession, unlike
                                // registration, which calls addObstruction on the session object
                                // itself. A null adSession skips removal.
                                val adSession = openMeasurementAdSession.adSession
                                if (adSession != null) {
                                    adSession
                                        .removeFriendlyObstruction(closeView)
                                }
                            } catch (e: IllegalArgumentException) {
                                DraraTixLog.e(
                                    "OpenMeasurementAdSession",
                                    "Error removing registered obstruction with error " +
                                        "msg - " + e.localizedMessage
                                )
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        DraraTixLog.e(
                            "OpenMeasurementController",
                            "Error removing registered obstruction with error msg - " +
                                e.localizedMessage
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The clicked view is ignored; every click calls close() on sharedConnector.
         */
        private fun onCloseClicked(controller: DraraTixBaseViewController, view: View?) {
            controller.sharedConnector.close()
        }
    }
}
