package Graphics.Framework;

import android.graphics.Bitmap;

/**
 * This class represents a single frame of an animation in the framework
 * 
 */
public class AnimationFrame { 
	/** Image to draw when this frame is shown */
	public Bitmap image;

	/** The time in milliseconds that this frame is shown */
	public int duration;

	/**
	 * Keeps the given bitmap reference. StarTwinkle uses a duration of 0.
	 */
	public AnimationFrame(Bitmap frameImage, int msDuration) {
		image = frameImage;
		duration = msDuration;
	}
}
