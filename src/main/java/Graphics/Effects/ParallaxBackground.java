package Graphics.Effects;

import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

/**
 * Background whose sprites scroll with the home screen, each at its own speed. It shows the
 * landscape set when the layer is wider than tall, and the portrait set otherwise.
 */
public class ParallaxBackground extends Layer {

	private final Sprite[] portrait;
	private final Sprite[] landscape;
	private final float[] speeds;
	private final float[] offsets;
	/**
	 * The set chosen by Initialize. speeds and offsets are indexed in parallel with it.
	 */
	private Sprite[] shown;

	public ParallaxBackground(String id, Sprite[] portrait, Sprite[] landscape, float[] speeds, float[] offsets) {
		super(id);
		this.portrait = portrait;
		this.landscape = landscape;
		this.speeds = speeds;
		this.offsets = offsets;
	}

	@Override
	public void Initialize() {
		Clear();
		shown = GetWidth() > GetHeight() ? landscape : portrait;
		// Equal z values keep array order, so the first sprite is drawn first.
		for (int i = 0; i < shown.length; i++)
			AddRenderable(shown[i]);
	}

	@Override
	public void Update(float frameTime, InputData data) {
		// A speed of 0.5 moves a sprite half as far as the home screen scrolls.
		for (int i = 0; i < shown.length; i++)
			shown[i].SetX(offsets[i] + data.GetXPixelOffset() * speeds[i]);
		super.Update(frameTime, data);
	}
}
