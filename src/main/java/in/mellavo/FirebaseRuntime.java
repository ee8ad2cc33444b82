/*
 * Sets up Firebase for an activity and keeps user properties pushed in messages, each with an
 * expiry, in a JSON document in Cocos2dx local storage. init stores the activity, initializes
 * Firebase and resets expired properties, then fetches and activates remote config after a
 * 3-second timer. handleFirebasePropertyNotif reads the ps_user_properties entry of a message,
 * sets each property that has a value and records it through handleFirebasePropertyHistory.
 * resetExpiredProperties resets properties whose expiry in days has passed back to their default
 * and drops them from the stored document.
 */
package in.mellavo;

import com.google.firebase.FirebaseApp;

import android.app.Activity;
import android.os.CountDownTimer;

import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.common.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class FirebaseRuntime {

    /**
     * Set by init and passed to Analytics.init when a notification is handled; null before init.
     */
    private static Activity activity = null;

    public static void init(Activity activity) {
        FirebaseRuntime.activity = activity;
        FirebaseApp.initializeApp(activity);
        resetExpiredProperties();

        // Ticks are ignored; only onFinish matters, and it fires once, 3000 ms after start.
        new CountDownTimer(3000,3000) {
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            public void onFinish() {
                Analytics.fetchAndActivateRemoteConfig();
            }
        }.start();
    }

    public static void handleFirebasePropertyNotif(RemoteMessage remoteMessage){
        // Messages without this key are ignored entirely.
        if (remoteMessage.getData().containsKey("ps_user_properties")) {

            try{
                Analytics.init(activity);
                final String jsonString = remoteMessage.getData().get("ps_user_properties");
                final JSONObject userProperties = new JSONObject(jsonString);
                Iterator<?> keys = userProperties.keys();

                while( keys.hasNext() ) {
                    // Each key has its own try, so one malformed property is logged and the
                    // remaining keys are still processed.
                    try {
                        String key = (String)keys.next();
                        Object property = userProperties.get(key);
                        JSONObject val = new JSONObject(property.toString());

                        // Entries without a value change neither the analytics property nor the
                        // stored history.
                        if (val.has("value")) {
                            // this is the value of the property
                            Analytics.setUserProperty(key, val.get("value").toString());

                            // update in file for later user
                            handleFirebasePropertyHistory(key, val);
                        }

                    } catch (Exception e1) {
                        Analytics.logException(e1);
                    }
                }
            }catch (Exception e2) {
                Analytics.logException(e2);
            }
        }
    }

    /**
     * Adds or replaces the record for key with value, default, expiry in days and the current
     * timestamp. A missing default or expiry, or an expiry that isn't numeric, throws and is
     * logged, and storage is left unchanged; the analytics property set by the caller stays.
     */
    public static void handleFirebasePropertyHistory(String key, JSONObject val){
        try {

            // get existing data for the properties
            JSONObject properties;
            String propertiesString = Cocos2dxLocalStorage.getItem("wotr_firebase_properties.json");
            if (propertiesString != null) {
                properties = new JSONObject(propertiesString);
            } else {
                properties = new JSONObject();
            }

            // get property value from the notification received
            JSONObject event = new JSONObject();
            String value = val.get("value").toString();
            String default_value = val.get("default").toString();
            int expiry = Integer.valueOf(val.get("expiry").toString());

            event.put("value", value);
            event.put("default", default_value);
            event.put("expiry", expiry);
            // resetExpiredProperties adds expiry*86400, days in seconds, to this timestamp to
            // decide expiry.
            event.put("ts", Util.getCurrentTimestamp());

            // updating the local object and saving it
            properties.put(key, event);
            Cocos2dxLocalStorage.setItem("wotr_firebase_properties.json", properties.toString());
        } catch (Exception e3) {
            Analytics.logException(e3);
        }
    }

    public static void resetExpiredProperties(){
        try {

            // get existing data for the properties
            String propertiesString = Cocos2dxLocalStorage.getItem("wotr_firebase_properties.json");
            if (propertiesString == null) {
                return;
            }

            JSONObject properties = new JSONObject(propertiesString);
            Iterator<?> keys = properties.keys();
            // Keys are collected here and removed after the loop, because removing during
            // iteration would invalidate the key iterator.
            List<String> expiredKeys = new ArrayList<>();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                Object property = properties.get(key);
                JSONObject val = new JSONObject(property.toString());

                // Records without an expiry are left as they are.
                if (val.has("expiry")){
                    int expiry = val.getInt("expiry");
                    long ts = val.getLong("ts");

                    // An expiry below 0 never expires. Example: expiry 2 with ts 1000 expires once
                    // the current timestamp passes 1000 + 172800 = 173800.
                    if (expiry > -1 && ts + expiry*86400 < Util.getCurrentTimestamp()) {

                        // this property is expired, reset to default
                        Analytics.setUserProperty(key, val.get("default").toString());

                        // remove from file once iteration is done
                        expiredKeys.add(key);
                    }
                }
            }

            for (String expiredKey : expiredKeys) {
                properties.remove(expiredKey);
            }

            // The document is written back even when nothing has expired.
            Cocos2dxLocalStorage.setItem("wotr_firebase_properties.json", properties.toString());
        } catch (Exception e) {
            Analytics.logException(e);
        }

    }
}
