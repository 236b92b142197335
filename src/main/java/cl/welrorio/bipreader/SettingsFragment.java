/*
 * Shows the app's preference screen and reacts to three entries: the background-reading checkbox
 * enables or disables the MainActivityFilter component through the package manager, the speech
 * checkbox only records an analytics event, and the about entry opens a dialog with version and
 * contact text whose links are clickable. All listeners share the FirebaseAnalytics instance
 * obtained in onCreate, and they are attached only after the preference XML is loaded, since
 * findPreference needs it.
 */
package cl.welrorio.bipreader;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends PreferenceFragment {
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.fragment_preference);

        this.analytics = FirebaseAnalytics.getInstance(getActivity());

        CheckBoxPreference background = (CheckBoxPreference)findPreference("read_in_background");
        background.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The component is named by fixed package and class strings, so renaming either
                // requires updating them here.
                ComponentName name =
                    new ComponentName("cl.welrorio.bipreader", "cl.welrorio.bipreader.MainActivityFilter");

                // newValue is the checkbox's new Boolean, compared by its string form;
                // DONT_KILL_APP switches the component without stopping the running app.
                if (newValue.toString().equals("true")) {
                    getActivity().getPackageManager().setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                    Toast.makeText(getActivity(), getString(R.string.background_reading_enabled), Toast.LENGTH_SHORT).show();

                    logAnalyticsEvent("background_mode_enabled", null);
                } else {
                    getActivity().getPackageManager().setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    Toast.makeText(getActivity(), getString(R.string.background_reading_disabled), Toast.LENGTH_SHORT).show();

                    logAnalyticsEvent("background_mode_disabled", null);
                }

                // report actual state
                int state = getActivity().getPackageManager().getComponentEnabledSetting(name);
                logBackgroundState(state);

                // Returning true lets the checkbox store its new value; false would leave it
                // unchanged although the component state was already switched.
                return true;
            }
        });

        CheckBoxPreference soundEnabled = (CheckBoxPreference)findPreference("tts_enabled");
        soundEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only an analytics event is logged here; returning true lets the checkbox store
                // the new value.
                if (newValue.toString().equals("true")) {
                    logAnalyticsEvent("tts_enabled", null);
                } else {
                    logAnalyticsEvent("tts_disabled", null);
                }
                return true;
            }
        });

        Preference about = findPreference("about");
        // The summary shows the version once at creation, while the dialog recomputes it on every
        // click.
        about.setSummary(getString(R.string.about_version) + AppHelpers.getAppVersion(getActivity()));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               @Override
               public boolean onPreferenceClick(Preference preference) {
                   String message =
                        getString(R.string.about_version) + AppHelpers.getAppVersion(getActivity()) + "\n\n" +
                        getString(R.string.about_info) + "\n\n" +
                        getString(R.string.about_powered) + "\n\n" +
                        getString(R.string.tavorlabs_email);

                   SpannableString spannedMessage = new SpannableString(message);
                   // Linkify.ALL turns web and email addresses, phone numbers and map addresses in
                   // the text into link spans.
                   Linkify.addLinks(spannedMessage, Linkify.ALL);
                   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                   builder.setTitle(getString(R.string.about));
                   builder.setMessage(spannedMessage);
                   builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });

                   AlertDialog dialog = builder.create();
                   // The message view is looked up only after show(), when the dialog has built
                   // its views; setting LinkMovementMethod on it is what makes the link spans
                   // respond to taps.
                   dialog.show();

                   ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                   return true;
               }
        });
    }

    private void logBackgroundState(int state) {
        final String TAG = "Settings";

        // COMPONENT_ENABLED_STATE_DEFAULT is logged as enabled; other states, such as one disabled
        // by the user, produce no log line.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            Log.i(TAG, "Background reading is enabled (default).");
        } else if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            Log.i(TAG, "Background reading is enabled.");
        } else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            Log.i(TAG, "Background reading is disabled.");
        }
    }

    /**
     * Skips logging when no analytics instance exists; a null params Bundle sends the event
     * without parameters.
     */
    private void logAnalyticsEvent(final String name, final Bundle params) {
        if (this.analytics != null) {
            this.analytics.logEvent(name, params);
        }
    }
}
