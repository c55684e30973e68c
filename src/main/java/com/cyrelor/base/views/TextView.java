/*
 * A TextView that sets one of the FontManager typefaces at construction. It picks the primary or
 * secondary font from the custom fontType attribute and the bold variant from the android
 * textStyle attribute.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.core.util.FontManager;

@SuppressLint("AppCompatCustomView")
public class TextView extends android.widget.TextView {

	// 0: primary font, 1: secondary font
	private int fontType;

	public TextView(Context context) {
		super(context);

		// A view built from code has no attributes, so it uses the primary normal font.
		setTypeface(FontManager.primaryNormalFont);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);        applyFontType(attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        applyFontType(attrs);
    }

    private void applyFontType(AttributeSet attrs) {
        fontType = 0;
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppResources.StyleableRes.MFTextView, 0, 0
        );
        try {
        	fontType = typedArray.getInteger(AppResources.StyleableRes.MFTextView_fontType, 0);
        } finally {
            typedArray.recycle();
        }

		// Read the platform's 'textStyle' to choose the bold variant
		int textStyle = 0;
		// This read is skipped in the layout editor, where the style stays 0.
		if (!isInEditMode()) {
			textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
		}

		if (fontType == 0) {
			// Only a textStyle of exactly bold picks the bold font, so bold|italic, which is 3,
			// gets the normal font. A fontType other than 0 or 1 keeps the superclass typeface.
			setTypeface(textStyle == Typeface.BOLD ? FontManager.primaryBoldFont : FontManager.primaryNormalFont);
		} else if (fontType == 1) {
			setTypeface(textStyle == Typeface.BOLD ? FontManager.secondaryBoldFont : FontManager.secondaryNormalFont);
		}

    }
}
