/*
 * Defers a banner load through ZZS3 by capturing its thirteen arguments, including a raw Map and
 * List, until run. run forwards them unchanged to ZZS3.runBannerLoad. Unlike the load tasks it
 * carries no atomic flag or counter, and it takes an extra String tag.
 */
package app.ads.tasks;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.ads2.ZZS3;

public final class AdViewTaskA implements Runnable {
    /**
     * Raw Map and List references, not copies, so changes the caller makes before run executes are
     * seen by the banner load.
     */
    public final Map map;
    public final List list;
    public final ZZS3 adapter;
    public final double value;
    public final Bundle bundle;
    public final String key;
    public final Context context;
    public final String label;
    public final CrackleAdViewAdListener listener;
    public final int index;
    public final String tag;
    public final PaidEventCallback paidEventCallback;
    public final ImpressionCallback impressionCallback;

    /**
     * Parameter order differs from the load tasks: map and list come first and context is seventh,
     * matching ZZS3.runBannerLoad.
     */
    public AdViewTaskA(Map map, List list, ZZS3 adapter, double value, Bundle bundle, String key, Context context, String label, CrackleAdViewAdListener listener, int index, String tag, PaidEventCallback paidEventCallback, ImpressionCallback impressionCallback) {
        this.map = map;
        this.list = list;
        this.adapter = adapter;
        this.value = value;
        this.bundle = bundle;
        this.key = key;
        this.context = context;
        this.label = label;
        this.listener = listener;
        this.index = index;
        this.tag = tag;
        this.paidEventCallback = paidEventCallback;
        this.impressionCallback = impressionCallback;
    }

    /**
     * The arguments keep constructor order, so the three String values (key, label, tag) must not
     * be swapped.
     */
    @Override
    public final void run() {
        ZZS3.runBannerLoad(this.map, this.list, this.adapter, this.value, this.bundle, this.key, this.context, this.label, this.listener, this.index, this.tag, this.paidEventCallback, this.impressionCallback);
    }
}
