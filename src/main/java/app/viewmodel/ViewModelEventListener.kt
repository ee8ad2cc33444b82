package app.viewmodel

/** What a view model of the core script asks of the WebView that shows it. */
interface ViewModelEventListener {
    fun permissionResponse(data: String)
    fun updateWebViewConfiguration(data: String)
    fun addJavascriptInterface()
    fun removeJavascriptInterface()
    fun pauseJSExecution()
    fun resumeJSExecution()
    fun navigateBack()
    fun navigateForward()
    fun postUrl(url: String, postParams: String)
    fun setUrl(url: String)
    fun setAdHtml(data: String)
    fun setCatalogFramePost(data: String)
    fun imageCaptured(url: String)
    fun runScript(script: String)
}

/** Receives plain messages of a view model. */
interface ViewModelListener {
    fun dispatchMessage(message: String)
}
