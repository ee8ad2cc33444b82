/*
 * Defers one banner display step. The constructor stores thirteen values, and run hands them
 * unchanged and in the same order to ZZS14.loadBannerAdInternal. Unlike the load tasks, it carries
 * a map, a list, a view listener, a layout id and a price type instead of a retry limit and atomic
 * state.
 */
package ads.loader;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.ads.ZZS14;

public final class BannerShowTask implements Runnable {
    /**
     * The raw Map and List are the caller's own collections, held by reference. Any change the
     * caller makes before run executes is what the handler receives.
     */
    public final Map adMap;
    public final List ads;
    public final ZZS14 adSource;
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

    public BannerShowTask(
            Map adMap,
            List ads,
            ZZS14 adSource,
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
        // Three String arguments appear here: bidId, addUnitId and priceType. A reordering among
        // them compiles but delivers the wrong values. Nothing in run catches what the handler
        // throws.
        ZZS14.loadBannerAdInternal(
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
