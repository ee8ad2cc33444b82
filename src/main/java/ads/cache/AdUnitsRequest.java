package ads.cache;

import android.content.Context;

import java.util.Map;

import coroutines.Continuation;
import kotlin.collections.MapsKt;
import pairing.CpmImpressionPair;
import pairing.PairingKt;
import tech.jalvalor.core_sdk.network.ApiClient;

public abstract class AdUnitsRequest {
   /**
    * Sends a GET with appId, country, version and uid as parameters. The result comes straight
    * from ApiClient.
    */
   public static Object fetchAdUnitsMap(Context context, String country, Continuation continuation) {
      ApiClient apiClient = ApiClient.INSTANCE;
      String url = "https://hb.adsdk.example/user-module/v5/getAppIdAdUnitsMap";
      // "Connection: close" asks the server not to keep the connection open after this response.
      Map headers = MapsKt.mapOf(new CpmImpressionPair[]{PairingKt.to("Content-Type", "application/json"), PairingKt.to("Accept", "application/json"), PairingKt.to("Connection", "close"), PairingKt.to("requestId", "sdk_request")});
      // The app is identified by its package name.
      String appId = context.getPackageName().toString();
      AdStatsTracker tracker = AdStatsTracker.INSTANCE;
      return ApiClient.request$default(apiClient, url, "GET", headers, MapsKt.mapOf(new CpmImpressionPair[]{PairingKt.to("appId", appId), PairingKt.to("country", country), PairingKt.to("version", "1.2.4"), PairingKt.to("uid", AdStatsTracker.data.getD())}), null, continuation, 16);
   }
}
