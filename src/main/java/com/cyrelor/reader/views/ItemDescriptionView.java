/*
 * Shows an item's description text, switching between full length and COLLAPSED_LINES lines with
 * an end ellipsis; a tap anywhere on the view toggles it.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.Item;
import com.tsunamituna.reader.R;

/**
 * The description of an item. Collapsed it shows the first lines; a tap expands or collapses it.
 */
public class ItemDescriptionView extends LinearLayout {

    private static final int COLLAPSED_LINES = 3;

    private TextView textView;
    private View separator;

    public ItemDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.merge_item_description, this);
        textView = (TextView) findViewById(R.id.item_description_text);
        separator = findViewById(R.id.item_description_separator);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Max lines equal to COLLAPSED_LINES means the text is collapsed, so the tap
                // expands it; any other value collapses it.
                setExpanded(textView.getMaxLines() == COLLAPSED_LINES);
            }
        });
    }

    public void bind(Item item) {
        textView.setText(item.description);
        // Every bind starts expanded, whatever state the previous item left.
        setExpanded(true);
    }

    public void setExpanded(boolean expanded) {
        // Integer.MAX_VALUE lifts the line limit. The ellipsis is needed only when lines are cut.
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        textView.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clear() {
        // Only the text is cleared; the expanded state and the separator stay as they were.
        textView.setText(null);
    }
}
