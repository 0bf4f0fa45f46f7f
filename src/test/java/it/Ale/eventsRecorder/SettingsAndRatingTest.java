/*
 * Drives settings and the rate prompt through the running main screen. One test stores
 * preferences, opens settings from the menu and checks how the chosen format enables the other
 * options and how the link entries start browser intents. The other launches repeatedly, moves the
 * stored first-launch date back and follows the prompt through each button.
 */
package it.Ale.eventsRecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.Ale.eventsRecorderFree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen opened from the main screen's menu, and the rate prompt of its launches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndRatingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private recorderMain main;

    private recorderMain launch() {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        return main;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsFollowTheFormatShowSummariesAndOpenLinks() {
        // Committed before launch so that the settings screen reads these values when it builds
        // its summaries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", "Wav")
                .putString("defaultMarkerName", "Spot").putString("place", "Rome").commit();
        shadowOf(launch()).clickMenuItem(R.id.settings_main_activity);
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListPreference type = (ListPreference) settings.findPreference("type");
        Preference quality = settings.findPreference("quality");
        Preference bitrate = settings.findPreference("bitrate");
        Preference gain = settings.findPreference("gain");
        // The value is stored as "Wav" but summarised as "WAV". With Wav selected, quality and
        // gain are on and bitrate is off.
        assertEquals("WAV", type.getSummary());
        assertEquals("Spot", settings.findPreference("defaultMarkerName").getSummary());
        assertEquals("Rome", settings.findPreference("place").getSummary());
        assertTrue(quality.isEnabled() && gain.isEnabled());
        assertFalse(bitrate.isEnabled());

        // The change listener is called directly, not through a click. It returns true to accept
        // the value and updates the summary and the enabled states itself: Mp3 turns all three on,
        // and Amr turns all three off.
        assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "Mp3"));
        assertTrue(quality.isEnabled() && bitrate.isEnabled() && gain.isEnabled());
        assertEquals("Mp3", type.getSummary());
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "Amr");
        assertFalse(quality.isEnabled() || bitrate.isEnabled() || gain.isEnabled());

        for (String link : new String[]{"dev_twt", "facebook", "googleplus_page", "faq", "policy"}) {
            Preference preference = settings.findPreference(link);
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent that its own click started.
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
        }
    }

    /**
     * Reaches the prompt's buttons by position: the first child of the content view is the row
     * that holds them, and button is an index into that row.
     */
    private void click(Dialog prompt, int button) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(button).performClick();
    }

    @Test
    public void ratePromptComesOnTheFifthLaunchOnceADayHasPassed() {
        // Five launches on the first day show no prompt, so the launch count alone is not enough.
        for (int i = 0; i < 5; i++) {
            launch();
        }
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // Clearing the rater's store restarts the count and the first-launch date, which the next
        // launch writes again.
        rater.edit().clear().commit();
        launch();
        // A day passes (AppRater reads the wall clock, which Robolectric leaves running in app code)
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - 24 * 3600 * 1000).commit();
        // With the date a day back, launches two to four still show nothing and the fifth brings
        // the prompt.
        for (int i = 0; i < 3; i++) {
            launch();
        }
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // Button 2 closes the prompt and leaves it to come back on the next launch.
        click(prompt, 2);
        assertFalse(prompt.isShowing());
        launch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        // Button 1 opens the app's store page, and the prompt still returns on the following
        // launch.
        click(again, 1);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.Ale.eventsRecorder", store.getDataString());

        launch();
        Dialog last = ShadowDialog.getLatestDialog();
        assertNotSame(again, last);
        // Button 3 ends the prompting: the next launch shows no new dialog, so the latest one
        // stays the same.
        click(last, 3);
        launch();
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
