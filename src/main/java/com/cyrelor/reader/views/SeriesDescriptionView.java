/*
 * A separate view type that inherits all of ItemDescriptionView's inflation, collapse and expand
 * behaviour unchanged.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The description of a series.
 */
public class SeriesDescriptionView extends ItemDescriptionView {

    public SeriesDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
