/*
 * Animates a layer of spinning flakes drawn from a set of bitmaps. Initialize builds flakeCount
 * sprites scattered over the layer and a FlakeState for each, stored at the same index in flakes
 * and metadata. Update recycles flakes that fall off the bottom or drift far off either side,
 * turns changes in the input x offset into a clamped sideways parallax velocity, and spins visible
 * flakes. Preference changes can rebuild every flake, reset fall speeds or flip the drift sign.
 * Initialize and Update both lock r, so the arrays are not replaced while Update is looping over
 * them.
 */
package Graphics.Effects;

import Graphics.Framework.AnimationFrame;
import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FluffyFall extends Layer implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	Sprite[] flakes;
	FlakeState[] metadata;
	private int flakeCount = 0;
	private int defaultCount = 120;
	float snowSpeed = 1.25f;
	float defaultSnowSpeed = 1.25f;
	Random r = new Random();
	
	float parrellaxSpeed = 0;
	/**
	 * Holds 1 when drift is on and -1 when it is off; it is set by the constructor and by the
	 * SnowDrift preference.
	 */
	float snowDrift = -1f;
	
	/**
	 * The previous frame's input x offset. Update compares it with the current offset to find how
	 * far the screen moved.
	 */
	private float lastXOffset = 0.5f;
	
	List<AnimationFrame> imageSet = new ArrayList<AnimationFrame>();
	
	
	public FluffyFall(String id,int initialFlakeCount,float snowSpeed,float parrellaxSpeed,Bitmap[] flakeImages,boolean drift) {
		super(id);
		this.flakeCount = initialFlakeCount;
		defaultCount = initialFlakeCount;
		
		SetFlakeImages(flakeImages);
		
		defaultSnowSpeed = snowSpeed;
		this.snowSpeed = snowSpeed;
		this.parrellaxSpeed = parrellaxSpeed;
		 
		if(drift)
			snowDrift=1f;
	}
	
	/**
	 * Each bitmap becomes a frame with duration 0. The list must not be empty before Initialize
	 * runs, because i%imageSet.size() would divide by zero.
	 */
	public void SetFlakeImages(Bitmap[] flakeImages){
		imageSet.clear();
			for(int i=0;i<flakeImages.length;i++)
				imageSet.add(new AnimationFrame(flakeImages[i],0));
	}
	
	@Override
	public void Initialize() {
		// Initialize rebuilds everything from the current flakeCount, so the count preference can
		// rerun it.
		Clear();
		synchronized (r) {
			flakes = new Sprite[flakeCount];
			metadata = new FlakeState[flakeCount];
			
			for(int i=0;i<flakeCount;i++)
			{	
				Sprite fl = new Sprite(imageSet,"flake");
				// Flakes cycle through the images in order; with 3 images, flake 4 starts on frame
				// 1.
				fl.GotoFrame(i%imageSet.size());
				// nextInt(h+10)-20 gives -20..h-11, so with height 800 the flake starts between
				// -20 and 789.
				fl.SetY(r.nextInt((int)GetHeight()+10)-20);
				// The starting fall speed is a whole number from 10 to 16.
				fl.SetVY(r.nextInt(7)+10);
	
				float xPos = r.nextInt((int)GetWidth()+10)-10;
				
				fl.SetX(xPos);
				
				AddRenderable(fl);
				
				flakes[i]=fl;
				
				FlakeState st = new FlakeState();
				
				fl.SetVX(0f);
				fl.Filter(true);
				
				// The direction is +1 or -1 with equal odds, and the speed falls in [4, 8).
				st.rotationDir = r.nextInt(2)==0?1:-1;
				st.rotationSpeed = (r.nextFloat() *4)+4; 
						

				metadata[i]=st;
			}

		}
	}
	
	@Override
	public void Update(float frameTime, InputData data) {
		super.Update(frameTime, data);
		
		synchronized (r) {		
			for(int i=0;i<flakes.length;i++)
			{
				Sprite snow = flakes[i];
				
					// A flake below the bottom respawns up to 99 px above the top, at an x from
					// -50 to width-1.
					if(snow.GetY()>GetHeight())
					{
						snow.SetY(-r.nextInt(100));
						float x = r.nextInt((int)(GetWidth()+50))-50;
						snow.SetX(x);
					}
					
				
				FlakeState meta = metadata[i];
				
				// A flake more than 200 px plus its own width beyond one side reappears off-screen
				// on the other side, at a new y from 0 to height-51. The layer must be taller than
				// 50 px, or nextInt throws.
				if(snow.GetX()<(-snow.GetWidth()-200))
				{
					snow.SetX(GetWidth()+snow.GetWidth() +r.nextInt(200));
					snow.SetY(r.nextInt((int)GetHeight()-50));
				}
				else if(snow.GetX()>(GetWidth()+snow.GetWidth()+200))
				{
					snow.SetX(-snow.GetWidth() - r.nextInt(200));
					snow.SetY(r.nextInt((int)GetHeight()-50));
				}

				// The velocity is the negated offset change times width^1.3 times parrellaxSpeed,
				// so wider flakes shift more. For example, a change of 0.01, width 20
				// (20^1.3≈49.1) and parrellaxSpeed 10 give about -4.9, which is then clamped to
				// ±25.
				float screenAccel = data.GetXOffset()-lastXOffset;
					if(Math.abs(screenAccel)>0.001)
					{
						float vx = -screenAccel*((float)Math.pow(snow.GetWidth(),1.3)*parrellaxSpeed);
						
						if(vx>25)
							vx = 25;
						else if(vx < -25)
							vx=-25;
							// This call runs after the clamp in every case, whichever branch was
							// taken.
							snow.SetVX(vx*snowSpeed);
					}
					else
					{
						// A positive velocity halves each frame until it is at most 0.25, then
						// becomes 0. A negative velocity fails the first test and drops straight
						// to 0.
						if(snow.GetVX() > 0.25)
							snow.SetVX(snow.GetVX()/2);
						else
							snow.SetVX(0);
					}
					
					if(snow.GetVisible())
					{
						float rotationFactor = meta.rotationDir * meta.rotationSpeed;
						snow.SetRotation(snow.GetRotation()+rotationFactor);
					}
				
			}
		}
		
		// The offset is stored only after the loop, so every flake sees the same change this
		// frame.
		lastXOffset = data.GetXOffset();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		Log.d("pref change in snow",key);
		if(key.equalsIgnoreCase("SnowFlakeCount"))
		{
			// The count is stored as a string preference. A non-numeric value makes parseInt
			// throw, and an unchanged count skips the rebuild.
			int newFlakeCount = Integer.parseInt(sharedPreferences.getString(key,String.valueOf(defaultCount)));
			if(newFlakeCount!=flakeCount)
			{
				flakeCount=newFlakeCount;
				Initialize();
			}
		}
		else if(key.equalsIgnoreCase("snowspeed"))
		{
			snowSpeed = Float.parseFloat(sharedPreferences.getString(key,String.valueOf(defaultSnowSpeed)));
			Log.d("snow speed","speed="+snowSpeed);
			
			for(int i=0;i<flakes.length;i++)
			{
				// This replaces the random 10..16 fall speeds with snowSpeed×width/3. With speed
				// 1.25 and width 24 the result is 10.
				flakes[i].SetVY(snowSpeed*(flakes[i].GetWidth()/3));
			}
		}
		else if(key.equalsIgnoreCase("SnowDrift"))
		{
			if(sharedPreferences.getBoolean(key, false))
				snowDrift = 1;
			else
				snowDrift = -1f;
		}
	}
}
