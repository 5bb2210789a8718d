package bobble.head;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Graphics.Effects.ParallaxBackground;
import Graphics.Effects.StarTwinkle;
import Graphics.Framework.Layer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BobbleheadTest {

	@Test
	public void BuildsTheSceneOnTheSurfaceAndDrawsIt() throws Exception {
		Bobblehead service = Robolectric.setupService(Bobblehead.class);
		service.getSharedPreferences("appsettings", 0).edit().putString("SnowAmount", "40").commit();
		Host.Surface.frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Host.Start(service, 480, 800);

		Layer root = Host.Root(engine);
		assertEquals(3, root.GetRenderables().size());
		assertTrue(root.GetRenderables().get(0) instanceof ParallaxBackground);
		assertEquals(150, ((StarTwinkle) root.GetRenderables().get(1)).GetRenderables().size());
		Head head = (Head) root.GetRenderables().get(2);
		assertEquals(40, head.snow.length);
		assertTrue(head.GetRenderables().containsAll(java.util.Arrays.asList(head.snow)));
		// The loop updates the head and paints the background over the black fill.
		Host.Await(() -> head.t > 0 && Host.Surface.frame.getPixel(5, 100) == Color.rgb(20, 30, 70));
		// Hidden, the loop stops drawing; no bitmap is released under it after the test.
		engine.onVisibilityChanged(false);
	}
}
