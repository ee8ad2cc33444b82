package in.mellavo;

import static in.mellavo.GameServerStandIn.await;
import static in.mellavo.GameServerStandIn.evaluated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.Mediation;
import in.mellavo.admon.audioMediation.AudioMediation;
import in.mellavo.admon.data.ApplicationData;
import in.mellavo.admon.feature.FeatureController;
import in.mellavo.common.flutter.FlutterViewActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ads as the game's JS drives them through AdsManager, over the mediation and the MAX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private GameServerStandIn server;
    private final AdmonMediation admon = AdmonMediation.Companion.getInstance();

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        Util.setInitJSComplete();
        // The JVM keeps the mediation and AdsManager across tests: each test is a new session.
        admon.setInitialized(false);
        admon.setMediation(new Mediation());
        admon.setAudioMediation(new AudioMediation());
        admon.setFeatureController(new FeatureController());
        admon.setApplicationData(new ApplicationData());
        AdsManager.isInitialized = AdsManager.sessionInfoUpdated = AdsManager.consentChecked = false;
        // The mediation config that an earlier session downloaded (MAX ad units for the default user).
        File admonDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "Admon");
        admonDir.mkdirs();
        Files.write(new File(admonDir, "31-prod-config.json").toPath(), ("{\"version\":1,\"publicationDate\":\"2026-01-01\",\"maxAds\":[{"
                + "\"banners\":[{\"d\":[\"31000000000000b1\"]}],\"interstitials\":[{\"d\":{\"it\":[\"31000000000000a1\"],\"rvb\":[\"31000000000000a2\"]}}],"
                + "\"videos\":[{\"d\":[\"31000000000000c1\"]}],\"appOpen\":[{\"d\":[\"31000000000000d1\"]}]}]}").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        server.close();
    }

    /** A bridge call of the game's JS to AdsManager. */
    private static Object js(String method, Object... args) {
        try {
            return Cocos2dxJavascriptJavaBridge.callStaticMethod("in/mellavo/AdsManager", method, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sessionInfoStartsTheMediationAndAdsReachJs() throws Exception {
        js("updateSessionInfo", "{\"hasConsent\":true,\"installTimestamp\":0,\"syncId\":\"s-31\",\"videoLimit\":5}");
        await(admon::isInitialized);
        assertTrue(admon.isInitialized());
        await(() -> (boolean) js("isInterstitialAvailable", false) && (boolean) js("isRewardedVideoAvailable", false));
        assertTrue(evaluated("adsObj.updatePlacementLoadStatus(").stream().anyMatch(js -> js.contains("INTERSTITIAL")));

        // The screen the game reports names the ad group of the revenue that goes to attribution.
        js("onScreenChange", "{\"action\":\"onScreenChange\",\"currScreen\":\"shop\"}");
        assertEquals(true, js("showInterstitial", true));
        BooleanSupplier revenueReported = () -> evaluated("adjustRevenueObj.calculateAndUpdateAdRevenueFromImpressionMax(")
                .stream().anyMatch(js -> js.contains("INTERSTITIAL") && js.contains("AppLovin.shop"));
        await(revenueReported);
        assertTrue(revenueReported.getAsBoolean());
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.startsWith("ad revenue applovin_max_sdk")));

        assertEquals(true, js("showRewardedVideo", "hint"));
        await(() -> !evaluated("adsObj.rewardedVideoClosed(").isEmpty());
        assertEquals(1, evaluated("adsObj.grantVideoReward(").size());

        assertEquals(true, js("showBanner"));
        js("hideBanner");

        // The player turns privacy mode on in the Flutter settings: MAX loses the consent, the game hears of it.
        assertEquals(true, js("updateConsentFromDart", true, "settings"));
        await(() -> !AppLovinPrivacySettings.hasUserConsent());
        assertEquals(false, js("getCurrentMediationConsentStatus"));
        assertEquals(1, evaluated("psPrivacyObj.updateUserChosenConsentStatusToGame(").size());
    }

    /** The banner that the game shows comes along to a Flutter screen that the game opens. */
    @Test
    public void bannerShowsOnAFlutterScreen() throws Exception {
        js("updateSessionInfo", "{\"hasConsent\":true}");
        await(admon::isInitialized);
        assertEquals(true, js("showBanner"));
        Cocos2dxJavascriptJavaBridge.runLine("in/mellavo/common/DailyCelebration.openDailyCelebration(\"daily\")");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ViewGroup screen = Robolectric.buildActivity(FlutterViewActivity.class, started).setup().get().findViewById(android.R.id.content);
        BooleanSupplier bannerShown = () -> {
            for (int i = 0; i < screen.getChildCount(); i++) {
                if (screen.getChildAt(i) instanceof MaxAdView && screen.getChildAt(i).getVisibility() == View.VISIBLE) return true;
            }
            return false;
        };
        await(bannerShown);
        assertTrue(bannerShown.getAsBoolean());
    }

    /** In the CMP variant, session info alone does not start the mediation: the player's consent choice does. */
    @Test
    public void cmpVariantStartsOnlyAfterTheConsentChoice() throws Exception {
        Cocos2dxJavascriptJavaBridge.runLine("localStorage.setItem(\"wr_game_native_data.json\", \"{\\\"isCmpVariantAndCmpNeeded\\\":true}\")");
        Game.setGameDataUpdated();
        try {
            js("updateSessionInfo", "{\"hasConsent\":true}");
            // init returned before handing the config to the mediation.
            assertFalse(AdsManager.isInitialized);
            js("revokeConsent");
            await(admon::isInitialized);
            assertTrue(admon.isInitialized());
            assertFalse(admon.getAdmonConfig().hasConsent());
        } finally {
            Cocos2dxJavascriptJavaBridge.runLine("localStorage.setItem(\"wr_game_native_data.json\", \"{\\\"isCmpVariantAndCmpNeeded\\\":false}\")");
            Game.setGameDataUpdated();
        }
    }
}
