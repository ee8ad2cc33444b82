/*
 * Wraps an AuthCallback in a data class with value equality.
 */
package app.ignite.connection

import remote.AuthCallback

data class ReAuthenticateParams(
    val callback: AuthCallback
)
