/*
 * Turns each broadcast's command extra into a JavaScript call on window.TestBridge, run on the
 * Cocos2d-x GL thread. Known commands map to fixed calls. Any other command is reduced to letters,
 * digits and underscores, then invoked by name only if TestBridge defines it.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Broadcast receiver for testing commands.
 */
public class TestBridgeReceiver extends BroadcastReceiver {
    private static final String TAG = "TestBridge";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");

        // A missing or empty command is logged and ignored, so no script is queued on the GL
        // thread.
        if (command == null || command.isEmpty()) {
            Log.w(TAG, "Received broadcast with no command");
            return;
        }

        // Execute on GL thread to ensure JS context is available
        switch (command) {
            case "complete_puzzle":
                evalJS("if(window.TestBridge) window.TestBridge.completePuzzle();");
                break;

            case "skip_puzzles":
                // Defaults to 1 when the extra is absent. Being an int, it is concatenated
                // straight into the script.
                int count = intent.getIntExtra("count", 1);
                evalJS("if(window.TestBridge) window.TestBridge.skipPuzzles(" + count + ");");
                break;

            default:
                // Sanitize: only allow alphanumeric and underscore
                String safeCommand = command.replaceAll("[^a-zA-Z0-9_]", "");
                // For example, "reset-level!" becomes "resetlevel", so the script calls
                // window.TestBridge['resetlevel']() only if that member exists.
                evalJS("if(window.TestBridge && window.TestBridge['" + safeCommand + "']) window.TestBridge['" + safeCommand + "']();");
                break;
        }
    }

    private void evalJS(final String js) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Evaluation errors are caught and logged so that a failing script does not
                // propagate out of the GL-thread runnable.
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    Log.e(TAG, "JS eval failed: " + e.getMessage());
                }
            }
        });
    }
}
