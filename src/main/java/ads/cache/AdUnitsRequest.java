/*
 * Builds a GET request for the app's ad-unit map and hands it to ApiClient with the caller's
 * continuation. The query carries the package name as appId, the country, a fixed version and the
 * tracker's uid.
 */
package ads.cache;

import android.content.Context;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import tech.jalvalor.core_sdk.network.ApiClient;

public abstract class AdUnitsRequest {
   public static Object fetchAdUnitsMap(Context context, String country, Continuation continuation) {
      ApiClient apiClient = ApiClient.INSTANCE;
      String url = "https://hb.adsdk.example/user-module/v5/getAppIdAdUnitsMap";
      Map headers = MapsKt.mapOf(new Pair[]{TuplesKt.to("Content-Type", "application/json"), TuplesKt.to("Accept", "application/json"), TuplesKt.to("Connection", "close"), TuplesKt.to("requestId", "sdk_request")});
      String appId = context.getPackageName().toString();
      AdStatsTracker tracker = AdStatsTracker.INSTANCE;
      // The continuation is passed straight through, so the caller gets back whatever
      // ApiClient.request returns for it.
      return apiClient.request(url, "GET", headers, MapsKt.mapOf(new Pair[]{TuplesKt.to("appId", appId), TuplesKt.to("country", country), TuplesKt.to("version", "1.2.4"), TuplesKt.to("uid", tracker.getData().getD())}), null, continuation);
   }
}
