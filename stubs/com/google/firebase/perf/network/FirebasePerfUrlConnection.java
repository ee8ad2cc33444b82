/*
 * Stand-in for Firebase Performance's URL instrumentation (com.google.firebase.perf.network), which
 * its build plugin wraps around URL connections: the connection itself is handed back, untimed.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
