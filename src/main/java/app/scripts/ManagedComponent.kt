package app.scripts

/** A component that a new initialization cleans up (see DraraTixController.managedComponents). */
interface ManagedComponent {
    fun cleanup()
}
