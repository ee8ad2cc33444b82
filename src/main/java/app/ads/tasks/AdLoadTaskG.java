/*
 * Turns a rewarded load through ZZS17 into a Runnable that a scheduler can execute later. The
 * constructor records the twelve arguments, and run passes them unchanged to
 * ZZS17.forwardRewardedLoad, so the task itself adds no behaviour.
 */
package app.ads.tasks;

import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.ads2.ZZS17;

public final class AdLoadTaskG implements Runnable {
    public final Context context;
    public final String key;
    public final ZZS17 adapter;
    public final double value;
    public final Bundle bundle;
    public final int index;
    public final String label;
    /**
     * This flag and the counter are references to mutable atomics, so their values are read at run
     * time rather than at construction.
     */
    public final AtomicBoolean flag;
    public final CrackleAdListener listener;
    public final PaidEventCallback paidEventCallback;
    public final AtomicInteger counter;
    public final ImpressionCallback impressionCallback;

    /**
     * Keeps each argument exactly as given, so nulls pass through to the forward call without
     * being caught here.
     */
    public AdLoadTaskG(Context context, String key, ZZS17 adapter, double value, Bundle bundle, int index, String label, AtomicBoolean flag, CrackleAdListener listener, PaidEventCallback paidEventCallback, AtomicInteger counter, ImpressionCallback impressionCallback) {
        this.context = context;
        this.key = key;
        this.adapter = adapter;
        this.value = value;
        this.bundle = bundle;
        this.index = index;
        this.label = label;
        this.flag = flag;
        this.listener = listener;
        this.paidEventCallback = paidEventCallback;
        this.counter = counter;
        this.impressionCallback = impressionCallback;
    }

    /**
     * Positional forwarding: the order of String and double arguments must match the static
     * signature, or values land in the wrong parameters.
     */
    @Override
    public final void run() {
        ZZS17.forwardRewardedLoad(this.context, this.key, this.adapter, this.value, this.bundle, this.index, this.label, this.flag, this.listener, this.paidEventCallback, this.counter, this.impressionCallback);
    }
}
