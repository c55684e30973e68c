/*
 * Tracks the user's subscriptions and records, in the "subscription_data" table, which work ids
 * are tied to a subscription. The constructor derives a subscribed flag from the given list and
 * the app properties. subscribeWork and unsubscribeWork act only while that flag is true, each
 * starting a thread that inserts or deletes rows in its own transaction. syncSubscriptions walks
 * subscribed works on the device through the shared WorkContentStore and, for each one that has a
 * row, deletes its content and queues removal of the row. Work ids pass through
 * StringHelper.substituteChars before being written or matched.
 */
package com.cyrelor.base.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionStore  {

    private static final String tag = "SubscriptionStore";

    private List<UserSubscription> subscriptions;
    /**
     * Changed only by the constructor and add; it starts false, so a null list leaves it false.
     */
    private boolean subscribed = false;
    private SubscriptionDatabase database;
    private WorkContentStore workStore;

    public SubscriptionStore(List<UserSubscription> subscriptions, Context c) {
        this.subscriptions = subscriptions;
        database = SubscriptionDatabase.getInstance(c);
        workStore = WorkContentStore.getInstance();
        String subSku = Application.properties.getSubscriptionSku();

        // First rule: a valid entry whose sku equals the configured subscription SKU turns the
        // flag on.
        if(subscriptions != null && subSku != null) {
            checkSubSku:
                for (UserSubscription sub: subscriptions) {
                    if (sub.sku.equals(subSku) && sub.isValid) {
                        subscribed = true;
                        break checkSubSku;
                    }
                }
        }
        // Second rule: when the properties accept any valid subscription, any valid entry turns it
        // on; neither loop ever sets it back to false.
        if(Application.properties.hasAnyValidSubscription() && subscriptions != null) {
            validSubscription:

            for (UserSubscription sub: subscriptions) {
                if (sub.isValid) {
                    subscribed = true;
                    break validSubscription;
                }
            }
        }
    }

    public List<UserSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void subscribeWork(Work work) {
        if(subscribed) {
            // Returns before the row is written; insert and delete threads started one after
            // another run with no guaranteed order between them.
            new InsertSubscriptionThread(work).start();
        }
    }

    public void add(UserSubscription sub) {
        if(subscriptions != null) {
            subscriptions.add(sub);
            // The flag takes this one entry's validity, so adding an invalid entry turns it off
            // even after earlier valid ones; with a null list nothing changes.
            subscribed = sub.isValid;
        }
    }

    public void unsubscribeWork(String workId) {
        if(subscribed) {
            new DeleteSubscriptionThread(workId).start();
        }
    }

    public void syncSubscriptions() {
        new SyncSubscriptionsThread().start();
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Reads every row on the calling thread; ids come back in the substituted form they were
     * stored in.
     */
    public List<String> getSubscribedWorkIds() {
        SQLiteDatabase db = database.getReadableDatabase();
        String[] projection = {
                "_id",
                "work_id"
        };

        ArrayList<String> workIds = new ArrayList<>();

        Cursor c = db.query(
                "subscription_data",  // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        while(c.moveToNext()) {
            workIds.add(c.getString(c.getColumnIndex("work_id")));
        }
        c.close();
        return workIds;
    }

    private boolean hasSubscription(String workId) {
        String[] projection = {
                "_id",
                "work_id",
        };

        String selection = "work_id = ?";
        String[] selectionArgs = {
                StringHelper.substituteChars(workId),
        };

        SQLiteDatabase db = database.getReadableDatabase();

        Cursor c = db.query(
                "subscription_data",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        // True when at least one row matches the substituted id exactly.
        boolean hasSub = c.moveToFirst();
        c.close();
        return hasSub;
    }

    public long countSubscriptions() {
        SQLiteDatabase db = database.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "subscription_data");
    }

    private class InsertSubscriptionThread extends Thread {
        private Work work;

        public InsertSubscriptionThread(Work work) {
            this.work = work;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Gets the data repository in write mode
            SQLiteDatabase db = database.getWritableDatabase();

            try {
                // If the insert throws, setTransactionSuccessful is skipped and endTransaction
                // rolls back, so a failed insert leaves the table unchanged and is only logged.
                db.beginTransaction();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("work_id", StringHelper.substituteChars(work.id));


                db.insertOrThrow("subscription_data", null, values);
                db.setTransactionSuccessful();
            }
            catch (IllegalStateException | SQLException e) {
                Log.e(tag, "Entry could not be inserted" + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    private class DeleteSubscriptionThread extends Thread {
        private String workId;

        public DeleteSubscriptionThread(String workId) {
            this.workId = workId;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Gets the data repository
            SQLiteDatabase db = database.getReadableDatabase();

            // Define 'where' part of query.
            String selection = "work_id LIKE ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = { StringHelper.substituteChars(workId) };
            // Issue SQL statement.

            try {
                db.beginTransaction();
                db.delete("subscription_data", selection, selectionArgs);
                db.setTransactionSuccessful();

            } catch (IllegalStateException | SQLException e) {
                Log.e(tag, "Entry could not be deleted" + e.getMessage());
            } finally {
                db.endTransaction();

            }

        }
    }

    private class SyncSubscriptionsThread extends Thread {
        public SyncSubscriptionsThread() {

        }

        @Override
        public void run() {
            List<Work> subscribedWorks = workStore.getSubscribedWorksOnDevice();

            for (Work w: CollectionUtils.orEmpty(subscribedWorks)) {

                // hasSubscription queries the database on this background thread. When the app is
                // download-only, deleteWork also unsubscribes, so the same delete can be queued
                // twice and the second finds no row.
                if(hasSubscription(w.id)) {
                    workStore.deleteWork(w.id);
                    unsubscribeWork(w.id);
                }
            }

        }
    }
}
