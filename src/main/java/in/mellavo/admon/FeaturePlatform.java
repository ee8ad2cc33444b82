/*
 * Declares what a host must supply to the ad module. That covers native force-close state and the
 * ad-hidden callback, pushing a UID token to each of six ad networks, the loading-screen and
 * back-to-back counter overlays, consent, the force-close X button, and Bright SDK opt-in and
 * setup. Only setUIDTokenInMobi and initializeUID declare checked exceptions, so only callers of
 * those two must handle them.
 */
package in.mellavo.admon;

import in.mellavo.admon.model.adUnitModel.AdUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;


public interface FeaturePlatform {

    int getDidForceCloseAdNative();

    void onAdHiddenNative();

    void setUIDTokenAppLovin();
    void setUIDTokenInMobi() throws JSONException;
    void setUIDTokenFyber();
    void setUIDTokenPubMatic();
    void setUIDTokenMobileFuse();
    void setUIDTokenPrebid();
    void updateUIDAdvertisingToken();
    void initializeUID() throws UIDInitializationException;
    void hideAdLoadingBlackScreen();
    void showAdLoadingBlackScreen();
    void hideAdCounterForBackToBack();
    void showAdCounterForBackToBack(int counterValueFinal);
    void setConsentStatus(boolean isGranted);
    void closeCurrentAd();
    void forceCloseAd();
    void showForceCloseXButton(int countDown, @NotNull  AdUnit adUnit, int xButtonShowTime);
    boolean getUserOptInStatusForBrightSdk();
    void optOutForBrightSdk();
    void optInForBrightSdk();
    boolean initBrightSdk();
    void notifyBrightSdkForConsentPopup();

    /**
     * May return null, so callers must check before passing the token on.
     */
    @Nullable String getUIDToken();

}
