/*
 * Supplies shared activity setup. initContent performs super.onCreate, sets the layout and, when
 * the layout has a view with id toolbar, installs it as the action bar. setToolbarLogo acts only
 * after initContent has found a toolbar.
 */
package com.cyrelor.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tsunamituna.reader.R;

/**
 * Base of the app's activities. Subclasses that set up in initContent call it from onCreate in
 * place of super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Creates the activity with the given layout and makes its toolbar, when it has one, the
     * action bar.
     */
    public void initContent(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void setToolbarLogo(int logoId) {
        if (toolbar != null) {
            toolbar.setLogo(logoId);
        }
    }

    /**
     * True when Google Play services can be used on this device.
     */
    public boolean checkPlayServices() {
        // Any other result, including an update being required or services being disabled, returns
        // false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }
}
