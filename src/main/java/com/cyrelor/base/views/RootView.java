/*
 * Hosts a page's ContainerView children and turns raw touches into taps, swipes, pans, flings and
 * pinch zooms. fitContentToParent waits for the parent's first non-empty layout, then computes a
 * fit scale capped at 2x, hands it to each child and centres this view with margins. User zoom
 * (scaleFactor, kept between 1 and 2) is applied as view scale on top of baseScale, and
 * setScaleFactor rebuilds the scroll range that setPan and flings are clamped to. Each gesture is
 * offered to the children first; only when none consumes it does this view pan, zoom or report a
 * swipe. ZoomAnimator animates scale and pan together, and advance/retreat step through a zoomed
 * page row by row.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.cyrelor.base.playback.AnimateCommand;
import com.cyrelor.base.elements.BaseView;
import com.cyrelor.base.elements.ContainerView;

import java.util.LinkedList;

public final class RootView extends BaseView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

  private static final String logTag = "RootView";

  /**
   * Fallback used when no settings are set. It ignores writes and always reports not zoomed in.
   */
  private static final ControllerSettings noopSettings = new ControllerSettings() {
    @Override
    public void setZoomedIn(boolean zoomedIn) {
    }

    @Override
    public boolean isZoomedIn() {
      return false;
    }
  };

  /**
   * No-op fallback, so gesture code can call the listener without null checks. Its onSingleTap
   * returns false, reporting the tap as unhandled.
   */
  private static final InteractionListener noopListener = new InteractionListener() {
    @Override
    public void onTouchState(View view, MotionEvent event, GestureState gestureState) {
    }

    @Override
    public boolean onSingleTap(View view, MotionEvent event) {
      return false;
    }

    @Override
    public void onSwipePrevious() {
    }

    @Override
    public void onSwipeNext() {
    }
  };

  private GestureDetectorCompat gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private Scroller scroller;

  private ControllerSettings controllerSettings = noopSettings;
  private InteractionListener interactionListener = noopListener;
  /**
   * Unlike the two listeners above, this one may stay null. onDraw checks for null, while tap
   * handling passes the value on to the children as is.
   */
  private EventsListener eventsListener;

  /**
   * User zoom, multiplied with baseScale to give the view's actual scale; setScaleFactor keeps it
   * between 1 and 2.
   */
  private float scaleFactor = 1f;
  /**
   * Mirror of the scroller's last applied position, updated only in computeScroll. setPan and
   * onFling both start from it.
   */
  private int scrollX = 0;
  private int scrollY = 0;
  /**
   * Scroll bounds in the view's unscaled units, symmetric around zero. Min equals max when there
   * is nothing to scroll on that axis.
   */
  private int minScrollX = 0;
  private int maxScrollX = 0;
  private int minScrollY = 0;
  private int maxScrollY = 0;

  private int viewWidth = 0;
  private int viewHeight = 0;
  private float contentWidth = 0;
  private float contentHeight = 0;
  /**
   * Scale from content units to pixels that the children receive. It is 0 until the first fit
   * pass, and capped at 2 unless keepZoom is passed.
   */
  private float fitScale;
  private boolean fitAll = false;
  private boolean wideContent = false;

  private GestureState gestureState = GestureState.IDLE;

  /**
   * Set by a double tap. The onDown that follows in the same touch then skips forceFinished, so
   * the scroll the double tap just started keeps running.
   */
  private boolean suppressDown = false;

  /**
   * Scratch offset written by centerOn and read by its callers; ZoomAnimator also adjusts it in
   * place on each tick.
   */
  private PanOffset panOffset;

  public boolean scalable = false;

  /**
   * The part of the fit scale above the 2x cap, applied as view scale. For example, a fit of 3x
   * becomes fitScale 2 and baseScale 1.5.
   */
  private float baseScale = 1f;

  public RootView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.gestureDetector = new GestureDetectorCompat(context, this);
    this.scaleDetector = new ScaleGestureDetector(context, this);
    this.scroller = new Scroller(context);
    this.panOffset = new PanOffset();
    // onDraw drives the page's sequence player, so this view must draw even without a background.
    setWillNotDraw(false);
  }

  public void setEventsListener(EventsListener eventListener) {
    this.eventsListener = eventListener;
  }

  public void setInteractionListener(InteractionListener interactionListener) {
    this.interactionListener = interactionListener == null ? noopListener : interactionListener;
  }

  public void setControllerSettings(final ControllerSettings controllerSettings) {
    this.controllerSettings = controllerSettings == null ? noopSettings : controllerSettings;
  }

  /**
   * The real work happens on the parent's next global layout, and the method returns true at once.
   * The parent must already exist, and this view's params must be FrameLayout params.
   */
  public boolean fitContentToParent(final int width, final int height, boolean fitAll, final boolean keepZoom) {
    this.fitAll = fitAll;
    this.wideContent = width > height;

    final View parent = (View) getParent();

    parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        RootView.this.viewWidth = parent.getWidth();
        RootView.this.viewHeight = parent.getHeight();

        // The listener stays registered on this early return, so the fit is retried on each layout
        // pass until the parent has a size.
        if (RootView.this.viewWidth == 0 || RootView.this.viewHeight == 0) {
          Log.w(logTag, "initView: parent empty " +
              "width=" + RootView.this.viewWidth +
              ", height=" + RootView.this.viewHeight);

          return;
        }

        // Example: a 1080x1920 parent and 360x640 content give scaleX 3 and scaleY 3, so fitScale
        // is 3 before capping.
        float scaleX = (float) RootView.this.viewWidth / width;
        float scaleY = (float) RootView.this.viewHeight / height;

        RootView.this.fitScale = Math.min(scaleX, scaleY);

        // cap the fit scale at 2x; the remainder is applied as view scale
        final float fitScaleCapped = Math.min(RootView.this.fitScale, 2f);

        // With keepZoom, the fit scale stays uncapped and the existing baseScale and view scale
        // are left as they are.
        if (!keepZoom) {
          if (fitScaleCapped != RootView.this.fitScale) {
            RootView.this.baseScale = RootView.this.fitScale / fitScaleCapped;
            RootView.this.setScaleX(RootView.this.baseScale);
            RootView.this.setScaleY(RootView.this.baseScale);
          } else {
            RootView.this.baseScale = 1f;
          }

          RootView.this.fitScale = fitScaleCapped;
        }

        // Children added earlier by setContainerViews received the old fitScale, so each one is
        // rescaled here.
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
          View view = getChildAt(i);
          if (view instanceof ContainerView) {
            ((ContainerView) view).setScale(RootView.this.fitScale);
          }
        }

        RootView.this.contentWidth = RootView.this.fitScale * width;
        RootView.this.contentHeight = RootView.this.fitScale * height;

        // fixup the view layout to the new size (instead of the parent size)

        float extraWidthFloat = RootView.this.viewWidth - RootView.this.contentWidth;
        float extraHeightFloat = RootView.this.viewHeight - RootView.this.contentHeight;

        // The margins split the leftover space so the content sits centred. The +0.5 rounds to
        // nearest, and the right or bottom side takes the remainder: 5 spare pixels give left 3
        // and right 2.
        int leftMargin = (int) (extraWidthFloat / 2f + 0.5f);
        int topMargin = (int) (extraHeightFloat / 2f + 0.5f);
        int rightMargin = (int) (extraWidthFloat - leftMargin + 0.5);
        int bottomMargin = (int) (extraHeightFloat - topMargin + 0.5);

        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(layoutParams);

        // Resets zoom and scroll range for the new content size before the listener removes
        // itself.
        RootView.this.zoomToFit(false);

        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    return true;
  }

  /**
   * Children receive the current fitScale, which is 0 before the first fit pass. The measure,
   * layout and gesture code casts every child to ContainerView, so only such views belong here.
   */
  public void setContainerViews(final LinkedList<ContainerView> containerViews) {
    removeAllViews();
    for (ContainerView view : containerViews) {
      view.setScale(this.fitScale);
      addView(view);
    }

    linkPairedViews();
  }

  /**
   * Each child is told the full offered size, then all are measured at exactly that size, so this
   * view fills whatever its parent offers.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);

    final int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);
      containerView.setAvailableSize(width, height);
    }

    final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

    measureChildren(widthSpec, heightSpec);
    super.onMeasure(widthSpec, heightSpec);
  }

  /**
   * Does not call the FrameLayout layout; each child positions itself through applyLayout.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);
      containerView.applyLayout();
    }
  }

  /**
   * Notifies the events listener, if one is set, after every draw pass.
   */
  @SuppressLint("WrongCall")
  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (this.eventsListener != null) {
      this.eventsListener.onDrawn();
    }
  }

  /**
   * No short-circuit: every child runs restartHighlights even after one returns true.
   */
  public boolean restartHighlights() {
    boolean result = false;
    final int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      ContainerView containerView = (ContainerView) getChildAt(i);
      result |= containerView.restartHighlights();
    }
    return result;
  }

  /**
   * Both detectors see every event. The listener receives the gesture state before ACTION_UP
   * resets it through performClick. Returning true keeps the rest of the gesture coming to this
   * view.
   */
  @Override
  public boolean onTouchEvent(final MotionEvent event) {

    this.gestureDetector.onTouchEvent(event);
    this.scaleDetector.onTouchEvent(event);

    this.interactionListener.onTouchState(this, event, gestureState);

    final int action = MotionEventCompat.getActionMasked(event);
    if (action == MotionEvent.ACTION_UP) {
      performClick();
    }

    return true;
  }

  /**
   * Runs on each ACTION_UP. Children refresh their descendants and the state returns to IDLE, so
   * the next drag picks swipe or pan afresh.
   */
  @Override
  public boolean performClick() {
    super.performClick();

    resetGestureState();
    return true;
  }

  /**
   * Stops any fling or pan in progress, except on the down that belongs to a double tap.
   */
  @Override
  public boolean onDown(MotionEvent event) {
    if (this.suppressDown) {
      this.suppressDown = false;
      return true;
    }

    this.scroller.forceFinished(true);
    ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  private void resetGestureState() {
    final int n = getChildCount();
    for (int i = 0; i < n; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);
      containerView.refreshDescendants();
    }

    this.gestureState = GestureState.IDLE;
  }

  /**
   * The action is rewritten to ACTION_UP before anything sees the event. The first child that
   * contains the tap and whose hitTestClick returns true consumes it; otherwise the interaction
   * listener decides.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent event) {
    event.setAction(MotionEvent.ACTION_UP);
    final float iniX = event.getX();
    final float iniY = event.getY();
    // Passed to isPointInsideChild and then read as the point handed to the child.
    final float[] parentXY = new float[2];

    final int n = getChildCount();
    for (int i = 0; i < n; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);

      if (isPointInsideChild(iniX, iniY, containerView, parentXY)) {
        if (containerView.hitTestClick(parentXY[0], parentXY[1], this.eventsListener)) {
          return true;
        }
      }
    }

    return this.interactionListener.onSingleTap(this, event);
  }

  /**
   * Acts only when scalable, but consumes the double tap either way. The zoomed-in flag is flipped
   * first and then picks the direction: true leads to zoomToFit plus a zero pan, false to a 2.5x
   * zoom at the tap.
   */
  @Override
  public boolean onDoubleTap(MotionEvent event) {
    if (this.scalable) {

      this.suppressDown = true;

      this.controllerSettings.setZoomedIn(!this.controllerSettings.isZoomedIn());

      if (this.controllerSettings.isZoomedIn()) {
        zoomToFit(true);
        setPan(0, 0);
      } else {
        zoomToPoint((int) event.getX(), (int) event.getY(), true);
      }
    }

    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent event) {
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent iniEvent, MotionEvent event, final float dX, final float dY) {
    // The gesture's start point, not its current point, decides which child is asked first. A
    // child that handles the scroll stops this view from panning.
    final float iniX = iniEvent.getX();
    final float iniY = iniEvent.getY();
    final float[] parentXY = new float[2];

    int n = getChildCount();
    for (int i = 0; i < n; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);

      if (isPointInsideChild(iniX, iniY, containerView, parentXY)) {
        if (containerView.handleScroll(parentXY[0], parentXY[1], dX, dY)) {
          return true;
        }
      }
    }

    // The gesture kind is fixed once per gesture, starting from IDLE. With no horizontal scroll
    // range the drag counts as a swipe, otherwise as a pan, until performClick resets it.
    if (this.gestureState == GestureState.IDLE) {

      if (this.minScrollX == this.maxScrollX) {
        this.gestureState = GestureState.SWIPE_ACTIVE;
      } else {
        this.gestureState = GestureState.PAN_ACTIVE;
      }

    }

    this.scroller.forceFinished(true);
    // dX and dY are the step since the last onScroll. Adding 0.5 before the cast rounds positive
    // steps to nearest, and setPan clamps the result to the range.
    setPan((int) (dX + 0.5f), (int) (dY + 0.5f));

    return true;
  }

  @Override
  public void onShowPress(final MotionEvent event) {
    return;
  }

  @Override
  public boolean onSingleTapUp(final MotionEvent event) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent iniEvent, MotionEvent event, final float dX, final float dY) {
    // In a fling, dX and dY are velocities rather than distances.
    final float iniX = iniEvent.getX();
    final float iniY = iniEvent.getY();
    final float[] parentXY = new float[2];

    final int n = getChildCount();
    for (int i = 0; i < n; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);

      if (isPointInsideChild(iniX, iniY, containerView, parentXY)) {
        if (containerView.handleFling(iniX, iniY, dX, dY)) {
          return true;
        }
      }
    }

    if (this.gestureState == GestureState.SWIPE_ACTIVE) {
      // A swipe needs more than 120 px of travel and a horizontal velocity magnitude above 200.
      // Moving right reports previous; moving left reports next.
      if (event.getX() - iniEvent.getX() > 120 && Math.abs(dX) > 200) {
        interactionListener.onSwipePrevious();
      }

      if (iniEvent.getX() - event.getX() > 120 && Math.abs(dX) > 200) {
        interactionListener.onSwipeNext();
      }
    } else {
      // Otherwise the content keeps moving with the negated velocity, bounded by the scroll range,
      // and computeScroll applies each frame.
      this.scroller.forceFinished(true);
      this.scroller.fling(this.scrollX,
          this.scrollY,
          (int) -dX,
          (int) -dY,
          this.minScrollX, this.maxScrollX,
          this.minScrollY, this.maxScrollY);
      ViewCompat.postInvalidateOnAnimation(RootView.this);
    }

    return false;
  }

  @Override
  public void onLongPress(final MotionEvent event) {
    return;
  }

  @Override
  public boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector) {
    return true;
  }

  @Override
  public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
    final float iniX = scaleGestureDetector.getFocusX();
    final float iniY = scaleGestureDetector.getFocusY();
    final float[] parentXY = new float[2];
    // The pinch multiplies the current zoom by this step's factor, and setScaleFactor clamps the
    // product.
    final float scaleFactor = scaleGestureDetector.getScaleFactor();

    final int n = getChildCount();
    for (int i = 0; i < n; i++) {
      final ContainerView containerView = (ContainerView) getChildAt(i);

      if (isPointInsideChild(iniX, iniY, containerView, parentXY)) {
        if (containerView.handleScale(iniX, iniY, scaleFactor)) {
          return true;
        }
      }
    }

    this.gestureState = GestureState.ZOOM_ACTIVE;
    setScaleFactor(this.scaleFactor * scaleFactor);

    return true;
  }

  @Override
  public void onScaleEnd(final ScaleGestureDetector scaleGestureDetector) {
    return;
  }

  /**
   * Clamps the zoom to 1..2 and sets the zoomed-in flag, true only at 1. It then applies the zoom
   * times baseScale as view scale and rebuilds the scroll ranges.
   */
  public void setScaleFactor(final float factor) {
    // A request below 1 while already at 1 returns before the flag or the ranges are touched.
    if (this.scaleFactor == 1f && factor < 1f ||
        this.scaleFactor == 4f && factor > 4f) {
      return;
    }

    if (factor <= 1f) {
      this.scaleFactor = 1f;
      this.controllerSettings.setZoomedIn(true);
    } else {
      this.controllerSettings.setZoomedIn(false);
      this.scaleFactor = Math.min(Math.min(4f, factor), 2f);
    }

    setScaleX(this.scaleFactor * this.baseScale);
    setScaleY(this.scaleFactor * this.baseScale);

    // Half the overflow, divided by the scale to convert it into unscaled units. Example: content
    // width 720 at scale 2 gives extraX -720, minScrollX (int)(-179.5) = -179 and maxScrollX 179.
    float extraX = (int) this.contentWidth - this.scaleFactor * (int) this.contentWidth;
    this.minScrollX = (int) (extraX / (2f * this.scaleFactor) + 0.5f);
    this.maxScrollX = -this.minScrollX;

    float extraY = (int) this.contentHeight - this.scaleFactor * (int) this.contentHeight;
    this.minScrollY = (int) (extraY / (2f * this.scaleFactor) + 0.5f);
    this.maxScrollY = -this.minScrollY;

    // Portrait recomputes only the vertical range against
    // the view height; landscape recomputes only the horizontal range.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      //portrait
      if (this.viewHeight > this.scaleFactor * (int) this.contentHeight) {
        // When the scaled content fits inside the view height, there is nothing to scroll
        // vertically.
        this.minScrollY = 0;
        this.maxScrollY = 0;
      } else {
        // Here the scaled content is taller than the view. Example: viewHeight 1920 and content
        // height 1280 at scale 2 give extra -640, so minScrollY -159 and maxScrollY 159; a
        // positive result is negated so min stays negative.
        float extra = this.viewHeight - (int) this.contentHeight * this.scaleFactor;
        this.minScrollY = (int) (extra / (2f * this.scaleFactor) + 0.5f);
        if (this.minScrollY > 0) {
          this.minScrollY = this.minScrollY * -1;
        }

        this.maxScrollY = -this.minScrollY;
      }
    } else {
      //landscape
      if (this.viewWidth > this.scaleFactor * (int) this.contentWidth) {
        this.minScrollX = 0;
        this.maxScrollX = 0;
      } else {
        float extra = this.viewWidth - (int) this.contentWidth * this.scaleFactor;
        this.minScrollX = (int) (extra / (2f * this.scaleFactor) + 0.5f);
        if (this.minScrollX > 0) {
          this.minScrollX = this.minScrollX * -1;
        }

        this.maxScrollX = -this.minScrollX;
      }
    }

    // Only redraws. The current scroll position is not moved into the new range here; the next
    // setPan clamps it.
    invalidate();
  }

  public float getScaleFactor() {
    return this.scaleFactor;
  }

  public float getMinX() {
    return this.minScrollX;
  }

  /**
   * Applies each scroller step and keeps scrollX and scrollY in sync with what was applied.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();
    if (this.scroller.computeScrollOffset()) {
      this.scrollX = this.scroller.getCurrX();
      this.scrollY = this.scroller.getCurrY();
      scrollTo(this.scrollX, this.scrollY);
    }
  }

  public void setScalable(boolean scalable) {
    this.scalable = scalable;
  }

  /**
   * Does nothing unless scalable. isZoomedIn true returns to the fit scale without animation;
   * false zooms to 2.5x at the view's top-left corner, animated when isFront.
   */
  public void zoomOrReset(boolean isZoomedIn, boolean isFront) {
    if (this.scalable) {
      if (isZoomedIn) {
        zoomToFit(false);
      } else {
        zoomToPoint(0, 0, isFront);
      }
    }
  }

  /**
   * The target is 1 in portrait, or when fitAll or wide content was set; otherwise it is 4, which
   * setScaleFactor clamps to 2. Without animation it also pans by minus the content height, which
   * setPan clamps to minScrollY.
   */
  public void zoomToFit(boolean animate) {
    int orientation = getResources().getConfiguration().orientation;

    float zoomFactor = 1f;
    if (orientation != Configuration.ORIENTATION_PORTRAIT && !this.fitAll && !this.wideContent) {
      zoomFactor = 4f;
    }

    if (animate) {
      new ZoomAnimator(this, this.scaleFactor, zoomFactor,
          getWidth() / 2, getHeight() / 2, false).start();
    } else {
      setScaleFactor(zoomFactor);
      setPan(0, -(int) this.contentHeight);
    }
  }

  /**
   * Zooms to 2.5x around (x, y). The animated path makes the pan follow the current scroll; the
   * direct path sets the scale, centres on the point and pans at once.
   */
  public void zoomToPoint(int x, int y, boolean isFront) {
    if (isFront) {
      new ZoomAnimator(this, this.scaleFactor, 2.5f, x, y, true).start();
    } else {
      setScaleFactor(2.5f);
      centerOn(x, y);
      setPan(this.panOffset.offsetX, this.panOffset.offsetY);
    }
  }

  /**
   * Moves the scroll by the offset, cut short at the range edges: scrollX 150, max 179 and offset
   * 50 give 29. The zero duration makes the next computeScroll jump straight there.
   */
  public void setPan(int offsetX, int offsetY) {
    int tempX = this.scrollX + offsetX;
    if (tempX < this.minScrollX) {
      offsetX = this.minScrollX - this.scrollX;
    } else if (tempX > this.maxScrollX) {
      offsetX = this.maxScrollX - this.scrollX;
    }

    int tempY = this.scrollY + offsetY;
    if (tempY < this.minScrollY) {
      offsetY = this.minScrollY - this.scrollY;
    } else if (tempY > this.maxScrollY) {
      offsetY = this.maxScrollY - this.scrollY;
    }

    this.scroller.startScroll(this.scrollX, this.scrollY, offsetX, offsetY, 0);
    ViewCompat.postInvalidateOnAnimation(this);
  }

  /**
   * Clamps the point into the view and stores its distance from the centre. For example, x 810 in
   * a 1080-wide view gives offsetX 270.
   */
  private void centerOn(final int x, final int y) {
    final int w = getWidth();
    final int h = getHeight();
    final int validX = Math.max(0, Math.min(x, w));
    final int validY = Math.max(0, Math.min(y, h));

    final int w2 = w / 2;
    final int h2 = h / 2;
    this.panOffset.offsetX = validX - w2;
    this.panOffset.offsetY = validY - h2;
  }


  /**
   * Steps forward in reading order. Once the row's start edge is reached it jumps diagonally down;
   * otherwise it moves horizontally. For left-to-right, that edge is maxScrollX, and the diagonal
   * step heads back toward minScrollX.
   */
  public void advance(final boolean rightToLeft) {
    if (isAtStartEdge(rightToLeft)) {
      diagonalPanDown(rightToLeft);
    } else if (rightToLeft) {
      panLeft();
    } else {
      panRight();
    }
  }

  /**
   * Mirror of advance: backs up horizontally, or jumps diagonally up once the end edge is reached.
   */
  public void retreat(final boolean rightToLeft) {
    if (isAtEndEdge(rightToLeft)) {
      diagonalPanUp(rightToLeft);
    } else if (rightToLeft) {
      panRight();
    } else {
      panLeft();
    }
  }

  /**
   * Reads the scroller's current X, which can run ahead of the applied scrollX while a scroll is
   * in progress. Left-to-right reports true at maxScrollX, right-to-left at minScrollX.
   */
  public boolean isAtStartEdge(final boolean rightToLeft) {
    boolean result = false;

    if (rightToLeft) {
      if (this.scroller.getCurrX() <= this.minScrollX) {
        result = true;
      }
    } else {
      if (this.scroller.getCurrX() >= this.maxScrollX) {
        result = true;
      }
    }
    return result;
  }

  public boolean isAtEndEdge(final boolean rightToLeft) {
    boolean result = false;

    if (rightToLeft) {
      if (this.scroller.getCurrX() >= this.maxScrollX) {
        result = true;
      }
    } else {
      if (this.scroller.getCurrX() <= this.minScrollX) {
        result = true;
      }
    }
    return result;
  }

  /**
   * True only at the final corner: the bottom plus the row end for the reading direction.
   */
  public boolean isAtBottomEdge(final boolean rightToLeft) {
    boolean result = false;

    boolean isAtBottom = (this.scroller.getCurrY() >= this.maxScrollY);
    boolean isAtRight = (this.scroller.getCurrX() >= this.maxScrollX);
    boolean isAtLeft = (this.scroller.getCurrX() <= this.minScrollX);

    if (rightToLeft) {
      if (isAtBottom && isAtLeft) {
        result = true;
      }
    } else {
      if (isAtBottom && isAtRight) {
        result = true;
      }
    }

    return result;
  }

  /**
   * True only at the first corner: the top plus the row start for the reading direction.
   */
  public boolean isAtTopEdge(final boolean rightToLeft) {
    boolean result = false;

    boolean isAtTop = (this.scroller.getCurrY() <= this.minScrollY);
    boolean isAtLeft = (this.scroller.getCurrX() <= this.minScrollX);
    boolean isAtRight = (this.scroller.getCurrX() >= this.maxScrollX);

    if (rightToLeft) {
      if (isAtTop && isAtRight) {
        result = true;
      }
    } else {
      if (isAtTop && isAtLeft) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Fixed steps whose sign sets the direction; they reach setPan through panBy.
   */
  public void panRight() {
    panBy(30, 0);
  }

  public void panLeft() {
    panBy(-30, 0);
  }

  public void panUp() {
    panBy(0, -20);
  }

  public void panDown() {
    panBy(0, 20);
  }

  public void diagonalPanDown(final boolean rightToLeft) {
    if (rightToLeft) {
      panBy(100, 20);
    } else {
      panBy(-100, 20);
    }
  }

  public void diagonalPanUp(final boolean rightToLeft) {
    if (rightToLeft) {
      panBy(-100, -20);
    } else {
      panBy(100, -20);
    }
  }

  /**
   * Pans by reusing ZoomAnimator with equal start and end scale, so only the pan changes. The
   * focus sits dX, dY from the centre, and centerOn turns that back into the pan offset.
   */
  public void panBy(final int dX, final int dY) {
    int x = getWidth() / 2 + dX;
    int y = getHeight() / 2 + dY;

    new ZoomAnimator(this, this.scaleFactor, this.scaleFactor,
        x, y, false).start();
  }

  /**
   * Draws the view into a new ARGB_8888 bitmap of the view's size. Returns null when the view has
   * no size or the bitmap cannot be created; any Throwable is logged, not rethrown.
   */
  public Bitmap createSnapshot() {
    final int viewWidth = getWidth();
    final int viewHeight = getHeight();
    if (viewWidth == 0 || viewHeight == 0) {
      Log.w(logTag, "snapshot: no size, width=" + viewWidth + ", height=" + viewHeight);
      return null;
    }

    Bitmap result = null;

    try {
      result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(result);
      draw(canvas);
    } catch (Throwable error) {
      Log.e(logTag, "failed to create snapshot, ignoring", error);
    }

    return result;
  }

  /**
   * Interpolates the zoom using the start and delta inherited from AnimateProperty and pushes each
   * value through setScaleFactor.
   */
  private static final class ScaleTween extends AnimateCommand.AnimateProperty {

    protected ScaleTween(float start, float end) {
      super(start, end);
    }

    @Override
    public void apply(Object object, final float t) {
      RootView target = (RootView) object;
      target.setScaleFactor(this.delta * t + this.start);
    }
  }

  private class PanOffset {

    public int offsetX;
    public int offsetY;

  }

  /**
   * Animates scale and pan together over 300 ms, ticking about every 17 ms. The focus is stored as
   * fractions of the view size, so it tracks the same relative point if the size changes.
   */
  private static final class ZoomAnimator extends CountDownTimer {

    private final RootView view;
    private final ScaleTween tween;
    private final float targetScale;
    private final boolean followPan;
    private final float focusRatioX;
    private final float focusRatioY;

    public ZoomAnimator(RootView view, float scaleStart, float scaleEnd, int x, int y, boolean followPan) {
      super(300, 17);
      this.view = view;
      this.tween = new ScaleTween(scaleStart, scaleEnd);
      this.targetScale = scaleEnd;
      this.followPan = followPan;

      final int width = this.view.getWidth();
      // A zero size falls back to the centre instead of dividing by zero.
      this.focusRatioX = (width == 0 ? 0.5f : ((float) x / width));

      final int height = this.view.getHeight();
      this.focusRatioY = (height != 0 ? ((float) y / height) : 0.5f);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Elapsed fraction (300 - remaining) / 300, eased by QuinticInOut.
      final float t = AnimateCommand.QuinticInOut.INSTANCE.ease((300 - millisUntilFinished) / 300f);
      this.tween.apply(this.view, t);
      final int x = (int) (this.focusRatioX * this.view.getWidth());
      final int y = (int) (this.focusRatioY * this.view.getHeight());
      this.view.centerOn(x, y);
      // With followPan, the current scroll is subtracted, so setPan aims the scroll at the focus
      // offset instead of adding that offset again on every tick.
      if (this.followPan) {
        this.view.panOffset.offsetX -= this.view.scrollX;
        this.view.panOffset.offsetY -= this.view.scrollY;
      }
      this.view.setPan(this.view.panOffset.offsetX, this.view.panOffset.offsetY);
    }

    /**
     * The ticks may stop short of t = 1, so the exact target scale is set at the end.
     */
    @Override
    public void onFinish() {
      this.view.setScaleFactor(this.targetScale);
    }
  }

  /**
   * IDLE until a drag or pinch begins; performClick resets it on each ACTION_UP.
   */
  public enum GestureState {
    IDLE, PAN_ACTIVE, ZOOM_ACTIVE, SWIPE_ACTIVE
  }

  public interface InteractionListener {
    void onTouchState(View view, MotionEvent event, GestureState gestureState);

    boolean onSingleTap(View view, MotionEvent event);

    void onSwipePrevious();

    void onSwipeNext();
  }

  public interface ControllerSettings {

    void setZoomedIn(boolean isZoomedIn);

    boolean isZoomedIn();

  }

  public interface EventsListener {
    void onEvent(String eventName);

    void onDrawn();
  }
}
