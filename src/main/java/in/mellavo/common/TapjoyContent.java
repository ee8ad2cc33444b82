package in.mellavo.common;

import android.app.Activity;

import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

/**
 * One Tapjoy placement (the offerwall): requested when made, shown on demand, and requested again
 * after it is dismissed, when the currency balance is checked too.
 */
public class TapjoyContent implements TJPlacementListener {
    private final TJPlacement placement;

    private TapjoyContent(String placementName) {
        placement = Tapjoy.getPlacement(placementName, this);
        placement.requestContent();
    }

    public static TapjoyContent get(Activity activity, String placementName) {
        return new TapjoyContent(placementName);
    }

    /** Asks Tapjoy for the virtual-currency balance; the answer goes to the game (adsObj.updateTapjoyCash). */
    public static void checkTapjoyCash() {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }

    public boolean isContentReady() {
        return placement.isContentReady();
    }

    public void showContent() {
        placement.showContent();
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        Analytics.offerwallEventFor("request_fail", "Tapjoy");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        Analytics.offerwallEventFor("ready", "Tapjoy");
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        checkTapjoyCash();
        placement.requestContent();
    }
}
