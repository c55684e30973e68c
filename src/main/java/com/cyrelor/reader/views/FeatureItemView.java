/*
 * Row showing a feature icon with its caption, both given to bind as resource ids.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.views.TextView;
import com.tsunamituna.reader.R;

public class FeatureItemView extends LinearLayout {

	private ImageView imageView;
	private TextView textView;

	public FeatureItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void reset() {

	}

	public void bind(int textId, int drawableId) {

		reset();

		// Child views are looked up on the first bind and reused afterwards, so bind must run
		// after the layout is inflated.
		if (imageView == null) {
			imageView = (ImageView) findViewById(R.id.feature_image);
			textView = (TextView) findViewById(R.id.feature_text);
		}

		imageView.setImageResource(drawableId);
		textView.setText(getResources().getString(textId));
	}
}
