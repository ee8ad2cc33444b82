/*
 * Stand-in for Vungle's VungleAds: init completes on the main looper (an error for an empty app id, else
 * success); first-party revenue data is kept as set.
 */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {
    public static final FirstPartyData firstPartyData = new FirstPartyData();
    private static volatile boolean initialized;

    private VungleAds() {}

    public static boolean isInitialized() { return initialized; }

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                listener.onError(new VungleError(6, "App id is invalid"));
                return;
            }
            initialized = true;
            listener.onSuccess();
        });
    }

    public static final class FirstPartyData {
        public final Revenue revenue = new Revenue();
    }

    public static final class Revenue {
        private boolean purchaser;
        private boolean subscriber;
        private float last7DaysUserPltvUsd;
        private float last30DaysUserPltvUsd;
        private float last7DaysTotalSpendUsd;
        private float last30DaysTotalSpendUsd;
        private float totalEarningsUsd;

        public void setIsUserAPurchaser(boolean value) { purchaser = value; }
        public void setIsUserASubscriber(boolean value) { subscriber = value; }
        public void setLast7DaysUserPltvUsd(float value) { last7DaysUserPltvUsd = value; }
        public void setLast30DaysUserPltvUsd(float value) { last30DaysUserPltvUsd = value; }
        public void setLast7DaysTotalSpendUsd(float value) { last7DaysTotalSpendUsd = value; }
        public void setLast30DaysTotalSpendUsd(float value) { last30DaysTotalSpendUsd = value; }
        public void setTotalEarningsUsd(float value) { totalEarningsUsd = value; }
    }
}
