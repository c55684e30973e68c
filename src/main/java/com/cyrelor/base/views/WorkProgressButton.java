/*
 * A ProgressButton whose label, progress and enabled state follow a WorkDownloader. updateProgress
 * reads the downloader's status and work on the UI thread and shows read, resume, cancel,
 * download, restore, a price, a release value, or a loading or unavailable state. setController
 * and getController only store the downloader.
 */
package com.cyrelor.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.Work;

public class WorkProgressButton extends ProgressButton {
	private WorkDownloader controller;

	//
	// Constructor
	public WorkProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setController(WorkDownloader controller) {
		this.controller = controller;
	}

	public void updateProgress(LoaderObservable loaderObservable) {
		final WorkDownloader downloader = (WorkDownloader) loaderObservable;
		// The cast needs the button to be inflated with an Activity context.
		final Activity activity = (Activity) getContext();

		// runOnUiThread runs the update at once when already on the UI thread and posts it
		// otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AssetProvider.LoadStatus status = downloader.downloadStatus;

				// Not downloading: label depends on availability and purchase state
				if (null == status) {
					final Work work = downloader.work;

					if (work.availability() == Work.Availability.AVAILABLE) {
						if (work.paid) {
							final PurchaseManager.SkuEntry skuEntry = downloader.selectOption();
							final SubscriptionStore subscriptionStore = ((Application) com.cyrelor.base.Application.getAppContext()).getSubscriptions();
							if (Application.properties.isSubscriptionEnabled() && (null != subscriptionStore) && subscriptionStore.isSubscribed()) {
								setText(AppResources.StringRes.restore);
								setEnabled(true);

							} else if ((null != skuEntry) && skuEntry.hasPurchase()) {
								setText(AppResources.StringRes.restore);
								setEnabled(true);

							} else if (work.isFree()) {
								setText(AppResources.StringRes.download);
								setEnabled(true);

							} else if (skuEntry == null) {
								setText(AppResources.StringRes.loading);
								setEnabled(false);

							} else if (downloader.cancelled) {
								setText(AppResources.StringRes.iab_error);
								setEnabled(false);

							} else if (!skuEntry.cached.get()) {
								setText(AppResources.StringRes.loading);
								setEnabled(false);

							} else if (null != skuEntry.skuDetails) {
								setText(skuEntry.skuDetails.getPrice());
								setEnabled(true);

							} else {
								setText(AppResources.StringRes.unavailable);
								setEnabled(false);

							}
						} else if (work.preRelease()) {
							setText(work.getRelease());
							setEnabled(true);

						} else {
							setText(AppResources.StringRes.download);
							setEnabled(true);

						}
					} else if (work.preRelease()) {
						// Unlike the available case above, an unreleased work that is not
						// available shows its release value but is disabled.
						setText(work.getRelease());
						setEnabled(false);

					} else {
						setText(AppResources.StringRes.unavailable);
						setEnabled(false);

					}

					// The bar is full whenever there is no download status.
					setProgress(1);
				} else if (null != status.getState()) {
					switch (status.getState()) {
					case INITIAL:
					case STARTED:
					case WORK:
					case SCRIPT:
					case PAGES:
					case ASSETS:
						// The label is cancel until the status reports ready, then read, and the
						// button stays enabled either way.
						setText(status.isReady() ? AppResources.StringRes.read : AppResources.StringRes.cancel);
						setProgress(status.getProgress());

						setEnabled(true);

						break;
					case COMPLETE:
						// A non-null lastRead turns the label into resume.
						setText(downloader.lastRead != null ? AppResources.StringRes.resume : AppResources.StringRes.read);
						setProgress(1);

						setEnabled(true);

						break;
					// Any other state leaves the button as it was, and so does a null state.
					default:
						break;
					}
				}
			}
		});
	}

	public WorkDownloader getController() { return controller; }
}
