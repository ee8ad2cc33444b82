// Stand-in for Embrace's build-time instrumentation
// (io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint):
// page loads are noted in the log.
package io.embrace.android.embracesdk.internal.instrumentation.bytecode;

import android.util.Log;

public final class WebViewClientBytecodeEntrypoint {
    private WebViewClientBytecodeEntrypoint() {}

    public static void onPageStarted(String url) {
        Log.v("Embrace", "page started " + url);
    }
}
