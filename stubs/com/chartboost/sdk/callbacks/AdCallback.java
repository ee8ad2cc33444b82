/* Stand-in for Chartboost's AdCallback: the events every Chartboost ad reports. */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public interface AdCallback {
    void onAdLoaded(CacheEvent event, CacheError error);
    void onAdRequestedToShow(ShowEvent event);
    void onAdShown(ShowEvent event, ShowError error);
    void onAdClicked(ClickEvent event, ClickError error);
    void onImpressionRecorded(ImpressionEvent event);
}
