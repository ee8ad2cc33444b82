/*
 * Dart's method call is routed on its "a" argument to the Ignite service SDK, and every path
 * answers the call's MethodChannel.Result exactly once, either at once or from a callback. Only
 * "connect" calls IgniteServiceSdk.init; the other actions go to IgniteServiceSdk.instance() as it
 * stands. ReplyCallback adapts the service's response callbacks: the final result or error answers
 * the reply, while scheduled, start and progress steps go to Dart as separate messages and leave
 * the reply open.
 */
package in.mellavo.pspn;

import android.os.Bundle;

import com.welsavel.ignite.cl.aidl.IgniteServiceSdk;
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback;
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.models.Application;
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress;
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;
import com.welsavel.ignite.cl.aidl.client.models.error.Error;

import in.mellavo.PSPNGameSpecific;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dart's "xPromoDTIS" calls: cross-promotion installs through the Ignite service, by the "a"
 * argument. Each call is answered once:
 * - "connect" (clientId, clientSecret): true once the service has authorised the game;
 * - "getApplications": the service's applications, a JSON array of {"packageName", "title"};
 * - "install" (packageName, partnerMetadata): the package name once installed; the task's steps go
 *   to Dart as messages {"route":"xPromoDTIS","action":"scheduled"|"start"|"progress",...};
 * - "autoUpdate" (optIn, metadata): true; the service keeps the game updated, or stops.
 * Failures answer error(code, message).
 */
public class XPromoIgniteHandler {
    private static final String ROUTE = "xPromoDTIS";

    public static void handleDartCall(MethodCall call, MethodChannel.Result reply) {
        // The action is null when Dart sends no "a"; the equals call below is null-safe.
        String action = (String) call.argument("a");
        try {
            if ("connect".equals(action)) {
                // The activity is the one given to XPromoUtil.setActivity.
                IgniteServiceSdk.init(XPromoUtil.getActivity(), (String) call.argument("clientId"),
                        (String) call.argument("clientSecret"));
                IgniteServiceSdk.instance().connect(new IConnectionCallback() {
                    // A later disconnection of the same connection is not an answer to this call.
                    private boolean answered;

                    @Override
                    public void onConnected() {
                        if (!answered) {
                            answered = true;
                            reply.success(true);
                        }
                    }

                    @Override
                    public void onDisconnected(String error) {
                        if (!answered) {
                            answered = true;
                            reply.error("DISCONNECTED", error, null);
                        }
                    }
                });
                // The answer comes from the connection callback, so this return is needed; falling
                // into the switch would hit default and answer the call a second time with
                // notImplemented.
                return;
            }
            IgniteServiceSdk sdk = IgniteServiceSdk.instance();
            // A null action is mapped to "" because switching on a null String throws
            // NullPointerException, which the catch would report as an "Exception" error instead
            // of notImplemented.
            switch (action == null ? "" : action) {
                case "getApplications":
                    // Each request gets its own ReplyCallback holding this call's reply.
                    sdk.getApplications(new ReplyCallback<>(reply), new Bundle());
                    break;
                case "install": {
                    Bundle extras = new Bundle();
                    // A missing partnerMetadata argument is stored in the Bundle as null.
                    extras.putString("partnerMetadata", (String) call.argument("partnerMetadata"));
                    sdk.install((String) call.argument("packageName"), new ReplyCallback<>(reply), extras);
                    break;
                }
                case "autoUpdate":
                    // Boolean.TRUE.equals treats a missing or non-Boolean optIn as false, so the
                    // call opts out.
                    sdk.setAutoUpdate(Boolean.TRUE.equals(call.argument("optIn")), (String) call.argument("metadata"));
                    // The reply does not wait for the service.
                    reply.success(true);
                    break;
                default:
                    reply.notImplemented();
            }
        } catch (Exception e) {
            // Only errors thrown while starting a request land here, such as a ClassCastException
            // from an argument of the wrong type; failures reported later come through onError.
            reply.error("Exception", e.getMessage(), null);
        }
    }

    /** Answers Dart's call with the request's result or error; its steps go to Dart as messages. */
    private static class ReplyCallback<R, P, E extends Error> implements IResponseCallback<R, P, E> {
        private final MethodChannel.Result reply;

        ReplyCallback(MethodChannel.Result reply) {
            this.reply = reply;
        }

        @Override
        public void onScheduled(TaskInfo taskInfo) {
            step("scheduled", taskInfo.getApplication(), null);
        }

        @Override
        public void onStart(TaskInfo taskInfo) {
            step("start", taskInfo.getApplication(), null);
        }

        @Override
        public void onProgress(P progress) {
            // The progress value goes into the message's "progress" key.
            InstallationProgress installation = (InstallationProgress) progress;
            step("progress", installation.getApplication(), installation.getValue());
        }

        @Override
        public void onSuccess(R result) {
            // The result's type picks the answer: an InstallationResponse gives its package name,
            // a List gives the applications as a JSON string that Dart must decode, and anything
            // else its String.valueOf, so a null result answers "null".
            if (result instanceof InstallationResponse) {
                reply.success(((InstallationResponse) result).getApplication().getPackageName());
            } else if (result instanceof List) {
                JSONArray applications = new JSONArray();
                for (Object item : (List<?>) result) {
                    Application application = (Application) item;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("packageName", application.getPackageName());
                        json.put("title", application.getTitle());
                    } catch (Exception e) {
                        // The entry is still added even if a put failed, possibly without its
                        // title.
                        PSPNGameSpecific.logException(e);
                    }
                    applications.put(json);
                }
                reply.success(applications.toString());
            } else {
                reply.success(String.valueOf(result));
            }
        }

        @Override
        public void onError(E error) {
            // Method channel error codes are strings, so the numeric code is converted.
            reply.error(String.valueOf(error.getCode()), error.getMessage(), null);
        }

        private void step(String step, Application application, Float progress) {
            JSONObject message = new JSONObject();
            try {
                message.put("route", ROUTE);
                message.put("action", step);
                message.put("packageName", application.getPackageName());
                if (progress != null) {
                    // JSONObject.put rejects NaN and infinite doubles; that throws, is logged, and
                    // no message is sent for this step.
                    message.put("progress", progress.doubleValue());
                }
            } catch (Exception e) {
                PSPNGameSpecific.logException(e);
                return;
            }
            PSPNGameSpecific.sendDataToFlutterModule(message.toString(), false);
        }
    }
}
