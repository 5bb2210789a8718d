package Graphics.Effects;

import android.graphics.Bitmap;

/**
 * One light of the Lights border: the image shown while it is off and the one while it is on.
 */
public class Light {
	public Bitmap off;
	public Bitmap on;

	public Light(Bitmap off, Bitmap on) {
		this.off = off;
		this.on = on;
	}
}
