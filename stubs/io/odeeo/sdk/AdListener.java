/* Stand-in for Odeeo's AdListener: an audio ad unit's events. */
package io.odeeo.sdk;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

public interface AdListener {
    void onAvailabilityChanged(boolean isAvailable, AdData adData);
    void onShow();
    void onShowFailed(String placementID, AdUnit.ErrorShowReason reason, String message);
    void onClick();
    void onImpression(ImpressionData data);
    void onMute(boolean muted);
    void onPause(AdUnit.StateChangeReason reason);
    void onResume(AdUnit.StateChangeReason reason);
    void onReward(float value);
    void onRewardedPopupAppear();
    void onRewardedPopupClosed(AdUnit.CloseReason reason);
    void onClose(AdUnit.CloseReason reason);
}
