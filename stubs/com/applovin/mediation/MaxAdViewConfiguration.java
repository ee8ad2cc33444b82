/* Stand-in for AppLovin MAX's MaxAdViewConfiguration: how a banner adapts its size. */
package com.applovin.mediation;

public final class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) {
        this.adaptiveType = adaptiveType;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.NONE;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            this.adaptiveType = adaptiveType;
            return this;
        }

        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(adaptiveType); }
    }
}
