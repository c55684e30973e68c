/*
 * Inflates an activity's options menu and keeps the latest Menu in a public field, which both
 * inflate and prepare refresh. Preparing drops the share action on TV devices and gives each
 * plain-text item title the primary font, keeping an unstyled copy as the condensed title.
 * Selection starts search and records the click, claims the two switch items without acting, and
 * reports every other item as unhandled.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.tsunamituna.reader.R;

public class ActivityMenuHelper
{
    public Menu menu;

    public boolean inflateMenu(Activity activity, Menu menu, int res, int actionMenuId)
    {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(res, menu);
        this.menu = menu;
        return true;
    }

    public static void setMenuItemTitle(MenuItem item, CharSequence title)
    {
        item.setTitle(FontManager.applyPrimaryNormal(title));
        item.setTitleCondensed(title.toString());
    }

    public void prepareMenu(Activity activity, Menu menu)
    {
        this.menu = menu;

        if (Application.deviceType == com.cyrelor.base.Application.DeviceType.TV)
        {
            menu.removeItem(R.id.action_share);
        }

        final int size = menu.size();
        for (int i = 0; i < size; i++)
        {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            // Titles already held as a SpannableString are skipped; only other CharSequence titles
            // are restyled.
            if (!(title instanceof SpannableString))
            {
                setMenuItemTitle(item, title);
            }
        }
    }

    public boolean onMenuItemSelected(Activity activity, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_switch_line:
                return true;

            case R.id.action_switch_size:
                return true;

            case R.id.action_search:
                activity.startActivity(SearchActivity.createIntent(activity));
                Analytics.getInstance().trackSearchButtonClick();
                // Search breaks out rather than returning true, so this item still reports false
                // after starting the activity.
                break;
        }
        return false;
    }
}
