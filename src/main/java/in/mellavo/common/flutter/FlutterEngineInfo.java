package in.mellavo.common.flutter;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * A running engine with the cache key it is kept under and the Dart entrypoint it runs.
 */
public class FlutterEngineInfo {
    private final FlutterEngine engine;
    private final String key;
    private final String entrypoint;

    public FlutterEngineInfo(FlutterEngine engine, String key, String entrypoint) {
        this.engine = engine;
        this.key = key;
        this.entrypoint = entrypoint;
    }

    public FlutterEngine getEngine() {
        return engine;
    }
}
