/*
 * A transparent activity for the popup engine. startActivity stores the operator and params in
 * static fields and launches itself with a transparent background. When the engine is configured,
 * the stored params are pushed to Dart.
 */
package in.mellavo.common.flutter;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterPopupActivity extends FlutterBaseActivity {
    private static String params;
    private static FlutterEngineOperator engineOperator;


    /**
     * A null operator clears the stored one and launches nothing, so a later engine request
     * returns null.
     */
    public static void startActivity(Context context, FlutterEngineOperator operator, String params) {
        engineOperator = operator;
        if (engineOperator != null) {
            FlutterPopupActivity.params = params;
            Intent i = new Intent(context, FlutterPopupActivity.class);
            i.putExtra("background_mode", BackgroundMode.transparent.toString());
            context.startActivity(i);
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
}
