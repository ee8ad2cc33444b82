/* Stand-in for Google Mobile Ads' MediaContent: the main media of a native ad. */
package com.google.android.gms.ads.nativead;

public interface MediaContent {
    boolean hasVideoContent();
}
