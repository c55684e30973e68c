/*
 * Builds, on a background thread, the grouped list of subscribed works that are already stored on
 * the device. loadInBackground only delegates to buildResult. buildResult returns a result with a
 * null collection unless the subscription store exists, reports a subscription and lists at least
 * one work id. Otherwise it matches the local works to those ids and groups them with
 * CollectionBuilder in the requested sort order.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.dialogs.AsyncDataLoader;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.LoadResults.LoadResult;

import java.util.LinkedList;
import java.util.List;

public class SubscribedWorksLoader extends AsyncDataLoader {

    private int sortType;

    public SubscribedWorksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    public LoadResult buildResult() {
        final Context ctx = getContext();
        final Application app = (Application) ctx.getApplicationContext();
        final SubscriptionStore subscriptions = app.getSubscriptions();
        final UserSession session = UserSession.getInstance(ctx);
        final boolean isSubscribed = subscriptions != null && subscriptions.isSubscribed();
        if(isSubscribed) {
            final WorkContentStore store = WorkContentStore.getInstance();
            final LinkedList<Work> localWorks = store.getSubscribedWorksOnDevice();
            final List<String> ids = subscriptions.getSubscribedWorkIds();
            LinkedList<Work> subscribedLocalWorks = new LinkedList<>();
            if(!ids.isEmpty()) {
                // For each subscribed id in turn, every local work whose substituted id equals it
                // is appended, so the list follows the id order before grouping. For example, ids
                // [a, b] with local works b and a give a, b. A repeated id adds its work twice.
                for (String id : ids) {
                    for(Work w : localWorks) {
                        // Only the local work id goes through substituteChars, and the subscribed
                        // ids are compared as they are.
                        String subsId = StringHelper.substituteChars(w.id);
                        if(subsId.equals(id)) {
                            subscribedLocalWorks.add(w);
                        }
                    }
                }
                final Collection items = CollectionBuilder
                        .buildGroupedCollection(subscribedLocalWorks, getContext(), sortType);
                return LoadResults.create(items, true);
            } else {
                // A subscription with no work ids gives the same empty result as having no
                // subscription.
                return LoadResults.create(null, true);
            }
        } else {
            return LoadResults.create(null, true);
        }
    }

    @Override
    public Object loadInBackground() {
        return buildResult();
    }
}
