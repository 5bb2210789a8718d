package Graphics.Framework;

import android.content.Intent;

/**
 * Lets layers start an activity from a tap without holding the service.
 */
public interface IWallpaperUtility {
	/**
	 * This launches the given intent, typically as a result of a tap event
	 * 
	 * @param intent
	 */
	public void StartActivity( Intent intent);
}
