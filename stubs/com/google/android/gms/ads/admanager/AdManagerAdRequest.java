/* Stand-in for Google Mobile Ads' AdManagerAdRequest: an AdRequest with custom targeting and a PPID. */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The targeting and publisher provided id are stored but never read back; this stub has no
 * getCustomTargeting or getPublisherProvidedId, unlike the library.
 */
public final class AdManagerAdRequest extends AdRequest {
    private final Map<String, String> customTargeting;
    private final String publisherProvidedId;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        this.customTargeting = new HashMap<>(builder.customTargeting);
        this.publisherProvidedId = builder.publisherProvidedId;
    }

    public static final class Builder extends AdRequest.Builder {
        final Map<String, String> customTargeting = new HashMap<>();
        String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        @Override
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            super.addNetworkExtrasBundle(adapterClass, extras);
            return this;
        }

        @Override
        public Builder setContentUrl(String contentUrl) {
            super.setContentUrl(contentUrl);
            return this;
        }

        @Override
        public Builder setRequestAgent(String requestAgent) {
            super.setRequestAgent(requestAgent);
            return this;
        }

        @Override
        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
