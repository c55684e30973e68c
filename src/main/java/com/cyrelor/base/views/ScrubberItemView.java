/*
 * Shows one thumbnail tile in the scrubber strip: setScrubberItem binds a ReadyWatcher, labels the
 * tile and starts a background load of the preferred thumbnail. The tile observes the watcher and,
 * on each change, refreshes on the UI thread, staying disabled with a loading view until the
 * watcher is done. Drawing adds borders for the current and focused item and a state overlay on
 * top, and layout scrolls the enclosing ScrubberView to the current tile.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleManifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ScrubberItemView extends FrameLayout implements Observer {
	//
	// Object State
	private Rect boundsRect = new Rect();
	private View loadingView;
	private ImageView imageView;
	private TextView pageNumberView;

	private OverlayDrawable overlay;

	/**
	 * These paints are static, so all tiles share them, and each constructor may overwrite their
	 * colors.
	 */
	private static final Paint selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint focusedBorderPaint;

	public BundleManifest.ReadyWatcher item;

	private static String coverDescription;
	private static String pageDescription;

	static {
		selectedBorderPaint.setColor(0xFFFF0000);
		selectedBorderPaint.setStyle(Paint.Style.STROKE);
		selectedBorderPaint.setStrokeWidth(5.f);
		focusedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusedBorderPaint.setColor(0xFFFFFFFF);
		focusedBorderPaint.setStyle(Paint.Style.STROKE);
		focusedBorderPaint.setStrokeWidth(5.f);
	}

	//
	// Constructor
	public ScrubberItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips its own draw pass by default, and the borders and overlay in draw()
		// need it.
		setWillNotDraw(false);

		Resources res = context.getResources();

		overlay = new OverlayDrawable(this, res.getDrawable(AppResources.DrawableRes.over_state));

		final int selectedBorderColor = res.getColor(AppResources.ColorRes.scrubber_selected_border_color);
		// A color resource that resolves to 0 leaves the default color in place.
		if (selectedBorderColor != 0) {
			selectedBorderPaint.setColor(selectedBorderColor);
		}

		final int focusedBorderColor = res.getColor(AppResources.ColorRes.scrubber_focused_border_color);
		if (focusedBorderColor != 0) {
			focusedBorderPaint.setColor(focusedBorderColor);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (null != item) {
			item.deleteObserver(this);
		}
	}

	public void setScrubberItem(int pageNum, BundleManifest.ReadyWatcher readyWatcher, String workId, AssetProvider assetProvider) {

		if (null == imageView) {
			this.imageView = (ImageView) findViewById(AppResources.IdRes.image);
			this.pageNumberView = (TextView) findViewById(AppResources.IdRes.page_number);
			this.loadingView = findViewById(AppResources.IdRes.loading);
		}

		// The description strings are static and are loaded once, by the first tile bound.
		if (null == pageDescription) {
			Resources res = getResources();
			coverDescription = res.getString(AppResources.StringRes.scrubber_item_cover_description);
			pageDescription = res.getString(AppResources.StringRes.scrubber_item_page_description);
		}

		// 0 marks the cover, shown without a number, and positive values show the number. Negative
		// values hide it and describe the page by pageId instead; ScrubberView passes these when
		// page numbers are off, starting at -9999.
		if (0 == pageNum) {
			pageNumberView.setVisibility(GONE);
			imageView.setContentDescription(coverDescription);
		} else if (pageNum > 0) {
			pageNumberView.setText(String.valueOf(pageNum));
			pageNumberView.setVisibility(VISIBLE);
			imageView.setContentDescription(String.format(Locale.getDefault(), pageDescription, pageNum));
		} else {
			pageNumberView.setVisibility(GONE);
			imageView.setContentDescription(String.format(Locale.getDefault(), pageDescription, readyWatcher.pageId));
		}

		this.item = readyWatcher;

		// State is refreshed before observing, so the tile is correct even if no update ever
		// arrives.
		refreshState();

		item.addObserver(this);

		new ImageLoadTask(readyWatcher, imageView, workId, assetProvider).execute((Void[]) null);
	}

	/**
	 * A disabled tile ignores clicks until its watcher reports done.
	 */
	private void refreshState() {
		if (item.isDone()) {
			setEnabled(true);
			loadingView.setVisibility(View.GONE);
		} else {
			setEnabled(false);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		overlay.setBounds(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		overlay.setDrawableState(getDrawableState());
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		overlay.jumpToState();
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first, then the selection border, then the focus border over it, and
		// finally the overlay on top of everything.
		super.draw(canvas);
		if (null != item) {
			if (item.isCurrent()) {
				canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, selectedBorderPaint);
			}
		}

		if ((null != item) && hasFocus()) {
			// The focus rectangle ends one pixel further in than the selection rectangle, and a
			// tile that is both current and focused shows the focus border over the selection
			// border.
			canvas.drawRect(1, 1, getWidth() - 3, getHeight() - 3, focusedBorderPaint);
		}

		overlay.drawOn(canvas);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Scroll the scrubber so the current item is visible
		if ((null != item) && item.isCurrent()) {

			// The cast needs this tile inside a LinearLayout that is the direct child of a
			// ScrubberView. Any other parent throws ClassCastException.
			final ScrubberView scrollView = (ScrubberView) ((LinearLayout) getParent()).getParent();
			getHitRect(boundsRect);
			// getHitRect gives the tile's rectangle in its parent's coordinates, so the strip
			// scrolls the tile's left edge toward the start of the visible area.
			scrollView.scrollTo(boundsRect.left, boundsRect.top);
		}
	}

	//
	// Observer
	@Override
	public void update(Observable observable, Object o) {
		// update may arrive off the UI thread, so the refresh and redraw are posted to it.
		post(new Runnable() {
			@Override
			public void run() {
				refreshState();
				invalidate();
			}
		});

	}

	/**
	 * Loads the thumbnail off the UI thread and sets it on the ImageView in onPostExecute. A null
	 * result leaves the current image as it is.
	 */
	private final static class ImageLoadTask extends AsyncTask {
		//
		// Consts
		private final static String sizes[] = new String[]{
			"256x144", "81x144", "160x90", "50x90", "192x144", "108x144", "135x90", "60x90"
		};
		private final BundleManifest.ReadyWatcher readyWatcher;
		private final ImageView imageView;
		private final AssetProvider assetProvider;
		private final String workId;


		public ImageLoadTask(BundleManifest.ReadyWatcher readyWatcher, ImageView imageView, String workId, AssetProvider assetProvider) {
			this.readyWatcher = readyWatcher;
			this.imageView = imageView;
			this.workId = workId;
			this.assetProvider = assetProvider;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadBitmap((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showBitmap((Bitmap) (o));
		}

		protected Bitmap loadBitmap(Void... params) {
			try {
				String bestSize = null;
				// sizes is a preference list in which the first key present in thumbnails wins.
				// For example, if only 160x90 and 50x90 exist, 160x90 is picked, and its mapped
				// value is the asset name opened below.
				for (String s : sizes) {
					if (readyWatcher.thumbnails.containsKey(s)) {
						bestSize = readyWatcher.thumbnails.get(s);
						break;
					}
				}
				if (null == bestSize) {
					Log.w("ScrubberLoader", "failed to find asset for scrubber image");
					return null;
				}


				final Bitmap bm;
				// Decoding does not close the stream, so it is closed here.
				try (InputStream in = assetProvider.open(workId, bestSize)) {
					bm = BitmapFactory.decodeStream(in);
				}
				if (null != bm) {
					// Tagging the bitmap as 160 dpi makes the ImageView scale it to the screen,
					// e.g. a 256x144 image has an intrinsic size of 512x288 px at 320 dpi.
					bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				}
				return bm;
			} catch (IOException | OutOfMemoryError e) {
				Log.w("ScrubberLoader", "failed to load scrubber image", e);
				return null;
			}
		}

		protected void showBitmap(Bitmap bitmap) {
			if (null == bitmap) {
				Log.w("ScrubberLoader", "failed to load scrubber image");
				return;
			}

			imageView.setImageBitmap(bitmap);
		}
	}

}
