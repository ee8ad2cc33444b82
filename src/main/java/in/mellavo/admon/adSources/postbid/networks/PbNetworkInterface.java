/*
 * Declares the operations a postbid network offers. Loads of interstitial and rewarded ads take a
 * floor price and a request id, and show calls take no id. It also declares request checks, loss
 * notification with teardown, and termination.
 */
package in.mellavo.admon.adSources.postbid.networks;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface PbNetworkInterface {

   boolean isRequestActive(int requestId);

   boolean sendInterLoadRequest(double floorPrice, int requestId);

   boolean sendInterShowRequest();

   boolean sendLossNotifAndDestroy(int requestId, @NotNull String winner, double winningPrice, @NotNull Map<String, String> extras);

   boolean sendRewardedLoadRequest(double floorPrice, int requestId);

   boolean sendRewardedShowRequest();

   void terminateRequest(int requestId, int reason);
}
