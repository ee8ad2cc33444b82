/* Stand-in for InMobi's InMobiBanner: load posts loaded, displayed and the impression (or the failure). */
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;
import java.util.UUID;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA, ROTATE_VERTICAL_AXIS }

    private final long placementId;
    private BannerAdEventListener listener;
    private Map<String, String> extras;
    private AnimationType animationType = AnimationType.ROTATE_HORIZONTAL_AXIS;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public long getPlacementId() { return placementId; }
    public void setListener(BannerAdEventListener listener) { this.listener = listener; }
    public void setExtras(Map<String, String> extras) { this.extras = extras; }
    public void setAnimationType(AnimationType type) { animationType = type; }
    public void setEnableAutoRefresh(boolean enabled) { autoRefresh = enabled; }

    /**
     * Nothing is requested or drawn in this stub. After the check, the listener hears loaded,
     * displayed and the impression back to back, and auto-refresh never happens, while InMobi
     * fetches and renders a real ad.
     */
    public void load() {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            InMobiAdRequestStatus error = StandIn.check(placementId);
            if (error != null) {
                listener.onAdLoadFailed(this, error);
                return;
            }
            listener.onAdLoadSucceeded(this, new AdMetaInfo(UUID.randomUUID().toString(), null));
            listener.onAdDisplayed(this);
            listener.onAdImpression(this);
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
