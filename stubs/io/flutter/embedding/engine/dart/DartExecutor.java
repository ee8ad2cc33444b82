/*
 * Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart). The Dart
 * module is absent, so this executor is also the Dart side of the platform channels:
 * - native handlers set on a channel are kept here, and callFromDart invokes them as Dart would;
 *   their answers (also those given later) are printed as "Dart <- channel.method: ..." and kept
 *   in answers;
 * - messages that native code sends to Dart are decoded, printed as "Dart <- channel: message" and
 *   kept in the sent list, where tests read them.
 * callFromDart is a public static method, so a calls file of the game's start can make Dart calls:
 *   io/flutter/embedding/engine/dart/DartExecutor.callFromDart("main", "channel", "method", {"a": 1})
 */
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DartExecutor {
    public final List<String> sent = new ArrayList<>();
    public final List<String> answers = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartEntrypoint entrypoint;

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(FlutterLoader.DEFAULT_APP_BUNDLE_PATH, "main");
        }
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        if (this.entrypoint != null) {
            throw new IllegalStateException("This engine already runs " + this.entrypoint.dartEntrypointFunctionName);
        }
        this.entrypoint = entrypoint;
    }

    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from native code to Dart. */
    public void send(String channel, ByteBuffer message) {
        String text = message == null ? null : StandardCharsets.UTF_8.decode(message).toString();
        sent.add(text);
        System.out.println("Dart <- " + channel + ": " + text);
    }

    /**
     * Dart's side of a method call: runs the native handler of the channel on the engine kept under
     * engineId, with the arguments given as JSON (an object becomes a Map, as Flutter's standard
     * codec gives it). Returns what the handler answered.
     */
    public static String callFromDart(String engineId, String channel, String method, String jsonArguments)
            throws JSONException {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(engineId);
        if (engine == null) {
            throw new IllegalStateException("no Flutter engine " + engineId);
        }
        Object arguments = jsonArguments == null ? null : toDart(new JSONTokener(jsonArguments).nextValue());
        return engine.getDartExecutor().invoke(channel, new MethodCall(method, arguments));
    }

    public String invoke(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        String[] answer = new String[1];
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(answer, channel, call, "success(" + result + ")");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(answer, channel, call, "error(" + errorCode + ", " + errorMessage + ")");
            }

            @Override
            public void notImplemented() {
                answer(answer, channel, call, "notImplemented");
            }
        });
        return answer[0];
    }

    private void answer(String[] answer, String channel, MethodCall call, String text) {
        if (answer[0] != null) {
            throw new IllegalStateException("Reply already submitted");
        }
        answer[0] = text;
        answers.add(call.method + ": " + text);
        System.out.println("Dart <- " + channel + "." + call.method + ": " + text);
    }

    private static Object toDart(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toDart(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
