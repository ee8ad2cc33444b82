package app.scripts

/** A component that a new initialization cleans up (see DraraTixController.h). */
interface ManagedComponent {
    fun cleanup()
}
