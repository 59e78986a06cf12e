/*
 * Draws an indeterminate spinner: a stroked arc that keeps rotating while its sweep repeatedly
 * grows, holds, shrinks and rotates, and it switches color after each shrink. It can add an intro
 * of expanding colored rings and an outro that thins the stroke. Two fields drive it: mode tracks
 * the lifecycle (stopped, intro, hold, running, stopping) and phase tracks the arc cycle. start
 * posts frameCallback through scheduleSelf, which also lifts mode out of MODE_STOPPED. Each frame,
 * updateFrame advances angles and phase, applies the mode timeouts, reposts itself while running
 * and invalidates, and draw only reads that state.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class CircularProgressDrawable extends BaseProgressDrawable {
	private static final int PHASE_IDLE = -1;
	private static final int PHASE_GROW = 0;
	private static final int PHASE_HOLD = 1;
	private static final int PHASE_SHRINK = 2;
	private static final int PHASE_ROTATE = 3;
	private static final int MODE_STOPPED = 0;
	private static final int MODE_START = 1;
	private static final int MODE_HOLD = 2;
	private static final int MODE_RUNNING = 3;
	private static final int MODE_STOPPING = 4;
	private int mode = MODE_STOPPED;
	private RectF arcRect;
	private Paint paint;

	private int sweepDuration;
	private int rotationDuration;

	private boolean reverse;
	private int[] colors;

	/* The color index. */
	private int colorIndex;
	/**
	 * The arc cycle state; PHASE_IDLE means the sweep has not begun, as during the ring intro.
	 */
	private int phase;
	private int padding;
	private float startAngle, sweepAngle;
	private float sweepLimit;
	private float startOffset;
	private float endAngle;
	private int strokeWidth;
	private Context context;
	private Interpolator interpolator;

	private final Runnable frameCallback = new Runnable() {
		@Override
		public void run() {
			onFrame();
		}
	};
	/**
	 * The clock for per-frame rotation steps; phaseStartTime separately times the current phase.
	 */
	private long lastFrameTime;
	private long phaseStartTime;

	private int holdDuration;
	private int startDuration;

	/**
	 * The start time of the intro or the outro, depending on mode.
	 */
	private long startTime;
	private int stopDuration;
	private float trailFactor;
	private int[] trailColors;

	private float progress;

	public CircularProgressDrawable(Context context) {

		this.context = context;
		setPadding(0);
		setStartOffset(0);
		setTrailSpacing(0);
		setProgress2(0);
		setEndAngle(270);
		setSweepLimit(1);
		// setStrokeWidth maps its argument through a switch, so this pixel value ends up as 2 dp
		// unless it equals one of that switch's case values.
		setStrokeWidth(DensityUtils.dpToPx(context,2));
		// The color is looked up by resource name in the app's package; if no such color exists,
		// getIdentifier returns 0 and getColor throws Resources.NotFoundException.
		int segs = context.getResources().getIdentifier("qkwidget_system_blue", "color", context.getPackageName());
		setColors(context.getResources().getColor(segs));
		setReverse(false);
		setStep(2);
		setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
		setStartDuration(400);
		setTrailFactor(0.5f);
		setStopDuration(400);
		if (colors == null) {
			colors = new int[]{0xFF0099FF};
		}
		// startDuration is still 400 at this point, so the default trail colors are filled in even
		// though the assignments below turn the intro off.
		if (trailColors == null && startDuration > 0) {
			trailColors = new int[] { 0xFFB5D4FF, 0xFFDEEAFC, 0xFFFAFFFE };
		}
		if (interpolator == null) {
			interpolator = new DecelerateInterpolator();
		}
		// setProgress does nothing, and progress is already 0 from setProgress2, so
		// setSecondaryProgress returns early and neither call starts the animation.
		setProgress(0);
		setSecondaryProgress(0);
		// These assignments override the earlier setters: with startDuration 0 and trailFactor 0,
		// start() skips the ring intro and goes straight to the sweep unless setStartDuration is
		// called again.
		holdDuration = 200;
		startDuration = 0;
		trailFactor = 0f;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		arcRect = new RectF();
	}

	@Override
	public void draw(Canvas canvas) {
		drawProgress(canvas);
	}

	private int currentColor() {
		// The color is fixed outside PHASE_ROTATE or with one color. During rotate it blends from
		// the previous palette entry to the current one over holdDuration, and index 0 wraps back
		// to the last entry. With three colors, colorIndex 0 and 100 ms into a 200 ms hold, the
		// result is an even mix of colors[2] and colors[0].
		if ((phase != PHASE_ROTATE) || (colors.length == 1)) {
			return colors[colorIndex];
		}
		float fraction = (float) (SystemClock.uptimeMillis() - phaseStartTime) / holdDuration;
		fraction = Math.max(0, Math.min(1, fraction));
		int startColor = (colorIndex == 0) ? (colors.length - 1) : (colorIndex - 1);
		return ColorUtils.blendColors(colors[startColor], colors[colorIndex], fraction);
	}

	private void drawProgress(Canvas canvas) {
		if (mode == MODE_START) {
			Rect bounds = getBounds();
			float startx = (bounds.left + bounds.right) / 2.0f;
			float starty = (bounds.top + bounds.bottom) / 2.0f;
			float radius = (Math.min(bounds.width(), bounds.height()) - padding * 2) / 2.0f;
			// The intro timeline is split into equal segments, one ring per segment; trailFactor
			// 0.5 with three trail colors gives 1/(0.5*5+1), about 0.286 of startDuration per
			// segment.
			float segmentSize = 1f / (trailFactor * (trailColors.length + 2) + 1);
			float segmentFraction = (float) (SystemClock.uptimeMillis() - startTime) / this.startDuration;
			float segmentIndexFloat = segmentFraction / segmentSize;
			int segmentIndex = (int) Math.floor(segmentIndexFloat);
			float startfraction = 0f;
			// The loop walks from the newest ring (highest index) down to 0, and each older ring
			// reaches (segmentIndexFloat - index) * trailFactor of the radius, capped at the full
			// radius. With index float 2.4, trailFactor 0.5 and radius 40: index 2 draws a disc of
			// radius 8, index 1 a ring from 8 to 28, and index 0 a ring from 28 to 40.
			while (segmentIndex >= 0) {
				float endFraction = Math.min(1f, (segmentIndexFloat - segmentIndex) * trailFactor) * radius;
				// Indexes past the last trail color draw nothing but still pass their radius on to
				// the next, older ring.
				if (segmentIndex < trailColors.length) {
					if (startfraction == 0) {
						paint.setColor(trailColors[segmentIndex]);
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(startx, starty, endFraction, paint);
					} else {
						// Once a ring has reached the full radius, the next one computes the same
						// capped value, so the loop stops there.
						if (!(endFraction > startfraction)) {
							break;
						}
						float r = (startfraction + endFraction) / 2;
						this.arcRect.set(startx - r, starty - r, startx + r, starty + r);
						paint.setStrokeWidth(endFraction - startfraction);
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(trailColors[segmentIndex]);
						canvas.drawCircle(startx, starty, r, paint);
					}
				}
				--segmentIndex;
				startfraction = endFraction;
			}
			// While the phase is still idle, the intro shows only rings; the sweep starts once the
			// segment position reaches 1/trailFactor or the whole startDuration has passed.
			if (this.phase == PHASE_IDLE) {
				if ((segmentIndexFloat >= 1f / trailFactor) || (segmentFraction >= 1)) {
					startSweep();
				}
				return;
			}
			// After the sweep starts, the arc is drawn over the rings, inset by half a stroke so
			// it stays inside the radius.
			float r = radius - this.strokeWidth / 2.0f;
			this.arcRect.set(startx - r, starty - r, startx + r, starty + r);
			paint.setStrokeWidth(this.strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(currentColor());
			canvas.drawArc(this.arcRect, startAngle, sweepAngle, false, this.paint);
		} else {
			if (mode == MODE_STOPPING) {
				// The stroke shrinks linearly from strokeWidth to 0 over stopDuration, and the
				// radius keeps the inner edge where the running arc's inner edge is while the
				// outer edge moves in. With bounds 48, padding 0 and stroke 4, the running band
				// spans 20 to 24, and halfway through stopping it spans 20 to 22.
				float length2 = (float) this.strokeWidth * Math.max(0L, stopDuration - SystemClock.uptimeMillis() + startTime) / stopDuration;
				if (length2 > 0) {
					Rect bounds = getBounds();
					float r = (Math.min(bounds.width(), bounds.height()) - padding * 2 - this.strokeWidth * 2 + length2) / 2.0f;
					float startx = (bounds.left + bounds.right) / 2.0f;
					float starty = (bounds.top + bounds.bottom) / 2.0f;
					arcRect.set(startx - r, starty - r, startx + r, starty + r);
					paint.setStrokeWidth(length2);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(currentColor());
					canvas.drawArc(this.arcRect, startAngle, sweepAngle, false, paint);
				}
			} else if (mode != MODE_STOPPED) {
				Rect bounds = getBounds();
				// MODE_START is handled above, so this branch covers hold and running;
				// MODE_STOPPED draws nothing.
				float r = (Math.min(bounds.width(), bounds.height()) - padding * 2 - this.strokeWidth) / 2.0f;
				float startx = (bounds.left + bounds.right) / 2.0f;
				float starty = (bounds.top + bounds.bottom) / 2.0f;
				arcRect.set(startx - r, starty - r, startx + r, starty + r);
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(currentColor());
				canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public float getProgress() {
		// The stored fraction is reported by getSecondaryProgress instead.
		return 1.0f;
	}

	@Override
	public float getSecondaryProgress() {
		return progress;
	}

	@Override
	public void setProgress(float progress) {
	}

	@Override
	public void setSecondaryProgress(float progress) {
		// The value is clamped to 0..1, and an equal value returns early, so repeating it neither
		// redraws nor starts anything. A nonzero value on a stopped drawable starts the animation;
		// 0 does not stop it.
		float finalProgress = Math.min(1.0f, Math.max(0f, progress));
		if (this.progress == finalProgress) {
			return;
		}
		this.progress = finalProgress;
		if (isRunning()) {
			invalidateSelf();
		} else if (this.progress != 0f) {
			start();
		}
	}

	private void startSweep() {
		// Resetting the frame clock keeps the first rotation step small; the arc begins at
		// startOffset with the minimal sweep and the first palette color.
		lastFrameTime = SystemClock.uptimeMillis();
		phaseStartTime = lastFrameTime;
		startAngle = startOffset;
		colorIndex = 0;
		sweepAngle = reverse ? -sweepLimit : sweepLimit;
		phase = PHASE_GROW;
	}

	@Override
	public void start() {
		startAnimation(startDuration > 0);
	}

	@Override
	public void stop() {
		stopAnimation(stopDuration > 0);
	}

	private void startAnimation(boolean startAnimation) {
		// The call is ignored while already running. With an intro the mode is set here; otherwise
		// startSweep runs, and scheduleSelf moves mode from stopped to running.
		if (!isRunning()) {
			if (startAnimation) {
				mode = MODE_START;
				startTime = SystemClock.uptimeMillis();
				phase = PHASE_IDLE;
			} else {
				startSweep();
			}
			scheduleSelf(frameCallback, SystemClock.uptimeMillis() + 16);
			invalidateSelf();
		}
	}

	private void stopAnimation(boolean startAnimation) {
		if (!isRunning()) {
			return;
		}
		// A drawable in MODE_HOLD has no frame pending, so one is posted before switching to
		// stopping. Without an outro, frames are cancelled and the next draw paints nothing.
		if (startAnimation) {
			startTime = SystemClock.uptimeMillis();
			if (mode == MODE_HOLD) {
				scheduleSelf(frameCallback, SystemClock.uptimeMillis() + 16);
				invalidateSelf();
			}
			mode = MODE_STOPPING;
		} else {
			mode = MODE_STOPPED;
			unscheduleSelf(frameCallback);
			invalidateSelf();
		}
	}

	@Override
	public boolean isRunning() {
		return mode != MODE_STOPPED;
	}

	@Override
	public void scheduleSelf(Runnable what, long when) {
		if (mode == MODE_STOPPED) {
			// Posting any runnable while stopped leaves MODE_STOPPED, so isRunning is already true
			// before the first frame runs.
			mode = (startDuration > 0) ? MODE_START : MODE_RUNNING;
		}
		super.scheduleSelf(what, when);
	}

	private void onFrame() {
		updateFrame();
	}

	private void advanceMode() {
		long currentTime = SystemClock.uptimeMillis();
		// When the intro time is over, this switches to MODE_HOLD and returns without posting
		// another frame, so frames stay stopped until stop() posts one.
		if (mode == MODE_START) {
			if ((currentTime - startTime) > startDuration) {
				mode = MODE_HOLD;
				return;
			}
		} else if (mode == MODE_STOPPING) {
			if ((currentTime - startTime) > stopDuration) {
				stopAnimation(false);
				return;
			}
		}
		if (isRunning()) {
			scheduleSelf(frameCallback, SystemClock.uptimeMillis() + 16);
		}
		invalidateSelf();
	}

	private void updateFrame() {
		long currentTime = SystemClock.uptimeMillis();
		// Rotation per frame is proportional to elapsed time, for example 16 ms at
		// rotationDuration 1000 gives 5.76 degrees, and it is negated when reverse is set.
		float rotationDelta = (currentTime - lastFrameTime) * 360.0f / rotationDuration;
		if (reverse) {
			rotationDelta = -rotationDelta;
		}
		lastFrameTime = currentTime;
		float startAngleLimit, endAngleLimit;
		switch (phase) {
			case PHASE_GROW:
				// With no sweep duration, the phase jumps straight to hold at the minimal sweep.
				if (sweepDuration <= 0) {
					sweepAngle = reverse ? -sweepLimit : sweepLimit;
					phase = PHASE_HOLD;
					startAngle += rotationDelta;
					phaseStartTime = currentTime;
					break;
				}
				// The sweep eases from sweepLimit to endAngle over sweepDuration through the
				// interpolator; once the rate passes 1 it snaps to endAngle and the phase becomes
				// hold.
				float phraseRate = (float) (currentTime - phaseStartTime) / sweepDuration;
				endAngleLimit = reverse ? -endAngle : endAngle;
				startAngleLimit = reverse ? -sweepLimit : sweepLimit;
				startAngle += rotationDelta;
				sweepAngle = startAngleLimit + interpolator.getInterpolation(phraseRate)
					* (endAngleLimit - startAngleLimit);
				if (phraseRate > 1) {
					sweepAngle = endAngleLimit;
					phase = PHASE_HOLD;
					phaseStartTime = currentTime;
				}
				break;
			case PHASE_HOLD:
				startAngle += rotationDelta;
				if ((currentTime - phaseStartTime) > holdDuration) {
					phase = PHASE_SHRINK;
					phaseStartTime = currentTime;
				}
				break;
			case PHASE_SHRINK:
				if (sweepDuration <= 0) {
					sweepAngle = reverse ? -sweepLimit : sweepLimit;
					phase = PHASE_ROTATE;
					startAngle += rotationDelta;
					phaseStartTime = currentTime;
					colorIndex = (colorIndex + 1) % colors.length;
					break;
				}
				phraseRate = (float) (currentTime - phaseStartTime) / sweepDuration;
				endAngleLimit = reverse ? -endAngle : endAngle;
				startAngleLimit = reverse ? -sweepLimit : sweepLimit;
				float newAngle = startAngleLimit + (endAngleLimit - startAngleLimit)
					* (1 - interpolator.getInterpolation(phraseRate));
				// The start moves forward by however much the sweep shrank, so the arc's leading
				// end keeps the plain rotation speed while the tail catches up.
				startAngle += rotationDelta + (sweepAngle - newAngle);
				sweepAngle = newAngle;
				if (phraseRate > 1) {
					sweepAngle = startAngleLimit;
					phase = PHASE_ROTATE;
					phaseStartTime = currentTime;
					// Each finished shrink advances to the next color, wrapping at the end of the
					// palette.
					colorIndex = (colorIndex + 1) % colors.length;
				}
				break;
			case PHASE_ROTATE:
				startAngle += rotationDelta;
				if ((currentTime - phaseStartTime) > holdDuration) {
					phase = PHASE_GROW;
					phaseStartTime = currentTime;
				}
				break;
			default:
				break;
		}
		// Mode timeouts run after the phase step. An intro that outlasts startDuration becomes
		// running and starts the sweep if the rings never triggered it, and an expired outro stops
		// everything without posting another frame.
		if (mode == MODE_START) {
			if ((currentTime - startTime) > startDuration) {
				mode = MODE_RUNNING;
				if (phase == PHASE_IDLE) {
					startSweep();
				}
			}
		} else if (mode == MODE_STOPPING) {
			if ((currentTime - startTime) > stopDuration) {
				stopAnimation(false);
				return;
			}
		}
		if (isRunning()) {
			scheduleSelf(frameCallback, SystemClock.uptimeMillis() + 16);
		}
		invalidateSelf();
	}

	@Override
	public float getMaxProgress() {
		return 1;
	}

	@Override
	public int getSegmentCount() {
		return 1;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setStartOffset(float startOffset) {
		this.startOffset = startOffset;
	}

	public void setTrailSpacing(float spacing) {
	}

	public void setProgress2(float progress) {
		this.progress = progress;
	}

	public void setEndAngle(float endAngle) {
		this.endAngle = endAngle;
	}

	public void setSweepLimit(float sweepLimit) {
		this.sweepLimit = sweepLimit;
	}

	@Override
	public void setStrokeWidth(int strokeWidth) {
		switch (strokeWidth) {
			case 65536:
				this.strokeWidth = DensityUtils.dpToPx(context,1);
				break;
			case 69632:
				this.strokeWidth = DensityUtils.dpToPx(context,2);
				break;
			case 69888:
				this.strokeWidth = DensityUtils.dpToPx(context,3);
				break;
			case 69904:
				this.strokeWidth = DensityUtils.dpToPx(context,4);
				break;
			// Any other argument falls back to 2 dp.
			default:
				this.strokeWidth = DensityUtils.dpToPx(context,2);
				break;
		}
	}

	@Override
	public void setColors(int... colors) {
		this.colors = colors;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public void setRotationDuration(int rotationDuration) {
		this.rotationDuration = rotationDuration;
	}

	public void setSweepDuration(int sweepDuration) {
		this.sweepDuration = sweepDuration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setStartDuration(int duration) {
		this.startDuration = duration;
	}

	public void setTrailFactor(float trailFactor) {
		this.trailFactor = trailFactor;
	}

	public void setTrailColors(int... trailColors) {
		this.trailColors = trailColors;
	}

	public void setStopDuration(int duration) {
		this.stopDuration = duration;
	}

	@Override
	public void setMaxProgress(float max) {
	}

	@Override
	public void setStep(int step) {
		// Steps outside 1 to 3 leave the current durations unchanged.
		if (step == 1) {
			setRotationDuration(1200);
			setSweepDuration(700);
		} else if (step == 2) {
			setRotationDuration(1000);
			setSweepDuration(600);
		} else if (step == 3) {
			setRotationDuration(700);
			setSweepDuration(400);
		}
	}
}
