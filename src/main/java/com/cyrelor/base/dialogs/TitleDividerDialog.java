/*
 * Finds the platform's titleDivider view by resource name and, when both it and the theme's
 * colorAccent exist, paints the divider's background with that colour.
 */
package com.cyrelor.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Gives a shown dialog's title divider the accent colour of the dialog's theme.
 */
public final class TitleDividerDialog {

    /**
     * Call after show(): the divider exists only once the dialog's views are built. A dialog
     * without a title divider is left as it is.
     */
    public static void applyDividerColor(Context context, Dialog dialog) {
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, so the view lookup is skipped
        // rather than run for id 0.
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        TypedValue accent = new TypedValue();
        if (divider != null && context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            divider.setBackgroundColor(accent.data);
        }
    }
}
