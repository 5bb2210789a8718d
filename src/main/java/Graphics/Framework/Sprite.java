package Graphics.Framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a frame list that must contain at least one frame, plus a scale/rotate/translate matrix
 * that Update rebuilds only when a setter has flagged a change.
 */
public class Sprite extends Renderable {

	private AnimationFrame currFrame;
	private List<AnimationFrame> animation;
	private Matrix transform;
	private boolean done;
	private int currFrameIndex,fpsCounter;
	public boolean loopAnimation;
	private boolean pause;
	private Paint paint;
	private float xscale, yscale; 
	private float rotation;
	private boolean scalePivotCenter;
	private boolean updateRequested;
	private float rotationPivotX, rotationPivotY;
	private boolean rotationPivotSet;
	private final String id;
	
	public Sprite(List<AnimationFrame> animation,String id)
	{
		super(id);
		this.xscale = this.yscale = 1f;
		this.loopAnimation = false;
		this.fpsCounter = 0;
		// An empty list throws here, so every sprite needs at least one frame.
		currFrame = animation.get(0);
		this.animation = animation;
		this.transform = new Matrix();
		this.done = this.pause = this.scalePivotCenter = false;
		this.updateRequested = true;
		this.rotationPivotSet = false;
		this.id = id;
		paint = new Paint();
		paint.setAlpha(255);
	}

	static public Sprite CreateSprite(String id, AnimationFrame[] frames)
	{
		List<AnimationFrame> image = new ArrayList<AnimationFrame>();
		for(int i=0;i<frames.length;i++)
		{
			image.add(frames[i]);
		}
		return new Sprite(image,id);
	}
	
	static public Sprite CreateSprite(String id, Bitmap firstFrame)
	{
		List<AnimationFrame> image = new ArrayList<AnimationFrame>();
		image.add(new AnimationFrame(firstFrame,0));
		return new Sprite(image,id);
	}
	
	
	static public Sprite CreateSprite(String id, Bitmap firstFrame, float x,float y)
	{
		Sprite s = Sprite.CreateSprite(id, firstFrame);
		s.SetX(x);
		s.SetY(y);
		return s;
	}

	public void Stop()
	{
		pause = true;
	}
	
	public void Play()
	{
		pause = false;
	}
	
	@Override
	public String GetId() {
		return id;
	}

	public void SetAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}
	
	public int GetAlpha()
	{
		return paint.getAlpha();
	}
	
	
	public void SetRotation(float rotation)
	{
		this.rotation = rotation;
		this.updateRequested = true;
	}
	public float GetRotation()
	{
		return rotation;
	}

	
	public void SetScale(float xscale, float yscale)
	{
		this.xscale = xscale;
		this.yscale = yscale;
		scalePivotCenter = false;
		updateRequested = true;
	}
	public void SetScale(float xscale, float yscale, boolean pivotCenter)
	{
		this.xscale = xscale;
		this.yscale = yscale;
		scalePivotCenter = pivotCenter;
		updateRequested = true;
	}
	public float GetXScale()
	{
		return xscale;
	}
	public float GetYScale()
	{
		return yscale;
	}
	
	public void SetRotationPivotPoint(float x, float y)
	{
		rotationPivotX = x;
		rotationPivotY = y;
		rotationPivotSet = true;
		updateRequested = true;
	}
	
	/**
	 * The absolute value keeps the size positive when a negative scale mirrors the image.
	 */
	public float GetHeight()
	{
		return currFrame.image.getHeight() * Math.abs(yscale);
	}
	public float GetWidth()
	{
		return currFrame.image.getWidth() * Math.abs(xscale);
	}
	
	public boolean FinishedPlaying()
	{
		// True once the last frame is current.
		return currFrameIndex == animation.size()-1;
	}
	
	public void RestartAndPlay()
	{
		// A non-looping animation that has played out starts again too.
		done = false;
		GotoFrame(0);
		Play();
		SetVisible(true);
	}

	@Override
	public void Update(float frameTime, InputData data) {

		if(IsEnabled())
		{
			//update our current position
			if(vx != 0 || vy != 0)
			{
				// Velocity is scaled by frameTime times 10, so vx 2 over frameTime 0.5 moves the
				// sprite 10 units.
				this.SetX(this.GetX()+this.GetVX()*frameTime*10);
				this.SetY(this.GetY()+this.GetVY()*frameTime*10);
			}
			
			//because scaling and rotation are expensive operations, only do them when 
			//explicity requested by users.
			if(updateRequested)
			{
				//scale any images if we need to.
				if(scalePivotCenter)
				{
					//set this in the transform matrix
					transform.setScale(xscale,yscale,currFrame.image.getWidth()/2, currFrame.image.getHeight()/2);
				}
				else
				{
					transform.setScale(xscale, yscale, 0, 0);
				}
				// Rotation is applied after scaling, so the default pivot is half of the scaled
				// size.
				if(!rotationPivotSet)
				{ 
					transform.postRotate(rotation, GetWidth()/2, GetHeight()/2);			
				}
				else
				{
					transform.postRotate(rotation,rotationPivotX/xscale,rotationPivotY/yscale);
				}
				// Translation comes last so that scaling and rotation happen around the sprite's
				// own origin before it is moved to its position.
				transform.postTranslate(GetX(), GetY());
				updateRequested = false;
			}
			
			// keep animating while the current frame has a duration and playback is active
			if(!done && currFrame.duration != 0 && !pause) 
			{
				UpdateFrame(frameTime);
			}
		}
	}
	
	public void GotoFrame(int index)
	{
		currFrameIndex = index;
		currFrame = animation.get(currFrameIndex);
		fpsCounter = 0;
	}
	
	public List<AnimationFrame> GetAnimation()
	{
	  return animation;	
	}
	
	public AnimationFrame GetCurrentFrame()
	{
		return currFrame;
	}
	
	public int GetCurrentFrameIndex()
	{
		return currFrameIndex;
	}
	
	public void SetAnimation(List<AnimationFrame> frames)
	{
		animation = frames;
		done = false;
		GotoFrame(0);
		updateRequested = true;
	}
	
	@Override
	public void SetX(float x)
	{
		this.x = x;
		this.updateRequested = true;
	}
	
	@Override
	public void SetY(float y)
	{
		this.y = y;
		this.updateRequested = true;
	}
	
	public void SetVX(float x)
	{
		super.SetVX(x);
		this.updateRequested = true;
	}
	public void SetVY(float y)
	{
		super.SetVY(y);
		this.updateRequested = true;
	}
	
	//make sure we need to update the frame first by checking the frame duration.
	//make note of the calling thread's running frame count.
	//if the frame count is past the current frame's duration, update the current 
	//frame counter and check the animation cycle to see when we need to loop.
	private void UpdateFrame(float frameTime) 
	{
		// fpsCounter counts Update calls, not time, so a frame of duration 3 stays current for
		// about four updates.
		if(fpsCounter > currFrame.duration)
		{
			currFrameIndex++;
			fpsCounter = 0;
			if(currFrameIndex >= animation.size())
			{
				// A non-looping animation stops on its last frame without advancing the counter.
				if(!loopAnimation) { currFrameIndex--; done = true; return; }
				currFrameIndex = 0;
			}
			currFrame = animation.get(currFrameIndex);  //update our current frame
		}
		fpsCounter++;
	}
	

	@Override
	public void SetWidth(float width)
	{
		//get ratio of desired width to actual width
		xscale = width/currFrame.image.getWidth();
		updateRequested = true;
	}
	
	@Override
	public void SetHeight(float height)
	{
		yscale = height/currFrame.image.getHeight();
		updateRequested = true;
	}
	

	
	//use Filter to specify whether to use filtering when blitting this texture.
	public void Filter(boolean filter)
	{
		paint.setFilterBitmap(filter);
	}
	
	// destroy this sprite.  Sprite is now unusable.
	public void Destroy()
	{
		for(int i=0;i<animation.size();i++)
		{
			// Recycles every frame's bitmap, including any shared with other sprites, and drawing
			// a recycled bitmap fails.
			animation.get(i).image.recycle();
		}
		animation.clear();
		SetVisible(false);
	}



	@Override
	public void Draw(Canvas canvas) {
		// Draws with the matrix from the last Update, so changes made since then show only after
		// the next Update.
		if(GetVisible() && IsEnabled())
			canvas.drawBitmap(currFrame.image,transform,paint);
	}

	@Override
	public void Draw(Canvas canvas, Renderable parent) 
	{
		Draw(canvas);
	}
}
