package com.cyrelor.base.core.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Toggles immersive fullscreen for the wrapped views, together with the support action bar and an
 * optional banner view. The immersive flags need KitKat.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FullscreenController extends ActivityViewHandler {
	private final long animationDuration;
	private boolean toggleReady = true;
	private int bannerHeight;

	protected FullscreenController(AppCompatActivity activity, View[] views, View view) {
		super(activity, views, view);
		// Platform duration in milliseconds, used for both the show and hide banner slides.
		animationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override public final void prepare() {
		// Only acts after release() has cleared the flag. Either way the toggle is ready again
		// afterwards.
		if (!toggleReady) {
			if (isShowing()) {
				hide();
			} else {
				show();
			}
		}
		toggleReady = true;
	}

	@Override public final void release() {
		toggleReady = false;
	}

	/**
	 * Checks whether the views the controller is managing still have the system bars showing,
	 * i.e. not all of the immersive, fullscreen and hide-navigation flags are set.
	 * <p/>
	 * Note: The method returns immediately after finding the FIRST visible view, which
	 * suffices since they should all be the same.
	 *
	 * @return true if the system bars are visible (or no view is visible), and false if they are hidden.
	 */
	@SuppressLint("InlinedApi") @Override public boolean isShowing() {
		// All three flags must be set for the bars to count as hidden. For example, FULLSCREEN
		// alone still counts as showing.
		final int hiddenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		for (View v : views) {
			if (v.getVisibility() == View.VISIBLE) {
				return (v.getSystemUiVisibility() & hiddenFlags) != hiddenFlags;
			}
		}
		// Also reached when no view is VISIBLE or the array is empty, so hide() will still
		// proceed.
		return true;
	}

	/**
	 * Will turn on hide mode for the status bar for all the wrapped views.
	 *
	 * @return true if the views entered hide mode OR false if the views are already in hide mode.
	 */
	@SuppressLint("InlinedApi") @Override public final boolean hide() {
		if (isShowing()) {
			for (View v : views) {
				// The LAYOUT_* flags stay set in both modes, so the content keeps the same size
				// and does not jump when the bars come and go.
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
			}
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			setBannerVisible(false);
			return true;
		}
		return false;
	}

	/**
	 * Will turn on visibility mode for the status bar for all the wrapped views.
	 *
	 * @return true if the views entered show mode OR false if the views are already in show mode.
	 */
	@SuppressLint("InlinedApi") @Override public final boolean show() {
		if (!isShowing()) {
			for (View v : views) {
				// Keeps the same layout flags as hide() and drops only the hide and immersive
				// flags.
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			setBannerVisible(true);
			return true;
		}
		return false;
	}

	public final void setBannerVisible(boolean visible) {
		if (view == null) {
			return;
		}
		// The height is captured once. If the banner has not been laid out yet it reads 0 and is
		// read again on the next call. For example, with a height of 120 the banner enters from
		// 120px below and slides to 0.
		if (bannerHeight == 0) {
			bannerHeight = view.getHeight();
		}
		if (visible) {
			view.setTranslationY(bannerHeight);
			// Must be made visible before animating, or the slide-in would not be drawn.
			view.setVisibility(View.VISIBLE);
			view.animate().translationY(0).setDuration(animationDuration);
		} else {
			// GONE is applied only when the slide ends, so the banner is seen moving out before it
			// stops taking layout space.
			view.animate().translationY(bannerHeight).setDuration(animationDuration).withEndAction(new Runnable() {
				@Override public void run() {
					view.setVisibility(View.GONE);
				}
			});
		}
	}
}
