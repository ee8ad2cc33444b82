/* Stand-in for the UID 2.0 client's identity request: what the user is identified by. */
package com.uid2.data

sealed class IdentityRequest(val data: String) {
    /** The Base64 SHA-256 hash of the normalised e-mail. */
    class EmailHash(hash: String) : IdentityRequest(hash)
}
