package Graphics.Framework;

import android.graphics.Canvas;

/**
 * Base of everything that is updated and drawn each frame: a position, a velocity, a size that its
 * owner sets, a z index for ordering inside a Layer and visible/enabled flags.
 */
public abstract class Renderable {

	private final String id;
	/**
	 * Subclasses such as Sprite read and write these directly.
	 */
	protected float x, y, vx, vy;
	private float width, height;
	private int zIndex;
	private boolean visible = true;
	private boolean enabled = true;

	public Renderable(String id) {
		this.id = id;
	}

	public String GetId() {
		return id;
	}

	public float GetX() {
		return x;
	}

	public void SetX(float x) {
		this.x = x;
	}

	public float GetY() {
		return y;
	}

	public void SetY(float y) {
		this.y = y;
	}

	public float GetVX() {
		return vx;
	}

	public void SetVX(float vx) {
		this.vx = vx;
	}

	public float GetVY() {
		return vy;
	}

	public void SetVY(float vy) {
		this.vy = vy;
	}

	public float GetWidth() {
		return width;
	}

	public void SetWidth(float width) {
		this.width = width;
	}

	public float GetHeight() {
		return height;
	}

	public void SetHeight(float height) {
		this.height = height;
	}

	/**
	 * Read by Layer.AddRenderable only, so a change after adding does not reorder the layer.
	 */
	public int GetZIndex() {
		return zIndex;
	}

	public void SetZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public boolean GetVisible() {
		return visible;
	}

	public void SetVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean IsEnabled() {
		return enabled;
	}

	public void Enable(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Called once the entity has its size, before the first Update. Does nothing by default.
	 */
	public void Initialize() {
	}

	public abstract void Update(float frameTime, InputData data);

	public abstract void Draw(Canvas c);

	public abstract void Draw(Canvas c, Renderable parent);
}
