/* Stand-in for ironSource's ISDemandOnlyBannerLayout: the view of a demand-only banner. */
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private ISDemandOnlyBannerListener listener;
    private String placementName;

    public ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) { this.listener = listener; }
    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() { return listener; }
    public String getPlacementName() { return placementName; }
    public void setPlacementName(String placementName) { this.placementName = placementName; }
}
