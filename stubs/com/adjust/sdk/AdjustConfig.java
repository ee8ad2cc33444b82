// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustConfig): the app token, environment, options and
// listeners. The listeners wait on answers of the Adjust server, which is not here, so none is called.
package com.adjust.sdk;

import android.content.Context;

import java.util.List;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    final Context context;
    final String appToken;
    final String environment;
    List<String> urlStrategyDomains;
    boolean preinstallTracking;
    OnDeferredDeeplinkResponseListener deferredDeeplinkListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnAttributionChangedListener attributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * useSubdomains and isDataResidency are dropped here, while the Adjust SDK keeps both to
     * choose the endpoints it sends to.
     */
    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
        urlStrategyDomains = domains;
    }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        deferredDeeplinkListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        sessionSucceededListener = listener;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionChangedListener = listener;
    }

    public void enablePreinstallTracking() {
        preinstallTracking = true;
    }

    @Override
    public String toString() {
        return "app " + appToken + " (" + environment + ") domains " + urlStrategyDomains + " preinstall " + preinstallTracking;
    }
}
