package in.mellavo;

import android.app.Application;

/**
 * The game's Application base: GameApplication builds on it.
 */
public class GameSpecificApplication extends Application {
}
