/*
 * Detects left and right flings through one GestureDetector, whose listener calls onSwipeLeft or
 * onSwipeRight.
 */
package jp.cyriria.sdk.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells a horizontal fling apart from other touches: override onSwipeLeft and onSwipeRight, and
 * feed the activity's touch events to getGestureDetector().
 */
public class OnSwipeTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true marks the down event as handled, so a caller that returns the
			// detector's result keeps getting the rest of the gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling can arrive without its start event; it is ignored.
			if (e1 == null) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// The movement must be mostly horizontal, longer than 100 pixels, and faster than 100
			// pixels per second. For example, x from 50 to 300 with y changing by 40 gives diffX
			// 250, which counts as a right swipe when fast enough.
			if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
					&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffX > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
			return false;
		}
	});

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
