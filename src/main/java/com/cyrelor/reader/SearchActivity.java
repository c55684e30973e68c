/*
 * Hosts SearchFragment and shares the searchActive flag with it through a listener, so the
 * fragment reads and sets state held by this activity. After restore the fragment comes from the
 * fragment manager, and on first creation it is made and added. Once the options menu is built,
 * the toolbar's SearchView is expanded, focused, linked to this activity's searchable
 * configuration and given to the fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.Analytics;
import com.tsunamituna.reader.R;

/**
 * A Search Activity with Fragment for searching.
 */
public class SearchActivity extends BaseActivity {

    private SearchFragment searchFragment;
    /**
     * Starts true and is reset to true when the activity is re-created; the fragment changes it
     * through setSearchActive.
     */
    private boolean searchActive = true;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_search);

        // Initial tracking that the search was browsed.
        Analytics.getInstance().trackSearchBrowse();

        setToolbarLogo(R.drawable.logo);

        FragmentManager fmgr = getFragmentManager();
        // On restore the fragment manager has already re-created the fragment in the search
        // container, so it is looked up rather than made.
        if (savedInstanceState != null) {
            searchFragment = (SearchFragment)fmgr.findFragmentById(R.id.search);
        } else {
            searchFragment = SearchFragment.newInstance();
        }
        // The listener is attached on first creation and to a fragment recovered after restore.
        searchFragment.setListener(new SearchFragment.SearchStateListener() {
            @Override
            public boolean isSearchActive() {
                return searchActive;
            }

            @Override
            public void setSearchActive(boolean active) {
                searchActive = active;
            }
        });

        // Added only on first creation; after restore it is already in the container, and adding
        // it again would duplicate it.
        if (savedInstanceState == null) {
            fmgr.beginTransaction().replace(R.id.search, searchFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.action_search_bar);
        if (item != null) {
            SearchView searchView = (SearchView)item.getActionView();
            if (searchView != null) {
                // Expanded and focused at once, so the field is open for typing when the menu
                // appears.
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.requestFocus();

                SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
                // Links the view to the searchable configuration declared for this activity's
                // component.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                // The fragment works on this view, so it gets it only once the menu has made it.
                if (searchFragment != null) {
                    searchFragment.setSearchView(searchView);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
}
