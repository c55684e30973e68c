package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.account.VariantManager;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.Notifications;
import com.tsunamituna.reader.R;

/**
 * An activity that hosts ReaderFragment, forwarding user input to that fragment.
 * Reads a single work whose id is in the "workId" extra.
 */
public class ReaderActivity extends BaseActivity implements ReaderFragment.ReaderHost {
    private ReaderFragment readerFragment = null;
    private EndPageFragment endPageFragment = null;

    /**
     * Creates an Intent to display the specified work.
     *
     * @param context     the context
     * @param workId      the work ID
     * @return the intent
     */
    public static Intent createIntent(Context context, String workId, boolean isManga) {
        // A null page id opens the work at its first page.
        return createIntentWithPage(context, workId, null, isManga);
    }

    /**
     * Creates an Intent to display the specified work at a specified page.
     *
     * @param context     the context
     * @param workId      the work ID
     * @param pageId      the page ID, or {@code null} for the first page
     * @return the intent
     */
    public static Intent createIntentWithPage(Context context, String workId, String pageId, boolean isManga) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("workId", workId);
        intent.putExtra("pageId", pageId);
        // isManga travels as the "rightToLeft" extra and is read back with a default of false.
        intent.putExtra("rightToLeft", isManga);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);

        FragmentManager fmgr = getFragmentManager();

        // On restore, the fragment manager recreates the fragments. The host link is set again
        // here; there is no reader fragment when none was added (no work id, or no permission).
        if (savedInstanceState != null) {
            readerFragment = (ReaderFragment)fmgr.findFragmentById(R.id.reader);
            if (readerFragment != null) {
                readerFragment.setReaderHost(this);
            }

            endPageFragment = (EndPageFragment)fmgr.findFragmentById(R.id.end_page);
        } else {
            // Get the work id and or page id from the intent and pass it along
            // to the fragment as args.
            Intent intent = getIntent();
            String workId = intent.getStringExtra("workId");
            String pageId = intent.getStringExtra("pageId");
            boolean isManga = intent.getBooleanExtra("rightToLeft", false);

            // Track launch from notification.
            Analytics.getInstance().trackNotificationSelected(intent, workId, "work");

            // The activity is not finished here. It stays open with no reader fragment, and no
            // touch listener is installed.
            if (workId == null) {
                Log.w("ReaderActivity", "onCreate: null workId, aborting");
                Toast.makeText(this, R.string.error_page_load, Toast.LENGTH_LONG).show();

                // Track that the page load failed.
                Analytics.getInstance().trackPageLoadFailed("no-work-id", null);
                return;
            } else if (!ReaderPrefs.getInstance(this).hasRead(workId)) {
                // No permission: show a dialog, then finish the activity.
                Log.w("ReaderActivity", "onCreate: no permission to read workId=" + workId);

                CharSequence title = getText(R.string.no_permission_title);
                CharSequence body = getText(R.string.no_permission_message);
                CharSequence ok = getText(R.string.dialog_positive);

                ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
                // The dialog cannot be cancelled, so only the OK button closes it and finishes the
                // activity.
                Dialog dialog = new AlertDialog.Builder(themeWrapper)
                        .setTitle(FontManager.applyPrimaryBold(title))
                        .setMessage(FontManager.applyPrimaryNormal(body))
                        .setPositiveButton(FontManager.applyPrimaryNormal(ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ReaderActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.show();

                // Applied after show(), once the dialog's views exist.
                TitleDividerDialog.applyDividerColor(themeWrapper, dialog);
                return;
            } else {
                // Create the fragment.
                readerFragment = ReaderFragment.newInstance(workId, pageId, isManga);
                readerFragment.setReaderHost(this);
                fmgr.beginTransaction().replace(R.id.reader, readerFragment).commit();
            }
        }

        // Tap Controller callback.
        View screen = findViewById(R.id.screen);
        screen.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a reader fragment, touches are left unhandled.
                return readerFragment != null && readerFragment.handleTouch(v, event);
            }
        });
    }

    /**
     * This runs before the fragment references are cleared. A "finish" notification takes
     * precedence over "continue", which also needs a next work.
     */
    @Override
    protected void onDestroy() {
        // Schedule a notification if the comeBack flag is enabled.
        if (VariantManager.getInstance(this).isEnabled("comeBack") && readerFragment != null && readerFragment.work != null) {
            Work work = readerFragment.work;
            ReaderPrefs prefs = ReaderPrefs.getInstance(this);

            if (prefs.shouldNotifyFinish(work.id, true)) {
                // Schedule 'finish' notification
                Notifications.getInstance().scheduleFinish(this, work);
            } else if (work.nextWork != null && prefs.shouldNotifyContinue(work.id, work.nextWork.id, true)) {
                // Schedule 'continue' notification
                Notifications.getInstance().scheduleContinue(this, work);
            }
        }

        readerFragment = null;
        endPageFragment = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (readerFragment != null) {
            readerFragment.onConfigurationChanged(config);
        }

        if (endPageFragment != null) {
            endPageFragment.onConfigurationChanged(config);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle volume with reader fragment.
        if (readerFragment != null) {
            // Volume keys are handled on key down. All other keys are forwarded on key up.
            return readerFragment.handleVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Forward key events to reader fragment.
        if (readerFragment != null) {
            return readerFragment.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forward results back to endpage fragment
        if (requestCode == 42 && endPageFragment != null) {
            endPageFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWorkDisplayed(Work work) {
        endPageFragment = EndPageFragment.newInstance(work);
        // commitAllowingStateLoss lets this callback run after the activity state is saved without
        // an IllegalStateException. Each displayed work replaces the end page.
        getFragmentManager().beginTransaction().replace(R.id.end_page, endPageFragment).commitAllowingStateLoss();
    }

    @Override
    public EndPageFragment getPageController() {
        return endPageFragment;
    }
}
