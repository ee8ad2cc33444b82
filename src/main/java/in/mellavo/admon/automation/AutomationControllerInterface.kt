package `in`.mellavo.admon.automation

/**
 * Receives the automation server's requests; the returned flag is the response body.
 */
interface AutomationControllerInterface {
    fun handleRequest(uri: String, postData: String): Boolean
}
