/* Stand-in for AppLovin's AppLovinSdkConfiguration: what initialization settled on. */
package com.applovin.sdk;

import java.util.List;

public final class AppLovinSdkConfiguration {
    private final String mediationProvider;
    private final List<String> adUnitIds;

    AppLovinSdkConfiguration(AppLovinSdkInitializationConfiguration configuration) {
        this.mediationProvider = configuration.getMediationProvider();
        this.adUnitIds = configuration.getAdUnitIds();
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{mediationProvider=" + mediationProvider + ", adUnitIds=" + adUnitIds + "}";
    }
}
