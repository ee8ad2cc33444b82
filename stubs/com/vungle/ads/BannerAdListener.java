/* Stand-in for Vungle's BannerAdListener. */
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
