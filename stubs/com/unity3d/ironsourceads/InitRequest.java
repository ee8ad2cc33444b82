/* Stand-in for ironSource ads' InitRequest: the app key and the legacy ad formats to set up. */
package com.unity3d.ironsourceads;

import java.util.ArrayList;
import java.util.List;

public class InitRequest {
    private final String appKey;
    private final List<IronSourceAds.AdFormat> legacyAdFormats;

    private InitRequest(Builder builder) {
        this.appKey = builder.appKey;
        this.legacyAdFormats = builder.legacyAdFormats;
    }

    public String getAppKey() { return appKey; }

    public static class Builder {
        private final String appKey;
        private List<IronSourceAds.AdFormat> legacyAdFormats = new ArrayList<>();

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withLegacyAdFormats(List<IronSourceAds.AdFormat> formats) {
            this.legacyAdFormats = new ArrayList<>(formats);
            return this;
        }

        public InitRequest build() { return new InitRequest(this); }
    }
}
