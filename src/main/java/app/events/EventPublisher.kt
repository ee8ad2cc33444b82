package app.events

/**
 * A view model's channel between native code and the core script: events to it, calls of its
 * methods, and the native objects that it may call back.
 */
interface EventPublisher {
    var viewModelIdentifier: String

    /** Sends [event] with [data] (a String, a Map or null). */
    fun publish(event: String, data: Any?)

    /** Sends [event] and returns the view model's answer. */
    fun publishEvent(event: String, data: Any?): Any?

    /** Calls the view model's [method] with [data] and returns its result. */
    fun callMethod(method: String, data: Any?): Any?

    /** Lets the view model call the public methods of [nativeObject]. */
    fun addNativeObject(nativeObject: Any)

    fun getCurrentUrl(): String

    /** Removes the view model from the script. */
    fun destroy()
}
