/* Stand-in for Google Mobile Ads' AdRequest: the targeting and network extras of one ad request. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISSING = 8;

    final Map<String, Bundle> networkExtras;
    final String contentUrl;
    final String requestAgent;

    protected AdRequest(Builder builder) {
        this.networkExtras = new HashMap<>(builder.networkExtras);
        this.contentUrl = builder.contentUrl;
        this.requestAgent = builder.requestAgent;
    }

    public static class Builder {
        final Map<String, Bundle> networkExtras = new HashMap<>();
        String contentUrl;
        String requestAgent;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        /**
         * Accepts any value, where Google's builder rejects a null, empty or over-long URL.
         */
        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() { return new AdRequest(this); }
    }
}
