package app.network

/** Told when a network becomes available. */
interface ConnectivityListener {
    fun onConnectionAvailable()
}

/** Fans network changes out to its listeners. */
interface ConnectivityChangeSource {
    fun addListener(listener: ConnectivityListener)
    fun removeListener(listener: ConnectivityListener)
}
