/*
 * Stand-in for Tapjoy's TJPlacement: a request answers on the main looper, ready once Tapjoy is connected
 * (a failure before that, or for an empty placement name); showing ready content opens it and, since no
 * offer can be completed here, the player closes it at once (dismissed).
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Tapjoy.isConnected() && name != null && !name.isEmpty()) {
                contentReady = true;
                listener.onContentReady(this);
            } else {
                listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected or the placement has no name"));
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) return;
        contentReady = false;
        new Handler(Looper.getMainLooper()).post(() -> listener.onContentDismiss(this));
    }
}
