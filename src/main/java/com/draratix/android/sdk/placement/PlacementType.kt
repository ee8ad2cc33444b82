/*
 * The kind of ad a placement serves, or INVALID.
 */
package com.draratix.android.sdk.placement

enum class PlacementType {
    INVALID,
    INTERSTITIAL,
    REWARDED,
}
