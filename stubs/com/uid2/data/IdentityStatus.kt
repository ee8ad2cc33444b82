/* Stand-in for the UID 2.0 client's identity status. */
package com.uid2.data

enum class IdentityStatus { NO_IDENTITY, ESTABLISHED, OPT_OUT }
