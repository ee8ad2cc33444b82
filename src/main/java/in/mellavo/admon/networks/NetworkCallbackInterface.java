package in.mellavo.admon.networks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Most events report the requestId of the load they belong to; onAdLoaded carries the creative id
 * and network name instead, and onSdkInitialized only a network name.
 */
public interface NetworkCallbackInterface {

   void onAdClicked(@NotNull String adUnitId, int requestId);

   void onAdDisplayFailed(@NotNull String adUnitId, int requestId, @NotNull String error);

   void onAdDisplayed(@NotNull String adUnitId, double revenue, @NotNull String networkName, int requestId);

   void onAdHidden(@NotNull String adUnitId, int requestId);

   void onAdLoadFailed(@NotNull String adUnitId, @NotNull String networkKey, @NotNull String error, int requestId);

   void onAdLoaded(@NotNull String adUnitId, double revenue, @NotNull String networkKey, @Nullable String creativeId, @Nullable String networkName);

   default void onAdLoaded(@NotNull String adUnitId, double revenue, @NotNull String networkKey, @Nullable String creativeId) {
      onAdLoaded(adUnitId, revenue, networkKey, creativeId, null);
   }

   void onSdkInitialized(@NotNull String networkName);

   void onUserRewarded(@NotNull String adUnitId, int requestId);
}
