/*
 * Static table of per-game feature switches. isEnabled looks up a game id's flag map in GAME_FLAGS
 * and returns the flag's value. It returns false for an unknown game id or for a flag missing from
 * that game's map. The one-argument form always checks game id 31. Three maps, for game ids 11, 31
 * and 41, are built with Map.ofEntries and placed into GAME_FLAGS by the static block at the end
 * of the class.
 */
package in.mellavo;

import java.util.Map;

public class FeatureFlags {
    /**
     * Features that can be switched on or off per game.
     */
    public enum Flag {
        PRICE_CEILING_BANNER,
        DT_BUILD,
        EARLY_COHORT,
        RV_CACHING,
        RV_AFTER_REWARD,
        MEMORY_TRACKING,
        MULTIPLE_BANNER_CACHING,
        AUDIO_ADS_MEDIATION,
        RV_COOL_DOWN_PAYERS,
        SELECTIVE_INIT,
        LIMITED_AD_TYPES_INIT,
        ADS_SOUND,
        AD_SURFACING_BANNER,
        AD_SURFACING_INTERSTITIAL,
        AD_SURFACING_VIDEO,
        FORCE_CLOSE_ADS,
        IT_CACHING_V3,
        AUDIO_ADS_CACHING,
        CUSTOM_ADAPTER,
        IT_ADS_PERSONALISATION,
        POST_BID_ADS,
        APP_OPEN,
        MULTI_MEDIATION,
        UID_INTEGRATION,
        WORD_MASTER_WITH_ADS,
        NO_ADS_PRICING,
        MYSTERY_BOX,
        SCREEN_TRANSITION,
        ADS_ON_INACTIVITY,
        PRE_BID,
    }

    /**
     * Assigned only in the static block below; Map.of makes it unmodifiable.
     */
    private static final Map<Integer, Map<Flag, Boolean>> GAME_FLAGS;

    /**
     * Example: isEnabled(PRE_BID, 31) returns true, isEnabled(PRE_BID, 11) returns false, and any
     * flag with game id 99 returns false.
     */
    public static boolean isEnabled(Flag flag, int gameId){
        Map<Flag, Boolean> flagValues = GAME_FLAGS.get(gameId);

        if (flagValues == null){
            return false;
        }
        // getOrDefault covers a flag left out of a game's map. Each map here lists every Flag
        // constant once, so a newly added constant reads false until it is entered in the maps.
        return flagValues.getOrDefault(flag, false);
    }

    /**
     * Game id 31 selects TOUR_FLAGS.
     */
    public static boolean isEnabled(Flag flag){
        return isEnabled(flag, 31);
    }

    /**
     * Map for game id 11, where every flag is on except POST_BID_ADS and PRE_BID. Map.ofEntries
     * throws on a duplicate or null key, so a repeated entry makes class loading fail.
     */
    private static final Map<Flag, Boolean> JAM_FLAGS = Map.ofEntries(
        Map.entry(Flag.PRICE_CEILING_BANNER, true),
        Map.entry(Flag.DT_BUILD, true),
        Map.entry(Flag.EARLY_COHORT, true),
        Map.entry(Flag.RV_CACHING, true),
        Map.entry(Flag.RV_AFTER_REWARD, true),
        Map.entry(Flag.MEMORY_TRACKING, true),
        Map.entry(Flag.MULTIPLE_BANNER_CACHING, true),
        Map.entry(Flag.AUDIO_ADS_MEDIATION, true),
        Map.entry(Flag.RV_COOL_DOWN_PAYERS, true),
        Map.entry(Flag.SELECTIVE_INIT, true),
        Map.entry(Flag.LIMITED_AD_TYPES_INIT, true),
        Map.entry(Flag.ADS_SOUND, true),
        Map.entry(Flag.AD_SURFACING_BANNER, true),
        Map.entry(Flag.AD_SURFACING_INTERSTITIAL, true),
        Map.entry(Flag.AD_SURFACING_VIDEO, true),
        Map.entry(Flag.FORCE_CLOSE_ADS, true),
        Map.entry(Flag.IT_CACHING_V3, true),
        Map.entry(Flag.AUDIO_ADS_CACHING, true),
        Map.entry(Flag.CUSTOM_ADAPTER, true),
        Map.entry(Flag.IT_ADS_PERSONALISATION, true),
        Map.entry(Flag.POST_BID_ADS, false),
        Map.entry(Flag.APP_OPEN, true),
        Map.entry(Flag.MULTI_MEDIATION, true),
        Map.entry(Flag.UID_INTEGRATION, true),
        Map.entry(Flag.WORD_MASTER_WITH_ADS, true),
        Map.entry(Flag.NO_ADS_PRICING, true),
        Map.entry(Flag.MYSTERY_BOX, true),
        Map.entry(Flag.SCREEN_TRANSITION, true),
        Map.entry(Flag.ADS_ON_INACTIVITY, true),
        Map.entry(Flag.PRE_BID, false)
    );

    /**
     * Map for game id 31, which the one-argument isEnabled uses; it is the only map with PRE_BID
     * on, and 13 of its 30 flags are off.
     */
    private static final Map<Flag, Boolean> TOUR_FLAGS = Map.ofEntries(
        Map.entry(Flag.PRICE_CEILING_BANNER, true),
        Map.entry(Flag.DT_BUILD, false),
        Map.entry(Flag.EARLY_COHORT, false),
        Map.entry(Flag.RV_CACHING, true),
        Map.entry(Flag.RV_AFTER_REWARD, true),
        Map.entry(Flag.MEMORY_TRACKING, true),
        Map.entry(Flag.MULTIPLE_BANNER_CACHING, true),
        Map.entry(Flag.AUDIO_ADS_MEDIATION, true),
        Map.entry(Flag.RV_COOL_DOWN_PAYERS, false),
        Map.entry(Flag.SELECTIVE_INIT, true),
        Map.entry(Flag.LIMITED_AD_TYPES_INIT, true),
        Map.entry(Flag.ADS_SOUND, false),
        Map.entry(Flag.AD_SURFACING_BANNER, false),
        Map.entry(Flag.AD_SURFACING_INTERSTITIAL, false),
        Map.entry(Flag.AD_SURFACING_VIDEO, false),
        Map.entry(Flag.FORCE_CLOSE_ADS, false),
        Map.entry(Flag.IT_CACHING_V3, true),
        Map.entry(Flag.AUDIO_ADS_CACHING, true),
        Map.entry(Flag.CUSTOM_ADAPTER, false),
        Map.entry(Flag.IT_ADS_PERSONALISATION, true),
        Map.entry(Flag.POST_BID_ADS, true),
        Map.entry(Flag.APP_OPEN, true),
        Map.entry(Flag.MULTI_MEDIATION, false),
        Map.entry(Flag.UID_INTEGRATION, true),
        Map.entry(Flag.WORD_MASTER_WITH_ADS, false),
        Map.entry(Flag.NO_ADS_PRICING, false),
        Map.entry(Flag.MYSTERY_BOX, true),
        Map.entry(Flag.SCREEN_TRANSITION, false),
        Map.entry(Flag.ADS_ON_INACTIVITY, true),
        Map.entry(Flag.PRE_BID, true)
    );

    /**
     * Map for game id 41. It matches game 11 except that POST_BID_ADS is on and
     * RV_COOL_DOWN_PAYERS, AUDIO_ADS_CACHING, CUSTOM_ADAPTER, IT_ADS_PERSONALISATION,
     * MULTI_MEDIATION, WORD_MASTER_WITH_ADS, NO_ADS_PRICING, MYSTERY_BOX, SCREEN_TRANSITION and
     * ADS_ON_INACTIVITY are off.
     */
    private static final Map<Flag, Boolean> JAM2_FLAGS = Map.ofEntries(
        Map.entry(Flag.PRICE_CEILING_BANNER, true),
        Map.entry(Flag.DT_BUILD, true),
        Map.entry(Flag.EARLY_COHORT, true),
        Map.entry(Flag.RV_CACHING, true),
        Map.entry(Flag.RV_AFTER_REWARD, true),
        Map.entry(Flag.MEMORY_TRACKING, true),
        Map.entry(Flag.MULTIPLE_BANNER_CACHING, true),
        Map.entry(Flag.AUDIO_ADS_MEDIATION, true),
        Map.entry(Flag.RV_COOL_DOWN_PAYERS, false),
        Map.entry(Flag.SELECTIVE_INIT, true),
        Map.entry(Flag.LIMITED_AD_TYPES_INIT, true),
        Map.entry(Flag.ADS_SOUND, true),
        Map.entry(Flag.AD_SURFACING_BANNER, true),
        Map.entry(Flag.AD_SURFACING_INTERSTITIAL, true),
        Map.entry(Flag.AD_SURFACING_VIDEO, true),
        Map.entry(Flag.FORCE_CLOSE_ADS, true),
        Map.entry(Flag.IT_CACHING_V3, true),
        Map.entry(Flag.AUDIO_ADS_CACHING, false),
        Map.entry(Flag.CUSTOM_ADAPTER, false),
        Map.entry(Flag.IT_ADS_PERSONALISATION, false),
        Map.entry(Flag.POST_BID_ADS, true),
        Map.entry(Flag.APP_OPEN, true),
        Map.entry(Flag.MULTI_MEDIATION, false),
        Map.entry(Flag.UID_INTEGRATION, true),
        Map.entry(Flag.WORD_MASTER_WITH_ADS, false),
        Map.entry(Flag.NO_ADS_PRICING, false),
        Map.entry(Flag.MYSTERY_BOX, false),
        Map.entry(Flag.SCREEN_TRANSITION, false),
        Map.entry(Flag.ADS_ON_INACTIVITY, false),
        Map.entry(Flag.PRE_BID, false)
    );
    static {
        
        // Static initializers run in textual order, so the three maps above already exist here.
        // Placed before them, this block would pass nulls and Map.of would throw
        // NullPointerException.
        GAME_FLAGS = Map.of(
            11, JAM_FLAGS,
            31, TOUR_FLAGS,
            41, JAM2_FLAGS
        );
    }
}
