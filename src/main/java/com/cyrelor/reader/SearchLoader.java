/*
 * Runs a search for a query through the API client and passes either the returned Collection or
 * the error to the base loader. Each outcome is also recorded in analytics. The query is mutable
 * so that SearchFragment can reuse one loader across submissions by calling setQuery and then
 * forceLoad.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Collection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchLoader extends BaseDataLoader {

    private String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected void loadData() {
        ApiFactory.getApiClient(getContext()).search(query, new Callback<Collection>() {
            @Override
            public void success(Collection collection, Response response) {
                handleSuccess(collection, response);
            }

            public void handleSuccess(Collection collection, Response response) {
                deliver(collection, false);

                // query is read when the callback runs, so if setQuery changed it during the
                // request, the new query is the one recorded.
                Analytics.getInstance().trackSearch(query);
            }

            @Override
            public void failure(RetrofitError error) {
                // The error goes to the base loader before the failure is tracked with its
                // message.
                deliverError(error);
                Analytics.getInstance().trackSearchFailed(query, error.getLocalizedMessage());
            }
        });
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
