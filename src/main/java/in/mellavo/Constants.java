package in.mellavo;

/**
 * The game's fixed names: local-storage files shared with the JS side, store and notification ids,
 * ad unit names and service tokens. The servers are read from system properties (wordtour.*), so
 * that a run or a test points them at a local stand-in; the keys and tokens are placeholders.
 */
public class Constants {
    // Local-storage files (Cocos2dxLocalStorage keys) written by the JS side or by the native side.
    public static final String GAME_DATA_FILE = "wr_game_data.json";
    public static final String EXPERIMENTS_FILE = "wr_experiments.json";
    public static final String RUNTIME_CONFIG_FILE = "wr_runtime_config.json";
    public static final String NATIVE_FLAGS_FILE = "wr_native_flags.json";
    public static final String NATIVE_PAYMENTS_FILE = "wr_native_payments.json";
    public static final String FRIENDS_FILE = "wr_friends.json";
    public static final String QUESTS_DATA = "wr_quests_data.json";
    public static final String MACHINE_LEARNING_DATA_FILE = "wr_ml_data.json";
    public static final String SINGLE_EVENTS_DATA_FILE = "wr_single_events.json";
    public static final String USER_DATA_FILE = "wr_user_data.json";
    public static final String PREFS_TRIPCROSS_PREFERENCES = "TripCrossPreferences";

    // Servers (POST {c, a, d}); a system property replaces each.
    public static String GAME_SERVER = System.getProperty("wordtour.game.server", "https://prod.game-server.example/login/rest");
    public static String GAME_SERVER_STAGING = System.getProperty("wordtour.game.server.staging", "https://staging.game-server.example/login/rest");
    public static String LOGIN_SERVER = System.getProperty("wordtour.login.server", "https://prod.game-studio.example/login/rest");
    public static String LOGIN_SERVER_STAGING = System.getProperty("wordtour.login.server.staging", "https://staging.game-studio.example/login/rest");

    // Store
    public static final String GAME_PACKAGE_ID = "in.mellavo.wordtour";
    public static final String PACKAGE_PREFIX = GAME_PACKAGE_ID + ".";
    public static final String GPLAY_PUBLIC_KEY_PART1 = "PLACEHOLDER_PLAY_";
    public static final String GPLAY_PUBLIC_KEY_PART2 = "LICENSE_PUBLIC_";
    public static final String GPLAY_PUBLIC_KEY_PART3 = "KEY";

    // Notifications
    public static final String NOTIFICATION_CHANNEL = "wordtour_notifications";

    // Attribution (Adjust app and event tokens)
    public static final String ADJUST_APP_TOKEN = "adjust_app_token";
    public static final String ADJUST_CUSTOM_INSTALL_TOKEN = "adjust_install";
    public static final String ADJUST_INCENT_LEVEL_REACHED = "adjust_incent_level";
    public static final String ADJUST_PURCHASE_STATUS_COMPLETED = "adjust_purchase_ok";
    public static final String ADJUST_PURCHASE_STATUS_FAILED = "adjust_purchase_failed";
    public static final String ADJUST_PURCHASE_STATUS_UNKNOWN = "adjust_purchase_unknown";
    public static final String ADJUST_PURCHASE_STATUS_NOT_VERIFIED = "adjust_purchase_not_verified";

    // Ads and offerwall
    public static final String TAPJOY_KEY = "tapjoy_sdk_key";
    public static final String AUDIOMOB_API_KEY = "audiomob_api_key";
    public static final String ODEEO_APP_KEY = "odeeo_app_key";
    public static final String ODEEO_ICON_AD_PLACEMENT_ID = "odeeo_icon_placement";
    public static final String APPLOVIN_MAX_BANNER = "max_banner_unit";
    public static final String APPLOVIN_MAX_INTERSTITIAL = "max_interstitial_unit";
    public static final String APPLOVIN_MAX_VIDEO_1 = "max_video_1_unit";
    public static final String APPLOVIN_MAX_VIDEO_2 = "max_video_2_unit";
    public static final String APPLOVIN_MAX_VIDEO_3 = "max_video_3_unit";
    public static final String APPLOVIN_MAX_RV_BACKFILL = "max_rv_backfill_unit";
    public static final String APPLOVIN_MAX_APP_OPEN = "max_app_open_unit";
    public static final String AD_SCREEN_TRANSITION = "screen_transition";
}
