/*
 * Switches the app's language within a fixed list of language codes and passes the resulting
 * context to the app's other components. setActivity must run first. Until then, both entry points
 * return without doing anything: setLocaleLanguage, which uses the stored choice, and
 * setUserSelectedLocaleLanguage, which uses a given one. They also ignore unsupported codes. A
 * switch informs the Flutter side, saves the code to shared preferences, and rewrites the
 * activity's resource configuration and the default Locale. It then hands the new configuration
 * context to each component listed in setContextOnLanguageSwitch.
 */
package in.mellavo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.Friends;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSServerTime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;

import java.util.Arrays;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class LocaleHelper {
    /**
     * Starts as the activity and is replaced by the configuration context after each switch.
     */
    private static Context context;
    /**
     * Resources are always updated on this activity, whatever context setLocale receives.
     */
    private static Activity activity;
    private static final String SELECTED_LANGUAGE = "selectedLanguage";

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String GERMANY_LANGUAGE = "de";
    private static final String SPANISH_LANGUAGE = "es";
    private static final String INDONESIAN_LANGUAGE = "in";
    private static final String PORTUGUESE_LANGUAGE = "pt";
    private static final String TURKISH_LANGUAGE  = "tr";
    private static final String ITALIAN_LANGUAGE ="it";
    private static final String AFRIKAANS_LANGUAGE = "af";
    private static final String POLISH_LANGUAGE = "pl";
    private static final String FRENCH_LANGUAGE  = "fr";
    private static final String CZECH_LANGUAGE = "cs";
    private static final String HUNGARIAN_LANGUAGE = "hu";
    private static final String ROMANIAN_LANGUAGE = "ro";
    private static final String SWEDISH_LANGUAGE = "sv";
    private static final String DUTCH_LANGUAGE = "nl";
    private static final String DANISH_LANGUAGE = "da";
    private static final String CROATIAN_LANGUAGE = "hr";
    private static final String NORWEGIAN_LANGUAGE = "nb";
    private static final String GREEK_LANGUAGE = "el";
    private static final String FINNISH_LANGUAGE = "fi";
    private static final String SLOVAK_LANGUAGE = "sk";
    private static final String RUSSIAN_LANGUAGE = "ru";
    private static final String JAPANESE_LANGUAGE = "ja";
    private static final String UKRAINIAN_LANGUAGE = "uk";
    private static final String ICELANDIC_LANGUAGE = "is";
    private static final String AZERBAIJAN_LANGUAGE = "az";
    private static final String BULGARIAN_LANGUAGE = "bg";
    private static final String MALAY_LANGUAGE = "ms";

    /**
     * Languages the app can be switched to
     */
    private static final String[] SUPPORTED_LANGUAGE = {
                            DEFAULT_LANGUAGE, GERMANY_LANGUAGE, SPANISH_LANGUAGE,
                            INDONESIAN_LANGUAGE, PORTUGUESE_LANGUAGE , TURKISH_LANGUAGE,
                            ITALIAN_LANGUAGE, AFRIKAANS_LANGUAGE, POLISH_LANGUAGE,
                            FRENCH_LANGUAGE ,CZECH_LANGUAGE, HUNGARIAN_LANGUAGE ,
                            SWEDISH_LANGUAGE, ROMANIAN_LANGUAGE, DUTCH_LANGUAGE,
                            DANISH_LANGUAGE ,CROATIAN_LANGUAGE ,GREEK_LANGUAGE,
                            NORWEGIAN_LANGUAGE ,FINNISH_LANGUAGE ,SLOVAK_LANGUAGE,
                            RUSSIAN_LANGUAGE,BULGARIAN_LANGUAGE ,AZERBAIJAN_LANGUAGE,
                            ICELANDIC_LANGUAGE, UKRAINIAN_LANGUAGE, JAPANESE_LANGUAGE,
                            MALAY_LANGUAGE
    };

    public static void setActivity(Activity activity) {

        LocaleHelper.activity = activity;
        LocaleHelper.context = activity;
    }

    public static void setContext(Context mcontext) {
    }

    public static Context getContext() {
        return LocaleHelper.context;
    }

    public static String getDeviceLanguage() {
        String lang = "";
        try {
            // After a switch this reports the app's chosen language, because updateResources
            // changes the default Locale; an exception gives an empty string.
            lang = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return lang;
    }
    /*
        Returns the system language, not affected by the app's own locale
     */
    public static String getOriginalDeviceLanguage() {
        String originalLanguage = "";
        try {
            // Reads the first locale of the system configuration, which the app's own switch
            // leaves as it is; getLocales needs API 24.
            originalLanguage = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return originalLanguage;
    }

    private static boolean isLanguageSupported(String lang){
        if(lang==null)
            return false;
        else return Arrays.asList(SUPPORTED_LANGUAGE).contains(lang);
    }

    /**
     * The context argument is used only for persisting; the resource change is applied to the
     * stored activity, and the result is a new configuration context.
     */
    public static Context setLocale(Context context, String language) {
        // Setting language for the Flutter module as well
        Util.setFlutterLanguage(language);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        persist(context, language);
        return updateResources(activity, language);
    }

    public static void setFlutterLanguage(String language) {
        JSONObject data = new JSONObject();
        try {
            /*
                {"route":"language_setup","lang":"en"}
             */
            data.put("route", "language_setup");
            data.put("lang", language);
        } catch (Exception e) {

        }

        // Sent even if building the JSON failed, in which case the message lacks some keys.
        FlutterBridge.sendDataToFlutterModule(data.toString(), false);
    }
    private static void persist(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_TRIPCROSS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    public static void setLocaleLanguage(){
        if(context==null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_TRIPCROSS_PREFERENCES, Context.MODE_PRIVATE);
        // The empty default is not in the supported list, so nothing happens until a language has
        // been stored.
        String language = preferences.getString(SELECTED_LANGUAGE, "");
        Util.printTestingString();
        if (isLanguageSupported(language)){
            // Switching replaces context, so the next switch persists through this configuration
            // context.
            context = LocaleHelper.setLocale(context, language);
            setContextOnLanguageSwitch(context);
            Util.printTestingString();
        }
    }

    public static void setUserSelectedLocaleLanguage(String language){
        if(context==null)
            return;
        Util.printTestingString();
        if (isLanguageSupported(language)){
            context = LocaleHelper.setLocale(context, language);
            setContextOnLanguageSwitch(context);
            Util.printTestingString();
        }
    }

    /**
     * Every listed component gets the same context; PSServerTime is initialized with it rather
     * than just given it.
     */
    public static void setContextOnLanguageSwitch(Context mcontext){
        Cocos2dxLocalStorage.setContext(mcontext);
        Util.setContext(mcontext);
        Flags.setContext(mcontext);
        Game.setContext(mcontext);
        GameSpecific.setContext(mcontext);
        WTRuntime.setContext(mcontext);

        Experiment.setContext(mcontext);
        Friends.setContext(mcontext);
        PSRuntime.setContext(mcontext);
        PSServerTime.init(mcontext);
        PSUtil.setContext(mcontext);
        Track.setContext(mcontext);
        User.setContext(mcontext);
        Quests.setContext(mcontext);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Activity act, String language) {
        // Built from the bare code, so the locale has no country.
        Locale locale = new Locale(language);
        // setDefault changes the process-wide default Locale, which getDeviceLanguage then
        // reports.
        Locale.setDefault(locale);
        Resources res = act.getResources();
        Configuration configuration = act.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // Updates the activity's existing Resources in place, so strings loaded from them
        // afterwards use the new language, and also returns a new context with the same
        // configuration.
        res.updateConfiguration(configuration, act.getResources().getDisplayMetrics());
        return act.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return context;
    }

}
