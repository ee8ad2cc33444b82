/*
 * Stand-in for the IAB Open Measurement SDK's AdSession: tracks one ad view from start to finish, with its
 * friendly obstructions. No verification scripts run; events are checked against the session's state.
 */
package com.iab.omid.library.crackletech.adsession;

import android.view.View;

import com.iab.omid.library.crackletech.Omid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private WeakReference<View> adView = new WeakReference<>(null);
    boolean started;
    boolean finished;
    boolean impressionOccurred;
    boolean loaded;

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
        if (finished) return;
        adView = new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) return;
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (detailedReason != null && (detailedReason.length() > 50 || !detailedReason.matches("[A-Za-z0-9 ]*"))) {
            throw new IllegalArgumentException("FriendlyObstruction has detailed reason that contains invalid characters or is over 50 characters");
        }
        for (WeakReference<View> ref : obstructions) if (ref.get() == view) return;
        obstructions.add(new WeakReference<>(view));
    }

    public void removeFriendlyObstruction(View view) {
        if (finished) return;
        obstructions.removeIf(ref -> ref.get() == null || ref.get() == view);
    }

    public void start() {
        if (finished) return;
        started = true;
    }

    public void finish() {
        if (finished) return;
        finished = true;
        adView.clear();
        obstructions.clear();
    }

    void checkLive() {
        if (!started) throw new IllegalStateException("AdSession is not started");
        if (finished) throw new IllegalStateException("AdSession is finished");
    }
}
