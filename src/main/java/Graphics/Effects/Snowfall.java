/*
 * Animates a snowfall layer from one low-res and one high-res flake bitmap. Initialize makes about
 * 9 in 11 flakes low-res, scales each at random, sets its fall speed from its width and keeps
 * per-flake state at the same index in flakes and metadata. Update recycles flakes that leave the
 * area, applies parallax when the input x offset changes, and otherwise gives visible flakes a
 * random sideways wobble and rotation. Initialize and Update both lock r around the arrays, and
 * preference changes rebuild the flakes, recompute fall speeds or set the drift sign.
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

public class Snowfall extends Layer implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Within this class, this nested type takes the place of the package-level FlakeState. Here vx
	 * is the flake's current wobble velocity before it is multiplied by snowSpeed.
	 */
	class FlakeState {
		float rotationDir = 0f;
		float rotationSpeed = 0f;
		float vx=0;
	}
	
	Sprite[] flakes;
	FlakeState[] metadata;
	private int flakeCount = 0;
	private int defaultCount = 120;
	float snowSpeed = 1.25f;
	float defaultSnowSpeed = 1.25f;
	Random r = new Random();
	
	float parrellaxSpeed = 0;
	float snowDrift = -1f;
	
	private float lastXOffset = 0.5f;
	
	List<AnimationFrame> highResSnow = new ArrayList<AnimationFrame>();
	List<AnimationFrame> lowResSnow = new ArrayList<AnimationFrame>();
	
	
	/**
	 * This is 1 unless the screen-width constructor sets it to screenWidth/480; for example, 720
	 * gives 1.5.
	 */
	private float scaleFactor=1f;
	
	
	public Snowfall(String id,int initialFlakeCount,float snowSpeed,float parrellaxSpeed,Bitmap lowResflakeFile,Bitmap highResflakeFile,boolean drift) {
		super(id);
		this.flakeCount = initialFlakeCount;
		defaultCount = initialFlakeCount;
		
		SetFlakeImages(lowResflakeFile,highResflakeFile);
		defaultSnowSpeed = snowSpeed;
		this.snowSpeed = snowSpeed;
		this.parrellaxSpeed = parrellaxSpeed;
		 
		if(drift)
			snowDrift=1f;
	}
	
	public Snowfall(String id,int initialFlakeCount,float snowSpeed,float parrellaxSpeed,Bitmap lowResflakeFile,Bitmap highResflakeFile,boolean drift,float screenWidth) {
		super(id);
		this.scaleFactor = screenWidth/480;
		this.flakeCount = initialFlakeCount;
		defaultCount = initialFlakeCount;
		
		SetFlakeImages(lowResflakeFile,highResflakeFile);
		defaultSnowSpeed = snowSpeed;
		this.snowSpeed = snowSpeed;
		this.parrellaxSpeed = parrellaxSpeed;
		 
		if(drift)
			snowDrift=1f;
	}
	
	/**
	 * Each call appends another frame to each list rather than replacing the existing ones.
	 */
	public void SetFlakeImages(Bitmap lowResflakeFile,Bitmap highResflakeFile){
			lowResSnow.add(new AnimationFrame(lowResflakeFile,0)); 
			highResSnow.add(new AnimationFrame(highResflakeFile,0));
	}
	
	@Override
	public void Initialize() {
		Clear();
		synchronized (r) {
			flakes = new Sprite[flakeCount];
			metadata = new FlakeState[flakeCount];
			
			for(int i=0;i<flakeCount;i++)
			{	
				// nextInt(11) returns 0..10, and 9 of those 11 values pick the low-res image.
				boolean lowRes = r.nextInt(11)>1;
				Sprite fl = new Sprite(lowRes?lowResSnow:highResSnow,"flake");
				fl.SetY(r.nextInt((int)GetHeight()+10)-20);
				
					float scale;
					if(lowRes)
						scale = ((r.nextInt(70)+30f)/60f);       //.5 to 1.65
					else
						scale = (.4f)+(r.nextInt(80)/100f);	// .4 to 1.2
							
					scale*=scaleFactor;
					
					fl.SetScale(scale, scale);
					
					fl.Filter(true);
					// Fall speed is proportional to width, so wider flakes fall faster: width 24
					// at speed 1.25 gives 10.
					fl.SetVY(snowSpeed*(fl.GetWidth()/3));
				
				float xPos = r.nextInt((int)GetWidth()+10)-10;
				
				fl.SetX(xPos);
				
				// The starting sideways speed falls in [0, snowSpeed).
				fl.SetVX(snowSpeed*r.nextFloat());
				
				AddRenderable(fl);
				
				flakes[i]=fl;
				
				FlakeState st = new FlakeState();
				
				if(!lowRes){
					// The direction is -1, 0 or 1, and it is 0 half the time. Low-res flakes keep
					// 0 and never rotate.
					st.rotationDir = r.nextInt(2)-r.nextInt(2);
					st.rotationSpeed = r.nextFloat() *4; 
				}
				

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
				
					if(snow.GetY()>GetHeight())
					{
						snow.SetY(-r.nextInt(100));
						float x = r.nextInt((int)(GetWidth()+50))-50;
						snow.SetX(x);
					}
					
				FlakeState meta = metadata[i];
				
				// The result is the same for every flake in a frame.
				float screenAccel = data.GetXOffset()-lastXOffset;
				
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

					// Parallax uses the same clamped width^1.3 rule as FluffyFall. Frames that
					// take this branch skip the wobble and the rotation.
					if(Math.abs(screenAccel)>0.001)
					{
						float vx = -screenAccel*((float)Math.pow(snow.GetWidth(),1.3)*parrellaxSpeed);
						
						if(vx>25)
							vx = 25;
						else if(vx < -25)
							vx=-25;
						
						snow.SetVX(vx*snowSpeed);
					}
					else if(snow.GetVisible())
					{
						
						// About once in 40 frames a flake picks a new wobble. A fast leftward
						// flake gets [-2,0)+snowDrift, which is -1..1 with drift on and -3..-1
						// with it off. A slow flake gets a value between -2 and 2.
						if(r.nextInt(40)==0)
						{
							if(snow.GetVX()>1.5)
								meta.vx=(r.nextFloat()*2)+1;  //1 to 3
							else if(snow.GetVX()<-1.5)
								meta.vx=(r.nextFloat()*(-2))+snowDrift;
							else
								meta.vx=(r.nextFloat()*2)-(r.nextFloat()*2);
					
							// Only on the frame of a new pick is the velocity scaled by width/25.
							// A 50 px flake briefly moves twice as fast as its steady
							// snowSpeed×meta.vx.
							snow.SetVX(snowSpeed*meta.vx*snow.GetWidth()/25);
						}
						else 
							snow.SetVX(snowSpeed*meta.vx);
						
						float rotationFactor = meta.rotationDir * meta.rotationSpeed;
						snow.SetRotation(snow.GetRotation()+rotationFactor);
					}
				
			}
		}
		
		// The offset is stored after the loop, so every flake sees the same change.
		lastXOffset = data.GetXOffset();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		Log.d("pref change in snow",key);
		if(key.equalsIgnoreCase("SnowFlakeCount"))
		{
			// A non-numeric count makes parseInt throw, and an unchanged count skips the rebuild.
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
				// This uses the same width/3 rule as Initialize, so speeds stay consistent after
				// the change.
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
