/*
 * Defers one native ad display step. The constructor captures thirteen values, and run passes them
 * unchanged and in the same order to ZZS18.handleNativeShow. Instead of retry and atomic state, it
 * carries the caller's map and list of ads, a view listener, a layout id and a price type.
 */
package ads.loader;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.ads.ZZS18;

public final class NativeShowTask implements Runnable {
    /**
     * The raw Map and List point to the caller's collections, not snapshots. Any edits made before
     * the task runs are what the handler sees.
     */
    public final Map adMap;
    public final List ads;
    public final ZZS18 adSource;
    public final double ratio;
    public final Bundle extrasFormat;
    public final String bidId;
    public final Context context;
    public final String addUnitId;
    public final CrackleAdViewAdListener adViewListener;
    public final int layoutId;
    public final String priceType;
    public final PaidEventCallback onPaidEvent;
    public final ImpressionCallback onSourceCallback;

    public NativeShowTask(
            Map adMap,
            List ads,
            ZZS18 adSource,
            double ratio,
            Bundle extrasFormat,
            String bidId,
            Context context,
            String addUnitId,
            CrackleAdViewAdListener adViewListener,
            int layoutId,
            String priceType,
            PaidEventCallback onPaidEvent,
            ImpressionCallback onSourceCallback
    ) {
        this.adMap = adMap;
        this.ads = ads;
        this.adSource = adSource;
        this.ratio = ratio;
        this.extrasFormat = extrasFormat;
        this.bidId = bidId;
        this.context = context;
        this.addUnitId = addUnitId;
        this.adViewListener = adViewListener;
        this.layoutId = layoutId;
        this.priceType = priceType;
        this.onPaidEvent = onPaidEvent;
        this.onSourceCallback = onSourceCallback;
    }

    @Override
    public final void run() {
        // bidId, addUnitId and priceType are all String, so the compiler will not flag them if
        // they are reordered. Exceptions from handleNativeShow reach the executor unchanged.
        ZZS18.handleNativeShow(
                adMap,
                ads,
                adSource,
                ratio,
                extrasFormat,
                bidId,
                context,
                addUnitId,
                adViewListener,
                layoutId,
                priceType,
                onPaidEvent,
                onSourceCallback
        );
    }
}
