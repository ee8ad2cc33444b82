package com.draratix.android.sdk.utility

/**
 * The SDK's settings. [baseUrl] is the ad service that the core script talks to; a host app (or the
 * example) points it at its server, e.g. with -Ddraratix.baseUrl=http://localhost:8080.
 */
object DraraTixProperties {
    @JvmStatic
    var baseUrl: String = System.getProperty("draratix.baseUrl") ?: "http://localhost"
}
