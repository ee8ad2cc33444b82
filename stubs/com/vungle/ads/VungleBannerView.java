/* Stand-in for Vungle's VungleBannerView: a banner ad in a view (see BaseAd). */
package com.vungle.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBannerView extends RelativeLayout {
    private final BaseAd ad;

    /**
     * The size is ignored here, unlike Vungle, which sizes the banner by it.
     */
    public VungleBannerView(Context context, String placementId, VungleAdSize size) {
        super(context);
        ad = new BaseAd(placementId, true) {};
    }

    public void setAdListener(BannerAdListener listener) { ad.setAdListener(listener); }

    public void load(String adMarkup) { ad.load(adMarkup); }

    public void finishAd() {
        ad.setAdListener(null);
        ad.invalidate();
        removeAllViews();
    }
}
