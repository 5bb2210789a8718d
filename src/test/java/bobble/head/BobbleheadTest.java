/*
 * Tests of the Bobblehead wallpaper on two levels. Whole engines are started through Host on a 480
 * by 800 surface with an accelerometer, their private state read by reflection, and each one is
 * destroyed after the test by Stop. Head objects are also built on their own with NewHead and fed
 * readings through Read, which keeps the tilt arithmetic exact and on the test thread. Engines
 * update and draw on their own thread, so checks on them poll with Host.Await instead of asserting
 * at once.
 */
package bobble.head;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Graphics.Effects.ParallaxBackground;
import Graphics.Effects.StarTwinkle;
import Graphics.Framework.AnimationFrame;
import Graphics.Framework.IWallpaperUtility;
import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BobbleheadTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh service.
	 */
	private final Bobblehead service = Robolectric.setupService(Bobblehead.class);
	private final SharedPreferences prefs = service.getSharedPreferences("appsettings", 0);
	/**
	 * Engines started through Start, so Stop can destroy each of them after the test.
	 */
	private final List<WallpaperService.Engine> engines = new ArrayList<>();

	private WallpaperService.Engine Start() {
		engines.add(Host.Start(service, 480, 800));
		return engines.get(engines.size() - 1);
	}

	@After
	public void Stop() {
		for (WallpaperService.Engine engine : engines)
			engine.onDestroy();
	}

	/**
	 * The head is the third child of the root, after the ParallaxBackground and the StarTwinkle
	 * layer checked at indexes 0 and 1.
	 */
	private static Head HeadOf(WallpaperService.Engine engine) {
		return (Head) Host.Root(engine).GetRenderables().get(2);
	}

	/**
	 * One 200 pixel image stands for every part except the 480 pixel globe. The head is sized to
	 * the portrait screen and initialised, as the engine would before its first update.
	 */
	private static Head NewHead(boolean landscapeDevice, boolean gift) {
		Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Bitmap globe = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		Head head = new Head("1", image, image, globe, image, image, image, image, true, 480, landscapeDevice, gift, 10);
		head.SetWidth(480);
		head.SetHeight(800);
		head.Initialize();
		return head;
	}

	/**
	 * Calls the head's listener method directly with an accelerometer event, bypassing
	 * SensorManager, so each reading is applied before Read returns.
	 */
	private static void Read(Head head, float x, float y, float z) {
		head.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
	}

	@Test
	@Config(shadows = Host.Surface.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void BuildsTheSceneOnTheSurfaceAndDrawsIt() throws Exception {
		// Written before Start, so the first build already uses 40 flakes.
		prefs.edit().putString("SnowAmount", "40").commit();
		// Set before Start so the shadowed lockCanvas has a bitmap to return a canvas for.
		Host.Surface.frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Host.Start(service, 480, 800);

		Layer root = Host.Root(engine);
		assertEquals(3, root.GetRenderables().size());
		assertTrue(root.GetRenderables().get(0) instanceof ParallaxBackground);
		// 150 stars, as built with no star count in the preferences.
		assertEquals(150, ((StarTwinkle) root.GetRenderables().get(1)).GetRenderables().size());
		Head head = HeadOf(engine);
		assertEquals(40, head.snow.length);
		// The head keeps the flakes in its snow array and also as children, so they are updated
		// and drawn with it.
		assertTrue(head.GetRenderables().containsAll(Arrays.asList(head.snow)));
		// The loop updates the head and paints the background over the black fill.
		Host.Await(() -> head.t > 0 && Host.Surface.frame.getPixel(5, 100) == Color.rgb(20, 30, 70));
		// Hidden, the loop stops drawing, so no bitmap is released under a drawing call.
		engine.onVisibilityChanged(false);
	}

	@Test
	public void TiltBobsTheHeadTurnsTheSnowAndSlidesTheGift() throws Exception {
		Head head = HeadOf(Start());
		Sprite gift = Host.Get(head, "giftSprite");
		float giftX = gift.GetX();
		// Sent through SensorManager, so they reach the engine's registered listener. Power grows
		// from the rise between readings: x from 0 to 8 and z from 9 to 20 both rise, so both
		// powers become positive.
		Host.Tilt(service, 0, 0, 9);
		Host.Tilt(service, 8, -9, 20);
		assertTrue(head.xPower > 0 && head.zPower > 0);
		// The gift slides away from the tilt and the snow falls toward it.
		Host.Await(() -> gift.GetX() < giftX && Arrays.stream(head.snow).allMatch(flake -> flake.GetVY() < 0));
	}

	@Test
	public void TiltAveragesRecentReadingsWithDecayingPowerAndStopsTheGiftAtTheGlobe() {
		Head head = NewHead(false, true);
		// A single reading has nothing to rise from, so the power stays 0.
		Read(head, 1, 0, 0);
		assertEquals(0, head.xPower, 0);
		Read(head, 2, 0, 0);
		// Weighted average of 1 and 2: 5/3, a rise of 2/3.
		assertEquals(5f / 3, head.lastx, 1e-5);
		assertEquals(2f / 3, head.xPower, 1e-5);
		// Readings are weighted 1, 2, 3 by age: (1 + 2 × 2 + 3 × 3.1) / 6 = 14.3 / 6, about 2.383,
		// a rise of about 0.717 from 5/3 against a limit of 1.2 × 2/3 = 0.8.
		Read(head, 3.1f, 0, 0);
		// A rise of 0.72 is not over 1.2 times the power.
		assertEquals(14.3f / 6, head.lastx, 1e-5);
		assertEquals(2f / 3, head.xPower, 1e-5);
		head.Update(0.03f, new InputData());
		// Each update takes 0.05 from the power.
		assertEquals(2f / 3 - 0.05f, head.xPower, 1e-5);

		// Tilted either way, the gift slides to the globe's edge and stays there.
		Head other = NewHead(false, true);
		// A negative reading tilts the second head the other way.
		Read(other, -3, 0, 0);
		for (Head tilted : new Head[] { head, other }) {
			Sprite gift = Host.Get(tilted, "giftSprite");
			float start = gift.GetX();
			// 300 updates are enough for the gift to reach the edge, and one more update must not
			// move it.
			for (int i = 0; i < 300; i++)
				tilted.Update(0.03f, new InputData());
			float stopped = gift.GetX();
			tilted.Update(0.03f, new InputData());
			assertEquals(stopped, gift.GetX(), 0);
			// The product is positive only when the gift moved against the tilt: for a positive
			// lastx the gift's x must have decreased.
			assertTrue(tilted.lastx * (start - stopped) > 0);
		}
		// Exactly 0 after 301 decays of 0.05, so the power stops at zero instead of going
		// negative.
		assertEquals(0, head.xPower, 0);

		Head landscape = NewHead(true, true);
		// On a landscape device the y axis is read as the tilt; one reading of 5 averages to 5
		// itself.
		Read(landscape, 0, 5, 0);
		assertEquals(5, landscape.lastx, 0);
	}

	@Test
	public void ScrollMovesTheBackgroundAndTheStars() throws Exception {
		WallpaperService.Engine engine = Start();
		// The first sprite of the ParallaxBackground, which moves at half the scroll.
		Sprite background = (Sprite) ((Layer) Host.Root(engine).GetRenderables().get(0)).GetRenderables().get(0);
		StarTwinkle stars = (StarTwinkle) Host.Root(engine).GetRenderables().get(1);
		// An offset report of all zeros is the centre: -240 pixels at half speed.
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		Host.Await(() -> background.GetX() == -120);
		// An offset of 1 with a step of 1 and a pixel offset of -480 is the right end; at half
		// speed the sprite sits at -240.
		engine.onOffsetsChanged(1, 0, 1, 0, -480, 0);
		Host.Await(() -> background.GetX() == -240);
		// At the right end the stars are shifted by the whole width.
		Object meta = ((List<?>) Host.Get(stars, "starmeta")).get(0);
		Host.Await(() -> ((Sprite) stars.GetRenderables().get(0)).GetX() == Host.<Float>Get(meta, "x") - 480);
	}

	@Test
	public void TapOnTheGiftOpensItAndThenTheStorePage() throws Exception {
		WallpaperService.Engine engine = Start();
		Sprite gift = Host.Get(HeadOf(engine), "giftSprite");
		// The gift's centre, so the tap lands inside it.
		int x = (int) (gift.GetX() + gift.GetWidth() / 2), y = (int) (gift.GetY() + gift.GetHeight() / 2);
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
		List<AnimationFrame> opening = gift.GetAnimation();
		// A tap swaps in a two-frame opening animation with durations 75 and 0.
		assertEquals(Arrays.asList(75, 0), Arrays.asList(opening.get(0).duration, opening.get(1).duration));
		// The store page starts later than the tap, so it is polled for.
		Host.Await(() -> shadowOf(service).peekNextStartedActivity() != null);
		Intent store = shadowOf(service).getNextStartedActivity();
		assertEquals("market", store.getScheme());
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());

		// A touch press and release taps too: the next engine's gift opens.
		Sprite next = Host.Get(HeadOf(Start()), "giftSprite");
		engines.get(1).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		engines.get(1).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 5, y - 5, 0));
		assertEquals(2, next.GetAnimation().size());
	}

	@Test
	public void GiftTapCountsOnceOnTheGiftAndFallsBackToTheWebLink() throws Exception {
		// Synchronized because the utility may run on another thread while the test thread reads
		// the list.
		List<Intent> started = Collections.synchronizedList(new ArrayList<>());
		// Throwing for every market intent forces the head to fall back to the http link.
		IWallpaperUtility utility = intent -> {
			if (intent.getScheme().equals("market"))
				throw new ActivityNotFoundException();
			started.add(intent);
		};
		Head head = NewHead(false, true);
		Sprite gift = Host.Get(head, "giftSprite");
		// The gift's bottom right corner: taps one pixel right of it or below it must miss, while
		// the corner itself hits.
		int x = (int) (gift.GetX() + gift.GetWidth()), y = (int) (gift.GetY() + gift.GetHeight());
		head.onTap(x + 1, y, utility);
		head.onTap(x, y + 1, utility);
		assertFalse(head.marketShown);
		head.onTap(x, y, utility);
		// A second hit, on the centre, must not start a second page.
		head.onTap((int) (gift.GetX() + gift.GetWidth() / 2), (int) (gift.GetY() + gift.GetHeight() / 2), utility);
		Host.Await(() -> started.size() == 1);
		// Gives a duplicate start time to appear before the count is checked.
		Thread.sleep(200);
		assertEquals(1, started.size());
		assertEquals("http", started.get(0).getScheme());

		Head noGift = NewHead(false, false);
		// Without a gift, the same point opens nothing.
		noGift.onTap(x, y, utility);
		assertFalse(noGift.marketShown);
	}

	@Test
	public void ARealPreferenceChangeRebuildsTheWallpaper() {
		WallpaperService.Engine engine = Start();
		OnSharedPreferenceChangeListener listener = (OnSharedPreferenceChangeListener) engine;
		Layer before = Host.Root(engine);
		// The engine is itself the listener, so this commit alone must rebuild the scene.
		prefs.edit().putString("SnowAmount", "30").commit();
		Layer rebuilt = Host.Root(engine);
		assertNotSame(before, rebuilt);
		assertEquals(30, HeadOf(engine).snow.length);
		// A notification that changes nothing is ignored, for strings and booleans alike.
		listener.onSharedPreferenceChanged(prefs, "SnowAmount");
		assertSame(rebuilt, Host.Root(engine));
		// A boolean change rebuilds as well; the new head has no gift sprite at all.
		prefs.edit().putBoolean("ShowGift", false).commit();
		rebuilt = Host.Root(engine);
		assertNull(Host.Get(HeadOf(engine), "giftSprite"));
		listener.onSharedPreferenceChanged(prefs, "ShowGift");
		assertSame(rebuilt, Host.Root(engine));
	}

	@Test
	public void EnginesUnloadRebuildPauseAndStayDestroyed() throws Exception {
		WallpaperService.Engine first = Start();
		// Hidden, the loop stops drawing until shown again.
		first.onVisibilityChanged(false);
		// Gives the loop time to finish the frame in progress before framesCount is sampled.
		Thread.sleep(500);
		long frames = Host.<Long>Get(first, "framesCount");
		Thread.sleep(200);
		assertEquals(frames, (long) Host.<Long>Get(first, "framesCount"));
		first.onVisibilityChanged(true);
		Host.Await(() -> Host.<Long>Get(first, "framesCount") != frames);

		// A second surface change while the last loop still waits to start leaves one loop.
		first.onSurfaceChanged(null, 0, 480, 800);
		Thread superseded = Host.Get(first, "renderer");
		first.onSurfaceChanged(null, 0, 480, 800);
		Host.Await(() -> !superseded.isAlive());

		Layer firstRoot = Host.Root(first);
		Bitmap firstHead = HeadOf(first).bobble.GetCurrentFrame().image;
		WallpaperService.Engine second = Start();
		// Starting a second engine recycles the first one's head image.
		assertTrue(firstHead.isRecycled());
		// Unloaded, the first engine ignores changes, then rebuilds when it is shown.
		prefs.edit().putString("SnowAmount", "20").commit();
		assertSame(firstRoot, Host.Root(first));
		assertEquals(20, HeadOf(second).snow.length);
		first.onVisibilityChanged(true);
		// Shown again, the first engine rebuilds with the new snow amount and new, unrecycled
		// bitmaps.
		assertEquals(20, HeadOf(first).snow.length);
		assertFalse(HeadOf(first).bobble.GetCurrentFrame().image.isRecycled());

		Layer secondRoot = Host.Root(second);
		Bitmap secondHead = HeadOf(second).bobble.GetCurrentFrame().image;
		second.onDestroy();
		// Destroying an engine recycles its own images too.
		assertTrue(secondHead.isRecycled());
		// Destroyed, it no longer hears changes and is never rebuilt.
		prefs.edit().putString("SnowAmount", "10").commit();
		second.onVisibilityChanged(true);
		assertSame(secondRoot, Host.Root(second));
		// The first engine still hears changes and has rebuilt with 10 flakes.
		assertEquals(10, HeadOf(first).snow.length);

		// Destroyed while hidden, the waiting loop ends too.
		first.onVisibilityChanged(false);
		Thread hidden = Host.Get(first, "renderer");
		// WAITING is the state the hidden loop sleeps in; onDestroy must wake it so the thread
		// ends.
		Host.Await(() -> hidden.getState() == Thread.State.WAITING);
		first.onDestroy();
		Host.Await(() -> !hidden.isAlive());
	}
}
