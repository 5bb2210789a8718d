/*
 * Measures drawing rate by counting Draw calls. Whenever a second or more has passed, it snapshots
 * the count and the elapsed milliseconds, computes fps and restarts the window. It then draws the
 * last snapshot in cyan.
 */
package Graphics.Effects;

import Graphics.Framework.Layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class FrameRateCounter extends Layer {

	private int counter = 0;
	private float fps = 0f;
	Paint paint = new Paint();
	private long lastTime;
	private String id;
	
	private long freezTime;
	private long freezeCounter;
	
	public FrameRateCounter(String name) {
		super(name);
		this.id = name;
		paint.setColor(Color.CYAN);
		paint.setStrokeWidth(16);
		paint.setTextSize(28);
		
		lastTime = System.currentTimeMillis();
	}
	
	private long t = 0;
	
	@Override
	public void Draw(Canvas c) {
		super.Draw(c);
		
		if(!IsEnabled())
			return;
		
		
		counter++;
		
		long timeDiff = System.currentTimeMillis()-lastTime;
		
		if(timeDiff>=1000)
		{
			freezTime = timeDiff;
			freezeCounter = counter;
			// For example, 62 frames over 1033 ms gives about 60.0 fps.
			fps = counter / (timeDiff/1000f);
			
			counter = 0;
			lastTime = System.currentTimeMillis();
			
		}
		
		// The text shows the frame count and the window length in ms, not the fps value.
		c.drawText(String.valueOf(freezeCounter) +" "+String.valueOf(freezTime), 50, 100, paint);

	}  

}
