/*
 * Stand-in for the Google Mobile Ads AdMob adapter class: callers use it only as the key of their
 * network extras, and the GMA stand-in names it as the adapter that served its ads.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
