/* Stand-in for the IAB Open Measurement SDK's AdEvents (jungroup partner build): callers only hold it. */
package com.iab.omid.library.jungroup.adsession;

public final class AdEvents {
    private AdEvents() {}
}
