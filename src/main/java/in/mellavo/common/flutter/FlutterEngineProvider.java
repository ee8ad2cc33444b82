/*
 * Lazily creates up to two Flutter engines from one FlutterEngineGroup: main runs the default Dart
 * entry point and popup runs popupMain. Each engine is created on its first request, registered in
 * the global FlutterEngineCache under its key, and kept in a field, so later requests return the
 * same FlutterEngineInfo.
 */
package in.mellavo.common.flutter;

import android.app.Activity;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineProvider {


    public static final String MAIN_ENGINE = "main";
    public static final String POPUP_ENGINE = "popup";



    private final Activity activity;

    private final FlutterEngineGroup engineGroup;
    private FlutterEngineInfo main;
    private FlutterEngineInfo popup;



    public FlutterEngineProvider(Activity activity) {
        this.activity = activity;
        // Engines spawned from one FlutterEngineGroup share resources, so the second engine costs
        // less to start.
        engineGroup = new FlutterEngineGroup(activity);
    }


    private FlutterEngineInfo getMainEngineInfo() {
        if (main == null) {
            FlutterEngine eng = engineGroup.createAndRunEngine(activity, DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put(MAIN_ENGINE, eng);
            main = new FlutterEngineInfo(eng, MAIN_ENGINE, "main");
        }
        return main;
    }

    private FlutterEngineInfo getPopupEngineInfo() {
        if (popup == null) {
            DartExecutor.DartEntrypoint entry = new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    "popupMain");

            FlutterEngine eng = engineGroup.createAndRunEngine(activity, entry);
            FlutterEngineCache.getInstance().put(POPUP_ENGINE, eng);
            popup = new FlutterEngineInfo(eng, POPUP_ENGINE, "popupMain");
        }
        return popup;
    }

    /**
     * Any key other than MAIN_ENGINE or POPUP_ENGINE returns null without creating an engine.
     */
    public FlutterEngineInfo getEngineInfo(String key) {
        if (MAIN_ENGINE.equals(key)) {
            return getMainEngineInfo();
        }
        if (POPUP_ENGINE.equals(key)) {
            return getPopupEngineInfo();
        }
        return null;
    }

}
