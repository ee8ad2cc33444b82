/*
 * Disposes of a cached ad once its expiry time has passed: it asks the SSP registered under the
 * ad's SSP name to destroy the ad by format, then returns null in its place. A null or unexpired
 * ad comes back unchanged.
 */
package ads.cache;

import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.core_sdk.ssp.SSP;

public abstract class AdCacheCleaner {
   public static final CachedAd clearExpired(CachedAd cachedAd) {
      if (cachedAd == null) {
         return null;
      } else if (cachedAd.expiryTime < System.currentTimeMillis()) {
         AdFormat format = cachedAd.adFormat;
         if (format instanceof AdFormat.I) {
            // If no SSP is registered under that name, the destroy call is skipped, but the ad is
            // still dropped below.
            SSP ssp = AdCache.INSTANCE.getSspsByName().get(cachedAd.ssp);
            if (ssp != null) {
               ssp.destroyInterstitialAd(cachedAd.ad);
            }
         } else if (format instanceof AdFormat.R) {
            SSP ssp = AdCache.INSTANCE.getSspsByName().get(cachedAd.ssp);
            if (ssp != null) {
               ssp.destroyRewardedAd(cachedAd.ad);
            }
         } else if (format instanceof AdFormat.AO) {
            SSP ssp = AdCache.INSTANCE.getSspsByName().get(cachedAd.ssp);
            if (ssp != null) {
               ssp.destroyAppOpenAd(cachedAd.ad);
            }
         } else if (format instanceof AdFormat.RI) {
            SSP ssp = AdCache.INSTANCE.getSspsByName().get(cachedAd.ssp);
            if (ssp != null) {
               ssp.destroyRewardedInterstitialAd(cachedAd.ad);
            }
         }

         // This runs for every expired ad, so a format matching none of the four branches is
         // dropped without any destroy call.
         cachedAd = null;
      }

      return cachedAd;
   }
}
