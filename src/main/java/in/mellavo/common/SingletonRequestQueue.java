package in.mellavo.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue the game's server requests share.
 */
public class SingletonRequestQueue {
    private static RequestQueue requestQueue;

    public static synchronized RequestQueue GetRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
