/*
 * Tests of the framework classes: Sprite frame timing, looping, restarting and scale; Layer
 * ordering by z and forwarding of taps through nested layers; the Helpers shuffles, the per-key
 * bitmap cache and sprite merging; and how LiveWallpaper applies two preferences to a running
 * scene. Sprites are driven by calling Update directly, one call per step, so frame counts are
 * exact. The merge test runs in native graphics mode so pixel colours are real. PlainWallpaper
 * gives LiveWallpaper the smallest content it can run: a root with a single child layer whose id
 * is "stars".
 */
package Graphics.Framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import bobble.head.Host;
import bobble.head.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	/**
	 * All sprites are 10 by 10, so z is the only thing that decides their order.
	 */
	private static Sprite NewSprite(String id, int z) {
		Sprite sprite = Sprite.CreateSprite(id, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		sprite.SetZIndex(z);
		return sprite;
	}

	/**
	 * Passes null input; the sprite tests only need the frame counter, and each call is one
	 * update.
	 */
	private static void Update(Sprite sprite, int times) {
		for (int i = 0; i < times; i++)
			sprite.Update(0.03f, null);
	}

	@Test
	public void SpritesPlayTheirFramesCountedInUpdates() {
		Bitmap last = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The first frame shows a copy, so assertSame below can tell the last frame's image from
		// the first.
		Sprite sprite = Sprite.CreateSprite("s", new AnimationFrame[] { new AnimationFrame(last.copy(last.getConfig(), false), 1), new AnimationFrame(last, 1) });
		// A duration of 1 keeps a frame for two updates.
		Update(sprite, 2);
		assertEquals(0, sprite.GetCurrentFrameIndex());
		// The third update moves to frame 1: two updates on frame 0, then the switch.
		Update(sprite, 1);
		assertEquals(1, sprite.GetCurrentFrameIndex());
		// Without looping it stops on the last frame.
		Update(sprite, 6);
		assertSame(last, sprite.GetCurrentFrame().image);
		assertEquals(1, sprite.GetCurrentFrameIndex());
		assertTrue(sprite.FinishedPlaying());
		// A new animation plays from its first frame, even after the old one played out.
		sprite.SetAnimation(new ArrayList<>(sprite.GetAnimation()));
		assertEquals(0, sprite.GetCurrentFrameIndex());
		// The new list needs the same three updates to reach frame 1, so timing restarts as well
		// as the index.
		Update(sprite, 3);
		assertEquals(1, sprite.GetCurrentFrameIndex());

		// Restarted, a played-out animation plays again, now looping.
		sprite.loopAnimation = true;
		sprite.RestartAndPlay();
		// Stopped straight after restarting, three updates leave it on frame 0: a stopped sprite
		// does not advance.
		sprite.Stop();
		Update(sprite, 3);
		assertEquals(0, sprite.GetCurrentFrameIndex());
		sprite.Play();
		Update(sprite, 3);
		assertEquals(1, sprite.GetCurrentFrameIndex());
		// Looping, two more updates after reaching frame 1 wrap back to frame 0.
		Update(sprite, 2);
		assertEquals(0, sprite.GetCurrentFrameIndex());

		// Size follows the magnitude of the scale: 10 × 2 = 20 wide and 10 × |-3| = 30 high.
		sprite.SetScale(2, -3);
		assertEquals(20, sprite.GetWidth(), 0);
		assertEquals(30, sprite.GetHeight(), 0);
	}

	@Test
	public void LayersKeepZOrderAndHandTapsToChildLayers() {
		Layer root = new Layer("root");
		// first and second share z 1 and are added in that order, to show how ties are kept.
		Sprite high = NewSprite("high", 2), first = NewSprite("first", 1), low = NewSprite("low", 0), second = NewSprite("second", 1);
		for (Sprite sprite : new Sprite[] { high, first, low, second })
			root.AddRenderable(sprite);
		// Ascending z, with ties in insertion order: low (0), first and second (1), high (2).
		assertEquals(Arrays.asList(low, first, second, high), root.GetRenderables());

		List<String> taps = new ArrayList<>();
		// Only the innermost layer records taps; middle is a plain Layer in between, so the tap
		// must pass through two levels with its coordinates unchanged. A null context is enough
		// since nothing here uses it.
		Layer inner = new Layer("inner") {
			@Override
			public void onTap(int x, int y, IWallpaperUtility context) {
				taps.add(x + "," + y);
			}
		};
		Layer middle = new Layer("middle");
		middle.AddRenderable(inner);
		root.AddRenderable(middle);
		root.onTap(3, 4, null);
		assertEquals(Arrays.asList("3,4"), taps);
	}

	@Test
	public void HelpersShuffleAndCacheBitmapsPerEngine() {
		// From 3 to 7 yields the four values 3 to 6, so the upper bound is excluded; sorting
		// removes the random order before comparing.
		int[] sequence = Helpers.GenerateRandomUniqueListFromSequence(3, 7);
		Arrays.sort(sequence);
		assertArrayEquals(new int[] { 3, 4, 5, 6 }, sequence);
		Integer[] items = { 1, 2, 3, 4, 5 };
		// Randomize permutes in place; sorting shows that it keeps exactly the same elements.
		Helpers.Randomize(items);
		Arrays.sort(items);
		assertArrayEquals(new Integer[] { 1, 2, 3, 4, 5 }, items);

		// Resources must be set before GetBitmap can load anything.
		Helpers.SetResources(RuntimeEnvironment.getApplication().getResources());
		// The same resource under two keys gives two bitmaps, while asking again under one key
		// returns the cached object.
		Bitmap a = Helpers.GetBitmap(R.drawable.gift, "a");
		Bitmap b = Helpers.GetBitmap(R.drawable.gift, "b");
		assertSame(a, Helpers.GetBitmap(R.drawable.gift, "a"));
		assertNotSame(a, b);
		// Unloading a key recycles only that key's bitmaps, and the next request for it loads a
		// new one.
		Helpers.UnloadCache("a");
		assertTrue(a.isRecycled());
		assertFalse(b.isRecycled());
		assertNotSame(a, Helpers.GetBitmap(R.drawable.gift, "a"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void MergedSpritesAreDrawnScaledAndRotatedAboutTheirPivot() {
		Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Sprite scaled = Sprite.CreateSprite("scaled", red, 20, 20);
		scaled.SetScale(2, 2);
		Sprite turned = Sprite.CreateSprite("turned", red, 60, 20);
		turned.SetRotation(90);
		turned.SetRotationPivotPoint(0, 0);
		// Merged onto a 100 by 100 bitmap. The scaled sprite at 20,20 covers 20 to 40 on each axis
		// at scale 2, so 38,38 is red and 42,30 is empty.
		Bitmap merged = Helpers.MergeSpritesToBitmap(Arrays.asList(scaled, turned), 100, 100);
		assertEquals(Color.RED, merged.getPixel(38, 38));
		assertEquals(0, merged.getPixel(42, 30));
		// A quarter turn clockwise about its top left corner puts it left of its position.
		assertEquals(Color.RED, merged.getPixel(55, 25));
		// The turned image, placed at 60,20, now covers x 50 to 60 and y 20 to 30, so 55,25 is red
		// and 65,25 is not.
		assertEquals(0, merged.getPixel(65, 25));
	}

	/**
	 * Init and both callbacks do nothing beyond the bare scene, so any reaction to preferences in
	 * the test below comes from LiveWallpaper.
	 */
	public static class PlainWallpaper extends LiveWallpaper implements IContentCreator {
		@Override
		public Layer Init(int width, int height, String contextId, boolean landscapeDevice) {
			Layer root = new Layer("root");
			root.AddRenderable(new Layer("stars"));
			return root;
		}

		@Override
		public void Destroy(String contextId) {
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		}
	}

	@Test
	public void WithoutReloadPreferencesSetFrameTimeAndChildVisibility() {
		PlainWallpaper service = Robolectric.setupService(PlainWallpaper.class);
		WallpaperService.Engine engine = Host.Start(service, 480, 800);
		Layer root = Host.Root(engine);
		SharedPreferences prefs = service.getSharedPreferences("appsettings", 0);
		// No listener is called by hand: the engine hears the commit itself. frametime is stored
		// as the string "7" and read back as an Integer.
		prefs.edit().putBoolean("StarsVisible", false).putString("frametime", "7").commit();
		// Hiding a child disables it rather than removing it, so it keeps its place at index 0.
		assertFalse(root.GetRenderables().get(0).IsEnabled());
		assertEquals(7, (int) Host.<Integer>Get(engine, "frameTime"));
		prefs.edit().putBoolean("StarsVisible", true).commit();
		assertTrue(root.GetRenderables().get(0).IsEnabled());
		// Both keys are applied to the running scene, so the root stays the same object.
		assertSame(root, Host.Root(engine));
		// Destroyed at the end so its render loop does not outlive the test.
		engine.onDestroy();
	}
}
