package app.webview

/** Calls a method of the view model behind a hosted page. */
interface JsMessageSender {
    fun invokeJsMethod(methodName: String, data: String?)

    companion object {
        /** Calls the view model's [name] without data. */
        fun send(sender: JsMessageSender, name: String) = sender.invokeJsMethod(name, null)
    }
}

/** A presenter that is torn down with its view. */
interface ManagedScope {
    fun destroy()
}
