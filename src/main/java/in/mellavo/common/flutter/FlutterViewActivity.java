/*
 * An activity that shows a Flutter view on an engine handed over through the static startActivity.
 * It sends the stored launch params to Dart when the engine is configured and can attach a
 * mediation banner in onCreate. It also reports each lifecycle step to Dart as a JSON message with
 * route psUtil and the app-state flags from PSUtil.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import io.flutter.embedding.engine.FlutterEngine;

import org.json.JSONObject;

public class FlutterViewActivity extends FlutterBaseActivity {
    private static String params;
    private static FlutterEngineOperator engineOperator;

    public static boolean getIsFlutterActivityStartPending() {
        return FlutterBaseActivity.getIsFlutterActivityStartPending();
    }

    private static void addBannerToFlutterView(Activity activity) {
        AdmonMediationSettings.Companion.setFlutterActivity(activity);
        showOrHideBanner(true);
    }

    public static void showOrHideBanner(boolean bannerOn) {
        AdmonMediation.Companion.getInstance().getMediation().showOrHideFlutterBanner(bannerOn);
    }

    /**
     * Static fields hold the operator and params between this call and the new activity's
     * callbacks; a null operator clears the stored one and launches nothing.
     */
    public static void startActivity(Context context, FlutterEngineOperator operator, String params) {
        engineOperator = operator;
        if (engineOperator != null) {
            FlutterViewActivity.params = params;
            context.startActivity(new Intent(context, FlutterViewActivity.class));
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        if (engineOperator != null && params != null && !params.equals("")) {
            engineOperator.sendData(params, false);
        }
    }

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return engineOperator != null ? engineOperator.getEngine() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initializeCustomView Dart call clears this flag before launching, so custom views
        // open without the banner.
        if (FlutterBridge.getShouldShowBanner() == true) {
            addBannerToFlutterView(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateFlutterState("psUtil", "onPause");
    }

    @Override
    protected void onRestart() {
        // onRestart reports before calling super, while the other lifecycle hooks report after it.
        updateFlutterState("psUtil", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateFlutterState("psUtil", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateFlutterState("psUtil", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateFlutterState("psUtil", "onStop");
    }

    /**
     * For example, onPause sends {"route":"psUtil","action":"onPause"} plus the four boolean state
     * flags to Dart. With no operator nothing is sent, and JSON or send errors are logged instead
     * of thrown.
     */
    protected void updateFlutterState(String route, String state) {
        JSONObject info = new JSONObject();
        try {
            info.put("route", route);
            info.put("action", state);
            info.put("appActive", PSUtil.isOnAnyAppActivity());
            info.put("appResumedFromBG", PSUtil.isAppResumedFromBackground());
            info.put("onFlutter", PSUtil.isOnFlutter());
            info.put("onGame", PSUtil.isOnGame());

            if (engineOperator != null) engineOperator.sendData(info.toString(), false);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
