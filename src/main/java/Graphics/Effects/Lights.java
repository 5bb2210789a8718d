/*
 * Surrounds the layer with blinking lights along the top edge and down the right and left edges.
 * Each Light supplies an off/on bitmap pair, which CreateLights turns into a two-frame animation.
 * Every HoldTime updates, UpdatePattern picks two random animations from the first
 * lightsToUseCount entries and gives them to even- and odd-indexed sprites in turn. Preferences
 * change the blink time and whether more than the first light image is used.
 */
package Graphics.Effects;

import Graphics.Framework.AnimationFrame;
import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Lights extends Layer implements SharedPreferences.OnSharedPreferenceChangeListener{
	Sprite composite;
	/**
	 * Has one entry per Light, in the same order. The preference handler changes the frame
	 * durations in place.
	 */
	List<List<AnimationFrame>> lights = new ArrayList<List<AnimationFrame>>();
	private final float lightscale = 0.6f;
	private float topOffset = 30f;
	
	private final float lightpad = 0f;
	
	
	private final Random r = new Random();
	
	private int cycleTime=0;
	private int defaultCylceTime=0;
	private int HoldTime = 200;
	
	/**
	 * This is the exclusive upper bound for the random pick in CreateLightPattern. It must be
	 * between 1 and lights.size().
	 */
	private int lightsToUseCount = 1;
	/**
	 * Counts the Update calls since the last pattern change. Because it starts at 1, the pattern
	 * changes on the 200th update and on every 200th update after that.
	 */
	int counter = 1;
	
	private Light[] lightImages;
	
	/***
	 * 
	 * 
	 *   lightImages - the off/on image pairs the pattern is picked from
	 * 
	 * @param id
	 * @param cycleTime
	 * @param lightImages
	 */
	public Lights(String id,int cycleTime,Light[] lightImages) {
		super(id);
		
		this.defaultCylceTime = cycleTime;
		this.cycleTime = cycleTime;
		this.lightImages = lightImages;
		this.lightsToUseCount = lightImages.length;
		
			
		CreateLights();
		
	}
	
	public Lights(String id,int cycleTime,Light[] lightImages,float screenWidth) {
		super(id);
		
		this.defaultCylceTime = cycleTime;
		this.cycleTime = cycleTime;
		this.lightImages = lightImages;
		this.lightsToUseCount = lightImages.length;
		
		// The top margin scales from a 480 px reference width, so a 720 px screen gives 45.
		topOffset = (screenWidth/480)*30;
	
		CreateLights();
	}
	
	public Lights(String id,int cycleTime,Light[] lightImages,int lightsToUseCount,float screenWidth) {
		super(id);
		
		this.defaultCylceTime = cycleTime;
		this.cycleTime = cycleTime;
		this.lightImages = lightImages;
		this.lightsToUseCount = lightsToUseCount;
		
		topOffset = (screenWidth/480)*30;
		
		CreateLights();
	}
	
	/**
	 * Appends one animation per Light. Each constructor calls it once.
	 */
	private void CreateLights() {
		for(int i = 0 ; i < lightImages.length ; i++)
		{
			List<AnimationFrame> list = new ArrayList<AnimationFrame>();
			list.add(new AnimationFrame(lightImages[i].off, cycleTime));   // 0 
			list.add(new AnimationFrame(lightImages[i].on, cycleTime));    // 1
			
			lights.add(list);
		}
	}

	@Override
	public void Initialize() {
		// Light spacing comes from the first off image: a 50 px image gives 30 px. With height 800
		// and width 480, vertCount is about 25.7 and horzCount 15, so the loops add 15 top, 27
		// right and 26 left lights.
		float lightSize = (lights.get(0).get(0).image.getWidth()*lightscale)+lightpad;
		
		float vertCount = (GetHeight()/lightSize)-1;
		float horzCount = (GetWidth()/lightSize)-1;
		
		Log.d("lights","width"+GetWidth()+" "+horzCount);
		
		for(int i=0;i<horzCount;i++)
		{
			Sprite light = new Sprite(lights.get(0),"light"+i);
			light.SetScale(lightscale, lightscale);
			light.SetZIndex(1);
			light.SetX((i*(light.GetWidth()+lightpad))+10);
			light.SetY(topOffset-4);
			light.loopAnimation=true;
			
			AddRenderable(light);
		}
		
		// The right column is rotated 90 degrees and gets one more light than the left column.
		for(int i=0;i<vertCount+1;i++)
		{
			Sprite light = new Sprite(lights.get(0),"light"+i);
			light.SetScale(lightscale, lightscale);
			light.SetZIndex(1);
			light.SetX(GetWidth()-light.GetWidth()+10);
			light.SetRotation(90);
			light.SetY(i*(light.GetWidth()+lightpad)+topOffset);
			light.loopAnimation=true;
			
			AddRenderable(light);
		}
		
		for(int i=0;i<vertCount;i++)
		{
			Sprite light = new Sprite(lights.get(0),"light"+i);
			light.SetScale(lightscale, lightscale);
			light.SetZIndex(1);
			light.SetX(-10);
			light.SetRotation(-90);
			light.SetY(i*(light.GetWidth()+lightpad)+topOffset);
			light.loopAnimation=true;
			
			AddRenderable(light);
		}
		
		// This sets the first random pattern on the sprites just added.
		UpdatePattern();
	}
	
	/**
	 * The two picks are independent, so both groups can get the same light.
	 */
	private List<List<AnimationFrame>> CreateLightPattern()
	{
		List<List<AnimationFrame>> doublePattern = new ArrayList<List<AnimationFrame>>();
		
		doublePattern.add(lights.get(r.nextInt(lightsToUseCount))); 
		doublePattern.add(lights.get(r.nextInt(lightsToUseCount)));
		
		return doublePattern;
	}
	
	private void UpdatePattern()
	{
		// With a cycle time of 0, every sprite shows frame 1, the on image. Otherwise even sprites
		// start on frame 0 and odd ones on frame 1, so neighbours blink out of step.
		int offset = cycleTime==0?0:-1;
		
		List<List<AnimationFrame>> doubles = CreateLightPattern();
		// Every renderable is cast to Sprite. The index follows insertion order: the top row
		// first, then the right column, then the left.
		for(int i=0;i<GetRenderables().size();i++)
		{
			Sprite s= (Sprite)GetRenderables().get(i);
			if(i%2==0)
			{
				s.SetAnimation(doubles.get(0));
				s.GotoFrame(offset+1);
			}
			else
			{
				s.SetAnimation(doubles.get(1));
				s.GotoFrame(1);
			}
		}
	}

	@Override
	public void Update(float time,InputData data) {
		super.Update(time,data);
		
		if(counter==HoldTime)
		{
			UpdatePattern();
			counter=0;
		}
		
		counter++;
	}
	 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		// Either key rereads both preferences. With ColorLights off, only the first light image is
		// used. A non-numeric LightCycleTime makes parseInt throw.
		if(key.equalsIgnoreCase("LightCycleTime") || key.equalsIgnoreCase("ColorLights"))
		{
			boolean colorLights = sharedPreferences.getBoolean("ColorLights", false);
			lightsToUseCount = colorLights?lights.size():1;
			
			cycleTime = Integer.parseInt(sharedPreferences.getString("LightCycleTime", String.valueOf(defaultCylceTime)));
		
			
			for(int i=0;i< lights.size(); i++)
			{
				// Both frames of every light get the new duration before the pattern is reapplied.
				lights.get(i).get(0).duration = cycleTime;
				lights.get(i).get(1).duration = cycleTime;
			}
			UpdatePattern();
		}
	}
	
}
