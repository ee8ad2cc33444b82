/*
 * Holds a fixed table of APS configurations keyed by game id and exposes lookups over it. The
 * class is a singleton reached through INSTANCE, and its private constructor blocks other
 * instances. The static block builds the read-only map once, when the class loads. Each field
 * getter repeats the same map lookup and returns null for a game id with no entry.
 */
package in.mellavo.admon.adSources.max.networks;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApsConstants {
   @NotNull
   public static final ApsConstants INSTANCE;
   @NotNull
   private static final Map<Integer, ApsConfig> APS_CONFIGS;

   @Nullable
   public final String getAppId(int gameId) {
      ApsConfig config = APS_CONFIGS.get(gameId);
      // For example, getAppId(10) finds no entry and returns null instead of throwing.
      return config != null ? config.getAppId() : null;
   }

   @Nullable
   public final String getBannerPhoneSlotId(int gameId) {
      ApsConfig config = APS_CONFIGS.get(gameId);
      return config != null ? config.getBannerPhoneSlotId() : null;
   }

   @Nullable
   public final String getBannerTabletSlotId(int gameId) {
      ApsConfig config = APS_CONFIGS.get(gameId);
      return config != null ? config.getBannerTabletSlotId() : null;
   }

   @Nullable
   public final ApsConfig getConfig(int gameId) {
      // Returns the whole ApsConfig, or null for an unknown game id, for callers that need several
      // fields at once.
      return APS_CONFIGS.get(gameId);
   }

   @Nullable
   public final String getRewardedVideoSlotId(int gameId) {
      ApsConfig config = APS_CONFIGS.get(gameId);
      return config != null ? config.getRewardedVideoSlotId() : null;
   }

   @Nullable
   public final String getVideoInterstitialSlotId(int gameId) {
      ApsConfig config = APS_CONFIGS.get(gameId);
      return config != null ? config.getVideoInterstitialSlotId() : null;
   }

   private ApsConstants() {
   }

   static {
      ApsConstants instance = new ApsConstants();
      INSTANCE = instance;
      // kotlin.collections.MapsKt.mapOf gives a read-only map, so the table cannot change after
      // class loading.
      APS_CONFIGS = MapsKt.mapOf(new Pair[]{TuplesKt.to(9, new ApsConfig("YOUR_APS_9_ID_1",
              "YOUR_APS_9_ID_2", "YOUR_APS_9_ID_3",
              "YOUR_APS_9_ID_4", "YOUR_APS_9_ID_5")),
              TuplesKt.to(11, new ApsConfig("YOUR_APS_11_ID_1",
                      "YOUR_APS_11_ID_2", "YOUR_APS_11_ID_3",
                      "YOUR_APS_11_ID_4", "YOUR_APS_11_ID_5")),
              TuplesKt.to(14, new ApsConfig("YOUR_APS_14_ID_1",
                      "YOUR_APS_14_ID_2", "YOUR_APS_14_ID_3",
                      "YOUR_APS_14_ID_4", "YOUR_APS_14_ID_5"))});
   }
}
