/*
 * Loads four typefaces, primary and secondary in normal and bold, and exposes them through static
 * fields plus spans that restyle text with the primary pair. init builds a private instance whose
 * constructor fills all the statics, so init must run before any font field or apply method is
 * used; until then they are null. Each typeface comes from a configured family name when the
 * flavor sets one, otherwise from a fallback.
 */
package com.cyrelor.base.core.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import com.cyrelor.base.Application;

/**
 * Font manager class which loads the fonts configured for each flavor
 *
 */
public class FontManager {

    public static Typeface primaryNormalFont;
    public static Typeface primaryBoldFont;
    public static Typeface secondaryNormalFont;
    public static Typeface secondaryBoldFont;

    private static TypefaceSpan primaryNormalSpan;
    private static TypefaceSpan primaryBoldSpan;
    private static TypefaceSpan secondaryNormalSpan;
    private static TypefaceSpan secondaryBoldSpan;

    private static FontManager instance;

    public static synchronized void init(Application appContext) {
        instance = new FontManager(appContext);
    }

    private FontManager(Application application) {

        String primaryNormalFontFamily = Application.properties.getFontPrimaryNormal();
        String primaryBoldFontFamily = Application.properties.getFontPrimaryBold();
        String secondaryNormalFontFamily = Application.properties.getFontSecondaryNormal();
        String secondaryBoldFontFamily = Application.properties.getFontSecondaryBold();

        AssetManager assets = application.getResources().getAssets();

        // Fonts load in a fixed order inside one try block, so an exception on one leaves it and
        // every later font and span unset while earlier ones stay loaded; the failure is only
        // logged.
        try {
            primaryNormalFont = loadTypeface(assets, "americantypewriter-medium-webfont.ttf", primaryNormalFontFamily, Typeface.NORMAL);
            primaryNormalSpan = new TypefaceSpan(primaryNormalFont);

            primaryBoldFont = loadTypeface(assets, "americantypewriter-bold-webfont.ttf", primaryBoldFontFamily, Typeface.BOLD);
            primaryBoldSpan = new TypefaceSpan(primaryBoldFont);

            secondaryNormalFont = loadTypeface(assets, "default", secondaryNormalFontFamily, Typeface.NORMAL);
            secondaryNormalSpan = new TypefaceSpan(secondaryNormalFont);

            secondaryBoldFont = loadTypeface(assets, "default", secondaryBoldFontFamily, Typeface.BOLD);
            secondaryBoldSpan = new TypefaceSpan(secondaryBoldFont);

        } catch (Exception e) {
            Log.w("StylingManager", "failed to load fonts", e);
        }
    }

    private Typeface loadTypeface(AssetManager assets, String assetFileName, String fontFamily, int style) {

        // A configured family wins and is created with the requested style. Without one, the name
        // "default" selects the platform default for that style and any other name is loaded as an
        // asset file, so primary fonts fall back to bundled files and secondary ones to the system
        // font.
        if(fontFamily == null){
            return assetFileName.equalsIgnoreCase("default") ? Typeface.defaultFromStyle(style) : Typeface.createFromAsset(assets, assetFileName);
        } else{
            return Typeface.create(fontFamily, style);
        }
    }

    public static SpannableString applyPrimaryNormal(CharSequence text) {
        SpannableString text_ = new SpannableString(text);
        // The span covers the whole text and is exclusive at both ends, so text later inserted at
        // either edge does not take the font.
        text_.setSpan(primaryNormalSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text_;
    }

    public static SpannableString applyPrimaryBold(CharSequence text) {
        SpannableString text_ = new SpannableString(text);
        text_.setSpan(primaryBoldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text_;
    }

    private static final class TypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        /**
         * Typeface and subpixel flag are set identically for measuring and drawing so measured
         * widths match what is drawn.
         */
        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
