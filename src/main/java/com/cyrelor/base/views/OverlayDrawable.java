/*
 * Lets a view paint a drawable over its own content: the constructor makes this object the
 * drawable's callback so each self-invalidation redraws the host, and the host forwards size,
 * state and draw calls.
 */
package com.cyrelor.base.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class OverlayDrawable implements Drawable.Callback {
	private final View view;

	private final Drawable drawable;

	public OverlayDrawable(View view, Drawable drawable) {
		this.view = view;
		this.drawable = drawable;
		drawable.setCallback(this);
		view.setWillNotDraw(false);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		view.invalidate();
	}

	/**
	 * Scheduled runnables are ignored, so frame-scheduled animations do not advance.
	 */
	@Override
	public void scheduleDrawable(Drawable drawable, Runnable runnable, long delay) {
	}

	@Override
	public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
	}

	public void setBounds(int width, int height) {
		drawable.setBounds(0, 0, width, height);
	}

	public void setDrawableState(int[] drawableState) {
		drawable.setState(drawableState);
	}

	public void jumpToState() {
		drawable.jumpToCurrentState();
	}

	public void drawOn(Canvas canvas) {
		drawable.draw(canvas);
	}
}
