/* Stand-in for the UID 2.0 client's identity: the advertising token sent to the ad networks. */
package com.uid2.data

class UID2Identity(val advertisingToken: String)
