package Graphics.Framework;

/**
 * This is implemented by the wrapper around the Livewallpaper service
 * 
 */
public interface IContentCreator {

	/**
	 * Called to Initialize the WallpaperService rendering engine. Called from onSurfaceChanged in the WallpaperService Engine 
	 * 
	 * @param  width  The width in pixels
	 * @param  height The device height in pixels.
	 * @param  contextId The unique ID of the engine instance that is being initialized. 
	 * @param  landscapeDevice True if the device is type that is landscape by default
	 * @return Layer  Its recommended that the top level layer is a single renderable entity so that nested child layers can be built up.
	 */
	public Layer Init(int width, int height, String contextId, boolean landscapeDevice);
	/**
	 * This is called when a WallpaperService engine is destroyed or replaced by a new one. 
	 * 
	 * @param contextId This is the id passed to the Init method.
	 */	
	public void Destroy(String contextId);
}
