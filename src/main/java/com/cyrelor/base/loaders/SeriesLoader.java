/*
 * Loads one series from the API and delivers it with a WorkDownloader for each of its works, or
 * delivers the request error instead. loadData starts the asynchronous request. On success,
 * buildWorks links each work back to its series and delivers one SeriesResult; on failure, a
 * SeriesResult holding the RetrofitError is delivered.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.dialogs.PostingLoader;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SeriesLoader extends PostingLoader<SeriesLoader.SeriesResult> {

    /**
     * Depending on the constructor, either series and works are set with a null error, or error is
     * set with the other two null.
     */
    public static final class SeriesResult {
        public final Series series;
        public final LinkedList<WorkDownloader> works;
        public final Throwable error;

        public SeriesResult(Series series, LinkedList<WorkDownloader> works) {
            this.series = series;
            this.works = works;
            this.error = null;
        }
        public SeriesResult(Throwable error) {
            this.series = null;
            this.works = null;
            this.error = error;
        }
    }

    private final String seriesId;

    public SeriesLoader(Context context, String seriesId) {
        super(context);
        this.seriesId = seriesId;
    }

    @Override
    protected void loadData() {
        ApiFactory.getApiClient(getContext()).series(seriesId, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleSeries((Series)o, response);
            }
            public void handleSeries(Series series, Response response) {
                buildWorks(series);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                deliverResult(new SeriesResult(retrofitError));
            }
        });
    }

    private void buildWorks(Series series) {
        Context context = getContext();
        LinkedList<WorkDownloader> works = new LinkedList<>();
        int count = series.works.size();
        for (int i = 0; i < count; i++) {
            Work w = series.works.get(i);
            // The back-reference is set before the downloader is built. Each downloader gets the
            // work's index in the series list and the same inherited handler.
            w.series = series;
            works.add(new WorkDownloader(context, handler, i, w));
        }
        deliverResult(new SeriesResult(series, works));
    }

}
