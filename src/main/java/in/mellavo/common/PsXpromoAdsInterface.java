package in.mellavo.common;

/**
 * The cross-promotion video ads' requester: what a request carries, and where Dart's ad events go.
 */
public interface PsXpromoAdsInterface {
    String getAdId();

    String getEnvironment();

    String getGameId();

    int getClientId();

    boolean isLat();

    boolean isTablet();

    boolean allowInstalledApps();

    boolean allowToasters();

    void onInitSuccess();

    void onInitFailed(String failedMessage);

    void onAdRequested(String[] params);

    void onAdLoaded(String[] params);

    void onAdLoadFailed(String[] params);

    void onAdDisplayed(String placement);

    void onAdDisplayFailed(String placement);

    void onAdClicked(String provider, String placement);

    void onAdClose(String placement);

    void onRewardGranted(String placement);
}
