/*
 * Turns a ContainerElement spec into a tree of views: the constructor asks createElement for one
 * child view per child spec, so nested containers build themselves in turn. Sizing takes explicit
 * calls in a fixed order: setScale, then setAvailableSize to fill the geometry and paints, then
 * applyLayout to place the view at its scaled margin. A parent's onLayout makes those applyLayout
 * calls for its container children. draw paints the fill, the children and the border, clipped to
 * a rounded rect when the border has a radius. Click, scroll, fling and scale gestures are passed
 * down through children that contain the point, and clicks are checked against a rendered bitmap.
 */
package com.cyrelor.base.elements;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.ContainerElement;
import com.cyrelor.base.layout.Element;
import com.cyrelor.base.layout.ImageElement;
import com.cyrelor.base.layout.PanoContent;
import com.cyrelor.base.layout.ParallaxContent;
import com.cyrelor.base.views.RootView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("ViewConstructor")
public class ContainerView extends BaseView {

    /**
     * The element this view was built from; margins, offsets, border, background and click data
     * are read from it on every layout and draw.
     */
    public final ContainerElement spec;
    /**
     * Sizes and insets in this view's local pixels, plus the scale that turns spec units into
     * pixels.
     */
    protected final ElementGeometry geometry;

    /**
     * Exists only when the spec has a border with thickness above 0, so a null check here stands
     * for "no border to draw". Its width is set later by setScale.
     */
    private final Paint strokePaint;
    /**
     * Rebuilt by initFill on each setAvailableSize call when the spec has a background; while null
     * no fill is drawn.
     */
    private Paint fillPaint;
    /**
     * When non-null, every transform setter invalidates before changing, and invalidate() also
     * invalidates the parent.
     */
    ContainerView maskView;
    /**
     * When non-null, all three invalidate overloads repaint this view instead of the current one,
     * and setAlpha leaves visibility alone.
     */
    ContainerView invalidationTarget;
    /**
     * Sweeping highlight child, created by showHighlight and replaced when a different color is
     * asked for.
     */
    private HighlightView highlightView;
    private ObjectAnimator highlightAnimator;
    /**
     * Click flash child, created on the first flashHighlight call and reused after that.
     */
    private HighlightView flashView;
    /**
     * Set to true by applyLayout and only ever set to true here; getLayoutInitialized reports it.
     */
    private AtomicBoolean layoutReady = new AtomicBoolean(false);

    public ContainerView(Context context, ContainerElement spec, AssetProvider assets, String workId, String pageKey) throws IOException {
        super(context);

        this.spec = spec;
        geometry = new ElementGeometry();

        setWillNotDraw(false);
        if (null != spec.altText) {
            setContentDescription(spec.altText);
        }
        // A border with thickness 0 or less gets no paint at all, so it is neither drawn nor
        // inset.
        strokePaint = (spec.border == null) ? null : ( spec.border.thickness > 0) ? new Paint(Paint.ANTI_ALIAS_FLAG) : null;
        if (null != strokePaint) {
            strokePaint.setColor(spec.border.color);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        // These go through the overrides below. An opacity of 0 makes the view INVISIBLE.
        // geometry.scale is still 0 at this point, and offsets are not applied until the first
        // setScale call.
        setAlpha(spec.opacity);
        setScaleX(spec.scale.x);
        setScaleY(spec.scale.y);
        setRotation(spec.rotation.angle);

        // Children are added in spec order, which is also their drawing order. A child of an
        // unrecognized type gets no view and is skipped.
        for (final ContainerElement childSpec : spec.children) {
            // Throws IOException when a child's constructor fails, which aborts the whole tree.
            final ContainerView child = createElement(context, childSpec, assets, workId, pageKey);
            if (null != child)
                addView(child);
        }

        linkPairedViews();
    }

    /**
     * Picks the view class from the element's type string. The element must really be the class
     * cast to, otherwise a ClassCastException is thrown. An unknown type gives null, which the
     * constructor skips.
     */
    public static ContainerView createElement(Context context, Element element, AssetProvider assets, String workId, String pageKey) throws IOException {
        ContainerView ret;
        switch (element.type) {
            case "container":
                ret = new ContainerView(context, (ContainerElement) element, assets, workId, pageKey);
                break;
            case "image":
                ret = new ImageView(context, (ImageElement) element, assets, workId, pageKey);
                break;
            case "parallax":
                ret = new ParallaxView(context, (ParallaxContent) element, assets, workId, pageKey);
                break;
            case "pano":
                ret = new PanoView(context, (PanoContent) element, assets, workId, pageKey);
                break;
            default:
                // ignore.
                Log.w("ContainerView", "ignoring unrecognized element type=" + element.type);
                ret = null;
        }
        return ret;
    }

    /**
     * Translations are stored already multiplied by the scale (see setTranslationX). Rescaling
     * divides out the old scale, and the override then applies the new one. Example: offset.x 10
     * at scale 2 is stored as 20; setScale(3) reads 20, divides it back to 10 and stores 30. Call
     * this before setAvailableSize, which scales the margins by geometry.scale.
     */
    @SuppressLint("NewApi")
    public void setScale(float scale) {

        // geometry.scale starts at 0, so a 0 here means this is the first call.
        float prevScale = geometry.scale;
        geometry.setScale(scale);
        // Dividing by a scale of 0 would give infinity or NaN, so on the first call the raw spec
        // offsets are used and then scaled by the override.
        if (0f == prevScale) {
            setTranslationX(spec.offset.x);
            setTranslationY(spec.offset.y);
        } else {
            setTranslationX(getTranslationX() / prevScale);
            setTranslationY(getTranslationY() / prevScale);
        }

        // Children get the same absolute scale, not a product with this one.
        final int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            final View child = getChildAt(i);
            if (child instanceof ContainerView)
                ((ContainerView) child).setScale(scale);
        }

        // The stroke is at least one spec unit wide before scaling. Example: thickness 0.5 at
        // scale 2 gives max(1, 0.5) × 2 = 2 px.
        if (null != strokePaint)
            strokePaint.setStrokeWidth(Math.max(1f, spec.border.thickness) * scale);
    }

    /**
     * Takes the space offered by the parent, removes this view's scaled margins, and passes the
     * rest on to children as their available size. Example: width 300 with left and right margins
     * of 10 at scale 2 leaves 300 − 40 = 260. If less than 1 px is left in either direction, the
     * method returns early: geometry, children and paints all keep their previous state.
     */
    public void setAvailableSize(float width, float height) {

        width -= (spec.margin.left + spec.margin.right) * geometry.scale;
        height -= (spec.margin.top + spec.margin.bottom) * geometry.scale;

        if (width < 1f || height < 1f) {
            return;
        }

        geometry.setSize(width, height);
        // The stroke rect is the size rect shrunk by half the scaled stroke width on each side, so
        // the whole border lies inside the bounds. It is set only here.
        if (null != spec.border && spec.border.thickness > 0)
            geometry.setInset(strokePaint.getStrokeWidth() / 2f);

        // The inset step above reads the stroke width, so setScale must already have run on this
        // view.
        final int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            final View view = getChildAt(i);
            if (view instanceof ContainerView)
                ((ContainerView) view).setAvailableSize(width, height);
        }

        // Gradient shaders are given pixel coordinates, so they are rebuilt for every new size.
        initFill(width, height);
        initStroke(width, height);
    }

    /**
     * Places the view at its scaled margin inside the parent, with each edge rounded to the
     * nearest pixel. Example: margin.left 3 at scale 1.5 gives 4.5, so the left edge is (int)5.0 =
     * 5; a width of 200.3 gives a right edge of (int)(4.5 + 200.3 + .5) = 205.
     */
    public void applyLayout() {

        final float left = spec.margin.left * geometry.scale;
        final float top = spec.margin.top * geometry.scale;
        layout((int)(left + .5), (int)(top + .5), (int)(left + geometry.getWidth() + .5), (int)(top + geometry.getHeight() + .5));
        geometry.dirty = true;
        layoutReady.set(true);
    }

    /**
     * The parent's constraints are ignored; the view always measures exactly to the geometry size,
     * which only setAvailableSize sets.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final RectF size = geometry.getSize();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(size.width() + 0.5), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(size.height() + 0.5), MeasureSpec.EXACTLY);
        // Container children override onMeasure too, so they keep their own geometry size whatever
        // spec they are given here.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The edges passed in are not used. Container children place themselves through applyLayout.
     * Any other child, such as the HighlightViews added by showHighlight and flashHighlight,
     * covers this view's full measured size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            final View view = getChildAt(i);
            if (view instanceof ContainerView) {
                final ContainerView containerView = (ContainerView) view;
                containerView.applyLayout();
            } else {
                layoutView(view, width, height);
            }
        }
    }

    /**
     * By default a non-container child covers the whole container; subclasses can override this
     * placement.
     */
    protected void layoutView(View view, int maxWidth, int maxHeight) {
        view.layout(0, 0, maxWidth, maxHeight);
    }

    /**
     * A background without a gradient gives a solid color fill. If createShader returns null for a
     * gradient, the new paint keeps Paint's default color.
     */
    private void initFill(float width, float height) {

        if (null == spec.background) {
            return;
        }

        fillPaint = new Paint();
        final ContainerElement.Gradient gradient = spec.background.gradient;

        if (null == gradient) {
            fillPaint.setColor(spec.background.color);
            return;
        }

        final Shader shader = createShader(gradient, width, height);

        if (null != shader) {
            fillPaint.setShader(shader);
        }
    }

    /**
     * Only a border gradient changes the stroke; otherwise the color set in the constructor stays.
     */
    private void initStroke(float width, float height) {

        if (null == spec.border || null == spec.border.gradient || null == strokePaint) {
            return;
        }

        final Shader shader = createShader(spec.border.gradient, width, height);
        if (null != shader) {
            strokePaint.setShader(shader);
            // The paint's alpha still scales a shader, so opaque white keeps the border color's
            // alpha from fading the gradient.
            strokePaint.setColor(Color.WHITE);
        }
    }

    /**
     * Stops are copied into parallel arrays in list order. Start and end points are fractions of
     * the size. Example: linear start (0, 0) and end (1, 1) on a 200×100 view runs from (0, 0) to
     * (200, 100). For radial, the center is the start point and the radius is the distance from
     * start to end. Example: start (0.5, 0.5) and end (1, 0.5) on width 200 gives dx 100, dy 0,
     * radius 100. A missing or unknown type returns null.
     */
    private Shader createShader(ContainerElement.Gradient gradient, float width, float height) {
        if (null == gradient.type) {
            return null;
        }

        final int numStops = gradient.stops.size();
        int i = 0;
        final int[] colors = new int[numStops];
        final float[] positions = new float[numStops];
        for (final ContainerElement.Stop stop: gradient.stops) {
            colors[i] = stop.color;
            positions[i] = stop.position;
            ++i;
        }

        if (gradient.type.equals("linear")) {
            return new LinearGradient(gradient.start.x * width, gradient.start.y * height, gradient.end.x * width, gradient.end.y * height,
                    colors, positions, Shader.TileMode.CLAMP);
        } else if (gradient.type.equals("radial")) {
            float dx = Math.abs(gradient.start.x - gradient.end.x) * width;
            float dy = Math.abs(gradient.start.y - gradient.end.y) * height;
            float radius = (float) Math.sqrt(dx*dx+dy*dy);
            return new RadialGradient(gradient.start.x * width, gradient.start.y * height, radius,
                    colors, positions, Shader.TileMode.CLAMP);
        }

        return null;
    }

    /**
     * Overrides draw rather than onDraw so the fill lies under everything and the border is
     * painted over the children. The test !(radius > 0) also treats a NaN radius as square
     * corners.
     */
    @Override
    public void draw(Canvas canvas) {

        if (null == spec.border || !(spec.border.radius > 0)) {
            // draw the background fill, border, and dispatch the draw to the children.
            if (null != fillPaint)
                canvas.drawRect(geometry.getSize(), fillPaint);
            super.draw(canvas);
            if (null != strokePaint)
                canvas.drawRect(geometry.getInsetBounds(), strokePaint);
        } else {
            // the container will be clipped. set up the clip rounded rect and let the superclass do all the work.
            canvas.save();
            // set the rounded canvas clip rect.
            final RectF rect = geometry.getSize();
            // The radius is in spec units and is scaled like every other size.
            final float radius = spec.border.radius * geometry.scale;
            // clip the canvas.
            Path pth = new Path();
            pth.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // The clip covers the fill, the children and the stroke until the restore below.
            canvas.clipPath(pth);

            // draw the filled background.
            if (null != fillPaint)
                canvas.drawRect(rect, fillPaint);
            // draw the children.
            super.draw(canvas);
            // draw the stroke.
            if (null != strokePaint)
                canvas.drawRoundRect(geometry.getInsetBounds(), radius, radius, strokePaint);

            // reset the canvas clip rect.
            canvas.restore();
        }
    }

    /**
     * A redirected call invalidates the whole target, so the dirty rect is dropped.
     */
    @Override
    public void invalidate(Rect dirty) {
        if (null != invalidationTarget) {
            invalidationTarget.invalidate();
        } else {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (null != invalidationTarget) {
            invalidationTarget.invalidate();
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate() {
        // The target's own invalidate may forward again if that target has its own
        // invalidationTarget.
        if (null != invalidationTarget) {
            invalidationTarget.invalidate();
        } else {
            // A masked view also invalidates its parent view, so the parent
            // redraws too.
            if (null != maskView) {
                final ViewParent parent = getParent();
                if (null != parent) {
                    ((View)parent).invalidate();
                }
            }
            super.invalidate();
        }
    }

    public boolean getLayoutInitialized() {
        return layoutReady.get();
    }

    /**
     * Takes spec units and stores them multiplied by geometry.scale. getTranslationX therefore
     * returns pixels, and passing that value back in would scale it twice, which is why setScale
     * divides first. The invalidate happens before the change, so a redirect target or a masked
     * view's parent also repaints the old position.
     */
    @Override
    public void setTranslationX(float translationX) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setTranslationX(translationX * geometry.scale);
        geometry.dirty = true;
    }

    @Override
    public void setTranslationY(float translationY) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setTranslationY(translationY * geometry.scale);
        geometry.dirty = true;
    }

    /**
     * An alpha of 0 hides the view as INVISIBLE. Any other value makes it VISIBLE again, even when
     * it was set GONE somewhere else.
     */
    @Override
    public void setAlpha(float value) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setAlpha(value);
        if (null == invalidationTarget) {
            if (value == 0f) {
                setVisibility(View.INVISIBLE);
            } else if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Degrees are passed straight through; rotation does not depend on geometry.scale.
     */
    @Override
    public void setRotation(float value) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setRotation(value);
        geometry.dirty = true;
    }

    /**
     * This is the view's own transform scale, separate from geometry.scale, which sizes the
     * geometry.
     */
    @Override
    public void setScaleX(float value) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setScaleX(value);
        geometry.dirty = true;
    }

    @Override
    public void setScaleY(float value) {
        if (null != maskView || null != invalidationTarget) {
            invalidate();
        }
        super.setScaleY(value);
        geometry.dirty = true;
    }

    /**
     * A plain container has nothing of its own to refresh, so this only walks down to descendant
     * containers.
     */
    public void refreshDescendants() {
        for (int i = 0, ii = getChildCount(); i < ii; ++i)
            if (getChildAt(i) instanceof ContainerView)
                ((ContainerView)getChildAt(i)).refreshDescendants();
    }

    /**
     * x and y are in this view's coordinates. A clickable container first renders itself to a
     * bitmap and rejects the point when its pixel is transparent.
     * Children are tried first, so the deepest clickable container wins. That container then
     * flashes, and its clickUrl is reported when the flash ends.
     */
    public boolean hitTestClick(float x, float y, RootView.EventsListener listener) {

        // the point is only hit if the pixel alpha is non-transparent. A point within half a
        // pixel of the right or bottom edge reads the last pixel; a view without size is missed.
        if (null != spec.clickUrl) {
            // Renders the whole view, including its children and any highlight views, on each
            // click test. Example: width 100 and x 99.6 rounds to 100 and is clamped to pixel 99.
            final Bitmap alphaBitmap = createAlphaBitmap(getWidth(), getHeight());
            if (null == alphaBitmap || 0 == (Color.alpha(alphaBitmap.getPixel(Math.min(Math.round(x), getWidth() - 1), Math.min(Math.round(y), getHeight() - 1)))))
                return false;
        }

        // One array is reused for each child; isPointInsideChild fills it with the point to pass
        // to that child.
        final float[] invTouch = new float[2];

        // Children are tried in index order, and the first one that accepts ends the search.
        for (int i = 0, ii = getChildCount(); i < ii; ++i)
            if (getChildAt(i) instanceof ContainerView) {
                final ContainerView view = (ContainerView) getChildAt(i);
                if (!isPointInsideChild(x, y, view, invTouch)) {
                    continue;
                }
                if (view.hitTestClick(invTouch[0], invTouch[1], listener)) {
                    return true;
                }
            }

        // Reached only when no child accepted the click. The click event is sent later, when the
        // flash animation ends, so this returns true before the listener hears of it.
        if (null != spec.clickUrl) {
            flashHighlight(listener);
            return true;
        }

        return false;
    }

    /**
     * The base class never takes the gesture itself; it returns true only when a descendant's
     * handler does. handleFling and handleScale below work the same way.
     */
    public boolean handleScroll(float x, float y, float dx, float dy) {
        final float[] invTouch = new float[2];
        for (int i = 0, ii = getChildCount(); i < ii; ++i)
            if (getChildAt(i) instanceof ContainerView) {
                final ContainerView view = (ContainerView) getChildAt(i);
                if (!isPointInsideChild(x, y, view, invTouch))
                    continue;
                if (view.handleScroll(invTouch[0], invTouch[1], dx, dy))
                    return true;
            }
        return false;
    }

    public boolean handleFling(float x, float y, float velocityX, float velocityY) {
        final float[] invTouch = new float[2];
        for (int i = 0, ii = getChildCount(); i < ii; ++i)
            if (getChildAt(i) instanceof ContainerView) {
                final ContainerView view = (ContainerView) getChildAt(i);
                if (!isPointInsideChild(x, y, view, invTouch))
                    continue;
                if (view.handleFling(invTouch[0], invTouch[1], velocityX, velocityY))
                    return true;
            }
        return false;
    }

    public boolean handleScale(float x, float y, float scaleFactor) {
        final float[] invTouch = new float[2];
        for (int i = 0, ii = getChildCount(); i < ii; ++i)
            if (getChildAt(i) instanceof ContainerView) {
                final ContainerView view = (ContainerView) getChildAt(i);
                if (!isPointInsideChild(x, y, view, invTouch))
                    continue;
                if (view.handleScale(invTouch[0], invTouch[1], scaleFactor))
                    return true;
            }
        return false;
    }

    /**
     * Keeps at most one sweep view per container. A new color replaces it, unless the current view
     * has an Animation set, in which case the call returns and nothing is restarted. With the same
     * color the existing view is reused.
     */
    public void showHighlight(int color) {

        if (highlightView != null && highlightView.color != color) {
            if (highlightView.getAnimation() != null) {
                // if the highlight view is currently flashing, early out.
                return;
            }
            removeView(highlightView);
            highlightView = null;
        }

        if (highlightView == null) {
            highlightView = new HighlightView(this, color);
            addView(highlightView);
        }

        startClickableHighlightView();
    }

    /**
     * Needs highlightView to be set; both callers make sure of that. Example: width 200 sweeps
     * maskX from −200 to 300 over 1500 ms and back once, 3000 ms in total.
     */
    @Keep
    private void startClickableHighlightView() {

        // if there is already a highlight happening, don't cancel and restart it.
        if (null != highlightAnimator && highlightAnimator.isRunning()) {
            return;
        }

        // animate the view from the left to the right.
        final float startX = -getWidth();
        final float endX = getWidth() * 1.5f;
        highlightView.setMaskX(startX);
        highlightAnimator = ObjectAnimator.ofFloat(highlightView, "maskX", startX, endX);
        highlightAnimator.setDuration(1500);
        highlightAnimator.setRepeatCount(1);
        highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);
        highlightAnimator.start();
    }

    /**
     * The clickUrl is read when the animation ends, not when the click happens. A null listener
     * simply gets no event.
     */
    public void flashHighlight(final RootView.EventsListener listener) {
        if (flashView == null) {
            flashView = new HighlightView(this, spec.clickColor);
            addView(flashView);
        }
        final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (null != listener) {
                    listener.onEvent(spec.clickUrl);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        flashView.startAnimation(anim);
    }

    /**
     * Containers deeper in the tree are restarted before this one. The result is true when any
     * highlight exists in the subtree.
     */
    public boolean restartHighlights() {

        boolean restarted = false;

        for (int i = 0, ii = getChildCount(); i < ii; ++i) {
            final View childView = getChildAt(i);
            if (childView instanceof ContainerView) {
                final ContainerView view = (ContainerView) childView;
                // |= does not short-circuit, so every child is still visited after one returns
                // true.
                restarted |= view.restartHighlights();
            }
        }

        if (null != highlightView) {
            startClickableHighlightView();
            restarted = true;
        }

        return restarted;
    }

    /**
     * Re-runs layout with the current edges, then draws the full view into a new ARGB_8888 bitmap.
     * Its alpha channel is what the click test and HighlightView read. A zero width or height
     * returns null without allocating.
     */
    public Bitmap createAlphaBitmap(int width, int height) {

        if (width == 0 || height == 0) {
            Log.w("ContainerView", "createImageAlphaBitmap: bad width=" + width + ", height=" + height);
            return null;
        }

        final Bitmap imageAlphaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas maskCanvas = new Canvas(imageAlphaBitmap);

        layout(getLeft(), getTop(), getRight(), getBottom());
        draw(maskCanvas);

        if (null == imageAlphaBitmap) {
            Log.w("ContainerView", "imageAlphaBitmap is null");
        }

        return imageAlphaBitmap;
    }

    @Override
    public String toString() {
        return "name='" + spec.displayName + "', id='" + spec.key + "'";
    }

    /**
     * Returning false tells the framework this group does not scroll, so children show their
     * pressed state without the tap delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * All rects are in this view's local pixels, and the getters return the stored rects
     * themselves, so a caller that changes one changes the geometry. Every mutation here, and each
     * transform setter above, raises dirty.
     */
    protected final class ElementGeometry {
        private final RectF sizeRect = new RectF();
        private final RectF boundsRect = new RectF();
        private final RectF insetRect = new RectF();
        private final RectF unusedRect = new RectF();
        private boolean dirty = true;
        /**
         * 0 means never scaled; setScale relies on that.
         */
        protected float scale = 0;

        private ElementGeometry() {
        }

        protected void setScale(float scale) {
            this.scale = scale;
            dirty = true;
        }

        /**
         * Also resets the bounds to the size rect. The inset rect is not updated here;
         * setAvailableSize calls setInset afterwards.
         */
        protected void setSize(float width, float height) {
            sizeRect.set(0f, 0f, width, height);
            boundsRect.set(sizeRect);
            dirty = true;
        }

        public RectF getBounds() {
            return boundsRect;
        }

        /**
         * Does not recompute the inset rect.
         */
        protected void setBounds(float left, float top, float right, float bottom) {
            boundsRect.set(left, top, right, bottom);
            dirty = true;
        }

        /**
         * Example: bounds (0, 0, 100, 50) with border 2 gives (2, 2, 98, 48).
         */
        protected void setInset(float border) {
            insetRect.set(boundsRect);
            insetRect.inset(border, border);
            dirty = true;
        }

        public float getWidth() {
            return sizeRect.width();
        }

        public float getHeight() {
            return sizeRect.height();
        }

        public RectF getSize() {
            return sizeRect;
        }

        public RectF getInsetBounds() {
            return insetRect;
        }
    }
}
