/*
 * Computes and holds grid column widths for portrait and landscape from the frame size and screen
 * density, and caches placeholder bitmaps by size. Callers get the single instance, call
 * computeLayouts with the frame dimensions, then read the Layout for the current orientation
 * through getLayout. reset replaces both Layouts with zeroed ones, but the density and the
 * placeholder cache are static and survive it.
 */
package com.cyrelor.reader.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton to manage computing and using grid layouts
 */
public class ImageLayoutManager {
	/**
	 * Pixel measures for one orientation; every field stays 0 until applyLayout fills it.
	 */
	public class Layout {
		public int spacingW;
		public int spacingH;
		/** Width of a single column */
		public int singleColumnWidth;
		/** Width of a double column */
		public int doubleColumnWidth;
		/** Full width inside the outer spacing */
		public int fullWidth;

		@Override
		public String toString() {
			return "Layout:\n" + " spacing (w, h) = " + spacingW + ", " + spacingH + "\n" + " column widths = " + singleColumnWidth + " : " + doubleColumnWidth + " : " + fullWidth;
		}
	}

	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls cannot
	 * build two.
	 */
	public static synchronized ImageLayoutManager getInstance() {
		if (instance == null) {
			instance = new ImageLayoutManager();
		}
		return instance;
	}

	private ImageLayoutManager() {
		reset();
	}

	/** Retrieve a layout specific to the input resources */
	public Layout getLayout(Resources resources) {
		// Returns the live Layout object, so a later computeLayouts updates what earlier callers
		// hold, while after reset those callers keep the old objects.
		boolean portrait = (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		return pickLayout(portrait);
	}

	/** Picks the layout based on portrait vs landscape */
	private Layout pickLayout(boolean portrait) {
		return (portrait) ? portraitLayout : landscapeLayout;
	}

	/** Indicates whether the manager is initialized. */
	public boolean isInitialized() {
		return initialized;
	}

	/** Clear the layouts for both orientations */
	public void reset() {
		initialized = false;

		portraitLayout = new Layout();
		landscapeLayout = new Layout();
	}

	/** Compute the layout for given the resources for the display properties */
	public void computeLayouts(Resources resources, int w, int h) {
		// Returns at once while initialized is true; reset clears the flag.
		if (initialized) {
			return;
		}

		// scale factor
		if (density == -1) {
			density = resources.getDisplayMetrics().density;
	    }

		Log.v(TAG, "frame layout size = " + w + ", " + h);
		// order the frame dimensions for the portrait and landscape layouts
		int landscapeWidth;
		int landscapeHeight;
		// Portrait takes the narrow side as its width and landscape takes the wide side. For
		// 720x1280 the portrait frame stays 720x1280 and landscape becomes 1280x720; a square
		// frame is used unchanged for both.
		if (w < h) {
			landscapeHeight = w;
			landscapeWidth = h;
		} else if (w == h) {
			landscapeWidth = w;
			landscapeHeight = h;
		} else {
			// A frame wider than it is tall is already landscape: its width is cut to 80%, but not
			// below 480, and w and h are swapped for portrait. For 1280x800, landscape becomes
			// 1024x800 and portrait becomes 800x1280.
			landscapeWidth = (int) Math.max(480, w * 0.8f);
			landscapeHeight = h;
			h = w;
			w = landscapeHeight;
		}

		// portrait layout
		applyLayout(true, w, h);

		// landscape layout
		applyLayout(false, landscapeWidth, landscapeHeight);
	}

	/**
	 * Fills the Layout for the chosen orientation from its width; height is not used. With density
	 * 2 and width 720: spacing 10, usable width 700, single (700-40)/3 = 220, double 220*2+10 =
	 * 450, full 700.
	 */
	private void applyLayout(boolean portrait, int width, int height) {
		Layout layout = pickLayout(portrait);

		// spacing
		float spacingPx = 5 * density;
		// Fractional pixels are truncated by the int casts, here and for each width below.
		layout.spacingW = (int) spacingPx;
		layout.spacingH = (int) spacingPx;
		float usableW = width - (spacingPx * 2);

		// column widths
		float singleW = (usableW - (2 * spacingPx * 2)) / 3;
		layout.singleColumnWidth = (int) singleW;
		float doubleW = (singleW * 2) + spacingPx;
		layout.doubleColumnWidth = (int) doubleW;
		layout.fullWidth = (int) usableW;
		Log.v(TAG, layout.toString());
	}

	/**
	 * Create or retrieve a cached placeholder of the given width, with the height given by the ratio.
	 */
	public Bitmap createPlaceholder(Resources resources, int w, float gridRatio) {
		// Height is the width divided by gridRatio, so w 220 with ratio 0.75 gives h 293 and the
		// cache key "220x293"; requests of equal size share one bitmap.
		int h = (int) (w / gridRatio);
		String key = String.format(Locale.US, "%dx%d", w, h);

		// Cached bitmaps are shared by every caller that asks for the same size, and nothing here
		// ever removes them.
		Bitmap result = bitmapCache.get(key);
		if (result == null) {
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			// draw background
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(resources.getColor(R.color.placeholder_background));
			backgroundPaint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(backgroundPaint);

			// draw logo
			Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.stat_notify_logo);
			// Centers the logo; if the logo is larger than the placeholder, the offset goes
			// negative and the canvas clips it.
			int logoX = (w - logo.getWidth()) / 2;
			int logoY = (h - logo.getHeight()) / 2;
			canvas.drawBitmap(logo, logoX, logoY, backgroundPaint);

			// cache result
			bitmapCache.put(key, result);
		}

		return result;
	}

	private static final String TAG = "ImageLayoutManager";
	private static ImageLayoutManager instance;
	/**
	 * -1 marks that density has not yet been read from the display metrics.
	 */
	private static float density = -1;
	private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private boolean initialized;

	/** Portrait layout */
	private Layout portraitLayout;
	/** Landscape layout */
	private Layout landscapeLayout;
}
