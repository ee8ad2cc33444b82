/*
 * Declares what an ad network adapter provides. Initialization takes a NetworkCallbackInterface.
 * Interstitial and rewarded loads take a floor price, request id and callback, while banner loads
 * and all show calls take only the ad unit id. Per-request methods cover revenue, loaded and
 * active state, destroy and loss notification.
 */
package in.mellavo.admon.networks;

import org.jetbrains.annotations.NotNull;

public interface NetworkInterface {

   void destroy(int requestId);

   int getRequestId();

   double getRevenue(int requestId);

   boolean initialize(@NotNull NetworkCallbackInterface callback);

   boolean isAdActive(int requestId);

   boolean isAdLoaded(int requestId);

   boolean isNetworkInitialized();

   boolean loadBannerAd(@NotNull String adUnitId);

   boolean loadInterstitialAd(@NotNull String adUnitId, double floorPrice, int requestId, @NotNull NetworkCallbackInterface callback);

   boolean loadRewardedAd(@NotNull String adUnitId, double floorPrice, int requestId, @NotNull NetworkCallbackInterface callback);

   void sendLossNotif(int requestId, @NotNull String winner, double winningPrice);

   boolean showBannerAd(@NotNull String adUnitId);

   boolean showInterstitialAd(@NotNull String adUnitId);

   boolean showRewardedAd(@NotNull String adUnitId);
}
