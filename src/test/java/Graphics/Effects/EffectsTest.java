/*
 * Robolectric tests for the effect layers: the two snow layers, Lights, StarTwinkle and
 * FrameRateCounter. Each layer is first sized to a 480 by 800 portrait screen and initialised
 * through Sized. Preference changes go through Change, which writes to the shared "appsettings"
 * store and then calls the layer's listener directly, so the layer reacts at once and on the test
 * thread. Checks read child sprites by position, so they rely on GetRenderables keeping the order
 * in which the layer built them.
 */
package Graphics.Effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	/**
	 * Change writes here before notifying, so a layer that reads its keys from this store on
	 * notification sees the new value.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appsettings", 0);

	/**
	 * Square bitmap of the given side. Nothing draws into it, so only its size matters to the
	 * layers.
	 */
	private static Bitmap Image(int width) {
		return Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Generic so callers keep the concrete type, which Lights and StarTwinkle need for their own
	 * getters. The size is set before Initialize because a layer places its children from its size
	 * there; ParallaxBackground, for one, picks its sprite set by comparing width and height.
	 */
	private static <T extends Layer> T Sized(T layer) {
		layer.SetWidth(480);
		layer.SetHeight(800);
		layer.Initialize();
		return layer;
	}

	/**
	 * commit returns after the value is stored, so the listener call on the next line reads the
	 * new value. The cast fails with ClassCastException for a layer that is not a listener.
	 */
	private void Change(Layer layer, String key, String value) {
		prefs.edit().putString(key, value).commit();
		((OnSharedPreferenceChangeListener) layer).onSharedPreferenceChanged(prefs, key);
	}

	/**
	 * Every layer tested here holds only sprites, so the cast holds; an empty layer would throw
	 * instead.
	 */
	private static Sprite First(Layer layer) {
		return (Sprite) layer.GetRenderables().get(0);
	}

	@Test
	public void SnowFallsAndFollowsItsPreferences() {
		Bitmap flake = Image(12);
		// Both snow layers get the same count, flake and flags, so one loop runs the same checks
		// on each.
		Layer[] layers = { new Snowfall("snow", 20, 1.25f, 1f, flake, flake, false),
				new FluffyFall("fluffy", 20, 1.25f, 1f, new Bitmap[] { flake }, false) };
		for (Layer layer : layers) {
			Sized(layer);
			assertEquals(20, layer.GetRenderables().size());
			float y = First(layer).GetY();
			// A tenth of a second with default input must move the first flake down, as y grows
			// downward.
			layer.Update(0.1f, new InputData());
			assertTrue(First(layer).GetY() > y);

			// The same count keeps the flakes; a new one rebuilds them.
			Sprite kept = First(layer);
			// Writing the count the layer already has must keep the same sprite object, not
			// rebuild.
			Change(layer, "SnowFlakeCount", "20");
			assertSame(kept, First(layer));
			Change(layer, "SnowFlakeCount", "35");
			assertEquals(35, layer.GetRenderables().size());

			Change(layer, "snowspeed", "3");
			// At speed 3 the expected value reduces to the flake's own width, so vertical speed
			// scales with flake size.
			assertEquals(3 * First(layer).GetWidth() / 3, First(layer).GetVY(), 1e-4);
			// SnowDrift is a boolean, so it is written here directly; Change only writes strings.
			prefs.edit().putBoolean("SnowDrift", true).commit();
			((OnSharedPreferenceChangeListener) layer).onSharedPreferenceChanged(prefs, "SnowDrift");
		}
		assertEquals(1f, ((Snowfall) layers[0]).snowDrift, 0);
		assertEquals(1f, ((FluffyFall) layers[1]).snowDrift, 0);
	}

	@Test
	public void LightsBlinkAlongTheBorderAndFollowTheirPreferences() {
		Light plain = new Light(Image(50), Image(50));
		Light coloured = new Light(Image(50), Image(50));
		// Two distinct Light pairs let the last check tell whether the plain or the coloured set
		// is in use.
		Lights lights = Sized(new Lights("lights", 2, new Light[] { plain, coloured }));
		// 480 / 30 - 1 on top, 800 / 30 - 1 on each side, rounded up, one more on the right.
		assertEquals(15 + 27 + 26, lights.GetRenderables().size());
		Sprite even = First(lights);
		Sprite odd = (Sprite) lights.GetRenderables().get(1);
		// Neighbouring lights start on opposite frames, so the border alternates.
		assertEquals(0, even.GetCurrentFrameIndex());
		assertEquals(1, odd.GetCurrentFrameIndex());
		for (int i = 0; i < 4; i++)
			lights.Update(0.03f, new InputData());
		// Four updates of 0.03 s are enough for the first light to switch to its second frame.
		assertEquals(1, even.GetCurrentFrameIndex());

		// ColorLights gets no notification of its own; the LightCycleTime change that follows must
		// make the layer apply both, so every light then shows a duration of 5 and the first
		// Light's off image.
		prefs.edit().putBoolean("ColorLights", false).commit();
		Change(lights, "LightCycleTime", "5");
		for (int i = 0; i < lights.GetRenderables().size(); i++) {
			Sprite light = (Sprite) lights.GetRenderables().get(i);
			assertEquals(5, light.GetCurrentFrame().duration);
			assertSame(plain.off, light.GetAnimation().get(0).image);
		}
	}

	@Test
	public void StarsTwinkleScrollAndRebuildOnANewCount() {
		StarTwinkle stars = Sized(new StarTwinkle("stars", 30, new Bitmap[] { Image(32) }, 960, 800, true));
		Sprite star = First(stars);
		// Recorded so the next update can be shown to change the vertical scale, which is the
		// twinkle.
		float scale = star.GetYScale();
		InputData input = new InputData();
		// Stars follow the fractional offset, not the pixel offset, which stays 0 here.
		input.SetXOffset(0);
		stars.Update(0.03f, input);
		float left = star.GetX();
		assertNotEquals(scale, star.GetYScale(), 0);
		input.SetXOffset(1);
		stars.Update(0.03f, input);
		// From one end to the other the stars move by the 480 that the 960 box exceeds the width.
		assertEquals(left - 480, star.GetX(), 1e-3);

		// Same as the snow layers: an unchanged count keeps the sprites, a new one rebuilds to
		// that size.
		Change(stars, "StarCount", "30");
		assertSame(star, First(stars));
		Change(stars, "StarCount", "12");
		assertEquals(12, stars.GetRenderables().size());
	}

	@Test
	public void FrameRateCounterShowsTheFramesOfTheLastSecond() throws Exception {
		FrameRateCounter counter = new FrameRateCounter("fps");
		Canvas canvas = new Canvas(Image(10));
		String text;
		int frames = 0;
		// Draws until the counter first shows something other than "0 0", reading each result from
		// the shadow canvas's last drawn text. Sleeping 5 ms per draw spreads the draws over time.
		do {
			counter.Draw(canvas);
			frames++;
			text = shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text;
			Thread.sleep(5);
		} while (text.equals("0 0"));
		String[] shown = text.split(" ");
		// At that point the first number must equal every draw made so far, this one included, and
		// the second must be at least 1000.
		assertEquals(frames, Integer.parseInt(shown[0]));
		assertTrue(Long.parseLong(shown[1]) >= 1000);
	}
}
