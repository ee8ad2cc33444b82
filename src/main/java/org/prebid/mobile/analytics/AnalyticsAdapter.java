package org.prebid.mobile.analytics;

import androidx.annotation.NonNull;

import org.prebid.mobile.analytics.events.AnalyticsEvent;

/**
 * Receives every tracked analytics event from PrebidAnalyticsManager, on its dispatch thread.
 */
public interface AnalyticsAdapter {

    void track(@NonNull AnalyticsEvent event);

    void flush();

    @NonNull
    String getName();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
