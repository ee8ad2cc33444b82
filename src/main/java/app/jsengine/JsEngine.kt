package app.jsengine

import com.draratix.android.sdk.utility.DraraTixLog
import draratix.init.InitializationListener
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/**
 * Runs the core script (Rhino, interpreted) and exposes native objects to it by name. Calls are
 * serialized; a script may call back into native code, which may evaluate again on the same thread.
 */
class JsEngine : Closeable {

    /** Told when a script fails while they are registered (a pending initialization). */
    val listeners: MutableList<InitializationListener> = CopyOnWriteArrayList()

    private val global: ScriptableObject = enter { it.initStandardObjects() }
    private var closed = false

    private fun <T> enter(block: (Context) -> T): T = synchronized(this) {
        val cx = Context.enter()
        try {
            cx.setInterpretedMode(true)
            cx.wrapFactory.isJavaPrimitiveWrap = false
            block(cx)
        } finally {
            Context.exit()
        }
    }

    fun addInterface(name: String, nativeObject: Any) {
        enter { ScriptableObject.putProperty(global, name, Context.javaToJS(nativeObject, global)) }
    }

    /** Evaluates [script]; returns its value as a String, Number, Boolean or native object, or null. */
    fun evaluate(script: String): Any? = run { cx -> cx.evaluateString(global, script, "core", 1, null) }

    /** Calls the script function at [path] (e.g. `ViewModelController.publish`) with native [args]. */
    fun invoke(path: String, vararg args: Any?): Any? = run { cx ->
        val owner = path.substringBeforeLast('.', "globalThis")
        val function = cx.evaluateString(global, path, "core", 1, null) as? Function
            ?: throw IllegalStateException("$path is not a function")
        val thisObj = cx.evaluateString(global, owner, "core", 1, null) as? Scriptable ?: global
        function.call(cx, global, thisObj, args.map { Context.javaToJS(it, global) }.toTypedArray())
    }

    private fun run(block: (Context) -> Any?): Any? {
        if (closed) {
            DraraTixLog.w(TAG, "JS engine is closed")
            return null
        }
        return enter { cx ->
            try {
                toNative(cx, block(cx))
            } catch (e: RhinoException) {
                DraraTixLog.e(TAG, "Script error: ${e.details()} at ${e.lineNumber()}")
                listeners.forEach { it.initializationFailed("Script error: ${e.details()}") }
                null
            } catch (e: IllegalStateException) {
                DraraTixLog.e(TAG, e.message.orEmpty())
                null
            }
        }
    }

    private fun toNative(cx: Context, value: Any?): Any? = when (value) {
        null, is Undefined -> null
        is Wrapper -> value.unwrap()
        is CharSequence -> value.toString()
        is Function -> value
        is Scriptable -> NativeJSON.stringify(cx, global, value, null, null).toString()
        else -> value
    }

    override fun close() {
        closed = true
        listeners.clear()
    }

    private companion object {
        const val TAG = "JsEngine"
    }
}
