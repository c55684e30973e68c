/*
 * A cover cell whose height follows its width. bind stores the slot's ratio, loads through Picasso
 * a cover sized for the given pixel width, and sets the name and content description. onMeasure
 * then forces the height to width × ratio, and reset cancels the pending image load so the cell
 * can be reused.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Item;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

/**
 * A cell of a {@link GroupingView}: the item's cover at the slot's ratio (height / width) and its
 * name, unless the slot's overlay is "none". In edit mode a check mark shows the selection.
 */
public class GroupingItemView extends FrameLayout {

    private ImageView cover;
    private TextView name;
    private TextView check;
    /**
     * Height over width. It is kept from the previous bind when a slot's ratio is 0 or less.
     */
    private float ratio = 4f / 3;

    public GroupingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cover = (ImageView) findViewById(R.id.grouping_cover);
        name = (TextView) findViewById(R.id.grouping_name);
        check = (TextView) findViewById(R.id.grouping_check);
    }

    public void bind(Item item, AbstractSlot slot, int widthPx) {
        ratio = slot.ratio > 0 ? slot.ratio : ratio;
        boolean showName = item != null && !"none".equals(slot.overlay);
        name.setText(showName ? item.name : null);
        name.setVisibility(showName ? VISIBLE : GONE);
        // findBestSize gets width over height, the inverse of ratio; with no item the url is null.
        String url = item == null ? null : BestSizeFinder.findBestSize(item.cover, 1.0 / ratio, widthPx);
        Picasso.with(getContext()).load(url).into(cover);
        cover.setContentDescription(item != null ? item.fullName : null);
    }

    public void reset() {
        // Without the cancel, a load started for an earlier item could finish into this reused
        // cell.
        Picasso.with(getContext()).cancelRequest(cover);
        cover.setImageDrawable(null);
    }

    public void setEditing(boolean editing) {
        check.setVisibility(editing ? VISIBLE : GONE);
    }

    public void setEditingModeSelected(boolean selected) {
        check.setSelected(selected);
        check.setText(selected ? "\u2713" : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 300 px wide cell with ratio 4/3 is measured exactly 400 px tall, whatever height the
        // parent asked for.
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
