/*
 * Fetches one Work by id through the API client. On success it pairs the model with a new
 * WorkDownloader, and on failure it wraps the error, delivering either one as a single WorkResult.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.dialogs.PostingLoader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads a {@link Work} by id.
 * <p/>
 * when complete, delivers a {@link WorkResult} with the work and a {@link com.cyrelor.base.WorkDownloader} for it, or the error.
 */
public class WorkLoader extends PostingLoader<WorkLoader.WorkResult> {

	private final String workId;

	public WorkLoader(Context context, String workId) {
		super(context);

		this.workId = workId;
	}

	@Override
	protected void loadData() {

		// The call is asynchronous, and Retrofit invokes exactly one of success or failure, so the
		// loader delivers exactly one result.
		ApiFactory.getApiClient(getContext()).work(workId, new Callback<Work>() {

			@Override
			public void success(Work model, Response response) {

				Context context = getContext();
				// The downloader receives the context, this loader's inherited handler, 0 and the
				// fetched model.
				WorkDownloader content = new WorkDownloader(context, handler, 0, model);

				deliverResult(new WorkResult(model, content));
			}

			@Override
			public void failure(RetrofitError error) {
				deliverResult(new WorkResult(error));
			}
		});

	}

	/**
	 * Either work and content are set and error is null, or only error is set; callers tell the
	 * two cases apart by checking error.
	 */
	public static final class WorkResult {
		public final Work work;
		public final WorkDownloader content;
		public final Throwable error;

		public WorkResult(Work work, WorkDownloader content) {
			this.work = work;
			this.content = content;

			error = null;
		}


		public WorkResult(Throwable error) {
			work = null;
			content = null;

			this.error = error;
		}

	}
}
