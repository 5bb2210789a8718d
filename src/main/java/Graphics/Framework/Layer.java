package Graphics.Framework;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that contains a list of Renderable entities 
 * 
 */
public class Layer extends Renderable {

	/**
	 * Kept sorted by ascending z index. AddRenderable is the only insert that keeps this order.
	 */
	protected final List<Renderable> renderables = new ArrayList<Renderable>();

	public Layer(String id) {
		super(id);
	}
	
	/**
	 * A delegate for tap event, passed on to all child layers. This can be overridden in the main root layer to handle taps 
	 * 
	 * @param x
	 * @param y
	 * @param context
	 */ 
	public void onTap(int x, int y, IWallpaperUtility context){
		for (int i = 0; i < renderables.size(); i++) {
			if(renderables.get(i) instanceof Layer)
				((Layer) renderables.get(i)).onTap(x, y,context);
		}
	}

	/**
	 * Add an entity to this layer. Entiries are sorted by their z index where lowest values are drawn first and highest last.
	 * 
	 * @param s
	 */
	public void AddRenderable(Renderable s) {
		// Insert into list, based on z order.
		int end = -1;

		// The scan stops at the first higher z, so equal z values keep insertion order. For z
		// values [0,1,1,2], adding a z of 1 inserts at index 3.
		for (int i = 0; i < renderables.size(); i++) {
			Renderable sp = renderables.get(i);

			if (s.GetZIndex() < sp.GetZIndex())
				break;
			end = i; // The new entity goes after this item
		}

		// An empty list, or a z below all others, inserts at the front.
		if (end == -1)
			renderables.add(0, s);
		else
			renderables.add(end + 1, s);
	}

	/**
	 * Remove a sprite from the entity list
	 * 
	 * @param s
	 */
	public void RemoveRenderable(Renderable s) {
		renderables.remove(s);
	}

	public void Clear() {
		renderables.clear();
	}

	/**
	 * Returns the live list. StarTwinkle indexes it in parallel with its own list.
	 */
	public List<Renderable> GetRenderables() {
		return renderables;
	}

	@Override
	public void Update(float frameTime, InputData data) {
		//If we disable this layer, don't bother doing any updates on any sub-entities. 
		if (IsEnabled()) {
			for (int i = 0; i < renderables.size(); i++)
				renderables.get(i).Update(frameTime, data);
		}
	}

	@Override
	public void Draw(Canvas c) {
		//When drawing, ignore hidden or disabled layers completely.
		if(!GetVisible()) return;
		if(! IsEnabled()) return;
		for (int i = 0; i < renderables.size(); i++) {
			Renderable r = renderables.get(i);
			r.Draw(c, this);
		}
	}
	
	@Override
	public void Draw(Canvas c, Renderable parent) {
		// The parent is ignored. A layer draws the same way when nested.
		Draw(c);
	}
}
