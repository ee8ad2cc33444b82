/*
 * Calls callNoArgs on the held controller, and does nothing when get() returns null.
 */
package app.activity.jobs

internal class ControllerNoArgCallJob(private val controllerContainer: ControllerHolder) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            it.callNoArgs()
        }
    }
}
