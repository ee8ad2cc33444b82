/*
 * Passes name, number and message unchanged, in that order, to callThreeArgs on the held
 * controller, or does nothing if get() returns null.
 */
package app.activity.jobs

internal class ControllerThreeArgCallJob(private val controllerContainer: ControllerHolder, val name: String, val number: Int, val message: String) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            it.callThreeArgs(name, number, message)
        }
    }
}
