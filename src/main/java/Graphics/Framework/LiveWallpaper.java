package Graphics.Framework;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Hashtable;
import java.util.UUID;

/**
 * This is an abstract class that wraps up a sensible implementations of the WallpaperService Engine basic methods. It also catches touch and offset events and stores them in an InputData object that is passed in to the root render layer on each render loop. 
 * 
 */
public abstract class LiveWallpaper extends WallpaperService  implements OnSharedPreferenceChangeListener {

	protected SensorManager GetSensorManager() {
		return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	public GraphicsEngine activeEngine;

	protected GraphicsEngine inactiveEngine;

	Layer rootWallpaperLayer;

	private float height = 0, width = 0;
	
	protected final float GetScreenWidth(){
		return width;
	}
	
	protected final float GetScreenHeight(){
		return height;
	}

	SharedPreferences prefs;
	
	protected final void SetRootLayer( Layer layer){
		rootWallpaperLayer = layer;
	}
	
	protected SharedPreferences GetPreferences(){
		return prefs;
	}

	/**
	 * Milliseconds per frame.
	 */
	protected int DEFAULT_FRAMETIME = 25;
	/**
	 * When true, every real preference change rebuilds the engine through RestartEngine.
	 */
	protected boolean ReloadOnPrefsChange = false;

	@Override
	public final void onCreate() {
		super.onCreate();
		// Must be set before any engine exists, because the GraphicsEngine constructor registers
		// on prefs.
		prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
	};

	
	@Override
	public final void onDestroy() {
		
		super.onDestroy();
	}

	/*
	 * Create a service engine to render out the graphics   
	 */
	@Override
	public final  Engine onCreateEngine() {
		DisplayMetrics metrics = new DisplayMetrics();

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		display.getMetrics(metrics);
		
		// Uses the wallpaper's desired minimum size, not the display metrics.
		width = getWallpaperDesiredMinimumWidth();
		height = getWallpaperDesiredMinimumHeight();
		
		Log.d("Screen dimensions", String.valueOf(width)+"x"+String.valueOf(height));
		String randomUUIDString = UUID.randomUUID().toString();
		
		// An engine that already ran onDestroy has released its assets, so it is dropped without
		// another Destroy call.
		if(activeEngine!= null)
			if(activeEngine.destroyed)
				activeEngine = null;
			
		
		//Unload the assets of the previous engine before making a new one
		if(activeEngine != null)
		{	
			Log.d("Unloading engine assets", activeEngine.contextId);
			// The old engine then ignores preference changes and rebuilds itself if it becomes
			// visible again.
			activeEngine.loaded = false;
			activeEngine.creator.Destroy(activeEngine.contextId);
		}
		
		Log.d("Making new engine", randomUUIDString);
		
		// The subclass must implement IContentCreator, or this cast throws.
		activeEngine = new GraphicsEngine((IContentCreator) this,randomUUIDString);
		activeEngine.viewContext = this.getApplicationContext();
		return activeEngine;
	}

	/**
	 * This is the Wallpaper service engine
	 * 
	 */
	class GraphicsEngine extends Engine  implements OnSharedPreferenceChangeListener, IWallpaperUtility {

		int lastWidth;
		int lastHeight;

		private boolean destroyed;
		private Layer root;
		private volatile Thread renderer;
		public Context viewContext;

		public boolean loaded = true;
		/** Used to wake the drawing loop when the wallpaper becomes visible */
		private final Handler handler = new Handler();

		/** Flag reporting that the wallpaper is visible to the user */
		private boolean visible = true;

		/** Frame time in ms (typically 1/DesiredFps) */
		private int frameTime = DEFAULT_FRAMETIME;

		/** Tells the drawing loop to exit */
		private boolean finished = false;

		/** time as returned by System.currentTimeMillis() */
		private long time = System.currentTimeMillis();
		private InputData input = new InputData();

		Hashtable<String, Renderable>  layers = new Hashtable<String, Renderable>();
		
		long framesCount = 0;
		long updateSum =0;
		long drawSum =0;
		private String contextId;
		IContentCreator creator;
		
		public GraphicsEngine(IContentCreator creator, String contextId) {
			super();
			this.creator = creator;
			AddPreferenceListener(this);
			this.contextId = contextId;
			
			
			setTouchEventsEnabled(true);
		}

		@Override
		public Bundle onCommand(String action, int x , int y, int z, Bundle extras, boolean resultRequested){
			
			if( action.equals( WallpaperManager.COMMAND_TAP)){
				root.onTap(x, y, this);
			}
			return null;
		}

		protected void AddPreferenceListener(OnSharedPreferenceChangeListener listener) {
			prefs.registerOnSharedPreferenceChangeListener(listener);
		}

		/**
		 * Builds the root layer for the given surface size and starts the drawing thread.
		 */
		public void InitEngine(int width, int height) {
			
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
			int orientation = display.getOrientation();
			
			// Rotations 0 and 180 are the natural ones. The device is landscape by default
			// when a natural rotation has a wide surface or a turned rotation has a tall one.
			// Equal sides give false.
			boolean standardDevice = (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180);
			boolean landscapeDevice = false;
			if (standardDevice && width > height)
				landscapeDevice = true;
			else if (standardDevice && width < height)
				landscapeDevice = false;
			else if (!standardDevice && width < height)
				landscapeDevice = true;
			else if (!standardDevice && width > height)
				landscapeDevice = false;
			

			// A destroyed engine is never rebuilt.
			if(destroyed)
			{
				Log.d("Destroyed engine loading", contextId);
				return;
			}
			root = creator.Init(width, height, contextId, landscapeDevice);
			
			loaded = true;
			frameTime = DEFAULT_FRAMETIME;
			AddPreferenceListener( this );
	
			// Only direct children of root are registered and initialized. getInterfaces lists
			// only the interfaces a class declares itself.
			for (int i = 0; i < root.GetRenderables().size(); i++) {
				Renderable r = root.GetRenderables().get(i);
				
				for( Class c : r.getClass().getInterfaces() )
					if(c.equals(OnSharedPreferenceChangeListener.class) )
						AddPreferenceListener((OnSharedPreferenceChangeListener)r );
				// Runs after registration, so the child can rebuild on later preference changes.
				r.Initialize();
			}
			finished = false;
			
			renderer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits 250 ms before the loop starts.
						Thread.sleep(250);
						drawFrame();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				});
				renderer.start();
		}
	
		private void RestartEngine(){
			

			// Rebuilds with the last surface size. The holder is null because it is not used.
			onSurfaceChanged(null, 0, lastWidth , lastHeight);
		}
		
		@Override
		public void onTouchEvent (MotionEvent event) {
			// A tap is a press and release with the same pointer count and little movement
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				
				downX = (int) event.getX();
				downY = (int) event.getY();
				
				// A release counts as a tap only with this pointer count and under 10 pixels of
				// movement on each axis.
				pointerDownCount  = event.getPointerCount();
			} 
			else if(event.getAction() == MotionEvent.ACTION_UP)
				if(event.getPointerCount() == pointerDownCount) 
					if(Math.abs(downX - (int)event.getX()) < 10  &&  Math.abs(downY - (int)event.getY()) < 10  )
						root.onTap(downX, downY, this);

			
		}
		
		int downX = 0;
		int downY = 0;
		
		int pointerDownCount = 0;
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			lastWidth = width;
			lastHeight = height;
			// finished stops the old drawing loop, and the null root makes it skip frames. The
			// sleep gives the old loop time to exit before InitEngine starts a new one.
			finished = true;
			// The old root's children stop hearing preference changes.
			if (root != null)
				for (Renderable r : root.GetRenderables())
					if (r instanceof OnSharedPreferenceChangeListener)
						prefs.unregisterOnSharedPreferenceChangeListener((OnSharedPreferenceChangeListener) r);
			root = null;
			 
			try {
				//Give it some time to flush before re-instantiating
				Thread.sleep(100);
			} catch (InterruptedException e) {
				 
				e.printStackTrace();
			}
			InitEngine(width, height);
			Log.d("reload engine", "x=" +width + " height=" + height   + ", id:" +contextId);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// The constructor enabled touch; this turns it off again, and taps arrive through
			// onCommand.
			setTouchEventsEnabled(false);

		}

		@Override
		public void onDestroy() {
			//Set our finished flag so that the drawing thread exits
			super.onDestroy();
			Log.d("Destroying engine instance", contextId);
			// Stops the loop, wakes it if it waits while hidden, blocks any rebuild in InitEngine,
			// stops preference changes reaching this engine, and releases this context's assets.
			finished = true;
			synchronized (handler) {
				handler.notifyAll();
			}
			destroyed = true;
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			creator.Destroy(contextId);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			Log.d("visible", visible + "");
			((LiveWallpaper) creator).activeEngine = this;
			// An engine unloaded by a newer one rebuilds when it is shown again.
			if(visible &&  ! loaded)
				RestartEngine();

			if (visible) {
				// Wakes drawFrame if it is waiting on the handler monitor.
				synchronized (handler) {
					handler.notifyAll();
				}
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,int xPixelOffset, int yPixelOffset) {

			// An offset report of all zeros is treated as centered: an offset of 0.5 and -240
			// pixels.
			if( xOffset == 0.0f && xOffsetStep == 0.0f && xPixelOffset == 0)
			{
				xPixelOffset = -240;				
				xOffset = 0.5f;
			}
			
			input.SetXOffset(xOffset);
			input.SetXPixelOffset(xPixelOffset);
			
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			visible = true;
			synchronized (handler) {
				handler.notifyAll();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			finished = true;
			synchronized (handler) {
				handler.notifyAll();
			}
		}

		void drawFrame() throws InterruptedException {
			 
			while (true) {

				// A loop that a newer InitEngine has replaced exits too.
				if (finished || renderer != Thread.currentThread()) {
					Log.d("exiting", "Drawing loop done");
					return;
				}
				
				try{
					// The timing sums restart every 200 frames.
					if( framesCount == 200)
					{
						framesCount = 0;
						updateSum = 0;
						drawSum =0;
					}
				// Checked under the monitor, so that a wake-up cannot come between the check and
				// the wait.
				synchronized (handler) {
					if (!visible) {
						// Moves the time base past the wait. If 30 ms had passed before waiting,
						// the next diff is about 30 ms, not the whole hidden period.
						long timeDiffBeforeSleep = System.currentTimeMillis() - time;
						handler.wait();
						time = System.currentTimeMillis() - timeDiffBeforeSleep;
						// Back to the top, which exits if the engine was stopped while waiting.
						continue;
					}
				}

				long currTime = System.currentTimeMillis();
				long diff = currTime - time;
				time = currTime;

				// Frames are skipped while the engine is being rebuilt.
				if (root == null)
					continue;

				// Update positions, based on wallclock time since last frame
				root.Update(diff / 1000.0f, input);
				
				currTime = System.currentTimeMillis();
				
 
				SurfaceHolder holder = getSurfaceHolder();

				Canvas c = null;
				try {
					c = holder.lockCanvas(); 
					if (c != null) {
						c.drawColor(Color.BLACK);
						// The finally block still unlocks the canvas on this continue.
						if (root == null)
							continue;
						// Draw the main layer onto the canvas
						root.Draw(c);
					}
					// diff now measures drawing only. With a frameTime of 25 and a 10 ms draw, the
					// loop sleeps 15 ms.
					diff = System.currentTimeMillis() - currTime ;
					drawSum += diff;
					++framesCount;
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					} 
				}

				try {
					int sleep = frameTime - (int)diff;
					// Sleeps at least 1 ms, even when drawing overruns the frame time.
					if( sleep < 1 )
						sleep = 1;
					
					Thread.sleep(sleep);
				} catch (Exception e) {
					 
					e.printStackTrace();
				}
			
			
				} catch (Exception ex) {
					
					// A failure in one frame is logged, and the loop goes on.
					Log.e("error", "Error in drawing: " + ex.getMessage());
				}
				
			}
			
			
		}
		
		/**
		 * Last seen value per key, as a string. Notifications that do not change the value are
		 * ignored.
		 */
		Hashtable<String,String> prefHistory = new Hashtable<String, String>();
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// An unloaded engine ignores preference changes.
			if(! loaded){
				Log.d("Shared pres changed", "this in inactive " + key);
				return;
			}
			
			try{
				// getString throws for boolean preferences, so the fallback compares the boolean
				// as text, defaulting to true.
				if( prefHistory.containsKey( key) &&  prefHistory.get(key).equals(sharedPreferences.getString(key, "")))
				{
					Log.d("Shared pres changed", "no actual change for " + key);
					return;
				}
			} catch( Exception whatever){
				try{
					if( prefHistory.containsKey( key) && prefHistory.get(key).equals( Boolean.toString(sharedPreferences.getBoolean(key, true))))
					{
						Log.d("Shared pres changed", "no actual change for " + key);
						return;
					}
				} catch( Exception whatever2){
					Log.d("failed for key " + key, "");
				}
			}
			try{
				String val = sharedPreferences.getString(key,"");
				prefHistory.put(key, val);
				Log.d("Shared pres changed", key + ":" + val + " id:" + contextId);
				
			}catch(Exception ex){
				Log.d("failed to get from prefs " + ex.getMessage(), "key:" + key);
				try{
					String val = Boolean.toString( sharedPreferences.getBoolean(key, true));
					prefHistory.put(key, val);
					Log.d("Shared pres changed", key + ":" + val + " id:" + contextId);
				}
				catch(Exception ex2){
					Log.d("failed to get from prefs " + ex2.getMessage(), "key:" + key);
				}
				
			}
			
			// A full rebuild replaces the per-key handling below.
			if( ReloadOnPrefsChange )
				RestartEngine();
			else
			{
				// Frame time is stored as a string of milliseconds.
				if( key.equalsIgnoreCase("frametime"))
					frameTime = Integer.parseInt(sharedPreferences.getString(key, String.valueOf( frameTime) ));
				
				for( int i = 0; i < root.GetRenderables().size(); ++i){
					Renderable r = root.GetRenderables().get(i);
					
					// A key "<id>Visible", in any case, toggles the child with that id. An id of
					// "stars" matches "starsVisible".
					if((r.GetId()+"Visible").equalsIgnoreCase(key))
					{
						r.Enable( sharedPreferences.getBoolean(key, true) );
					}
				}
			}
			
		}

		@Override
		public void StartActivity(Intent intent) {
			LiveWallpaper.this.startActivity(intent);		
		}
	}
}
