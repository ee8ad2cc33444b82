package in.mellavo.common.flutter;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Base of the Flutter screens. Its static flags tell the game side where the user is, the way
 * PSUtil's flags do for the game: isMovingToFlutter from a Flutter screen's resume until its stop,
 * flutterAppPaused from its pause until the next resume (true while no Flutter screen was shown),
 * and isFlutterActivityStartPending from the launch request until the screen is up.
 */
public class FlutterBaseActivity extends FlutterActivity {
    private static boolean isMovingToFlutter = false;
    private static boolean flutterAppPaused = true;
    private static boolean isFlutterActivityStartPending = false;

    public static boolean getIsMovingToFlutter() {
        return isMovingToFlutter;
    }

    public static boolean getFlutterAppPaused() {
        return flutterAppPaused;
    }

    public static boolean getIsFlutterActivityStartPending() {
        return isFlutterActivityStartPending;
    }

    public static void setIsFlutterActivityStartPending(boolean pending) {
        isFlutterActivityStartPending = pending;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMovingToFlutter = true;
        flutterAppPaused = false;
        isFlutterActivityStartPending = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        flutterAppPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isMovingToFlutter = false;
    }
}
