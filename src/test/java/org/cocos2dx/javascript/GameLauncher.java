package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

/**
 * The game's start: launches AppActivity under Robolectric (the Android host) and feeds it the
 * bridge calls of the file named by -Dcalls (calls/sample.calls by default), one a line, as the
 * engine's JS would; the JS callbacks that the game evaluates are printed as "JS <- ...". The game
 * server it calls is a local stand-in (GameServerStandIn).
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "");
        if (file.isEmpty() || file.startsWith("${")) {
            file = "calls/sample.calls";
        }
        List<String> lines = Files.readAllLines(Paths.get(file));
        // The game server is a local stand-in while the game runs.
        try (GameServerStandIn server = new GameServerStandIn()) {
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
            }
        }
    }
}
