/*
 * Shows one work on an end page with its cover, names and a progress read button driven by a
 * WorkDownloader. bind wires the views, fills the text and cover, and registers as an Observer, so
 * every model change refreshes the button's progress; unbind removes that registration. The read
 * button and cover hand any Intent they build to the OnReadIntentListener rather than starting it.
 * Analytics records each action.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.TextView;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.Observable;
import java.util.Observer;

public class EndPageItemView extends LinearLayout implements Observer {

	private WorkDownloader model;
	private FrameLayout frame;
	private ImageView coverView;
	private TextView nameView;
	private TextView subNameView;
	private WorkProgressButton readButton;
	private OnReadIntentListener listener;

	/**
	 * Same context passed to the constructor; onCoverClicked uses it to build intents.
	 */
	private Context context;

	public interface OnReadIntentListener {
		void onIntentReady(final Intent intent);
	}

	public EndPageItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void bind(final WorkDownloader model, final Work work,
					 final boolean isFeatured, final OnReadIntentListener listener) {
		this.model = model;
		this.listener = listener;

		// Views, the button's controller and the featured visibility are set up on the first bind
		// only; later binds reuse them.
		if (frame == null) {
			// Initialize the views

			frame = (FrameLayout) findViewById(R.id.end_page_frame);
			coverView = (ImageView) findViewById(R.id.end_page_cover);

			coverView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					onCoverClicked();
				}
			});
			nameView = (TextView) findViewById(R.id.end_page_name);
			subNameView = (TextView) findViewById(R.id.end_page_sub_name);
			readButton = (WorkProgressButton) findViewById(R.id.end_page_read);
			readButton.setController(model);
			readButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					onReadClicked();
				}
			});
			// Non-featured items hide the read button, leaving cover clicks as the only action.
			if (!isFeatured){
				readButton.setVisibility(GONE);
			}

		}
		if (work.cover != null) {
			// Asks for a 3:4 cover sized to the view's measured width, which is 0 before the view
			// has been measured.
			String url = BestSizeFinder.findBestSize(work.cover, 3.0 / 4, coverView.getMeasuredWidth());
			Picasso.with(getContext()).load(url).into(coverView);
		}

		if (work.name != null && !work.name.isEmpty()) {
			nameView.setText(work.name);
		}

		if (work.subName != null && !work.subName.isEmpty()) {
			subNameView.setText(work.subName);
		} else {
			// Without a sub name, the work name is shown in both lines.
			subNameView.setText(work.name);
		}

		model.addObserver(this);
		// Calls update once right away so the button shows the current progress without waiting
		// for a change.
		update(model, null);
	}

	public void unbind() {
		if (model != null) {
			model.deleteObserver(this);
			model = null;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Ignores both arguments and reads the stored model.
		readButton.updateProgress(model);
	}

	/**
	 * No status starts a download. Downloaded opens the reader, prompting first when an update
	 * exists. Any other status cancels. Only the update dialog's onReadCurrent and onDismissed
	 * re-enable the button.
	 */
	public void onReadClicked() {
		readButton.setEnabled(false);

		AssetProvider.LoadStatus loadStatus = model.downloadStatus;
		final Context context = getContext();

		if (loadStatus == null) {
			model.startDownload();
			Analytics.getInstance().trackEndPageDownload(model.work.id);
		} else if (loadStatus.isComplete()) {
			if (model.updateAvailable) {
				// onReadCurrent opens the reader and re-enables the button. onUpdate only logs and
				// tracks.
				model.showUpdateDialog(context, new LoaderObservable.UpdateChoiceListener() {
					@Override
					public void onReadCurrent() {
						// Reads model.work when the choice is made, not when the dialog opened.
						Work work = model.work;
						final Intent intent =
								ReaderActivity.createIntent(context, work.id, work.rightToLeft);
						listener.onIntentReady(intent);
						Analytics.getInstance().trackEndPageUpdateRead(model.work.id);
						readButton.setEnabled(true);
					}

					@Override
					public void onUpdate() {
						Log.i("EndPageItemView", "startingDownload");
						Analytics.getInstance().trackEndPageUpdateDo(model.work.id);
					}

					@Override
					public void onDismissed() {
						readButton.setEnabled(true);
					}
				});
				Analytics.getInstance().trackEndPageUpdatePrompt(model.work.id);
			} else {
				Work work = model.work;
				final Intent intent = ReaderActivity.createIntent(context, work.id, work.rightToLeft);
				listener.onIntentReady(intent);
				Analytics.getInstance().trackEndPageRead(model.work.id);
			}
		} else {
			// Any non-null status that is not complete cancels the download.
			model.cancelDownload();
			Analytics.getInstance().trackEndPageCancel(model.work.id);
		}
	}

	public void onCoverClicked() {
		final Intent intent;
		// Example: type "series" opens SeriesActivity, "work" opens WorkActivity, and "bio" builds
		// nothing. "collection", "category" or any other type opens CollectionActivity with the
		// type and false.
		switch (model.work.type) {
			case "bio":
				intent = null;
				break;
			case "series":
				intent = SeriesActivity.createIntent(context, model.work.id);
				break;
			case "work":
				intent = WorkActivity.newIntent(context, model.work.id);
				break;
			case "collection":
			case "category":
			default:
				intent = CollectionActivity.newIntent
						(context, model.work.id, model.work.type, false);
		}
		if (intent != null) {
			listener.onIntentReady(intent);
			// Only collection and category types are tracked, passing the work id as both
			// arguments.
			switch (model.work.type) {
				case "collection":
					Analytics.getInstance().trackCollectionEndItemClick(model.work.id, model.work.id);
					break;
				case "category":
					Analytics.getInstance().trackCategoryEndItemClick(model.work.id, model.work.id);
			}
		}
	}

}
