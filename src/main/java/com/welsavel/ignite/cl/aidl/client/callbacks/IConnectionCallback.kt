package com.welsavel.ignite.cl.aidl.client.callbacks

/**
 * The app's side of IgniteServiceSdk.connect: called on the main thread once the service has
 * authorised the app, or when it could not.
 */
interface IConnectionCallback {
    fun onConnected()

    fun onDisconnected(error: String?)
}
