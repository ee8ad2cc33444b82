/*
 * Stand-in for the Flutter embedding's FlutterLoader (io.flutter): names the app bundle that Dart
 * entrypoints run from. The compiled Dart module is absent here; the path is where the host keeps it.
 */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public static final String DEFAULT_APP_BUNDLE_PATH = "flutter_assets";

    public String findAppBundlePath() {
        return DEFAULT_APP_BUNDLE_PATH;
    }
}
