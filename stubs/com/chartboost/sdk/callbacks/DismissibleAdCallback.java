/* Stand-in for Chartboost's DismissibleAdCallback: full-screen ads also report their dismissal. */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface DismissibleAdCallback extends AdCallback {
    void onAdDismiss(DismissEvent event);
}
