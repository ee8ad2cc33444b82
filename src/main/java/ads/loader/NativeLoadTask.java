/*
 * Defers one native ad load. The constructor stores twelve values, and run forwards them unchanged
 * and in the same order to ZZS18.handleNativeLoad. The task has no behaviour beyond that call. Its
 * AtomicBoolean and AtomicInteger are the creator's instances, which lets the handler report
 * progress back through them.
 */
package ads.loader;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.ads.ZZS18;

public final class NativeLoadTask implements Runnable {
    public final Context context;
    public final String addUnitId;
    public final ZZS18 adSource;
    public final double ratio;
    public final Bundle extrasFormat;
    public final int maxRetry;
    public final String bidId;
    public final AtomicBoolean isProcessed;
    public final CrackleAdListener adListener;
    public final PaidEventCallback onPaidEvent;
    /**
     * Held by reference. Every task constructed with this same AtomicInteger shares one count, and
     * its atomic operations keep concurrent increments consistent.
     */
    public final AtomicInteger loaded;
    public final ImpressionCallback onSourceCallback;

    public NativeLoadTask(
            Context context,
            String addUnitId,
            ZZS18 adSource,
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
        // The parameter order must match handleNativeLoad. addUnitId and bidId share the String
        // type, so a swap compiles silently. Exceptions from the handler are not caught here.
        ZZS18.handleNativeLoad(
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
