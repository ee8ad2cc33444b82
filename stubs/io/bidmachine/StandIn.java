/*
 * Stand-in helper for the BidMachine stand-in: runs a load on the main looper. A load fails before
 * initialization (code 101); otherwise the stand-in's one bid wins at the request's highest floor, with
 * a fresh creative id.
 */
package io.bidmachine;

import android.os.Handler;
import android.os.Looper;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

import java.util.UUID;

public final class StandIn {
    public interface Result {
        void loaded(AuctionResult result);

        void failed(BMError error);
    }

    private StandIn() {}

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void load(AdRequest request, Result result) {
        post(() -> {
            if (!BidMachine.isInitialized()) result.failed(new BMError(101, "BidMachine is not initialized"));
            else if (request == null) result.failed(new BMError(110, "No request"));
            else result.loaded(new AuctionResult(request.floor(), UUID.randomUUID().toString()));
        });
    }
}
