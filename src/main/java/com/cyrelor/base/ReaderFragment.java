/*
 * Hosts a page-by-page reader for one work. It loads the work's manifest through loader 0, picks a
 * starting page, then loads each page document through loader 1, whose callbacks are this
 * fragment. Each loaded page is built into the off-screen RootView, and an animation swaps it with
 * the visible one, so primaryRoot always holds the shown page and secondaryRoot the next one.
 * Taps, swipes and keys lead to nextPage and previousPage, which first let the page's
 * SequencePlayer step and otherwise pick an adjacent or history page. Reading position, link
 * history and view snapshots are saved through ReaderPrefs, and subclasses supply the share
 * intent.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleDocument;
import com.cyrelor.base.asset.BundleManifest;
import com.cyrelor.base.core.util.ActivityViewHandler;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.Page;
import com.cyrelor.base.loaders.PageLoader;
import com.cyrelor.base.loaders.ScriptLoader;
import com.cyrelor.base.notifications.Notifications;
import com.cyrelor.base.playback.SequencePlayer;
import com.cyrelor.base.views.ProgressIndicator;
import com.cyrelor.base.views.ReaderHud;
import com.cyrelor.base.views.RootView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@SuppressLint("RtlHardcoded")
abstract public class ReaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<BundleDocument> {

    /**
     * Shared by all instances and filled once in bindViews from resources, with -1 marking not yet
     * read. Used as the duration of the hint, spinner and page transition animations.
     */
    private static long animationDuration = -1;
    /**
     * Target alpha for the hint. It stays -1 until bindViews reads it from resources, and showHint
     * later overwrites it with the hint view's current alpha.
     */
    private static float hintAlpha = -1;
    /**
     * Keys loaders, prefs and analytics to one work. It is restored from saved state or fragment
     * arguments in onActivityCreated.
     */
    protected String workId;
    /**
     * Current page id. A null value at start lets onScriptLoaded choose a resume page, and
     * doLoadPage replaces it before each load.
     */
    protected String pageId;
    /**
     * When true, tap, swipe and D-pad directions are mirrored.
     */
    protected boolean rightToLeft;
    protected boolean motionBook;
    /**
     * Supplies page assets and per-work load status. loadPage calls getStatus on it directly, so
     * it must be set before any navigation happens.
     */
    protected AssetProvider pageDownloader;
    /**
     * Shows and hides the overlay above both root wrappers; the boolean results of its show and
     * hide gate the side effects in showOverlay and hideOverlay.
     */
    protected ActivityViewHandler overlayController;
    /**
     * Double-buffered page surfaces. The primary pair is the visible page, the secondary pair
     * receives the next page, and the two trade places at the end of each transition.
     */
    private RootView primaryRoot;
    private FrameLayout primaryRootWrap;
    private RootView secondaryRoot;
    private FrameLayout secondaryRootWrap;
    private ProgressIndicator progressIndicator;
    private View spinner;
    private View hintView;
    /**
     * Drives the current page's timed sequence. It starts as SequencePlayer.EMPTY and is replaced
     * for each loaded page, so lifecycle calls never meet null once bindViews has run.
     */
    private SequencePlayer sequencePlayer;
    /**
     * Sound players of the current page. The previous list is released when a new page arrives or
     * the fragment is destroyed.
     */
    private LinkedList<SoundPlayer> pageElements;
    /**
     * Schedules hideOverlay. showOverlay cancels it, and volume keys post it again.
     */
    private Handler hudHandler;
    private Runnable hudHideRunnable;
    /**
     * Posts the delayed show and hide of the share flag.
     */
    private Handler delayHandler;
    private View shareFlag;
    private View clickMask;
    private View zoomIndicator;
    /**
     * Page shown before the current one. It is stored as the resume fallback through saveLastRead.
     */
    private String fromPageId = null;
    /**
     * Neighbours of the current page in its page chain, set in onPageLoaded and null at either end
     * of the chain.
     */
    private String prevPageId = null;
    /**
     * Stack of pages left by following links, restored from ReaderPrefs. previousPage falls back
     * to its last entry, and doLoadPage trims it.
     */
    protected LinkedList<String> history = new LinkedList<>();
    private String nextPageId = null;
    /**
     * Work manifest delivered by loader 0; cleared in onDestroy.
     */
    protected BundleManifest script = null;
    protected BundleDocument pageData = null;
    // For tracking last page load
    private String pendingPageId = null;
    // Transition state
    private TransitionType transition = TransitionType.CROSSFADE;
    // Num page loads
    private int loadCount = 0;
    /**
     * Zoom state shared with the incoming surface through its ControllerSettings callbacks.
     */
    private boolean scalable = true;
    /**
     * True while a page swap animation runs; handleKeyUp leaves every key unhandled meanwhile.
     */
    private boolean transitioning = false;
    /**
     * True while the D-pad pans a zoomed page instead of turning pages.
     */
    private boolean zoomMode = false;

    /**
     * Callback for page loader 1, which is started with this fragment as its callbacks; the
     * manifest loader has its own anonymous callbacks.
     */
    @Override
    public void onLoadFinished(Loader<BundleDocument> loader, BundleDocument bundle) {
        onPageLoaded(bundle);
    }

    /**
     * Must run before onResume, onPause and the loaders, which all dereference the views, handlers
     * and sequencePlayer set here. base holds the reader views, and indicator is handed to the
     * overlay controller.
     */
    public void bindViews(View base, View indicator) {
        delayHandler = new Handler();

        shareFlag = base.findViewById(AppResources.IdRes.share_flag);
        shareFlag.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });

        // Read once per process; later instances reuse the static values.
        if (animationDuration == -1) {
            Resources res = getResources();
            animationDuration = res.getInteger(android.R.integer.config_mediumAnimTime);
            TypedValue alphaResource = new TypedValue();
            res.getValue(AppResources.ValueRes.reading_hint_alpha, alphaResource, true);
            hintAlpha = alphaResource.getFloat();
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Lets the hardware volume keys control the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The EMPTY placeholder lets onResume and onPause call the player before any page has
        // loaded.
        sequencePlayer = SequencePlayer.EMPTY;

        ActionBar actionBar = activity.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        primaryRootWrap = (FrameLayout) base.findViewById(AppResources.IdRes.root_view_wrap_1);
        primaryRoot = (RootView) base.findViewById(AppResources.IdRes.root_view_1);
        secondaryRootWrap = (FrameLayout) base.findViewById(AppResources.IdRes.root_view_wrap_2);
        secondaryRoot = (RootView) base.findViewById(AppResources.IdRes.root_view_2);

        clickMask = base.findViewById(AppResources.IdRes.click_mask);
        progressIndicator = (ProgressIndicator) base.findViewById(AppResources.IdRes.progress);
        spinner = base.findViewById(AppResources.IdRes.spinner);
        hintView = base.findViewById(AppResources.IdRes.hint);

        zoomIndicator = base.findViewById(AppResources.IdRes.zoomIndicator);

        overlayController = ActivityViewHandler.create(activity,
                new View[]{primaryRootWrap, secondaryRootWrap}, indicator);
        // The overlay starts hidden.
        overlayController.hide();

        hudHandler = new Handler();
        // handleVolumeKey posts this with a 4000 ms delay to close the overlay again.
        hudHideRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        hideOverlay();
                    }
                };

        RootView.InteractionListener listener =
                new RootView.InteractionListener() {
                    @Override
                    public void onTouchState(View view, MotionEvent event,
                                             RootView.GestureState gestureState) {
                        updateProgressVisibility(view, event, gestureState);
                    }

                    @Override
                    public void onSwipePrevious() {
                        // onSwipePrevious moves forward in left-to-right books and back in
                        // right-to-left books; onSwipeNext does the opposite.
                        if (rightToLeft) {
                            previousPage();
                        } else {
                            nextPage();
                        }
                    }

                    @Override
                    public void onSwipeNext() {
                        if (rightToLeft) {
                            nextPage();
                        } else {
                            previousPage();
                        }
                    }

                    @Override
                    public boolean onSingleTap(View view, MotionEvent event) {
                        // Single taps go through the same tap-zone logic as the click mask.
                        return handleTouch(view, event);
                    }
                };

        // Touches and gestures are processed in the RootView contains and
        // bubbled up to us through this interaction listener
        primaryRoot.setInteractionListener(listener);
        // Both surfaces get the same listener because they trade roles after every transition.
        secondaryRoot.setInteractionListener(listener);

        // Handle touches outside the RootView containers
        clickMask.setOnTouchListener(
                new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return handleTouch(view, event);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Saved state takes precedence over arguments, so a recreated fragment reopens the page it
        // was on rather than the one it was launched with.
        Bundle args = getArguments();

        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("workId");
            pageId = savedInstanceState.getString("pageId");

            rightToLeft =
                    savedInstanceState.getBoolean("rightToLeft");
            motionBook =
                    savedInstanceState.getBoolean("arg_motion_book");
        } else if (args != null) {
            workId = args.getString("workId");
            pageId = args.getString("pageId");

            rightToLeft = args.getBoolean("rightToLeft");
            motionBook = args.getBoolean("arg_motion_book");
        }

        // Set RTL flag
        ReaderHud hud = (ReaderHud) getView().findViewById(AppResources.IdRes.hud);
        hud.setRightToLeft(rightToLeft);

        final Activity activity = getActivity();
        // Without an activity no loader can be built, so the manifest load is skipped.
        if (activity == null) {
            Log.w("PlayerFragment", "onActivityCreated: no activity, aborting");
            return;
        }

        // Prepare the loader
        getLoaderManager()
                .initLoader(
                        0,
                        null,
                        new LoaderManager.LoaderCallbacks<BundleManifest>() {
                            // Loader id 0 is the manifest; loadPage looks up id 1 for pages, so
                            // the two ids must stay distinct.
                            @Override
                            public Loader<BundleManifest> onCreateLoader(
                                    int id, Bundle args) {
                                // workId and pageDownloader are read when the loader is created,
                                // so both must be set by then.
                                return new ScriptLoader(activity, workId, pageDownloader);
                            }

                            @Override
                            public void onLoadFinished(
                                    Loader<BundleManifest> loader, BundleManifest result) {
                                // Page loading begins only from here, through onScriptLoaded
                                // restarting loader 1.
                                onScriptLoaded(result);
                            }

                            @Override
                            public void onLoaderReset(Loader<BundleManifest> loader) {
                            }
                        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a work id exists, so onActivityCreated then falls back to the
        // arguments.
        if (workId != null) {
            outState.putString("workId", workId);
            outState.putString("pageId", pageId);
            outState.putBoolean("rightToLeft", rightToLeft);
            outState.putBoolean("arg_motion_book", motionBook);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback restarts and both surfaces reset, and the page sounds fade back in last.
        sequencePlayer.onStart();
        overlayController.prepare();
        primaryRoot.dispatchReset();
        secondaryRoot.dispatchReset();

        // Silences notifications for this work while reading; onPause lifts the silence.
        Notifications.getInstance().setSilenced(getActivity(), workId);

        resumeElements();
    }

    @Override
    public void onPause() {
        // A snapshot of the visible surface is stored before the surface is paused below.
        if (primaryRoot != null) {
            Activity activity = getActivity();
            ReaderPrefs
                    .getInstance(activity)
                    .saveSnapshot(activity, workId, primaryRoot.createSnapshot());
        }

        // Reverses onResume: sounds fade out, the overlay and player stop, then both surfaces
        // pause.
        pauseElements();
        overlayController.release();
        sequencePlayer.onStop();
        secondaryRoot.dispatchPause();
        primaryRoot.dispatchPause();

        Notifications.getInstance().clearSilence();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Sound players are released here because setPageElements releases them only when a new
        // list replaces them.
        if (pageElements != null) {
            for (SoundPlayer element : pageElements) {
                element.release();
            }
        }

        secondaryRoot.removeAllViews();
        primaryRoot.removeAllViews();

        // The player is detached from its view and targets before EMPTY replaces it, so the old
        // page's player keeps no view.
        sequencePlayer.setView(null);
        sequencePlayer.setTargets(null);
        sequencePlayer = SequencePlayer.EMPTY;

        script = null;
        pageData = null;

        super.onDestroy();
    }

    @Override
    public Loader<BundleDocument> onCreateLoader(int id, Bundle args) {
        // The spinner is shown only when it is INVISIBLE; a VISIBLE or GONE spinner is left as it
        // is.
        if (spinner.getVisibility() == View.INVISIBLE) {
            showSpinner();
        }

        // PageLoader reads pageId and script at creation, which is why doLoadPage and
        // onScriptLoaded set them before calling restartLoader.
        return new PageLoader(getActivity(), pageId, script, pageDownloader, motionBook);
    }

    @Override
    public void onLoaderReset(Loader<BundleDocument> loader) {
        // Drops the page reference when loader 1 is reset.
        pageData = null;
    }

    /**
     * Fades every current page sound in; used on resume and when the overlay closes.
     */
    private void resumeElements() {
        if (pageElements != null) {
            for (SoundPlayer element : pageElements) {
                element.fadeIn();
            }
        }
    }

    /**
     * Fades every current page sound out; used on pause and when the overlay opens.
     */
    private void pauseElements() {
        if (pageElements != null) {
            for (SoundPlayer element : pageElements) {
                element.fadeOut();
            }
        }
    }

    /**
     * Splits the view's width into thirds by the event's x. For a width of 900: x 250 gives LEFT,
     * 500 gives MIDDLE, 900 gives RIGHT, and 950 gives NONE because it lies past the width. A null
     * view also yields NONE.
     */
    private TapZone tapZone(View view, MotionEvent event) {
        if (view == null) {
            return TapZone.NONE;
        }

        float x = event.getX();
        float width = view.getWidth();
        if (x < width / 3) {
            return TapZone.LEFT;
        }

        if (x < 2 * width / 3) {
            return TapZone.MIDDLE;
        }

        if (x <= width) {
            return TapZone.RIGHT;
        }

        return TapZone.NONE;
    }

    /**
     * Animates the progress indicator only for touches in the right third while the gesture is
     * IDLE or SWIPE_ACTIVE. Any other zone or gesture state resets it at once.
     */
    protected void updateProgressVisibility(View view, MotionEvent event,
                                            RootView.GestureState gestureState) {
        switch (tapZone(view, event)) {
            case RIGHT:
                break;

            default:
                progressIndicator.resetTransition();
                return;
        }

        if (gestureState != RootView.GestureState.IDLE
                && gestureState != RootView.GestureState.SWIPE_ACTIVE) {
            progressIndicator.resetTransition();
            return;
        }

        // Actions other than down and up, such as ACTION_MOVE, leave the indicator as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                progressIndicator.startTransition();
                break;

            case MotionEvent.ACTION_UP:
                progressIndicator.resetTransition();
                break;
        }
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, so the whole gesture stays with
     * this view. An open overlay is closed and the tap stops there. Otherwise the side thirds turn
     * pages, swapped in right-to-left mode, and the middle or outside opens the overlay.
     */
    public boolean handleTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        if (overlayController.isShowing()) {
            hideOverlay();
            return true;
        }

        // Any tap that reaches navigation dismisses the hint.
        hideHint();

        switch (tapZone(view, event)) {
            case LEFT:
                if (rightToLeft) {
                    nextPage();
                } else {
                    previousPage();
                }
                break;

            case RIGHT:
                if (rightToLeft) {
                    previousPage();
                } else {
                    nextPage();
                }
                break;

            case MIDDLE:
            case NONE:
                showOverlay();
                break;
        }

        return true;
    }

    /**
     * Lets the sequence step back first. Only when playBackward returns false does it load
     * prevPageId, then the most recent history page, and with neither it opens the overlay. The
     * slide direction mirrors nextPage's.
     */
    private void previousPage() {
        if (sequencePlayer.playBackward()) {
            return;
        }

        if (prevPageId != null) {
            loadPage(prevPageId, rightToLeft ? TransitionType.FROM_RIGHT : TransitionType.FROM_LEFT);
        } else if (history.size() > 0) {
            // The entry stays in history here; doLoadPage removes it and everything after it once
            // the load starts.
            loadPage(history.get(history.size() - 1), rightToLeft ? TransitionType.FROM_RIGHT : TransitionType.FROM_LEFT);
        } else {
            showOverlay();
        }
    }

    /**
     * Lets the sequence advance first, then loads nextPageId. This also runs when a page's
     * sequence ends, through the listener set in onPageLoaded.
     */
    private void nextPage() {
        if (sequencePlayer.playForward()) {
            return;
        }

        if (nextPageId != null) {
            loadPage(nextPageId, rightToLeft ? TransitionType.FROM_LEFT : TransitionType.FROM_RIGHT);
        } else if ((script == null || script.isLinear() || !primaryRoot.restartHighlights()) && !isBookFinished()) {
            showOverlay();
        }
    }

    /**
     * Returns true when the key was consumed. The checks run in order: an open overlay handles
     * only its close keys, a running transition leaves all keys unhandled, then non-scalable pages
     * get simple page keys and scalable pages get zoom-aware ones.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (overlayController.isShowing()) {
            // Prevent hiding the overlay on non-stb devices by back.
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                    Application.deviceType != Application.DeviceType.TV) {
                // Returning false leaves back to the activity on non-TV devices; only TV devices
                // use back to close the overlay.
                return false;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BACK:
                    hideOverlay();
                    return true;
            }

            return false;
        }

        if (transitioning) {
            return false;
        }

        // On a page that can't scale, the D-pad turns pages, and up opens the overlay unless
        // zoomMode is on.
        if (!primaryRoot.scalable) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_X:
                    showOverlay();
                    return true;

                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    nextPage();
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (rightToLeft) {
                        nextPage();
                    } else {
                        previousPage();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (rightToLeft) {
                        previousPage();
                    } else {
                        nextPage();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!zoomMode) {
                        showOverlay();
                    }
                    return true;
            }

            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // In zoomMode, centre and A step through the zoomed page and leave zoom at the
                // bottom edge instead of turning the page.
                if (!zoomMode) {
                    nextPage();
                } else {
                    if (primaryRoot.isAtBottomEdge(rightToLeft)) {
                        toggleZoomMode();
                    } else {
                        primaryRoot.advance(rightToLeft);
                    }
                }
                return true;
            // While zoomed, right advances in left-to-right books and retreats in right-to-left
            // ones; at the edge in that direction it leaves zoom. Left below is the mirror image.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!zoomMode) {
                    if (rightToLeft) {
                        previousPage();
                    } else {
                        nextPage();
                    }
                } else {
                    if (rightToLeft) {
                        if (primaryRoot.isAtTopEdge(true)) {
                            toggleZoomMode();
                        } else {
                            primaryRoot.retreat(true);
                        }
                    } else {
                        if (primaryRoot.isAtBottomEdge(false)) {
                            toggleZoomMode();
                        } else {
                            primaryRoot.advance(false);
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!zoomMode) {
                    if (rightToLeft) {
                        nextPage();
                    } else {
                        previousPage();
                    }
                } else {
                    if (rightToLeft) {
                        if (primaryRoot.isAtBottomEdge(true)) {
                            toggleZoomMode();
                        } else {
                            primaryRoot.advance(true);
                        }
                    } else {
                        if (primaryRoot.isAtTopEdge(false)) {
                            toggleZoomMode();
                        } else {
                            primaryRoot.retreat(false);
                        }
                    }
                }
                return true;
            // Down enters zoom; once zoomed it pans down and leaves zoom at the bottom edge.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (zoomMode) {
                    if (primaryRoot.isAtBottomEdge(rightToLeft)) {
                        toggleZoomMode();
                    } else {
                        primaryRoot.panDown();
                    }
                } else {
                    toggleZoomMode();
                }
                return true;
            // Up pans while zoomed; unlike down, it never leaves zoom.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (zoomMode) {
                    primaryRoot.panUp();
                } else {
                    showOverlay();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                toggleZoomMode();
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                showOverlay();
                return true;
        }

        // Keys not listed are left to the caller.
        return false;
    }

    /**
     * Volume presses restart the 4000 ms timer that hides the overlay, but only while the overlay
     * is not showing. The method always returns false, so the system still changes the volume.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!overlayController.isShowing()) {
                hudHandler.removeCallbacks(hudHideRunnable);
                hudHandler.postDelayed(hudHideRunnable, 4000);
            }
        }

        return false;
    }

    /**
     * Slides the hint in from 500 px to the right and fades it to hintAlpha after a 4000 ms delay,
     * then hides it 7000 ms after that animation ends. A hint that is already visible is left
     * alone, so repeated calls don't restart it.
     */
    protected void showHint() {
        if (hintView.getVisibility() == View.VISIBLE) {
            return;
        }

        hintAlpha = hintView.getAlpha();
        hintView.setVisibility(View.VISIBLE);
        hintView.setAlpha(0f);
        hintView.setTranslationX(500);
        hintView.animate()
                .alpha(hintAlpha)
                .translationX(0)
                .setStartDelay(4000)
                .setDuration(animationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideHint();
                            }
                        }, 7000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Fades the hint out and sets it GONE whether the fade ends or is cancelled, so a later
     * showHint sees a non-visible view and can run again.
     */
    protected void hideHint() {
        if (hintView.getVisibility() != View.VISIBLE) {
            return;
        }

        // A zero start delay is needed because the view's animator still carries the 4000 ms delay
        // set by showHint.
        hintView.clearAnimation();
        hintView.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(animationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hintView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        hintView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Entry point for navigation. It returns without loading when there is no activity, or when
     * loader 1 doesn't exist yet (before the manifest arrives) or is still loading, so taps during
     * a load are dropped. A ready page loads at once; otherwise the overlay opens and a watcher
     * loads the page once its assets are ready.
     */
    protected void loadPage(final String targetId, final TransitionType type) {
        // Clearing this first cancels any earlier page still waiting for its download.
        pendingPageId = null;

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "loadPage: no activity, aborting");
            return;
        }

        PageLoader loader = (PageLoader) getLoaderManager().getLoader(1);
        if (loader == null || loader.isLoading()) {
            return;
        }

        AssetProvider.LoadStatus workStatus = pageDownloader.getStatus(workId);
        // A null status means the provider knows nothing of this work.
        if (workStatus == null) {
            // Can't load data for unknown work; give up.
            Toast.makeText(activity, AppResources.StringRes.error_page_load, Toast.LENGTH_LONG)
                    .show();
            Analytics.getInstance().trackPageLoadFailed("no-download-status", null);
            return;
        }

        if (workStatus.isPageReady(targetId)) {
            doLoadPage(targetId, type);
            return;
        }

        // Only the latest target is kept. The watcher checks it, so an older request that becomes
        // ready later is ignored, and hideOverlay clears it, so closing the overlay cancels the
        // wait.
        pendingPageId = targetId;
        showOverlay();

        workStatus.watchPage(
                targetId,
                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        AssetProvider.ReadyFlag flag = (AssetProvider.ReadyFlag) o;
                        if (flag.isReady() && targetId.equals(pendingPageId)) {
                            pendingPageId = null;
                            // The load touches views, so it is posted to the UI thread.
                            activity.runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            hideOverlay();
                                            doLoadPage(targetId, type);
                                        }
                                    });
                            // The observer removes itself only when the page is ready and still
                            // wanted; otherwise it stays registered.
                            o.deleteObserver(this);
                        }
                    }
                });
    }

    // Trims the history back to the given page before loading it
    private void doLoadPage(String pageId, TransitionType type) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "doLoadPage: no activity, aborting");
            return;
        }

        // A target already in history cuts history just before it: with [a, b, c] and target b,
        // history becomes [a]. Loading the first page when it is not in history clears history
        // instead. Either change is persisted.
        int idx = history.indexOf(pageId);
        if (idx != -1) {
            history = new LinkedList<>(history.subList(0, idx));
            ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);
        } else if (pageId.equals(script.getFirstPageId())) {
            history.clear();
            ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);
        }

        // Only the target page's asset watcher stays active; every other watcher is switched off.
        for (BundleManifest.ReadyWatcher watcher : script.getAssetWatchers().values()) {
            watcher.setActive(pageId.equals(watcher.pageId));
        }

        // transition, fromPageId and pageId are set before restartLoader because onCreateLoader
        // and onPageLoaded read them.
        transition = type;
        fromPageId = this.pageId;
        this.pageId = pageId;
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Returns whether the overlay opened. It hides the share flag without animation. When the
     * overlay opens, the click mask catches taps outside the pages, the auto-hide timer is
     * cancelled, and the sequence and sounds pause.
     */
    protected boolean showOverlay() {
        hideShareFlag(false);

        if (overlayController.show()) {
            clickMask.setVisibility(View.VISIBLE);
            hudHandler.removeCallbacks(hudHideRunnable);
            sequencePlayer.pause();
            pauseElements();

            return true;
        }

        return false;
    }

    /**
     * Undoes showOverlay and also clears pendingPageId, so a page still waiting for its download
     * won't load after the reader closes the overlay.
     */
    protected boolean hideOverlay() {
        if (overlayController.hide()) {
            clickMask.setVisibility(View.GONE);
            pendingPageId = null;
            sequencePlayer.resume();
            resumeElements();

            return true;
        }

        return false;
    }

    /**
     * Runs when loader 0 delivers the manifest. A load error ends in a toast. Otherwise it
     * restores link history and, if no page was requested, picks one in this order: the last read
     * page, the page it was reached from, the newest history page the script still has, then the
     * first page. Finally it starts page loader 1.
     */
    protected void onScriptLoaded(BundleManifest script) {
        this.script = script;

        Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onScriptLoadFinished: no activity, aborting");
            return;
        }

        Throwable loadFailure = script.getError();
        if (loadFailure != null) {
            Toast.makeText(activity, AppResources.StringRes.error_page_load, Toast.LENGTH_LONG)
                    .show();
            Analytics.getInstance().trackPageLoadFailed("script-load", loadFailure);
            return;
        }

        ReaderPrefs prefs = ReaderPrefs.getInstance(activity);

        // Recall browsing history
        ReaderPrefs.LinkedPages lastHistory = prefs.loadLinkedPages(workId);
        if (lastHistory != null) {
            history = lastHistory.pages;
        } else {
            history = new LinkedList<>();
        }

        // If we don't have a page to jump to, then ask prefs for last read
        if (pageId == null) {
            Set<String> allIds = this.script.getPages().keySet();

            // Check resume position
            ReaderPrefs.ReadPosition lastRead = prefs.loadLastRead(workId, true);
            // A last-read page missing from the script falls back to the page it was reached from.
            if (lastRead != null) {
                if (allIds.contains(lastRead.pageId)) {
                    pageId = lastRead.pageId;
                } else if (allIds.contains(lastRead.fromPageId)) {
                    pageId = lastRead.fromPageId;
                }
            }

            // If we're not resuming, then try using history
            if (pageId == null && history.size() > 0) {
                // Walks history from the newest entry backwards and stops at the first id the
                // script still has.
                Iterator<String> iterator = history.descendingIterator();
                while (pageId == null && iterator.hasNext()) {
                    String backPage = iterator.next();
                    if (allIds.contains(backPage)) {
                        pageId = backPage;
                    }
                }
            }

            // If we're way lost, just start on first page
            if (pageId == null ||
                    (this.script.isLinear() && !this.script.getPageOrder().contains(pageId))) {
                // This also applies when a linear script's page order lacks the chosen id, even if
                // that id came from arguments.
                pageId = this.script.getFirstPageId();
            }
        }

        // restartLoader, not initLoader, so each delivered manifest builds a fresh page loader.
        getLoaderManager().restartLoader(1, null, this);

        Analytics.getInstance().trackReadingLoaded(workId, script.getScriptId());
    }

    /**
     * Builds the arrived page into secondaryRoot, rewires the sequence player to it and starts the
     * transition that swaps it in. Each error toast returns before the surfaces swap, leaving the
     * old page on screen.
     */
    protected void onPageLoaded(BundleDocument page) {
        pageData = page;

        Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onPageLoadFinished: no activity, aborting");
            return;
        }

        Throwable loadFailure = pageData.getError();
        if (loadFailure != null) {
            Toast.makeText(activity, AppResources.StringRes.error_page_load, Toast.LENGTH_LONG)
                    .show();
            Analytics.getInstance().trackPageLoadFailed("page-load", loadFailure);
            return;
        }

        LinkedList<String> flatPages = pageData.getPageChain();
        String id = pageData.getPageKey();
        int idx = flatPages.indexOf(id);
        // Neighbours come from the page chain: chain [a, b, c] with key b gives prev a and next c,
        // while key a gives a null prev.
        prevPageId = idx > 0 ? flatPages.get(idx - 1) : null;
        nextPageId = idx + 1 < flatPages.size() ? flatPages.get(idx + 1) : null;

        script.getAssetWatchers().get(id).setActive(true);

        // Zoom callbacks from the incoming surface read and write the fragment's scalable flag;
        // they go on secondaryRoot because it is about to become visible.
        secondaryRoot.setControllerSettings(
                new RootView.ControllerSettings() {
                    @Override
                    public boolean isZoomedIn() {
                        return scalable;
                    }

                    @Override
                    public void setZoomedIn(boolean zoomedIn) {
                        scalable = zoomedIn;
                    }
                });

        secondaryRoot.setScalable(pageData.isInteractive());

        Page.Viewport viewport = pageData.getViewport();
        // A false result aborts this page with a toast and no swap.
        boolean result =
                secondaryRoot.fitContentToParent(viewport.width, viewport.height,
                        pageData.isCacheable(), pageData.isLocked());
        if (!result) {
            Toast.makeText(activity, AppResources.StringRes.error_page_load, Toast.LENGTH_LONG)
                    .show();
            Analytics.getInstance().trackPageLoadFailed("view-size", null);
            return;
        }

        secondaryRoot.setContainerViews(pageData.getContainerViews());
        secondaryRoot.requestLayout();

        // Releases the previous page's sounds before taking the new list.
        setPageElements(pageData.getSoundPlayers());

        // Prepare the new page's animation just before transitioning
        // Swap the managed references to the root view components
        sequencePlayer.setListeners(null, null);
        sequencePlayer = pageData.getSequencePlayer();
        sequencePlayer.setView(secondaryRoot);
        // When the sequence ends the reader turns the page, and progress updates feed the
        // indicator.
        sequencePlayer.setListeners(new SequencePlayer.OnEndListener() {
            @Override
            public void onEnd() {
                nextPage();
            }
        }, new SequencePlayer.ProgressListener() {
            @Override
            public void onProgress(float progress, boolean introComplete) {
                progressIndicator.setProgress(progress, introComplete);
            }
        });

        // Perform transition
        switch (transition) {
            case FROM_RIGHT:
                slideInFromRight();
                break;

            case FROM_LEFT:
                slideInFromLeft();
                break;

            // CROSSFADE, the field's starting value, covers link jumps and any load whose
            // transition is neither slide.
            default:
                crossfade();
                break;
        }

        progressIndicator.resetTransition();

        // On the fourth page load, briefly show the share flag
        if (loadCount == 3) {
            // loadCount is 3 on the fourth load: the flag appears after 1000 ms and hides after
            // 7000 ms. loadCount only grows, so later loads don't show it again.
            delayHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            showShareFlag();
                        }
                    },
                    1000);
            delayHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideShareFlag(true);
                        }
                    },
                    7000);
        }
        loadCount++;

        // Linear scripts report a page index, which is -1 when the page is not in the order; other
        // scripts report the page id.
        if (script.isLinear()) {
            int pageNum = script.getPageOrder().indexOf(pageId);
            Analytics.getInstance().trackReadingPage(workId, pageNum);
        } else {
            Analytics.getInstance().trackReadingPageById(workId, pageId);
        }
    }

    /**
     * False until both page and script are known.
     */
    protected boolean isAtLastPage() {
        if (pageId != null && script != null) {
            return pageId.equals(script.getLastPageId());
        }

        return false;
    }

    private void setPageElements(LinkedList<SoundPlayer> elements) {
        if (pageElements != null) {
            for (SoundPlayer element : pageElements) {
                element.release();
            }
        }

        pageElements = elements;
    }

    /**
     * Fades the spinner in and puts the progress indicator in its loading state; hideSpinner
     * reverses both when a swap starts.
     */
    private void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
        AlphaAnimation spinnerAnimation = new AlphaAnimation(0, 1);
        spinnerAnimation.setDuration(animationDuration);
        spinner.startAnimation(spinnerAnimation);
        progressIndicator.startLoading();
    }

    private void hideSpinner() {
        AlphaAnimation spinnerAnimation = new AlphaAnimation(1, 0);
        spinnerAnimation.setDuration(animationDuration);
        spinner.startAnimation(spinnerAnimation);
        spinner.setVisibility(View.GONE);
        progressIndicator.setProgress(0, false);
    }

    /**
     * Runs both animations with the shared duration. When the incoming animation starts, its
     * wrapper shows and the old surface stops events and pauses. When it ends, the old surface is
     * cleared, the new one resets, plays and gets listeners, and the fields swap so primaryRoot is
     * the visible page. The last-read position is saved at the end.
     */
    private void swapRootViews(final Animation futureAnimation, Animation presentAnimation) {
        hideSpinner();

        presentAnimation.setDuration(animationDuration);
        futureAnimation.setDuration(animationDuration);

        futureAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Makes handleKeyUp leave keys unhandled until onAnimationEnd.
                        transitioning = true;

                        // Show the future root surface
                        secondaryRootWrap.setVisibility(View.VISIBLE);

                        // Shutdown the old root surface
                        primaryRoot.setEventsListener(null);
                        primaryRoot.dispatchPause();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Shutdown the old surface
                        primaryRootWrap.setVisibility(View.GONE);
                        primaryRoot.removeAllViews();

                        // Initialize the new root surface
                        secondaryRoot.dispatchReset();
                        secondaryRoot.dispatchPlay();
                        // The sequence restarts before the draw listener is attached, and each
                        // later draw then calls update.
                        sequencePlayer.restart();
                        secondaryRoot.setEventsListener(
                                new RootView.EventsListener() {
                                    @Override
                                    public void onDrawn() {
                                        sequencePlayer.update();
                                    }

                                    @Override
                                    public void onEvent(String link) {
                                        onLink(link);
                                    }
                                });

                        // Swap
                        RootView prevView = primaryRoot;
                        // After the swap, secondaryRoot names the cleared surface, ready to
                        // receive the next page.
                        primaryRoot = secondaryRoot;
                        secondaryRoot = prevView;
                        FrameLayout prevViewWrap = primaryRootWrap;
                        primaryRootWrap = secondaryRootWrap;
                        secondaryRootWrap = prevViewWrap;

                        // Closes the click mask, which an overlay opened during a pending download
                        // may have left visible.
                        clickMask.setVisibility(View.GONE);

                        transitioning = false;

                        // The position is marked complete only when the new page is the script's
                        // last page.
                        String lastPageId = script.getLastPageId();
                        boolean completed = lastPageId != null && lastPageId.equals(pageId);
                        ReaderPrefs.getInstance(getActivity()).saveLastRead(workId, pageId, fromPageId,
                                completed);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        // Start the transition
        secondaryRootWrap.startAnimation(futureAnimation);
        // Both animations start together; only the incoming one has listeners, so its end drives
        // the swap.
        primaryRootWrap.startAnimation(presentAnimation);
    }

    /**
     * Handles a link event from the page; a null or empty link does nothing. A path naming this
     * work jumps to its last segment as a page id, and a path ending at the work itself does
     * nothing. Any other path with a slash opens an external view intent, and a bare segment is
     * taken as a page id. Page jumps push the current page onto history and crossfade.
     */
    private void onLink(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri;

            // Scheme-relative links such as //host/path get the app's own scheme from resources.
            if (url.startsWith("//")) {
                uri = Uri.parse(String.format("%s:%s", getString(AppResources.StringRes.url_scheme), url));
            } else {
                uri = Uri.parse(url);
            }

            Activity activity = getActivity();
            if (activity == null) {
                Log.w("PlayerFragment", "onLink: no activity, aborting");
                return;
            }

            // Attempt to jump to a page in this comic
            String linkSegment = uri.getPath();
            if ((linkSegment.contains(workId))) {
                if (!(linkSegment.endsWith(workId) || linkSegment.endsWith(workId + '/'))) {
                    // For /w/W/p5 with workId W, the split gives ["", w, W, p5], and p5 becomes
                    // the target.
                    String[] segments = linkSegment.split("/");

                    // linkSegment is most likely "/"
                    if (segments.length == 0) {
                        return;
                    }

                    linkSegment = segments[segments.length - 1];
                } else {
                    return;
                }
            } else if (linkSegment.contains("/")) {
                // Attempt to load uri as a link to a URL
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Handlers are resolved first, so startActivity is only called when some activity
                // accepts the intent.
                List<ResolveInfo> apps =
                        activity.getPackageManager().queryIntentActivities(urlIntent, 0);
                boolean canHandleIntent = apps != null && apps.size() > 0;

                if (canHandleIntent) {
                    startActivity(urlIntent);
                } else if ("mf".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.example.reader")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.example.reader")));
                    }
                }

                return;
            }

            String linkTarget = linkSegment;
            // Already on this page
            if (linkSegment.equals(pageId)) {
                return;
            }

            // Unknown page ids are ignored, so history only grows for ids the script knows.
            if (script.getPages().containsKey(linkTarget)) {
                history.add(pageId);
                ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);
                loadPage(linkTarget, TransitionType.CROSSFADE);
            }

            return;
        }
    }

    /**
     * The current page exits left while the new one enters from the right edge: with a parent
     * width of 1080 px, the old page moves from 0 to -1080 and the new one from 1080 to 0.
     */
    private void slideInFromRight() {
        int screenWidth = ((View) primaryRootWrap.getParent()).getWidth();
        Animation presentAnimation =
                new TranslateAnimation(0, -screenWidth, 0, 0);
        Animation futureAnimation =
                new TranslateAnimation(screenWidth, 0, 0, 0);

        swapRootViews(futureAnimation, presentAnimation);
    }

    /**
     * Mirror of slideInFromRight: the old page exits right and the new one enters from the left.
     */
    private void slideInFromLeft() {
        int screenWidth = ((View) primaryRootWrap.getParent()).getWidth();
        Animation presentAnimation =
                new TranslateAnimation(0, screenWidth, 0, 0);
        Animation futureAnimation =
                new TranslateAnimation(-screenWidth, 0, 0, 0);

        swapRootViews(futureAnimation, presentAnimation);
    }

    /**
     * Fades the old page out and the new one in; swapRootViews sets the duration.
     */
    private void crossfade() {
        Animation presentAnimation = new AlphaAnimation(1, 0);
        Animation futureAnimation = new AlphaAnimation(0, 1);

        swapRootViews(futureAnimation, presentAnimation);
    }

    /**
     * Skipped on TV devices and when the subclass offers no share intent. The flag slides in
     * diagonally by two thirds of its measured height: a 120 px flag starts 80 px up and 80 px
     * left.
     */
    private void showShareFlag() {
        boolean shouldShare = Application.deviceType != Application.DeviceType.TV && createShareIntent() != null;
        if (!shouldShare) {
            return;
        }

        shareFlag.setVisibility(View.VISIBLE);
        shareFlag.measure(0, 0);
        float height = shareFlag.getMeasuredHeight() / 1.5f;
        TranslateAnimation up = new TranslateAnimation(-height, 0, -height, 0);

        up.setDuration(750);
        shareFlag.startAnimation(up);
    }

    /**
     * A flag that is hidden or still animating is left as it is. With animated true, it fades and
     * slides back out over 750 ms.
     */
    private void hideShareFlag(boolean animated) {
        if (shareFlag.getVisibility() != View.VISIBLE || shareFlag.getAnimation() != null) {
            return;
        }

        if (animated) {
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(new AlphaAnimation(1, 0));

            float height = shareFlag.getMeasuredHeight() / 1.5f;
            animationSet.addAnimation(new TranslateAnimation(0, -height, 0, -height));
            animationSet.setDuration(750);

            shareFlag.startAnimation(animationSet);
        }

        shareFlag.setVisibility(View.GONE);
    }

    /**
     * Opens the subclass's share intent when one is returned, then hides the flag.
     */
    protected void share() {
        Intent intent = createShareIntent();
        if (intent != null) {
            startActivity(intent);
        }
        hideShareFlag(false);
    }

    /**
     * A null result means nothing to share, so showShareFlag returns early and share opens
     * nothing.
     */
    protected abstract Intent createShareIntent();

    /**
     * Passes the old zoomMode to zoomOrReset before flipping it, then swaps the bottom indicator.
     */
    private void toggleZoomMode() {
        primaryRoot.zoomOrReset(zoomMode, true);
        zoomMode = !zoomMode;
        switchIndicator(zoomMode);
    }

    /**
     * true fades the progress indicator out and the zoom indicator in, and false does the reverse.
     * Does nothing without an activity or a zoom indicator view.
     */
    private void switchIndicator(boolean mode) {
        Activity activity = getActivity();
        if (activity == null || zoomIndicator == null) {
            return;
        }

        if (mode) {
            progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            progressIndicator.setVisibility(View.GONE);
            zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            zoomIndicator.setVisibility(View.VISIBLE);
        } else {
            zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            zoomIndicator.setVisibility(View.GONE);
            progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return true to stop nextPage from opening the overlay at the end of the chain.
     */
    protected boolean isBookFinished() {
        return false;
    }

    /**
     * Horizontal thirds from tapZone; NONE covers a null view or an x past the width.
     */
    private enum TapZone {NONE, LEFT, MIDDLE, RIGHT;}

    /**
     * Chosen for each loadPage call and read in onPageLoaded.
     */
    protected enum TransitionType {CROSSFADE, FROM_RIGHT, FROM_LEFT;}
}
