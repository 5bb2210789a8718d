/*
 * Preference screen that stores its values under the "appsettings" shared preferences name.
 */
package bobble.head;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class RealSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		getPreferenceManager().setSharedPreferencesName("appsettings");
		addPreferencesFromResource(R.xml.appsettings);
	}
}
