package app.bidding

import app.jsengine.JsEngine

/** Asks the core script for the header-bidding session token. */
class BiddingController(private val jsEngine: JsEngine) {
    /** The session token, or null when the script has none. */
    fun getSessionToken(): String? = jsEngine.evaluate("HYPRBiddingController.getSessionToken();") as String?
}
