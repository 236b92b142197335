/*
 * Hosts SettingsFragment as the activity's whole content, replacing any fragment already in
 * android.R.id.content on each creation.
 */
package cl.welrorio.bipreader;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
