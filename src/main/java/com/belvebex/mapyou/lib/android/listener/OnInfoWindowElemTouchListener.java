package com.belvebex.mapyou.lib.android.listener;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * A view touch listener that detects clicks and changes the background of the view.
 */
public abstract class OnInfoWindowElemTouchListener implements OnTouchListener {

	private final View view;
	private final int bgDrawableNormal;
	private final int bgDrawablePressed;
	/**
	 * Bound to the Looper of the thread that builds the listener, so construct it on a thread that
	 * has one.
	 */
	private final Handler handler = new Handler();

	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view, int bgDrawableRes, int bgDrawablePressedRes) {
		this.view = view;
		this.bgDrawableNormal = bgDrawableRes;
		this.bgDrawablePressed = bgDrawablePressedRes;
	}

	@Override
	public boolean onTouch(View vv, MotionEvent event) {
		// Coordinates are relative to the view; a touch at exactly its width or height still
		// counts as inside.
		if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY()
				&& event.getY() <= view.getHeight()) {
			// ACTION_UP is not handled. The click is confirmed by the delayed runnable, not on
			// release.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startPress();

				break;

			case MotionEvent.ACTION_CANCEL:
				endPress();
				break;
			default:
				break;
			}
		} else {
			// If the touch goes outside of the view's area
			// (like when moving finger out of the pressed button)
			// just release the press
			endPress();
		}
		// Returns false so the touch still reaches other handlers.
		return false;
	}

	private void startPress() {
		if (!pressed) {
			pressed = true;
			// Click fires 150 ms after the press unless the touch leaves the view or is cancelled
			// first.
			handler.postDelayed(confirmClickRunnable, 150);
			view.setBackgroundResource(this.bgDrawablePressed);
			refreshInfoWindow();
		}
	}

	/**
	 * Returns true only when a press was active, so each press confirms at most one click.
	 */
	private boolean endPress() {
		if (pressed) {
			this.pressed = false;
			handler.removeCallbacks(confirmClickRunnable);
			view.setBackgroundResource(this.bgDrawableNormal);

			refreshInfoWindow();
			return true;
		} else
			return false;
	}

	/**
	 * This is called after a successful click
	 */
	protected abstract void onClickConfirmed();

	/**
	 * This is called whenever the pressed state changes so the info window can be redrawn
	 */
	protected abstract void refreshInfoWindow();

	/**
	 * A Runnable executed a short delay after the view is pressed. It releases the pressed state and confirms the
	 * click.
	 */
	private final Runnable confirmClickRunnable = new Runnable() {
		@Override
		public void run() {
			if (endPress()) {
				onClickConfirmed();
			}
		}
	};
}
