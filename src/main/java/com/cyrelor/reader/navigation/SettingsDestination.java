/*
 * Stateless navigation target that leaves building its intent to SettingsActivity.newIntent.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.SettingsActivity;

/**
 * Simple settings destination.
 */
public class SettingsDestination extends Destination {


    @Override
    public Intent createIntent(Context context) {
        return SettingsActivity.newIntent(context);
    }
}
