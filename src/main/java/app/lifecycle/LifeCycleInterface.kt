package app.lifecycle

/** Tells a view model of lifecycle events of the view that shows it. */
interface LifeCycleInterface {
    fun dispatchEvent(event: String)
}
