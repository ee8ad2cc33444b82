package in.mellavo.common.experimental;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Experimental speech input: startListening asks the system recogniser for one phrase; its result
 * comes back to the activity with request code 100, where PSUtil.onActivityResult reads it.
 */
public class Speak {
    public static final int SPEECH_REQUEST_CODE = 100;
    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }

    /** Called from JS; false when no recogniser can be started. */
    public static boolean startListening() {
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
