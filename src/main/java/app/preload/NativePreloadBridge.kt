package app.preload

import app.jsengine.JsEngine

/**
 * Implements:
 * * Native -> Javascript communication with [AdRecordSerializer].
 */
class NativePreloadBridge(
    val jsEngine: JsEngine,
) : AdRecordSerializer {
    /**
     * Part of [AdRecordSerializer.notifyInstanceRemoved].
     * Native -> Javascript communication: Notifies instance with the given [viewModelIdentifier]
     * was removed.
     *
     * @param viewModelIdentifier a String identifying the viewModelIdentifier which was removed,
     * which we automatically wrap in single quotes for interpolation to Javascript.
     */
    override fun notifyInstanceRemoved(viewModelIdentifier: String) {
        // Escape backslashes and single quotes so the identifier stays inside the JS string literal.
        val escapedIdentifier = viewModelIdentifier.replace("\\", "\\\\").replace("'", "\\'")
        // Backslashes are escaped first so the ones added for quotes are not doubled. For example,
        // a'b is sent as nativePreloadDidRemove('a\'b').
        jsEngine.evaluate(
            "HYPRPreloadController.nativePreloadDidRemove('$escapedIdentifier')",
        )
    }
}
