/* Stand-in for AppLovin's AppLovinSdkInitializationConfiguration: SDK key, mediation provider, ad units. */
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    private final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        this.sdkKey = builder.sdkKey;
        this.mediationProvider = builder.mediationProvider;
        this.adUnitIds = Collections.unmodifiableList(new ArrayList<>(builder.adUnitIds));
    }

    public static Builder builder(String sdkKey) { return new Builder(sdkKey); }

    public static Builder builder(String sdkKey, Context context) { return new Builder(sdkKey); }

    public String getSdkKey() { return sdkKey; }
    public String getMediationProvider() { return mediationProvider; }
    public List<String> getAdUnitIds() { return adUnitIds; }

    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> adUnitIds = Collections.emptyList();

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
