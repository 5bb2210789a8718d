/*
 * Animates a snow globe wallpaper layer. Accelerometer readings arrive through onSensorChanged,
 * which smooths them and stores the latest values and impulse strengths in shared fields. Update
 * then reads those fields each frame to swing the head sprite, drift the snowflakes and slide the
 * optional gift. Initialize must run before Update or onTap, because it builds every sprite from
 * the stored bitmaps and derives the scale, globe radius and head rest position from the layer
 * size. Tapping the gift once changes its animation and, two seconds later on a background thread,
 * opens a store page.
 */
package bobble.head;

import Graphics.Framework.AnimationFrame;
import Graphics.Framework.IWallpaperUtility;
import Graphics.Framework.InputData;
import Graphics.Framework.Layer;
import Graphics.Framework.Sprite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class Head extends Layer implements SensorEventListener {
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Per-flake sway parameters, each drawn in [2, 7). UpdateSnow uses them as sin(t / tCoeff) *
	 * sinCoeff, so flakes sway at different rates and widths.
	 */
	private class FlakeInfo {
		float sinCoeff = r.nextFloat() * 5 + 2;
		float tCoeff = r.nextFloat() * 5 + 2;
	}

	Sprite[] snow;
	float[] flakeScale;
	FlakeInfo[] flakeInfo;
	float flakeSpeed = 2.0f;
	int flakeCount = 100;
	Random r = new Random();
	/**
	 * Sliding windows of raw readings, each capped at forceSmoothFactor entries. All three always
	 * hold the same count, which lets the y and z averages reuse the weight total from the x loop.
	 */
	Queue<Float> xHistory = new LinkedList<Float>();
	Queue<Float> yHistory = new LinkedList<Float>();
	Queue<Float> zHistory = new LinkedList<Float>();
	/**
	 * Holds earlier smoothed x values (lastx before each update), capped at twice
	 * forceSmoothFactor. Their plain average, xDelayed, lags behind lastx and drives the gift's
	 * tilt.
	 */
	Queue<Float> xHistoryDelayed = new LinkedList<Float>();

	/**
	 * Latest smoothed readings, written by onSensorChanged and read each frame by Update and
	 * UpdateSnow.
	 */
	float lastx = 0.0f;
	float lasty = 0.0f;
	float lastz = 0.0f;

	float xHeadPos = 130.0f;
	float yHeadPos = 425.0f;
	/**
	 * Impulse strengths that set how far the head moves. A sensor jump raises them and Update
	 * lowers them by the decay rates each frame, clamping at 0.
	 */
	float xPower;
	float yPower;
	float zPower;

	float zDecayRate = -0.02f;
	float xDecayRate = -0.05f;
	float yDecayRate = -0.02f;
	float oscilationSpeed = 0.3f;
	float rotationPower = -4.0f;
	float ySpringPower = 10.0f;
	float xSpringPower = 0.6f;
	float zSpringPower = 10.0f;
	float t = 0.0f;

	Sprite bobble;
	private Sprite snowglobe;
	private Sprite body;
	private Bitmap FlakeImg;
	private Bitmap GlobeImg;
	private Bitmap HeadImg;
	private Bitmap BodyImg;
	private boolean highQuality;
	float centerX = 0.0f;
	float centerY = 0.0f;
	private Bitmap gift;
	private Bitmap giftOpened;
	private Bitmap giftIntro;
	float globalScale = 0;
	float globeRadius = 208f;
	int forceSmoothFactor = 7;
	boolean firstRead = true;
	boolean isLanscape = false;
	private boolean landscapeDevice;
	boolean marketShown = false;
	float slidePower = 0;
	private float xDelayed;
	private boolean showGift;
	float rotationForce = 0;
	private Sprite giftSprite;

	/**
	 * Only stores the bitmaps and options. Sprites are built in Initialize, because their layout
	 * needs GetWidth and GetHeight.
	 */
	public Head(String id, Bitmap head, Bitmap body, Bitmap globe,
			Bitmap flake, Bitmap gift, Bitmap giftOpened, Bitmap giftIntro,
			boolean quality, float width, boolean landscapeDevice, boolean hasGift,
			int flakeCnt) {
		super(id);
		FlakeImg = flake;
		GlobeImg = globe;
		HeadImg = head;
		BodyImg = body;
		highQuality = quality;
		this.gift = gift;
		this.landscapeDevice = landscapeDevice;
		this.giftOpened = giftOpened;
		this.giftIntro = giftIntro;
		showGift = hasGift;
		flakeCount = flakeCnt;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are used. On a landscape-native device the x and y axes are
		// swapped at read time.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[landscapeDevice ? 1 : 0];
			float y = event.values[landscapeDevice ? 0 : 1];
			float z = event.values[2];

			xHistory.add(x);
			xHistoryDelayed.add(lastx);
			if (xHistoryDelayed.size() > forceSmoothFactor * 2)
				xHistoryDelayed.remove();

			if (xHistory.size() > forceSmoothFactor)
				xHistory.remove();
			yHistory.add(y);
			if (yHistory.size() > forceSmoothFactor)
				yHistory.remove();
			zHistory.add(z);
			if (zHistory.size() > forceSmoothFactor)
				zHistory.remove();

			// Weighted average with weight 1 for the oldest sample up to n for the newest. For
			// example, samples 1, 2, 3 give (1 + 4 + 9) / 6 ≈ 2.33, which favours recent readings.
			float sum = 0;
			float counter = 1;
			float weighted = 0;
			for (float curr : xHistory) {
				sum += curr * counter;
				weighted += counter;
				counter++;
			}
			x = sum / weighted;

			sum = 0;
			counter = 1;
			for (float curr : yHistory) {
				sum += curr * counter;
				counter++;
			}

			y = sum / weighted;

			sum = 0;
			counter = 1;
			for (float curr : zHistory) {
				sum += curr * counter;
				counter++;
			}

			z = sum / weighted;

			// Swaps the smoothed axes again when the layer itself is wider than tall.
			if (isLanscape) {
				float temp = y;
				y = x;
				x = temp;
			}

			float xdiff = x - lastx;
			float ydiff = y - lasty;
			float zdiff = z - lastz;

			lastx = x;
			lasty = y;
			lastz = z;
			// The first reading would compare against the initial zeros and fake a large jump, so
			// its differences are dropped.
			if (firstRead) {
				firstRead = false;
				xdiff = 0;
				ydiff = 0;
				zdiff = 0;
			}

			// A power is only replaced by a rising jump more than 1.2 times its current value.
			// Falling readings never set it, so a shake keeps the larger kick until decay wears it
			// down.
			if (xdiff > xPower * 1.2)
				xPower = xdiff;
			if (ydiff > yPower * 1.2)
				yPower = ydiff;
			if (zdiff > zPower * 1.2)
				zPower = zdiff;

			// The queue was just added to, so counter is at least 1 here.
			sum = 0;
			counter = 0;
			for (float curr : xHistoryDelayed) {
				sum += curr;
				counter++;
			}
			xDelayed = sum / counter;
		}
	}

	@Override
	public void Initialize() {
		List<AnimationFrame> headFrames = new ArrayList<AnimationFrame>();
		headFrames.add(new AnimationFrame(HeadImg, 0));

		// Sizes are designed for an 800-pixel-tall layer. A height of 1600 gives scale 2 and a
		// globe radius of 416.
		globalScale = GetHeight() / 800f;
		globeRadius *= globalScale;

		isLanscape = GetWidth() > GetHeight();

		bobble = new Sprite(headFrames, "slide");
		AddRenderable(bobble);
		bobble.SetZIndex(0);
		bobble.Filter(highQuality);
		bobble.SetScale(globalScale, globalScale, true);

		snowglobe = Sprite.CreateSprite("Snowglobe", GlobeImg);
		if (globalScale != 1) {
			snowglobe.SetScale(globalScale, globalScale);
			snowglobe.Filter(highQuality);
		}

		// The globe sits on the bottom edge, centred horizontally. It is drawn above everything at
		// z-index 1000.
		snowglobe.SetY(GetHeight() - snowglobe.GetHeight());
		snowglobe.SetZIndex(1000);
		snowglobe.SetX((GetWidth() - snowglobe.GetWidth()) / 2.0f);
		AddRenderable(snowglobe);

		body = Sprite.CreateSprite("Body", BodyImg);
		if (globalScale != 1) {
			body.SetScale(globalScale, globalScale);
			body.Filter(highQuality);
		}
		// The body is centred vertically and then pushed down by the globe's top offset, less 15
		// pixels.
		body.SetY(((GetHeight() - body.GetHeight()) / 2.0f) + snowglobe.GetY()
				- 15);
		body.SetX((GetWidth() - body.GetWidth()) / 2.0f);
		body.SetZIndex(-1);
		AddRenderable(body);

		// Rest position of the head: centred over the body, with its vertical midpoint on the
		// body's top edge.
		xHeadPos = (body.GetX() + body.GetWidth() / 2.0f) - bobble.GetWidth()
				/ 2.0f;
		yHeadPos = (body.GetY() - bobble.GetHeight() / 2.0f);
		// Offsets by half the size change of a 200-pixel sprite. At scale 0.5 this shifts the head
		// 50 pixels left and up.
		xHeadPos -= (200 - (globalScale * 200)) / 2;
		yHeadPos -= (200 - (globalScale * 200)) / 2;
		bobble.SetY(yHeadPos);

		snow = new Sprite[flakeCount];
		flakeInfo = new FlakeInfo[flakeCount];

		centerX = snowglobe.GetX() + snowglobe.GetWidth() / 2.0f;
		// Snow centre is 10 pixels below the globe's midpoint. UpdateSnow measures distances from
		// this point.
		centerY = snowglobe.GetY() + snowglobe.GetHeight() / 2.0f + 10;

		if (showGift) {
			List<AnimationFrame> giftImage;

			giftImage = new ArrayList<AnimationFrame>();
			giftImage.add(new AnimationFrame(gift, 0));
			giftSprite = new Sprite(giftImage, "Gift");

			giftSprite.SetZIndex(50);
			giftSprite.Filter(true);
			// The gift is drawn at half the global scale and rests on the body's bottom edge.
			giftSprite.SetScale(0.5f * globalScale, 0.5f * globalScale, false);
			giftSprite.SetX(GetWidth() / 2.0f - giftSprite.GetWidth() / 2.0f);
			giftSprite.SetY(body.GetY() + body.GetHeight()
					- giftSprite.GetHeight());
			AddRenderable(giftSprite);
		}

		flakeScale = new float[snow.length];
		for (int i = 0; i < snow.length; i++) {
			Sprite snowflake = Sprite.CreateSprite("Snowflake", FlakeImg);
			// Depth is 10 to 109 on a random side of the globe layer. flakeScale is then (250 - z)
			// / 250, so z = 100 gives 0.6 and z = -100 gives 1.4.
			int depth = r.nextInt(100) + 10;
			snowflake.SetZIndex((r.nextBoolean() ? 1 : -1) * depth);
			flakeScale[i] = (250 - snowflake.GetZIndex()) / 250f;

			snow[i] = snowflake;
			// Initial positions fall anywhere in the square of side 2 * globeRadius around the
			// centre. Corners outside the circle are hidden or respawned by UpdateSnow.
			snowflake.SetY(centerY
					+ ((r.nextBoolean() ? 1 : -1) * (r.nextFloat() * globeRadius)));
			snowflake.SetX(centerX
					+ ((r.nextBoolean() ? 1 : -1) * (r.nextFloat() * globeRadius)));
			flakeInfo[i] = new FlakeInfo();
			// Fall speed magnitude is 2 to 4. UpdateSnow keeps this magnitude and flips only its
			// sign.
			snowflake.SetVY(r.nextFloat() * flakeSpeed + 2.0f);
			AddRenderable(snowflake);
		}
	}

	private void UpdateSnow() {
		for (int i = 0; i < snow.length; i++) {
			Sprite flake = snow[i];
			// Flakes show only inside the globe radius. Past 1.25 radii they respawn on the rim,
			// at a random cX within the radius and cY = sqrt(R² - cX²) with a random sign.
			float distance = (float) Math.sqrt((flake.GetX() - centerX)
					* (flake.GetX() - centerX) + (flake.GetY() - centerY)
					* (flake.GetY() - centerY));
			flake.SetVisible(distance < globeRadius);
			if (distance > globeRadius * 1.25) {
				int xDistance = r.nextInt((int) globeRadius);
				float cX = (r.nextBoolean() ? 1 : -1) * xDistance;
				float cY = (float) Math.sqrt(globeRadius * globeRadius - cX
						* cX);
				flake.SetX(centerX + cX);
				flake.SetY(centerY - (r.nextBoolean() ? 1 : -1) * cY);
			}
			// Flakes shrink toward the rim and with depth. flakeScale 0.6 at the centre gives
			// -0.025 + 1 = 0.975; at distance R it gives 0.475.
			float scale = (0.5f - flakeScale[i])
					* 0.25f
					+ (1.0f - (distance / globeRadius / 2.0f));

			scale *= globalScale;
			flake.SetScale(scale, scale);
			// Horizontal drift runs against half the tilt, plus the flake's own sine sway.
			flake.SetVX((lastx / 2.0f * -1.0f + (float) Math.sin(t
					/ flakeInfo[i].tCoeff)
					* flakeInfo[i].sinCoeff));

			float abs = Math.abs(flake.GetVY());
			// Gravity follows the sign of the smoothed y reading, so flakes fall or rise as the
			// device tilts.
			flake.SetVY((lasty > 0 ? 1 : -1) * abs);

		}
	}

	@Override
	public void onTap(int x, int y, IWallpaperUtility utility) {

		Log.d("head", "snowing!");
		// The gift only reacts while it exists and the store has not been opened yet.
		if (!showGift || marketShown)
			return;
		Log.d("head", " " + x + " " + y);
		super.onTap(x, y, utility);

		int right = (int) giftSprite.GetX() + (int) giftSprite.GetWidth();
		int left = (int) giftSprite.GetX();
		int bottom = (int) giftSprite.GetY() + (int) giftSprite.GetHeight();
		int top = (int) giftSprite.GetY();
		Log.d("hello", " " + right + " " + left + " " + bottom + " " + top);

		// Inclusive hit test against the gift's current unrotated bounding box.
		if (x <= right && x >= left && y >= top && y <= bottom) {
			List<AnimationFrame> giftFrames = new ArrayList<AnimationFrame>();
			giftFrames.add(new AnimationFrame(giftIntro, 75));
			giftFrames.add(new AnimationFrame(giftOpened, 0));
			giftSprite.SetAnimation(giftFrames);
			// Lifts the opened gift 20 scaled pixels and shrinks it to 70% of its current x scale.
			giftSprite.SetY(giftSprite.GetY() - 20 * this.globalScale);
			giftSprite.SetScale(giftSprite.GetXScale() * .7f,
					giftSprite.GetXScale() * .7f);

			// The two-second wait runs off the calling thread before launching the view intent.
			// The market URI is tried first, and the http URL is used if no activity handles it.
			Thread openMarket = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						try {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=bobble.head.donation&feature=nav_other#?t=W251bGwsMSwyLDYsImJvYmJsZS5oZWFkLmRvbmF0aW9uIl0."));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							utility.StartActivity(browserIntent);
						} catch (ActivityNotFoundException e1) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=bobble.head.donation&feature=nav_other#?t=W251bGwsMSwyLDYsImJvYmJsZS5oZWFkLmRvbmF0aW9uIl0."));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							utility.StartActivity(browserIntent);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			openMarket.start();

			// Set right away, not after the delay, so further taps return early.
			marketShown = true;
		}
	}

	float GetSign(float n) {
		return n >= 0 ? 1 : -1;
	}

	/**
	 * Returns -1 if cant move left Returns 0 if well inside range Returns 1 if
	 * cant move right
	 */
	int GiftInRange() {
		// Tests two points 90% of the globe radius from its centre. The first is the gift's left
		// top corner shifted by width * rotation / 90 and gives -1; the second is the right corner
		// with the same shift and gives 1. Otherwise the result is 0.
		float centerX = snowglobe.GetX() + snowglobe.GetWidth() / 2.0f;
		float centerY = snowglobe.GetY() + snowglobe.GetHeight() / 2.0f;
		float x = giftSprite.GetX() + giftSprite.GetWidth()
				* (giftSprite.GetRotation() / 90f);
		float y = giftSprite.GetY();

		double distance = Math.sqrt(((x - centerX) * (x - centerX)
				+ (y - centerY) * (y - centerY)));
		if (distance >= globeRadius * .90)
			return -1;
		x = giftSprite.GetX() + giftSprite.GetWidth()
				+ giftSprite.GetWidth() * (giftSprite.GetRotation() / 90f);
		y = giftSprite.GetY();

		distance = Math.sqrt(((x - centerX) * (x - centerX) + (y - centerY)
				* (y - centerY)));
		if (distance >= globeRadius * .90)
			return 1;

		return 0;
	}

	@Override
	public void Update(float frameTime, InputData data) {
		super.Update(frameTime, data);

		if (showGift) {
			// Input against the current slide direction adds three times lastx, so reversal is
			// fast. For example, slidePower 2 with lastx -1 becomes -1. Input in the same
			// direction adds only a fifth.
			if (lastx * slidePower < 0)
				slidePower += 3 * lastx;
			else
				slidePower += lastx / 5;

			// Positive slidePower moves the gift left (VX is its negation), so it is zeroed at the
			// left limit. Negative slidePower is zeroed at the right limit.
			if (GiftInRange() == -1 && slidePower > 0)
				slidePower = 0;
			else if (GiftInRange() == 1 && slidePower < 0)
				slidePower = 0;

			giftSprite.SetVX(-slidePower);

			if (slidePower != 0) {
				// Tilt decays by 1 toward zero each frame and snaps to 0 when it would cross the
				// sign.
				float preSign = GetSign(rotationForce);
				rotationForce += -preSign;
				if (GetSign(rotationForce) != preSign)
					rotationForce = 0;

				// The lag between the delayed and current x, capped at ±8, tips the gift against
				// fast motion.
				float diff = xDelayed - lastx;
				if (Math.abs(diff) > 8)
					diff = 8 * GetSign(diff);

				rotationForce -= diff;
				giftSprite.SetRotation(rotationForce * -1 );
				// Pivots on a bottom corner 10 scaled pixels in, choosing the right one for
				// negative force and the left one otherwise.
				giftSprite
						.SetRotationPivotPoint(
								rotationForce < 0 ? giftSprite.GetWidth()
										- 10 * globalScale : 10 * globalScale,
								giftSprite.GetHeight() - 10 * globalScale);
			}

		}

		UpdateSnow();
		// t advances 0.3 per frame. The head wobbles on sin(t), bounces on sin(2t), and pulses in
		// size on |sin(t / 2)|.
		t += oscilationSpeed;
		float rotation = (float) Math.sin(t) + lastx * rotationPower;
		float y = (float) Math.sqrt(yPower) * ySpringPower * (float) Math
				.sin(t * 2) + yHeadPos;
		// The sideways swing grows with the square of xPower. A share of yPower is added so
		// vertical shakes also rock sideways.
		float x = (((xPower * xPower + (yPower / 5))
				* (float) Math.sin(t) / xSpringPower) + xHeadPos);
		// With zPower 4, the peak scale is 0.4 * 1 / 4 + 1 = 1.1.
		float scale = ((zPower / zSpringPower) * (float) Math.abs(Math
				.sin(t / 2))) / 4.0f + 1.0f;

		// Decay runs after this frame's offsets are computed.
		if (xPower > 0)
			xPower += xDecayRate;
		if (xPower < 0)
			xPower = 0;
		if (yPower > 0)
			yPower += yDecayRate;
		if (yPower < 0)
			yPower = 0;
		if (zPower > 0)
			zPower += zDecayRate;
		if (zPower < 0)
			zPower = 0;
		// The pulse is only applied when the layer is at least full size; below that, the head
		// keeps the scale set in Initialize.
		if (globalScale >= 1)
			bobble.SetScale(globalScale * scale, globalScale * scale, true);

		bobble.SetX(x);
		bobble.SetY(y);
		bobble.SetRotationPivotPoint(bobble.GetWidth() * .5f,
				bobble.GetHeight() * .5f);
		bobble.SetRotation(rotation);
	}
}
