package app.functions

/** Called without a value, e.g. when an impression or init step happens. */
typealias ImpressionCallback = () -> Unit

/** A request step that runs now or later. */
typealias RequestClosure = () -> Unit

/** Called with one value: a paid amount, or the loaded ad, view or activity. */
typealias PaidEventCallback = (Any?) -> Unit
