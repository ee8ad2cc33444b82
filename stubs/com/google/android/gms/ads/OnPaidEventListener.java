/* Stand-in for Google Mobile Ads' OnPaidEventListener: the revenue of an impression. */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
