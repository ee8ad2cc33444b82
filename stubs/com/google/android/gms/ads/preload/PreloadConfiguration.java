/* Stand-in for Google Mobile Ads' PreloadConfiguration: ad unit, request and buffer size of a preloader. */
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdRequest;

public final class PreloadConfiguration {
    private final String adUnitId;
    private final AdRequest adRequest;
    private final int bufferSize;

    private PreloadConfiguration(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.adRequest = builder.adRequest;
        this.bufferSize = builder.bufferSize;
    }

    public String getAdUnitId() { return adUnitId; }
    public AdRequest getAdRequest() { return adRequest; }
    public int getBufferSize() { return bufferSize; }

    public static final class Builder {
        private final String adUnitId;
        private AdRequest adRequest = new AdRequest.Builder().build();
        private int bufferSize = 1;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setAdRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() { return new PreloadConfiguration(this); }
    }
}
