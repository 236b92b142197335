/*
 * Drives the settings screen hosted by MainActivity through taps on its list rows: the
 * background-reading switch toggles the activity filter that receives card taps, the speech switch
 * is stored in shared preferences, and the about row opens a dialog. Analytics events are checked
 * through the log lines the FirebaseAnalytics stub writes.
 */
package cl.welrorio.bipreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts from a freshly created
     * and resumed activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    // clicks the preference at this position of the settings list, as a tap would
    private void click(int position) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, 0);
        // Runs work queued on the main thread, so toasts, dialogs and their dismissals take effect
        // before the asserts.
        ShadowLooper.idleMainLooper();
    }

    private String lastEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Message of the newest line logged under the stub's tag; the get throws if nothing was
        // logged.
        return events.get(events.size() - 1).msg;
    }

    @Test
    public void startShowsSettings() {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsFragment);
        // Three rows in order: background reading, speech, about, matching click positions 0, 1
        // and 2.
        assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("Version 1.0", fragment.findPreference("about").getSummary());
    }

    @Test
    public void readInBackgroundSwitchesTheCardFilter() {
        PackageManager pm = activity.getPackageManager();
        // The component that receives card taps; once it is disabled, no activity resolves
        // ACTION_TECH_DISCOVERED.
        ComponentName filter = new ComponentName(activity, "cl.welrorio.bipreader.MainActivityFilter");
        Intent cardTapped = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);

        // The first tap turns background reading off, and the second turns it back on.
        click(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(filter));
        assertEquals(0, pm.queryIntentActivities(cardTapped, 0).size());
        assertEquals(activity.getString(R.string.background_reading_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(lastEvent().startsWith("background_mode_disabled"));

        click(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(filter));
        assertEquals("cl.welrorio.bipreader.MainActivityFilter", pm.queryIntentActivities(cardTapped, 0).get(0).activityInfo.name);
        assertEquals(activity.getString(R.string.background_reading_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(lastEvent().startsWith("background_mode_enabled"));
    }

    @Test
    public void speechIsLoggedAndKept() {
        click(1);
        assertTrue(lastEvent().startsWith("tts_disabled"));
        // The fallback is the opposite of the expected value, so the assertion proves the stored
        // setting rather than the default.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tts_enabled", true));

        click(1);
        assertTrue(lastEvent().startsWith("tts_enabled"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tts_enabled", false));
    }

    @Test
    public void aboutShowsLinkedContactAndCloses() {
        click(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getTitle());

        TextView message = dialog.findViewById(android.R.id.message);
        String text = message.getText().toString();
        // The message starts with the version, a blank line and the about text, and holds the
        // powered-by line further on.
        assertTrue(text.startsWith("Version 1.0\n\n" + activity.getString(R.string.about_info)));
        assertTrue(text.contains(activity.getString(R.string.about_powered)));
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, text.length(), URLSpan.class);
        // The contact address is linked as a mailto URL, the first link span in the message.
        assertEquals("mailto:" + activity.getString(R.string.tavorlabs_email), links[0].getURL());

        // The positive button closes the dialog once the main looper runs the dismissal.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
