/*
 * Stand-in for the Cocos2d-x engine helper (org.cocos2dx.lib): GL-thread posting and the
 * background-music switch; the engine's audio player is not part of this stand-in.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxHelper {
    private static boolean backgroundMusicPaused;

    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxActivity activity = Cocos2dxActivity.getContext();
        if (activity != null) {
            activity.runOnGLThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void pauseBackgroundMusic() {
        backgroundMusicPaused = true;
        Log.d("Cocos2dxHelper", "background music paused");
    }

    public static void resumeBackgroundMusic() {
        backgroundMusicPaused = false;
        Log.d("Cocos2dxHelper", "background music resumed");
    }
}
