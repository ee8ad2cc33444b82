/*
 * Stand-in for the Cocos2d-x engine's JS bridge (org.cocos2dx.lib). The engine's JS side is stood in
 * for too: callStaticMethod is jsb.reflection.callStaticMethod (a public static Java method called by
 * reflection, as the engine's bridge does), runLine reads one call a line, such as
 * in/mellavo/AdsManager.showInterstitial(true) or localStorage.setItem("k", "v"), and every string
 * the game hands to evalString is printed and kept.
 */
package org.cocos2dx.lib;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class Cocos2dxJavascriptJavaBridge {
    private static final Pattern CALL = Pattern.compile("^\\s*([\\w/$.]+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*$");
    public static final List<String> evaluated = new ArrayList<>();

    /**
     * The string is kept in evaluated and printed but never run, and 1 is always returned; the
     * engine's native evalString runs it as JS.
     */
    public static int evalString(String value) {
        evaluated.add(value);
        System.out.println("JS <- " + value);
        return 1;
    }

    /** Runs one line of the calls file; blank lines and lines starting with // are skipped. */
    public static Object runLine(String line) throws Exception {
        if (line.trim().isEmpty() || line.trim().startsWith("//")) {
            return null;
        }
        Matcher m = CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a bridge call: " + line);
        }
        Object[] args = parseArgs(m.group(3));
        if (m.group(1).equals("localStorage")) {
            if (m.group(2).equals("setItem")) {
                Cocos2dxLocalStorage.setItem(String.valueOf(args[0]), String.valueOf(args[1]));
                return null;
            }
            return Cocos2dxLocalStorage.getItem(String.valueOf(args[0]));
        }
        return callStaticMethod(m.group(1), m.group(2), args);
    }

    /**
     * With no signature given, this takes the first public static method found with this name and
     * argument count whose parameter types accept the arguments; the engine's
     * jsb.reflection.callStaticMethod picks the method by a JNI signature string.
     */
    public static Object callStaticMethod(String className, String methodName, Object... args) throws Exception {
        Class<?> cls = Class.forName(className.replace('/', '.'));
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.length) {
                continue;
            }
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted != null) {
                Object result = method.invoke(null, converted);
                System.out.println("JS -> " + className + "." + methodName + " = " + result);
                return result;
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
    }

    private static Object[] parseArgs(String text) throws JSONException {
        JSONArray array = new JSONArray("[" + text + "]");
        Object[] args = new Object[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.get(i);
        }
        return args;
    }

    private static Object[] convert(Class<?>[] types, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            Class<?> t = types[i];
            if (t == String.class) {
                out[i] = a == null || a == org.json.JSONObject.NULL ? null : String.valueOf(a);
            } else if (a instanceof Number && (t == int.class || t == Integer.class)) {
                out[i] = ((Number) a).intValue();
            } else if (a instanceof Number && (t == long.class || t == Long.class)) {
                out[i] = ((Number) a).longValue();
            } else if (a instanceof Number && (t == float.class || t == Float.class)) {
                out[i] = ((Number) a).floatValue();
            } else if (a instanceof Number && (t == double.class || t == Double.class)) {
                out[i] = ((Number) a).doubleValue();
            } else if (a instanceof Boolean && (t == boolean.class || t == Boolean.class)) {
                out[i] = a;
            } else {
                return null;
            }
        }
        return out;
    }
}
