package Graphics.Framework;

/**
 * The home screen offsets that the engine stores from onOffsetsChanged and passes to every layer
 * on each frame.
 */
public class InputData {

	/**
	 * 0 at the leftmost home screen, 1 at the rightmost. Starts at the centre, as the snow layers'
	 * last offset does.
	 */
	private float xOffset = 0.5f;
	private int xPixelOffset;

	public float GetXOffset() {
		return xOffset;
	}

	public void SetXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	/**
	 * How far the wallpaper is scrolled in pixels: 0 or below, e.g. -480 at the rightmost of two
	 * screens 480 wide.
	 */
	public int GetXPixelOffset() {
		return xPixelOffset;
	}

	public void SetXPixelOffset(int xPixelOffset) {
		this.xPixelOffset = xPixelOffset;
	}
}
