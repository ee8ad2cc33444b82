/*
 * Stand-in for Odeeo's AdUnit, an audio ad with an on-screen icon: once built it loads on the main looper
 * and reports its availability (unavailable before the SDK is initialized or for an empty placement id);
 * showAd plays an available ad: shown and impression, then (next message) the reward for rewarded
 * placements, closed, and the next ad loads. The stand-in serves no paid ads: eCPM and payable amount are 0.
 */
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

import java.util.UUID;

public class AdUnit {
    public enum PlacementType { AudioIconAd, RewardedAudioIconAd, AudioBannerAd }

    public enum CloseReason { AdCompleted, AdSkipped, AdDismissed }

    public enum StateChangeReason { AppPaused, AudioInterrupted, Other }

    public enum ErrorShowReason { NoInternetConnection, NoAdAvailable, AnotherAdPlaying, GeneralError }

    private final PlacementType placementType;
    private final AdListener listener;
    private final String placementId;
    private AdPosition.IconPosition iconPosition = AdPosition.IconPosition.BottomRight;
    private int iconSize;
    private boolean available;
    private boolean playing;
    private boolean removed;

    public AdUnit(Activity activity, PlacementType placementType, AdListener listener, String placementId) {
        this.placementType = placementType;
        this.listener = listener;
        this.placementId = placementId;
        load();
    }

    private void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (removed) return;
            available = OdeeoSDK.isInitialized() && placementId != null && !placementId.isEmpty();
            if (listener != null) listener.onAvailabilityChanged(available, new AdData(0));
        });
    }

    public boolean isAdAvailable() { return available; }

    public boolean isPlaying() { return playing; }

    public void setIconPosition(AdPosition.IconPosition position, int xOffset, int yOffset) { iconPosition = position; }

    public void setIconSize(int size) { iconSize = size; }

    public void showAd() {
        boolean wasAvailable = available;
        available = false;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener == null) return;
            if (!wasAvailable) {
                listener.onShowFailed(placementId, ErrorShowReason.NoAdAvailable, "No ad available");
                return;
            }
            playing = true;
            listener.onShow();
            listener.onImpression(new ImpressionData(placementId, placementType, UUID.randomUUID().toString(), 0));
        });
        main.post(() -> {
            if (!playing || removed) return;
            playing = false;
            if (placementType == PlacementType.RewardedAudioIconAd) listener.onReward(1f);
            listener.onClose(CloseReason.AdCompleted);
            load();
        });
    }

    /** Stops a playing ad (closed as dismissed) and takes the icon off screen. */
    public void removeAd() {
        available = false;
        if (playing) {
            playing = false;
            if (listener != null) listener.onClose(CloseReason.AdDismissed);
        }
    }

    /** Removes the ad; the unit loads nothing more. */
    public void release() {
        removeAd();
        removed = true;
    }
}
