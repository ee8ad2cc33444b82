/*
 * Reads the phone's contacts for Dart after checking the read-contacts permission; handleDartCall
 * is the only entry point and keeps no state between calls.
 */
package in.mellavo.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's contacts for Dart's invite screen. "getContacts" answers
 * {"granted": true, "contacts": [{"name", "phone"}]}, or {"granted": false} after asking the user
 * for the permission, when Dart may ask again. Other actions answer null.
 */
public class PSContacts {
    /**
     * Request code sent with the permission prompt; the system hands it back, with the user's
     * choice, to the activity's permission result callback.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 3226;

    public static String handleDartCall(MethodCall call) {
        // Only the "getContacts" action is served; a missing or different "a" argument returns
        // null.
        if (!"getContacts".equals(call.argument("a"))) {
            return null;
        }
        Activity activity = PSUtil.getActivity();
        JSONObject answer = new JSONObject();
        try {
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The prompt is only started here: the answer returns at once with granted false
                // rather than waiting for the user.
                activity.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
                answer.put("granted", false);
                return answer.toString();
            }
            JSONArray contacts = new JSONArray();
            // With no selection, every phone row is returned, sorted by display name, so a contact
            // with two numbers appears twice; try-with-resources closes the cursor.
            try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
                while (cursor != null && cursor.moveToNext()) {
                    contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
                }
            }
            // Both keys are set only after the loop, so any exception, including one from a null
            // activity, leaves the answer as "{}".
            answer.put("granted", true);
            answer.put("contacts", contacts);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return answer.toString();
    }
}
