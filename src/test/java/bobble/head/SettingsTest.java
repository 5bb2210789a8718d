/*
 * Robolectric tests of two screens: the first loads a local asset page into its web view and has a
 * button that opens the second, a preference screen. The second must show four preferences, expect
 * the theme value "santa" on a fresh start, and write three changed values into the "appsettings"
 * store.
 */
package bobble.head;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void SettingsShowsItsPageAndItsButtonOpensThePreferences() {
		// setup() runs the activity through create, start and resume, so its views exist before
		// they are looked up.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		WebView page = settings.findViewById(R.id.webView);
		assertEquals("file:///android_asset/ad.html", shadowOf(page).getLastLoadedUrl());

		Button button = settings.findViewById(R.id.button1);
		button.performClick();
		// Under Robolectric the click launches nothing; the intent it would start is recorded and
		// read back here.
		Intent sent = shadowOf(settings).getNextStartedActivity();
		assertEquals(RealSettings.class.getName(), settings.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
	}

	@Test
	public void RealSettingsShowsFourPreferencesAndWritesAppsettings() {
		RealSettings screen = Robolectric.buildActivity(RealSettings.class).setup().get();
		assertEquals(4, screen.getPreferenceScreen().getPreferenceCount());
		ListPreference theme = (ListPreference) screen.findPreference("theme");
		assertEquals("santa", theme.getValue());

		((ListPreference) screen.findPreference("FrameTime")).setValue("50");
		((ListPreference) screen.findPreference("SnowAmount")).setValue("200");
		((CheckBoxPreference) screen.findPreference("ShowGift")).setChecked(false);
		// The values set above must appear under this name, so the screen has to store its
		// preferences here and not in the default file.
		SharedPreferences stored = screen.getSharedPreferences("appsettings", 0);
		assertEquals("50", stored.getString("FrameTime", null));
		assertEquals("200", stored.getString("SnowAmount", null));
		// The fallback is true, so a missing key would also fail this check.
		assertFalse(stored.getBoolean("ShowGift", true));
	}
}
