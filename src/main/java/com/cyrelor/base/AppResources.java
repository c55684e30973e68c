/*
 * Gives shared code a fixed set of names for the app's resource ids, grouped by resource kind in
 * nested classes. Each constant copies an id from the app's generated R class, so code that reads
 * these names gets the app's own resources without referencing R itself. Every referenced R field
 * must exist in the app, or this class does not compile. Adding a resource the shared code needs
 * means adding a constant here that points at it.
 */
package com.cyrelor.base;

import com.tsunamituna.reader.R;

/**
 * The app's resource ids under the names the base code reads. Each field is the app's own R value.
 */
public final class AppResources {
    /**
     * String resource ids for labels, error messages, notification texts and content descriptions;
     * url_scheme is also a string resource, so it is read with getString like the rest.
     */
    public static final class StringRes {
        public static final int cancel = R.string.cancel;
        public static final int download = R.string.download;
        public static final int error_billing_unavailable = R.string.error_billing_unavailable;
        public static final int error_page_load = R.string.error_page_load;
        public static final int iab_error = R.string.iab_error;
        public static final int label_owned = R.string.label_owned;
        public static final int loading = R.string.loading;
        public static final int notif_continue_series = R.string.notif_continue_series;
        public static final int notif_continue_series_no_sub = R.string.notif_continue_series_no_sub;
        public static final int notif_download_complete = R.string.notif_download_complete;
        public static final int notif_finish_work = R.string.notif_finish_work;
        public static final int preview_image_view_description = R.string.preview_image_view_description;
        public static final int read = R.string.read;
        public static final int restore = R.string.restore;
        public static final int resume = R.string.resume;
        public static final int scrubber_item_cover_description = R.string.scrubber_item_cover_description;
        public static final int scrubber_item_page_description = R.string.scrubber_item_page_description;
        public static final int unavailable = R.string.unavailable;
        public static final int url_scheme = R.string.url_scheme;
    }

    /**
     * View ids copied from R.id; each name must match an id declared in the app's resources, or
     * the R reference fails to compile.
     */
    public static final class IdRes {
        public static final int click_mask = R.id.click_mask;
        public static final int cover_image_view = R.id.cover_image_view;
        public static final int cover_name = R.id.cover_name;
        public static final int cover_subname = R.id.cover_subname;
        public static final int default_spinner = R.id.default_spinner;
        public static final int hint = R.id.hint;
        public static final int hud = R.id.hud;
        public static final int image = R.id.image;
        public static final int licenseTextView = R.id.licenseTextView;
        public static final int loading = R.id.loading;
        public static final int page_number = R.id.page_number;
        public static final int page_spinner = R.id.page_spinner;
        public static final int progress = R.id.progress;
        public static final int progress_complete = R.id.progress_complete;
        public static final int progress_fast = R.id.progress_fast;
        public static final int progress_normal = R.id.progress_normal;
        public static final int root_view_1 = R.id.root_view_1;
        public static final int root_view_2 = R.id.root_view_2;
        public static final int root_view_wrap_1 = R.id.root_view_wrap_1;
        public static final int root_view_wrap_2 = R.id.root_view_wrap_2;
        public static final int scrubber_images = R.id.scrubber_images;
        public static final int share_flag = R.id.share_flag;
        public static final int spinner = R.id.spinner;
        public static final int text_area = R.id.text_area;
        public static final int titleTextView = R.id.titleTextView;
        public static final int zoomIndicator = R.id.zoomIndicator;
    }

    /**
     * Layout ids; each must name a layout resource the app declares, so it can be passed to a
     * LayoutInflater.
     */
    public static final class LayoutRes {
        public static final int view_cover = R.layout.view_cover;
        public static final int view_progress_spinner = R.layout.view_progress_spinner;
        public static final int view_scrubber_divider = R.layout.view_scrubber_divider;
        public static final int view_scrubber_item = R.layout.view_scrubber_item;
    }

    /**
     * Drawable ids; each must name a drawable resource declared by the app.
     */
    public static final class DrawableRes {
        public static final int highlight_mask_update = R.drawable.highlight_mask_update;
        public static final int image_border = R.drawable.image_border;
        public static final int interactivity_indicator = R.drawable.interactivity_indicator;
        public static final int over_state = R.drawable.over_state;
        public static final int stat_notify_logo = R.drawable.stat_notify_logo;
    }

    /**
     * Color resource ids; these are ids, not colors, so getting the color value takes a Resources
     * lookup.
     */
    public static final class ColorRes {
        public static final int progress_button_mask = R.color.progress_button_mask;
        public static final int scrubber_focused_border_color = R.color.scrubber_focused_border_color;
        public static final int scrubber_selected_border_color = R.color.scrubber_selected_border_color;
    }

    /**
     * work_cover_height is a dimension id; its size in pixels comes from a Resources lookup.
     */
    public static final class DimenRes {
        public static final int work_cover_height = R.dimen.work_cover_height;
    }

    /**
     * reading_hint_alpha points at a dimen resource, not an integer or fraction one, so it is read
     * with a dimension getter.
     */
    public static final class ValueRes {
        public static final int reading_hint_alpha = R.dimen.reading_hint_alpha;
    }

    /**
     * Styleable entries for MFTextView: the attribute array passed to obtainStyledAttributes, and
     * MFTextView_fontType, the index of the fontType attribute within that array.
     */
    public static final class StyleableRes {
        public static final int[] MFTextView = R.styleable.MFTextView;
        public static final int MFTextView_fontType = R.styleable.MFTextView_fontType;
    }
}
