/* Stand-in for Chartboost's RewardedCallback: a dismissible ad that also reports the reward. */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.RewardEvent;

public interface RewardedCallback extends DismissibleAdCallback {
    void onRewardEarned(RewardEvent event);
}
