package org.cocos2dx.javascript;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's host activity: the Cocos2d-x engine runs in it, and it hands the Android callbacks on
 * to the game's Java side.
 */
public class AppActivity extends Cocos2dxActivity {
    private static long backGroundTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public FrameLayout getmFrameLayout() {
        return mFrameLayout;
    }

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    public static long getBackGroundTime() {
        return backGroundTime;
    }
}
