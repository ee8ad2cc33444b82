/*
 * Forwards message to the held controller's callString on the caller's own dispatcher, and skips
 * the call when get() yields null.
 */
package app.activity.jobs

internal class ControllerStringCallJob(private val controllerContainer: ControllerHolder, val message: String) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            it.callString(message)
        }
    }
}
