/*
 * Defers one interstitial load. The constructor records twelve values, and run forwards them
 * unchanged and in the same order to ZZS14.handleInterstitialLoad. The task holds no logic or
 * state of its own. The isProcessed flag and loaded counter are shared references, so the
 * handler's updates reach the creator.
 */
package ads.loader;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.ads.ZZS14;

public final class InterstitialLoadTask implements Runnable {
    public final Context context;
    public final String addUnitId;
    public final ZZS14 adSource;
    public final double ratio;
    public final Bundle extrasFormat;
    public final int maxRetry;
    public final String bidId;
    /**
     * The caller's own AtomicBoolean. Several tasks built with the same instance all observe one
     * flag, and compare-and-set style updates on it act atomically across threads.
     */
    public final AtomicBoolean isProcessed;
    public final CrackleAdListener adListener;
    public final PaidEventCallback onPaidEvent;
    public final AtomicInteger loaded;
    public final ImpressionCallback onSourceCallback;

    public InterstitialLoadTask(
            Context context,
            String addUnitId,
            ZZS14 adSource,
            double ratio,
            Bundle extrasFormat,
            int maxRetry,
            String bidId,
            AtomicBoolean isProcessed,
            CrackleAdListener adListener,
            PaidEventCallback onPaidEvent,
            AtomicInteger loaded,
            ImpressionCallback onSourceCallback
    ) {
        this.context = context;
        this.addUnitId = addUnitId;
        this.adSource = adSource;
        this.ratio = ratio;
        this.extrasFormat = extrasFormat;
        this.maxRetry = maxRetry;
        this.bidId = bidId;
        this.isProcessed = isProcessed;
        this.adListener = adListener;
        this.onPaidEvent = onPaidEvent;
        this.loaded = loaded;
        this.onSourceCallback = onSourceCallback;
    }

    @Override
    public final void run() {
        // The order must match handleInterstitialLoad's parameters. addUnitId and bidId are both
        // String, so swapping them would still compile. Exceptions from the handler propagate to
        // whoever executes the runnable.
        ZZS14.handleInterstitialLoad(
                context,
                addUnitId,
                adSource,
                ratio,
                extrasFormat,
                maxRetry,
                bidId,
                isProcessed,
                adListener,
                onPaidEvent,
                loaded,
                onSourceCallback
        );
    }
}
