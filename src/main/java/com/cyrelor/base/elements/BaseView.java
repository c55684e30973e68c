/*
 * Base ViewGroup that forwards play, pause and reset to its ContainerView children, lets one child
 * serve as an alpha mask for another, and hit-tests points against transformed children.
 * linkPairedViews must run once the children are attached. It sets each masked child's maskView
 * and hides the mask view. drawChild then uses maskView to composite that child through its mask
 * with the shared static maskPaint.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

abstract public class BaseView extends ViewGroup {

	/**
	 * Shared by every BaseView instance. Its DST_IN mode applies when the mask layer is restored:
	 * the child's pixels are kept only where the mask layer has alpha, scaled by that alpha.
	 */
	protected static final Paint maskPaint = new Paint();
	protected static final int transparentColor = Color.argb(0, 0, 0, 255);

	static {
		maskPaint.setFilterBitmap(false);
		maskPaint.setColor(0xFF00FF00);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseView(Context context) {
		super(context);
	}

	/**
	 * Only direct children that are ContainerViews get the call, and other views are skipped;
	 * dispatchPause and dispatchReset use the same loop.
	 */
	public void dispatchPlay() {

		int children = getChildCount();
		for(int i = 0; i < children; ++i) {
			View child = getChildAt(i);
			if(child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;

				container.dispatchPlay();
			}
		}

	}
	public void dispatchPause() {

		int children = getChildCount();
		for(int i = 0; i < children; ++i) {
			View child = getChildAt(i);
			if(child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;

				container.dispatchPause();
			}
		}

	}
	public void dispatchReset() {

		int children = getChildCount();
		for(int i = 0; i < children; ++i) {
			View child = getChildAt(i);
			if(child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;

				container.dispatchReset();
			}
		}

	}

	// associate paired child views
	protected void linkPairedViews() {

        // Keyed by the mask id a child names; if two children name one id, the later child wins.
        HashMap<String, ContainerView> childMap = new HashMap<>();

		int children = getChildCount();
		for(int i = 0; i < children; ++i) {
			View child = getChildAt(i);
			if(child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;
				if(container.spec.mask != null) {
					childMap.put(container.spec.mask.id, container);
				}
			}
		}

		// Hooks up referenced views: a view named as another's mask is hidden, and the
		// view naming it is drawn masked through it.
		for(int i = 0; i < children; ++i) {
			View child = getChildAt(i);
			if(child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;
				// Example: if child A names mask id "m" and child B has key "m", B becomes A's
				// maskView and B itself is made invisible.
				ContainerView paired = childMap.get(container.spec.key);
				if(paired != null) {
					paired.maskView = container;
					paired.setLayerType(View.LAYER_TYPE_HARDWARE, null);

					container.invalidationTarget = paired;
					container.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

		if(child instanceof ContainerView) {
			ContainerView container = (ContainerView) child;
			ContainerView mask = container.maskView;

			if(mask != null) {
				// Nothing is drawn and false is returned when the mask is nearly transparent
				// (alpha under 0.01) or the child is fully transparent or not visible.
				if(mask.getAlpha() < 0.01 || child.getAlpha() == 0 || child.getVisibility() != View.VISIBLE) {
					return false;
				}
				// Until the mask reports that its layout is initialized, the child is not drawn at
				// all, masked or unmasked.
				if(mask.getLayoutInitialized() == false) {
					return false;
				}

				int type = Canvas.ALL_SAVE_FLAG;
				RectF clip;
				// Both layers are bounded by this group's geometry bounds when it is a
				// ContainerView, and otherwise by its full width and height from the origin.
				if(this instanceof ContainerView) {
					ContainerView thisContainer = (ContainerView) this;
					clip = thisContainer.geometry.getBounds();
				} else {
					clip = new RectF(0,0,getWidth(),getHeight());
				}

				// The outer layer collects the child on its own, so the mask composite below
				// affects only the child and not what this group has already drawn.
				canvas.saveLayer(clip, null, type);
				boolean childDrawn = super.drawChild(canvas, container, drawingTime);

				// keep the child only where the mask view is drawn
				canvas.saveLayer(clip, maskPaint, type);
				canvas.drawColor(transparentColor);
				// The mask is drawn into the inner layer; on restore, that layer merges into the
				// outer one through maskPaint.
				boolean maskDrawn = super.drawChild(canvas, mask, drawingTime);
				canvas.restore();

				// Restoring the outer layer puts the masked child onto the group's canvas.
				canvas.restore();
				return childDrawn | maskDrawn;
			}

		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Maps parent coordinates (x, y) into c's local space by removing its left and top offset and
	 * then applying the inverse of its transform matrix. The result is left in points, which needs
	 * at least two slots. Example: for c at left 100, top 50, 200 wide and 100 high with no
	 * transform, (150, 60) becomes (50, 10), which is inside.
	 */
	protected boolean isPointInsideChild(float x, float y, View c, float points[]) {

		float tX = x - c.getLeft();
		float tY = y - c.getTop();
		points[0] = tX;
		points[1] = tY;

		Matrix invMatrix = new Matrix();
		// If the matrix cannot be inverted, Matrix.invert leaves invMatrix as the identity, so
		// only the offset is applied.
		c.getMatrix().invert(invMatrix);

		invMatrix.mapPoints(points);

		// The left and top edges count as inside; the right and bottom edges do not.
		return (points[0] >= 0 && points[0] < c.getWidth()  && points[1] >= 0 && points[1] < c.getHeight());
	}

}
