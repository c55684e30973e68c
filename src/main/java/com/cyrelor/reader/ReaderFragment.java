/*
 * Extends the scrubber player to read one work. It adds a share action, debug menu entries, a hint
 * shown once, and control of an end-page panel that the host owns. The host, given through
 * setReaderHost, supplies the EndPageFragment and is told through onWorkDisplayed when the last
 * page of a work with a next or related work is reached and no end page exists yet. bindWork
 * builds the share intent, but only once onCreateOptionsMenu has found the share provider. Touches
 * and the end-of-book check move the panel between its opened, tab and closed states.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.ScrubberPlayerFragment;
import com.cyrelor.base.asset.BundleDocument;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;
import com.tsunamituna.reader.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class ReaderFragment extends ScrubberPlayerFragment {

    private final ActivityMenuHelper menuHelper = new ActivityMenuHelper();

    private ShareActionProvider shareProvider;
    private ReaderHost readerHost;
    private View fpsView;
    /**
     * Stays null until bindWork builds an intent, and createShareIntent returns whatever is here.
     */
    private Intent shareIntent = null;

    public interface ReaderHost {

        void onWorkDisplayed(Work work);
        EndPageFragment getPageController();

    }

    /**
     * Arguments are stored under "workId", "pageId", "rightToLeft" and "arg_motion_book".
     */
    public static ReaderFragment newInstance(String workId, String pageId, boolean useRightToLeft) {
        ReaderFragment instance = new ReaderFragment();
        Bundle args = new Bundle();
        args.putString("workId", workId);
        args.putString("pageId", pageId);
        args.putBoolean("rightToLeft", useRightToLeft);
        // The motion flag comes from the work.json already on the device, if any.
        File workFile = WorkContentStore.getInstance().getAssetFile(workId, "work.json");
        Work work = workFile == null ? null : WorkContentStore.readWorkFile(workFile);
        // The flag is false when no work.json is on the device, when it cannot be read, or when
        // the work has no features.
        args.putBoolean("arg_motion_book", work != null && work.features != null && work.features.motion);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = super.onCreateView(inflater, container, savedInstanceState);
        fpsView = base.findViewById(R.id.fps);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is written before the hint is shown, so the hint appears at most once for this
        // preferences store.
        if (!prefs.getBoolean("seen_hint", false)) {
            prefs.edit().putBoolean("seen_hint", true).apply();
            showHint();
        }
        return base;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation in analytics. The superclass handles the layout change.
        Analytics.getInstance().trackOrientationSwitch(newConfig.orientation);
    }

    @Override
    public boolean handleTouch(View view, MotionEvent event) {
        if (readerHost != null) {
            EndPageFragment controller = readerHost.getPageController();
            // While the end panel is opened, a touch moves it to the tab state and is consumed, so
            // the reader never sees it.
            if (controller != null && controller.getState() == EndPageFragment.STATE_OPENED) {
                controller.setPanelState(EndPageFragment.STATE_TAB, true);
                // work is a superclass field.
                Analytics.getInstance().trackEndPageDismiss(work.id);
                return true;
            }
        }
        return super.handleTouch(view, event);
    }

    /**
     * Returns true only when the panel was moved to the opened state. With no host, no controller,
     * or a panel already opened, it returns false.
     */
    @Override
    protected boolean isBookFinished() {
        if (readerHost != null) {
            EndPageFragment controller = readerHost.getPageController();
            if (controller != null && controller.getState() != EndPageFragment.STATE_OPENED) {
                controller.setPanelState(EndPageFragment.STATE_OPENED, true);
                Analytics.getInstance().trackEndPageNextShow(work.id);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void bindWork(final Work work) {
        super.bindWork(work);
        // If the options menu has not yet created the share provider, this bind builds no share
        // intent at all.
        if (work == null || shareProvider == null) {
            return;
        }
        Resources r = getResources();
        shareIntent = new Intent(Intent.ACTION_SEND);
        // The subject template is filled with the work's full name, and the share_href template
        // below is filled with its slug.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(r.getString(R.string.share_subject), work.fullName));
        String storeUrl = String.format(r.getString(R.string.share_href), work.slug);
        // The app-store URL replaces the slug link only when the property asks for it and the URL
        // is not null.
        if (Application.properties.getShareUsesAppStoreUrl()) {
            String url = Application.properties.getAppStoreUrl();
            if (url != null) {
                storeUrl = url;
            }
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(r.getString(R.string.share_text), work.fullName, storeUrl));

        // With this flag, the share target's activity is cleared from the task when the task is
        // reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        final Activity activity = getActivity();
        // By this point shareIntent is already stored, so createShareIntent can still return it,
        // but the provider never receives it.
        if (activity == null) {
            Log.w("ReaderFragment", "onWorkLoadFinished: no activity, aborting no sharing");
            return;
        }
        
        final WorkContentStore store = WorkContentStore.getInstance();
        // A prerendered share.jpg for the work decides whether the share is an image share or a
        // text-only share.
        final File shareImage = store.getAssetFile(workId, "share.jpg");
        if (shareImage == null) {

            // no prerendered image exists, so use a text-only share, and just tag the share action
            shareIntent.setType("text/plain");
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    Analytics.getInstance().trackShareStarted(workId, pageId, intent);
                    return true;
                }
            });
        } else {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The file name comes from the share_filename template filled with work.name.
            final File shareFile = new File(picturesDir, String.format(r.getString(R.string.share_filename), work.name));

            // The Uri points at a file that is written only when the user picks a target, by the
            // copy in the listener below.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    try {
                        // Copies the stored image into the public Pictures directory at the moment
                        // a target is picked. If the copy fails, it logs, shows a toast and
                        // returns false, and the share is not tracked.
                        FileUtils.copyFile(shareImage, shareFile);
                    } catch (IOException err) {
                        Log.e("ReaderFragment", "share image copy failed", err);
                        Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    Analytics.getInstance().trackShareStarted(workId, pageId, intent);
                    return true;
                }
            });
        }

        shareProvider.setShareIntent(shareIntent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both the reader menu and the debug menu go to menuHelper, which decides how they are
        // inflated.
        menuHelper.inflateMenu(getActivity(), menu, R.menu.reader, R.menu.reader_debug);
        MenuItem shareMenu = menu.findItem(R.id.action_share);

        if (shareMenu != null) {
            // bindWork depends on this provider to attach the share intent.
            shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // menuHelper adjusts the menu before the superclass prepares it.
        menuHelper.prepareMenu(getActivity(), menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Activity activity = getActivity();
        switch (item.getItemId()) {
            case android.R.id.home :
                if (activity != null) {
                    activity.onBackPressed();
                }
                 result = true;
                 break;
            case R.id.action_show_fps:
                // Toggles the frame-rate view between gone and visible.
                fpsView.setVisibility(fpsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                result = true;
                break;
            case R.id.action_show_page_info:
                // Shows the page id and the page name on two lines, formatted with Locale.US so
                // the output does not depend on the device locale.
                String text = String.format(Locale.US, "%s\n%s", pageId, pageData.getName());
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                // menuHelper handles the item first, and the superclass sees it only when
                // menuHelper returns false.
                result = menuHelper.onMenuItemSelected(activity, item) || super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPageLoaded(BundleDocument pageData) {
        super.onPageLoaded(pageData);

        if (work == null) {
            Log.w("ReaderFragment", "can't display end page with null work");
            return;
        }

        // readerHost is used without a null check. setReaderHost must have run before any page
        // loads.
        EndPageFragment endPage = readerHost.getPageController();

        // On the last page, a work with a next or related work either notifies the host, when no
        // end page exists, or moves the existing end page to the tab state. A last page with
        // neither does nothing.
        if (isAtLastPage()) {
            if (work.hasNextWork() || work.hasRelatedWork()) {
                if (endPage == null) {
                    readerHost.onWorkDisplayed(work);
                } else {
                    // An existing end page moves to the tab state after a 1000 ms delay.
                    endPage.setPanelStateDelayed(EndPageFragment.STATE_TAB, true, 1000L);
                }
            }
        } else if (endPage != null) {
            // Leaving the last page closes any end page.
            endPage.setPanelState(EndPageFragment.STATE_CLOSED, true);
        }
    }

    public void setReaderHost(ReaderHost listener) {
        this.readerHost = listener;
    }

    @Override
    protected Intent createShareIntent() {
        return shareIntent;
    }

}
