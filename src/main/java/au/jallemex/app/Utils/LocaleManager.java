/*
 * Stores the chosen UI language code in the default shared preferences and builds contexts whose
 * resources use that language. setLocale reads the saved code, and setNewLocale saves a new one
 * first; both go through updateResources. updateResources also changes the process-wide default
 * Locale and returns a new configuration context, which the caller must use because the passed
 * context's resources are not changed. Display names map each supported code to its native name.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.annotation.StringDef;

import au.jallemex.app.app.Constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class LocaleManager {

    /**
     * Source-only annotations for lint checks on string arguments. The two arrays list codes and
     * display names in the same order, so index i in one matches index i in the other.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ENGLISH, FRENCH, DANISH, ARABIC})
    public @interface LocaleDef {
        String[] SUPPORTED_LOCALES = {ENGLISH, FRENCH, DANISH, ARABIC};
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ENGLISH_DISPLAY, FRENCH_DISPLAY, DANISH_DISPLAY, ARABIC_DISPLAY})
    public @interface LocaleDefDisplay {
        String[] SUPPORTED_Display_LOCALES = {ENGLISH_DISPLAY, FRENCH_DISPLAY, DANISH_DISPLAY, ARABIC_DISPLAY};
    }

    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";
    public static final String DANISH = "da";
    public static final String ARABIC = "ar";

    public static final String ENGLISH_DISPLAY = "English";
    public static final String FRENCH_DISPLAY = "Français";
    public static final String DANISH_DISPLAY = "Dansk";
    public static final String ARABIC_DISPLAY = "العربية";

    private static final String LANGUAGE_KEY = "language_key";

    /**
     * set the locale from the saved language preference
     */
    public static Context setLocale(Context context) {
        return updateResources(context, getLanguagePref(context));
    }

    /**
     * set the locale explicitly and save it as the language preference.
     */
    public static Context setNewLocale(Context c, String language) {
        setLanguagePref(c, language);
        return updateResources(c, language);
    }

    public static String getLanguagePref(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Falls back to Constants.DEFAULT_LANGUAGE when nothing has been saved yet.
        return prefs.getString(LANGUAGE_KEY, Constants.DEFAULT_LANGUAGE);
    }

    /**
     * Matching ignores case; any unknown code, such as de, maps to English.
     */
    public static String getDisplayLanguage(String language) {
        if (language.equalsIgnoreCase(ENGLISH)) {
            return ENGLISH_DISPLAY;
        } else if (language.equalsIgnoreCase(FRENCH)) {
            return FRENCH_DISPLAY;
        } else if (language.equalsIgnoreCase(DANISH)) {
            return DANISH_DISPLAY;
        } else if (language.equalsIgnoreCase(ARABIC)) {
            return ARABIC_DISPLAY;
        }
        return ENGLISH_DISPLAY;
    }

    private static void setLanguagePref(Context c, String language) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(LANGUAGE_KEY, language).apply();
    }

    private static Context updateResources(Context context, String language) {
        // The locale carries only the given language code, for example ar, with no region.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Copies the current configuration so that only the locale changes and the source context
        // stays as it was.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        context = context.createConfigurationContext(config);
        return context;
    }

    /**
     * Returns the highest-priority locale from the configuration's locale list.
     */
    public static Locale getLocale(Resources res) {
        Configuration config = res.getConfiguration();
        return config.getLocales().get(0);
    }
}
