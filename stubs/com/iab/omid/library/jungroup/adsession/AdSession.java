/*
 * Stand-in for the IAB Open Measurement SDK's AdSession (jungroup partner build): tracks one ad view with
 * its friendly obstructions until it finishes. No verification scripts run.
 */
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

import com.iab.omid.library.jungroup.Omid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null) throw new IllegalArgumentException("AdSessionConfiguration is null");
        if (context == null) throw new IllegalArgumentException("AdSessionContext is null");
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        adView = new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (detailedReason != null && (detailedReason.length() > 50 || !detailedReason.matches("[A-Za-z0-9 ]*"))) {
            throw new IllegalArgumentException("FriendlyObstruction has detailed reason that contains invalid characters or is over 50 characters");
        }
        for (WeakReference<View> ref : obstructions) if (ref.get() == view) return;
        obstructions.add(new WeakReference<>(view));
    }

    public void removeFriendlyObstruction(View view) {
        obstructions.removeIf(ref -> ref.get() == null || ref.get() == view);
    }

    /**
     * Only a flag is set in this stub. Starting a session in the OM SDK begins measuring the
     * registered ad view and notifies its scripts.
     */
    public void start() {
        started = true;
    }

    public void finish() {
        started = false;
        adView.clear();
        obstructions.clear();
    }
}
