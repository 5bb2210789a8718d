/*
 * Animates a layer of star sprites that grow and shrink, hide for a random number of updates once
 * they shrink too far, and sometimes come back elsewhere. Initialize builds one Sprite and one
 * StarMeta per star, and Update pairs them by list index. With parallax on, each star's x is its
 * stored base x shifted by the input x offset. A StarCount preference change rebuilds every star
 * through Initialize.
 */
package Graphics.Effects;

import Graphics.Framework.AnimationFrame;
import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StarTwinkle extends Layer implements SharedPreferences.OnSharedPreferenceChangeListener {

	Random r = new Random();
	List<StarMeta> starmeta = new ArrayList<StarMeta>();
	private int starCount = 0;
	int defaultStarCount = 0;
	float starsWidthBoundingbox = 0, starsHeightBoundingBox = 0;
	List<AnimationFrame> star = new ArrayList<AnimationFrame>();
	private float sizeChangeVelocity =0.1f;
	private boolean parrallax;

	public StarTwinkle(String id, int starCount, Bitmap[] starImages, float widthBoundingBox, float heightBoundingBox, boolean parrallax) {
		super(id);
		this.defaultStarCount  = starCount;
		this.starCount = starCount;
		this.starsWidthBoundingbox = widthBoundingBox;
		this.starsHeightBoundingBox = heightBoundingBox;
		this.parrallax = parrallax;
		SetStarImage(starImages);
	}
	
	public StarTwinkle(String id, int starCount, Bitmap[] starImages, float widthBoundingBox, float heightBoundingBox, boolean parrallax, float speed) {
		super(id);
		this.defaultStarCount  = starCount;
		this.starCount = starCount;
		this.starsWidthBoundingbox = widthBoundingBox;
		this.starsHeightBoundingBox = heightBoundingBox;
		this.parrallax = parrallax;
		this.sizeChangeVelocity = speed;
		SetStarImage(starImages);
	}
	
	/**
	 * Each bitmap becomes a zero-duration frame; Initialize picks one at random per star, so at
	 * least one image is needed.
	 */
	public void SetStarImage( Bitmap[] starImages){
		star.clear();
		for (int i = 0; i < starImages.length; i++)
			star.add(new AnimationFrame(starImages[i], 0));
	}

	@Override
	public void Initialize() {
		if (starsWidthBoundingbox <= 0)
			starsWidthBoundingbox = 480;
		if (starsHeightBoundingBox <= 0)
			starsHeightBoundingBox = 800;
		
		// Clear the entity list if we are calling initialize again
		Clear();
		starmeta.clear();
		for (int i = 0; i < starCount; i++) {
			Sprite starSprite = new Sprite(star, "star");
			// With the default 480 width, x runs from -120 up to 359.
			float x = r.nextInt((int) starsWidthBoundingbox) - (starsWidthBoundingbox /4) ;
			float y = r.nextInt((int) starsHeightBoundingBox);
			starSprite.SetX(x);
			starSprite.SetY(y);
			starSprite.GotoFrame(r.nextInt(star.size()));
			starSprite.Filter(true);
			
			// Five of the ten outcomes start a star at scale 0.04.
			if(r.nextInt(10) > 4 )
				starSprite.SetScale(0.04f, 0.04f);
			
			AddRenderable(starSprite);
			// Max scale falls between 0.5 and 3.0, and a direction of 1 makes every star grow
			// first.
			StarMeta meta =  new StarMeta(1, r.nextFloat() * 2.5f + 0.5f, x) ;
			starmeta.add(meta);
		}
	}

	@Override
	public void Update(float frameTime, InputData data) {
		super.Update(frameTime, data);
	
		float xshift = 0;
		
		if( parrallax){
			float xOffsex = (data.GetXOffset() - 0.5f) * 2;
			
			float centerPoint =  (GetWidth() - starsWidthBoundingbox) / 2;  // X offset of center point
			float xTransform =  (starsWidthBoundingbox - GetWidth()) /  2;
			// Example with a 960 bounding width on a 480 surface: offset 0.5 gives xOffsex 0 and a
			// shift of 240, offset 0 gives 0, and offset 1 gives 480.
			xshift =  (starsWidthBoundingbox / 2) + centerPoint + xOffsex * xTransform;
		}
		
		for (int i = 0; i < GetRenderables().size(); i++) {
			Sprite star = (Sprite) GetRenderables().get(i);
			StarMeta meta = starmeta.get(i);
			
			if( parrallax)
				star.SetX(meta.x + -1 * xshift);
			
			// A star is visible only while its x lies from -20 to the layer width.
			star.SetVisible( !(star.GetX() > GetWidth() ) && !(star.GetX() < -20 ));
			if ( meta.hidden )
			{
				// The countdown is per Update call, not per second, so hide time depends on frame
				// rate.
				meta.hideTime--;
				if ( meta.hideTime == 0 )
					meta.hidden = false;
				else
					continue;
			}
			
			
			// Example: scale 0.1 shrinking at 0.1 gives 0.0, below 0.05, so the star hides for 25
			// to 74 updates and then grows.
			float scale = star.GetYScale() + meta.scaleDir*sizeChangeVelocity;
			
			if(  scale < 0.05)
			{
				meta.hidden = true;
				meta.scaleDir = 1;
				meta.hideTime = r.nextInt(50) + 25;
				// One time in four the hidden star moves to a new random spot.
				if ( r.nextInt(4) == 0 ){
					float x = r.nextInt((int) starsWidthBoundingbox) - (starsWidthBoundingbox /4) ;
					meta.x = x;
					star.SetY( r.nextInt((int) starsHeightBoundingBox));
				}
			}else if ( scale > meta.maxScale )
				meta.scaleDir = -1;
			
			star.SetScale(scale, scale, true);
			
			
		}
	}

	class StarMeta {
		float scaleDir = -1;
		float maxScale = 1f;
		float hideTime = 0;
		float x = 0;
		boolean hidden = false ;
		
		StarMeta(float scaleDir, float maxScale, float x) {
			this.scaleDir = scaleDir;
			this.maxScale = maxScale;
			this.x = x;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if( key.equalsIgnoreCase("StarCount"))
		{
			// The count is stored as a string and parsed, and only a changed count rebuilds the
			// stars.
			int count = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(defaultStarCount)));
			if( count != starCount ){
				starCount = count;
				Initialize();
			}
		}
	}
}
