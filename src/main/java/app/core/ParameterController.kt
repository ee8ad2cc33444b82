package app.core

/** What the core script asks about the device and app (`HYPRParameterController`). */
interface ParameterController {
    /** The environment signals as JSON. */
    fun getParameters(): String

    /** Looks up the advertising id and evaluates `callback(json)` with it. */
    fun requestAdvertisingId(callback: String)
}
