/*
 * Sends form-encoded POST requests through a shared Volley queue and routes each reply either to a
 * per-instance handler or, for successes without one, to GameSpecific.processResponse. The context
 * is static and shared by all instances, so setContext must be called before any sendHttpRequest.
 * The uri is fixed per instance, while the parameters are supplied per call.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

public class Controller {
    private static Context context;
    private String uri;
    public ServerResponseHandler responseHandler = null;

    /**
     * Default callbacks only log an error, so subclasses override the ones they need; both methods
     * are package-private, so only subclasses in this package can override them.
     */
    public static abstract class ServerResponseHandler {
        void onFailure(VolleyError error) {
            Log.e("TripCross", "ServerResponseHandler onFailure not handled");
        }

        void onSuccess(String successfulResponse) {
            Log.e("TripCross", "ServerResponseHandler onSuccess not handled");
        }
    }

    public Controller(String uri) {
        this.uri = uri;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Without a handler the error is dropped, unlike successes, which fall back to GameSpecific.
     */
    public void processError(VolleyError error) {
        ServerResponseHandler handler = this.responseHandler;
        if (handler != null) {
            handler.onFailure(error);
        }
    }

    public void processResponse(String response) {
        ServerResponseHandler handler = this.responseHandler;
        if (handler != null) {
            handler.onSuccess(response);
        } else {
            GameSpecific.processResponse(response);
        }
    }

    public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> params) {
        try {
            // Method code 1 is Volley's POST; the request is only queued here, and the listeners
            // run later when the reply arrives.
            SingletonRequestQueue.GetRequestQueue(context).add(new StringRequest(1, uri, new Response.Listener<String>() {
                public void onResponse(String response) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Controller:");
                    sb.append(controller);
                    sb.append(";Action:");
                    sb.append(action);
                    sb.append(" success response");
                    sb.append(response);
                    Controller.this.processResponse(response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Controller:");
                    sb.append(controller);
                    sb.append(";Action:");
                    sb.append(action);
                    sb.append(" error response:");
                    sb.append(error.getMessage());
                    Controller.this.processError(error);
                }
            }) {
                // The body is declared form-encoded to match the params map that getParams
                // supplies.
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                protected Map<String, String> getParams() {
                    // The caller's map is returned directly, so it should not be changed after
                    // sendHttpRequest until the request has gone out.
                    return params;
                }
            });
        } catch (Exception e) {
            // Failures while building or queuing the request are logged, and then neither handler
            // is called.
            Analytics.logException(e);
        }
    }

    public void setServerRespHandlerObject(ServerResponseHandler serverRespHandler) {
        this.responseHandler = serverRespHandler;
    }
}
