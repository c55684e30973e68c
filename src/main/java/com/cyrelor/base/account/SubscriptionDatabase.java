/*
 * Opens one shared SQLite helper for the subscriptions database file, created on first use through
 * getInstance.
 */
package com.cyrelor.base.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the works kept through a subscription: table subscription_data(_id, work_id).
 */
class SubscriptionDatabase extends SQLiteOpenHelper {

    private static SubscriptionDatabase instance;

    private SubscriptionDatabase(Context context) {
        super(context, "subscriptions.db", null, 1);
    }

    /**
     * synchronized makes concurrent first calls share one instance.
     */
    static synchronized SubscriptionDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton does not hold on to an
            // activity.
            instance = new SubscriptionDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE subscription_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, work_id TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so upgrading discards every stored row.
        db.execSQL("DROP TABLE IF EXISTS subscription_data");
        onCreate(db);
    }
}
