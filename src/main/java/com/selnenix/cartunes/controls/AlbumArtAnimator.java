package com.selnenix.cartunes.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Draws the album art inside the wheel's hole, or over the whole control in full-screen mode, and
 * animates between the two: the art grows and fades in over the buttons, or shrinks back.
 */
public class AlbumArtAnimator {

	private static final int ANIMATION_TIME = 400;	// ms

	CustomControl mControl;
	BitmapDrawable mAlbum;
	Rect mSmallBounds = new Rect();
	Rect mLargeBounds = new Rect();

	// Progress 0 = small (in the hole), 1 = full screen
	float mFrom = 0;
	float mTo = 0;
	long mStartTime = 0;
	boolean mPendingFullScreen;

	private final Runnable mDelayedAnimation = new Runnable() {
		@Override
		public void run() {
			startAnimation(mPendingFullScreen);
		}
	};

	public AlbumArtAnimator(Context context, CustomControl control) {
		mControl = control;
	}

	public void setAlbum(BitmapDrawable album) {
		mAlbum = album;
	}

	public void setGeometry(int width, int height, Rect wheelBounds) {
		mLargeBounds.set(0, 0, width, height);
		int holeRadius = (int) (mControl.innerRadius * wheelBounds.width() / 2);
		mSmallBounds.set(wheelBounds.centerX() - holeRadius, wheelBounds.centerY() - holeRadius,
				wheelBounds.centerX() + holeRadius, wheelBounds.centerY() + holeRadius);
	}

	public void animateAlbumScreen(boolean fullScreen, String reason) {
		animateAlbumScreen(fullScreen, 0, reason);
	}

	// A later call replaces a pending delayed one; a running animation goes on until the delay ends
	public void animateAlbumScreen(boolean fullScreen, int delay, String reason) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtAnimator.animateAlbumScreen(" + fullScreen + ", " + delay + "): " + reason);
		mControl.removeCallbacks(mDelayedAnimation);
		if (delay > 0) {
			mPendingFullScreen = fullScreen;
			mControl.postDelayed(mDelayedAnimation, delay);
		} else {
			startAnimation(fullScreen);
		}
	}

	void startAnimation(boolean fullScreen) {
		float target = fullScreen ? 1 : 0;
		if (target != mTo) {
			mFrom = getProgress();
			mTo = target;
			mStartTime = SystemClock.uptimeMillis();
			mControl.refreshScreen();
		}
	}

	float getProgress() {
		float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ANIMATION_TIME);
		return mFrom + (mTo - mFrom) * t;
	}

	public boolean isCurrentlySmall() {
		return getProgress() == 0;
	}

	public boolean isOverlayOpaque() {
		return mAlbum != null && getProgress() == 1;
	}

	// The small art sits under the wheel, so the wheel's ring frames it
	public void drawBottomLayer(Canvas canvas) {
		if (mAlbum != null && getProgress() == 0) {
			mAlbum.setAlpha(255);
			mAlbum.setBounds(mSmallBounds);
			mAlbum.draw(canvas);
		}
	}

	public void drawOverlayLayer(Canvas canvas) {
		float progress = getProgress();
		if (mAlbum != null && progress > 0) {
			mAlbum.setAlpha((int) (255 * progress));
			mAlbum.setBounds(
					lerp(mSmallBounds.left, mLargeBounds.left, progress),
					lerp(mSmallBounds.top, mLargeBounds.top, progress),
					lerp(mSmallBounds.right, mLargeBounds.right, progress),
					lerp(mSmallBounds.bottom, mLargeBounds.bottom, progress));
			mAlbum.draw(canvas);
		}
		if (progress != mTo) {
			mControl.postInvalidateOnAnimation();
		}
	}

	private static int lerp(int from, int to, float progress) {
		return (int) (from + (to - from) * progress);
	}
}
