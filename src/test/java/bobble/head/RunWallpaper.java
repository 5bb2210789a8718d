/*
 * Starts the wallpaper and its settings screens from system properties and writes pictures of them
 * under target. The wallpaper test reads size, scroll, prefs, tilt and tap, applies them in that
 * order to one engine, hides it, saves the surface bitmap to target/wallpaper.png and prints every
 * activity it started. The settings test finds the settings activity the way the wallpaper picker
 * does, clicks its first button, opens the activity that the click starts, saves a picture of each
 * screen and prints every preference with its stored value.
 */
package bobble.head;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the wallpaper and its settings screens with Robolectric as the host; the README says how.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunWallpaper {

	@Test
	public void wallpaper() throws Exception {
		// Given as WIDTHxHEIGHT, 480x800 by default; a value without an x or with non-numbers
		// throws.
		String[] size = System.getProperty("size", "480x800").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		// Fraction from 0 at the left end to 1 at the right; the default 0.5 is the centre.
		float scroll = Float.parseFloat(System.getProperty("scroll", "0.5"));

		Bobblehead service = Robolectric.setupService(Bobblehead.class);
		Host.Surface.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Host.Start(service, width, height);
		// A home screen two screens wide scrolls the wallpaper by up to one screen width.
		engine.onOffsetsChanged(scroll, 0, 1, 0, -Math.round(scroll * width), 0);
		// Lets the loop draw with the new offset before preferences change.
		Thread.sleep(500);

		SharedPreferences.Editor editor = service.getSharedPreferences("appsettings", 0).edit();
		// Comma-separated key=value pairs; the split limit of 2 keeps any further = inside the
		// value, and entries without one, such as the empty default, are skipped.
		for (String pair : System.getProperty("prefs", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2)
				continue;
			// Only true and false become booleans; everything else, numbers included, is stored as
			// a string, as the tests write SnowAmount.
			if (kv[1].equals("true") || kv[1].equals("false"))
				editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else
				editor.putString(kv[0], kv[1]);
		}
		// All pairs are staged and then committed together.
		editor.commit();

		// Comma-separated x:y:z readings, sent 30 ms apart through the accelerometer.
		for (String reading : System.getProperty("tilt", "").split(",")) {
			if (reading.isEmpty())
				continue;
			String[] xyz = reading.split(":");
			Host.Tilt(service, Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
			Thread.sleep(30);
		}

		// x,y in screen pixels, sent the same way the system sends a tap.
		String tap = System.getProperty("tap");
		if (tap != null) {
			String[] xy = tap.split(",");
			engine.onCommand(WallpaperManager.COMMAND_TAP, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), 0, null, false);
		}
		// The gift opens the store page 2 s after the tap.
		Thread.sleep(tap != null ? 2500 : 500);

		// Hidden, the loop finishes its frame and stops, so the picture is a whole frame.
		engine.onVisibilityChanged(false);
		// Lets the last frame finish before the bitmap is saved.
		Thread.sleep(200);
		Save(Host.Surface.frame, "target/wallpaper.png");
		// Drains every started activity, printing each intent and its data.
		for (Intent i = shadowOf(service).getNextStartedActivity(); i != null; i = shadowOf(service).getNextStartedActivity())
			System.out.println("Started: " + i + " " + i.getDataString());
		// Surface destroyed before the engine, in the order the system uses.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	@Test
	public void settings() throws Exception {
		// As the wallpaper picker does: the settings activity named by the service's meta-data.
		Context context = RuntimeEnvironment.getApplication();
		// Services in this package that handle the wallpaper interface; the first one, read with
		// its meta-data, names the settings activity.
		Intent service = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(service, PackageManager.GET_META_DATA).get(0));
		Activity settings = Open(info.getSettingsActivity(), "target/settings.png");

		// The button's click starts another activity, whose intent is printed and resolved to its
		// class below.
		settings.findViewById(R.id.button1).performClick();
		Intent sent = shadowOf(settings).getNextStartedActivity();
		System.out.println("Button sent: " + sent);
		PreferenceActivity screen = (PreferenceActivity) Open(context.getPackageManager().resolveActivity(sent, 0).activityInfo.name, "target/realsettings.png");
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = screen.getPreferenceScreen().getPreference(i);
			// The stored value is null for a key that was never written.
			System.out.println(p.getKey() + " | " + p.getTitle() + " | " + p.getSharedPreferences().getAll().get(p.getKey()));
		}
	}

	private static Activity Open(String name, String picture) throws Exception {
		System.out.println("Opening " + name);
		// asSubclass throws for a class that is not an Activity; setup takes the activity through
		// to resumed, so its views are laid out before the picture.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
		View root = activity.getWindow().getDecorView();
		// The picture takes the decor view's laid-out size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		Save(shot, picture);
		return activity;
	}

	private static void Save(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect; the target folder must exist
			// or FileOutputStream throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + path);
	}
}
