/*
 * Hosts the Cocos2d-x game. onCreate sets up the game's Java services in a fixed order. Each later
 * lifecycle, back-press, activity-result, new-intent and notification-permission callback is
 * passed to PSUtil or PSNotifPermAndroid: after the base class for most, before it for destroy and
 * back. The class also exposes the engine's frame layout and a static background time that other
 * code sets and reads.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import in.mellavo.FirebaseRuntime;
import in.mellavo.GameSpecific;
import in.mellavo.LocaleHelper;
import in.mellavo.common.PSNotifPermAndroid;
import in.mellavo.common.PSUtil;
import in.mellavo.crux.psProfiler.PsProfilerBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's host activity: the Cocos2d-x engine runs in it, and it hands the Android callbacks on
 * to the game's Java side.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Permission results that carry this request code are forwarded to PSNotifPermAndroid; all
     * others stop at the base class.
     */
    public static final int NOTIF_PERMISSION_REQUEST = 3225;
    /**
     * Static, so it is shared by every instance of this activity and lasts only as long as the
     * process. It stays 0 until setBackGroundTime is called.
     */
    private static long backGroundTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any of the setup below, so that setup's work happens after this
        // timestamp.
        PsProfilerBridge.registerAppStartTimestamp();
        // Each step needs the ones before it: the contexts, then the local storage the JS shares,
        // then the game's data, then the services that read them.
        GameSpecific.setContext(this);
        GameSpecific.initLocalStorage(this);
        GameSpecific.setActivity(this);
        PSUtil.init(this);
        PSUtil.onCreate(savedInstanceState);
        FirebaseRuntime.init(this);
        LocaleHelper.setLocaleLanguage();
        PSUtil.checkForPendingInstall();
        // A notification click that started the app.
        PSUtil.handleNotifClick(getIntent().getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PSUtil.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PSUtil.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PSUtil.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PSUtil.onStop();
    }

    @Override
    protected void onDestroy() {
        // PSUtil is told before super here, the reverse of the other lifecycle callbacks, so its
        // teardown runs before the base activity's.
        PSUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        PSUtil.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PSUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the intent that first started the
        // activity.
        setIntent(intent);
        PSUtil.handleNewIntent(intent);
        PSUtil.handleNotifClick(intent.getExtras());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIF_PERMISSION_REQUEST) {
            // An empty result array, as when the request is cancelled, counts as denied; only the
            // first permission's result is read.
            PSNotifPermAndroid.callBackOnRequestPermissionResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public FrameLayout getmFrameLayout() {
        // mFrameLayout is inherited from Cocos2dxActivity.
        return mFrameLayout;
    }

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    public static long getBackGroundTime() {
        return backGroundTime;
    }
}
