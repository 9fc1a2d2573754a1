/*
 * Checks LocaleManager's language switch on a new app. The stored language starts at the default.
 * setNewLocale returns a context whose resources use French and also stores French as the choice.
 * setLocale on the app afterwards yields French resources as well.
 */
package au.jallemex.app.Utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.app.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocaleManagerTest extends AppTestCase {

    @Test
    public void switchingLanguageChangesLocaleAndStoredLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Constants.DEFAULT_LANGUAGE, LocaleManager.getLanguagePref(app));

        Context french = LocaleManager.setNewLocale(app, LocaleManager.FRENCH);

        assertEquals("fr", LocaleManager.getLocale(french.getResources()).getLanguage());
        assertEquals(LocaleManager.FRENCH, LocaleManager.getLanguagePref(app));
        assertEquals("fr", LocaleManager.getLocale(LocaleManager.setLocale(app).getResources()).getLanguage());
    }
}
