package co.mellavo.crux_sdk_android.interfaces

/**
 * The game's side of the SDK's logging: log lines and caught exceptions.
 */
interface IGameLogger {
    fun log(tag: String, message: String)

    fun reportException(throwable: Throwable)
}
