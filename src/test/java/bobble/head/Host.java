package bobble.head;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Graphics.Framework.Layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the wallpaper tests and RunWallpaper: starts an engine as the system
 * does, and reads the engine's state that the framework keeps private.
 */
public class Host {

	/**
	 * Robolectric gives an engine no surface. With this shadow the engine's canvas draws into frame.
	 */
	@Implements(WallpaperService.Engine.class)
	public static class Surface {
		public static Bitmap frame;

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") && frame != null ? new Canvas(frame) : null);
		}
	}

	/**
	 * Gives the device an accelerometer, then creates an engine and hands it a surface and
	 * visibility.
	 */
	public static WallpaperService.Engine Start(WallpaperService service, int width, int height) {
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/**
	 * Sends one accelerometer reading to every listener.
	 */
	public static void Tilt(WallpaperService service, float... values) {
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
	}

	public static Layer Root(WallpaperService.Engine engine) {
		return Get(engine, "root");
	}

	@SuppressWarnings("unchecked")
	public static <T> T Get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls for up to ten seconds, as the wallpaper works on its own threads.
	 */
	public static void Await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}
}
