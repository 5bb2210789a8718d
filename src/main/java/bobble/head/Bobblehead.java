/*
 * Builds the wallpaper's scene and returns it under one root layer. Init loads every bitmap into a
 * cache keyed by id, wraps the background in a parallax layer, and adds a star layer and a Head
 * layer with z-indices 1 and 2. The head layer is registered for accelerometer events. Destroy
 * unloads that same cache by id.
 */
package bobble.head;

import Graphics.Effects.ParallaxBackground;
import Graphics.Effects.StarTwinkle;
import Graphics.Framework.Helpers;
import Graphics.Framework.IContentCreator;
import Graphics.Framework.Layer;
import Graphics.Framework.LiveWallpaper;
import Graphics.Framework.Sprite;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

public class Bobblehead extends LiveWallpaper implements IContentCreator 
{

	@Override
	public Layer Init(int w, int h, String id, boolean landscapeDevice) {
		ReloadOnPrefsChange = true;
		 
		Helpers.SetResources(this.getResources());
		Helpers.UnloadCache(id);

		Layer root = new Layer("root");
		float height = h, width = w;
		SharedPreferences preferences = GetPreferences();
		
		// Preferences are stored as strings and parsed here, so a non-numeric value throws
		// NumberFormatException. Missing keys fall back to 30 and 100.
		DEFAULT_FRAMETIME = Integer.parseInt(preferences.getString("FrameTime","30"));
		int snowflakeCount = Integer.parseInt(preferences.getString("SnowAmount","100"));
		preferences.getString("theme","santa");
		boolean showGift = preferences.getBoolean("ShowGift", true);
		
		Bitmap gift = Helpers.GetBitmap(R.drawable.gift, id);
		Bitmap giftOpened = Helpers.GetBitmap(R.drawable.ginger, id);
		Bitmap giftIntro = Helpers.GetBitmap(R.drawable.gingerintro, id);
		Bitmap globe = Helpers.GetBitmap(R.drawable.snowglobe,id);
		Bitmap flake = Helpers.GetBitmap(R.drawable.glowsnowsmall, id);
		Bitmap backgroundImg = Helpers.GetBitmap(R.drawable.bocabg, id);
		Bitmap sparkle = Helpers.GetBitmap(R.drawable.sparkle, id);
		Bitmap head = Helpers.GetBitmap(R.drawable.bobblehead, id);
		Bitmap body = Helpers.GetBitmap(R.drawable.body, id);

		Log.d("Loading complete",id);
		
		Sprite bgSprite = Sprite.CreateSprite("Background", backgroundImg);
		bgSprite.Filter(false);
		// The background is fitted to 90% of the screen height, and its y scale is then copied to
		// x to keep the aspect ratio. For example, h=800 with a 400-pixel image gives 720/400 =
		// 1.8 on both axes.
		bgSprite.SetHeight((int)(h*0.9));
		bgSprite.SetScale(bgSprite.GetYScale(),bgSprite.GetYScale());
		
		Sprite[] layers = new Sprite[]{bgSprite};
		Layer bg = new ParallaxBackground("Background",layers,layers,new float[]{0.5f},new float[]{0f});
		bg.SetWidth(w);
		bg.SetHeight(h);
		root.AddRenderable(bg);
		
		// The star field spans the background bitmap's unscaled width, not the screen width.
		StarTwinkle stars = new StarTwinkle("Stars",150,new Bitmap[]{sparkle,sparkle},backgroundImg.getWidth(),h,true);
	    stars.SetZIndex(1);
		stars.SetWidth(w);
		stars.SetHeight(h);
		root.AddRenderable(stars);
		
		Head headLayer = new Head("1",head,body, globe, flake,gift, giftOpened, giftIntro, true, width,landscapeDevice,showGift,snowflakeCount);
		headLayer.SetHeight(height);
		headLayer.SetWidth(width);
		headLayer.SetZIndex(2);
		
		SensorManager sensorManager = GetSensorManager();
		// The head layer listens to every accelerometer found. With none, nothing is registered.
		for(Sensor s : sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER))
		{
			sensorManager.registerListener(headLayer, s, SensorManager.SENSOR_DELAY_GAME);		
		}
		root.AddRenderable(headLayer);
		
	    return root;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		
	}

	@Override
	public void Destroy(String id) 
	{
		Helpers.UnloadCache(id);
	}
	
	
	
}
