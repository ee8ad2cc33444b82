package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welsavel.ignite.cl.aidl.IgniteTestHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import in.mellavo.GameServerStandIn;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's start: launches AppActivity under Robolectric (the Android host) and feeds it the
 * bridge calls of the file named by -Dcalls (calls/sample.calls by default), one a line, as the
 * engine's JS would; the JS callbacks that the game evaluates are printed as "JS <- ...". The game
 * server it calls is a local stand-in (GameServerStandIn).
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /** Android opens the game's own screens that the game started (its Flutter screens). */
    private static void openStartedScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("Android opens " + next.getComponent().getShortClassName());
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "");
        if (file.isEmpty() || file.startsWith("${")) {
            file = "calls/sample.calls";
        }
        List<String> lines = Files.readAllLines(Paths.get(file));
        // The game server is a local stand-in while the game runs.
        try (GameServerStandIn server = new GameServerStandIn()) {
            // The device has the Ignite service app, which cross-promotion installs through.
            IgniteTestHost.installServiceApp();
            Robolectric.buildActivity(AppActivity.class).setup();
            // The game's delayed start (Tapjoy, Flutter, Facebook after 1.5 s; remote config at 3 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (String line : lines) {
                System.out.println("JS: " + line);
                Cocos2dxJavascriptJavaBridge.runLine(line);
                // Lets server answers and posted work arrive before the next call.
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                openStartedScreens();
            }
        }
    }
}
