package remote

/**
 * Told by the service when a property of the device that it keeps changes.
 */
interface PropertyChangeCallback {
    fun onPropertyChanged(propertyName: String)
}
