/*
 * A list row that shows a title and its license text in two child text views.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;

public class AcknowledgementItemView extends LinearLayout {

    private TextView titleView;
    private TextView licenseView;

    public AcknowledgementItemView(Context context) {
        super(context);
    }

    public AcknowledgementItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children are looked up on every call, so this works only after the row's layout has been
     * inflated into this view.
     */
    public void bindText(String title, String license) {
        titleView = (TextView) findViewById(AppResources.IdRes.titleTextView);
        titleView.setText(title);
        licenseView = (TextView) findViewById(AppResources.IdRes.licenseTextView);
        licenseView.setText(license);
    }

}
