/*
 * Stand-in for Facebook's GraphRequest: the Graph API can't be reached from this build, so a request
 * answers on the main looper with an error response (no JSON).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final Callback callback;

    private GraphRequest(Callback callback) {
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse()));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
