/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine): the Dart module is absent, so an
 * engine is its DartExecutor, which carries the platform channels between native handlers and the
 * Dart side (see DartExecutor).
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
