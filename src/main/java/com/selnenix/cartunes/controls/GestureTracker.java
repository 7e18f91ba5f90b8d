package com.selnenix.cartunes.controls;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tracks one touch on the wheel: a drag picks the button in its direction, a tap picks the button
 * under the finger, and a long press toggles the full-screen album art.
 * Angles are in degrees, counter-clockwise from the right (0..360).
 */
public class GestureTracker implements View.OnTouchListener {

	CustomControl mControl;
	boolean mTouchOccurring = false;
	boolean mLongPressDone = false;
	float mStartX, mStartY, mEndX, mEndY;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			mLongPressDone = mControl.performLongClick();
		}
	};

	public GestureTracker(CustomControl control) {
		mControl = control;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mEndX = event.getX();
		mEndY = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = mEndX;
			mStartY = mEndY;
			mTouchOccurring = true;
			mLongPressDone = false;
			mControl.onTouchStart();
			mControl.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger that wanders is a drag, not a long press
			if (getDragLength() > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
				mControl.removeCallbacks(mLongPress);
			}
			if (!mLongPressDone) {
				mControl.checkDrag(false);	// highlight the button the drag points at
			}
			break;
		case MotionEvent.ACTION_UP:
			mControl.removeCallbacks(mLongPress);
			if (!mLongPressDone && !mControl.checkDrag(true) && mControl.allowShortClick()) {
				mControl.checkClick(true);
			}
			mTouchOccurring = false;
			mControl.onTouchEnd();
			break;
		case MotionEvent.ACTION_CANCEL:
			mControl.removeCallbacks(mLongPress);
			mTouchOccurring = false;
			mControl.onTouchEnd();
			break;
		}
		mControl.refreshScreen();
		return true;
	}

	public boolean isTouchOccurring() {
		return mTouchOccurring;
	}

	public float getTouchStartX() {
		return mStartX;
	}

	public float getTouchStartY() {
		return mStartY;
	}

	public float getTouchEndX() {
		return mEndX;
	}

	public float getTouchEndY() {
		return mEndY;
	}

	public float getDragLength() {
		return getDistanceFromPoint(mStartX, mStartY);
	}

	// Direction of the drag from where the touch started
	public double getDragAngle() {
		return getDragAngle(mStartX, mStartY);
	}

	// Direction of the current touch point as seen from (x, y); screen y grows downwards
	public double getDragAngle(float x, float y) {
		double theta = Math.toDegrees(Math.atan2(y - mEndY, mEndX - x));
		return (theta < 0) ? theta + 360 : theta;
	}

	public float getDistanceFromPoint(float x, float y) {
		return (float) Math.hypot(mEndX - x, mEndY - y);
	}
}
