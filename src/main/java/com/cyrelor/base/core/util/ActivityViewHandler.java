package com.cyrelor.base.core.util;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Provides a common mechanism for hiding and showing views on an activity. The implementing
 * class will determine which views are disturbed and how.
 *
 */
public abstract class ActivityViewHandler {

    /**
     * The activity
     */
    protected final AppCompatActivity activity;

    /**
     * The views
     */
    protected final View[] views;

    /**
     * A single view kept apart from the views array. How it is used is up to the subclass.
     */
    protected final View view;


    /**
     * Creates a new instance for hiding and showing fullscreen.
     */
    public static ActivityViewHandler create(AppCompatActivity activity, View[] views, View view) {
        // Always returns a FullscreenController. Callers see only this abstract type.
        return new FullscreenController(activity, views, view);
    }

    /**
     * Protected, so only subclasses and the factory create instances.
     */
    protected ActivityViewHandler(AppCompatActivity activity, View[] views, View view) {
        this.activity = activity;
        // The array is kept by reference, so later changes by the caller are seen here.
        this.views = views;
        this.view = view;
    }

    /**
     * An abstract method defining the act of preparing or making ready for viewing.
     */
    public abstract void prepare();

    /**
     * Determines if the views are showing.
     *
     * @return True if showing, false otherwise.
     */
    public abstract boolean isShowing();

    /**
     * A method defining the act of reverting any modified views back to their original state.
     */
    public abstract void release();

    /**
     * Hides the views.
     *
     * @return True if they were showing.
     */
    public abstract boolean hide();

    /**
     * Shows the views.
     *
     * @return True if they were hidden.
     */
    public abstract boolean show();


}
