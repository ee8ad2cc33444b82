/*
 * Builds one Volley queue on the first call and hands that same queue to every later caller; the
 * method is synchronized so two first calls cannot build two queues.
 */
package in.mellavo.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue the game's server requests share (over HttpURLConnection).
 */
public class SingletonRequestQueue {
    private static RequestQueue requestQueue;

    public static synchronized RequestQueue GetRequestQueue(Context context) {
        if (requestQueue == null) {
            // Uses the application context's cache dir, so the given context only matters on the
            // first call and later ones are ignored.
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }
}
