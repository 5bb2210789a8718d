package Graphics.Framework;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Helper functions etc
 * 
 */
public class Helpers {

	private static Resources res;		
	/**
	 * Bitmaps are cached per context id, so each engine can release only its own set.
	 */
	static HashMap<String, HashMap<Integer, Bitmap>> imagesByContextId = new HashMap<String, HashMap<Integer, Bitmap>> ();

	/**
	 * Randomizes an object list
	 * 
	 * @param items
	 */

	public static void Randomize(Object[] items) {
		// Swaps each position with a random index anywhere in the array. All elements are kept. An
		// empty array is left unchanged.
		Random r = new Random();
		for (int i = 0; i < items.length; i++) {
			int randomIndex = r.nextInt(items.length);
			Object temp = items[randomIndex];
			items[randomIndex] = items[i];
			items[i] = temp;
		}
	}

	/**
	 * Generates a list with the unique values from startNumber to endNumber - 1 in a random order
	 * 
	 * @param startNumber
	 * @param endNumber
	 */
	public static int[] GenerateRandomUniqueListFromSequence(int startNumber, int endNumber) {
		// (3, 7) gives the four values 3..6 in random order. endNumber below startNumber throws on
		// the negative array size.
		int[] randomIndexes = new int[endNumber - startNumber];
		int counter = 0;

		for (int i = startNumber; i < endNumber; i++)
			randomIndexes[counter++] = i;

		Random r = new Random();
		for (int i = 0; i < randomIndexes.length; i++) {
			int randomIndex = r.nextInt(randomIndexes.length);
			int temp = randomIndexes[randomIndex];
			randomIndexes[randomIndex] = randomIndexes[i];
			randomIndexes[i] = temp;
		}
		return randomIndexes;
	}

	public static Resources GetResources() {
		return res;
	}

	public static void SetResources(Resources r) {
		res = r;
	}

	/**
	 * Creates and prepares a single bitmap image from a list of renderables. Used for caching large sprite animations.
	 * 
	 * @param sprites
	 */

	public static Bitmap MergeSpritesToBitmap(List<Renderable> sprites, int w, int h) {
		// ARGB_8888 keeps transparency in the merged image.
		Bitmap map = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(map);

		for (int i = 0; i < sprites.size(); i++) {
			// Render a single frame for all sprites in the layer
			sprites.get(i).Update(0, null);
			sprites.get(i).Draw(c);
		}

		return Bitmap.createBitmap(map, 0, 0, w, h, null, true);
	}

	public static void UnloadCache(String contextId) {
		if (imagesByContextId.containsKey(contextId)) {
			// Recycles every cached bitmap, so bitmaps handed out for this context must not be
			// drawn afterwards. The empty inner map is kept.
			Object[] images = imagesByContextId.get(contextId).values().toArray();

			for (int i = 0; i < images.length; i++)
				((Bitmap) images[i]).recycle();
			imagesByContextId.get(contextId).clear();
			Log.d("Clearing cache", contextId);
		} else
			Log.d("Clearing cache", "No context to clear");
	}

	public static Bitmap GetBitmap(int resId, String contextId) {
		if (!imagesByContextId.containsKey(contextId))
			imagesByContextId.put(contextId, new HashMap<Integer, Bitmap>());

		Bitmap bm;
		if (imagesByContextId.get(contextId).containsKey(resId))
			bm = imagesByContextId.get(contextId).get(resId);
		else {
			// Needs SetResources to have been called first.
			bm = BitmapFactory.decodeResource(GetResources(), resId);
			imagesByContextId.get(contextId).put(resId, bm);
		}

		return bm;
	}

	/**
	 * Shares the "default" cache.
	 */
	public static Bitmap GetBitmap(int resId) {
		return GetBitmap(resId, "default");
	}
}
