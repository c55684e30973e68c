/*
 * Shows an introduction through the ReaderFragment machinery, with pages from the bundled asset
 * provider and a script loaded by a ScriptLoader on the fragment's loader manager. The host
 * activity must implement IntroListener; both the skip button and the end of the intro call
 * finishIntro, which shows the overlay and notifies it. Sharing builds one ACTION_SEND intent with
 * app-name text and tries to attach a copy of the bundled share image in the public pictures
 * directory, falling back to plain text if the copy fails. It wraps the intent in a chooser only
 * while the base class starts it.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrelor.base.Application;
import com.cyrelor.base.ReaderFragment;
import com.cyrelor.base.asset.BundleManifest;
import com.cyrelor.base.asset.BundledAssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.loaders.ScriptLoader;
import com.tsunamituna.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntroFragment extends ReaderFragment
{
    private Intent shareIntent = null;

    //<editor-fold desc="interface">
    private IntroListener listener = null;

    public static interface IntroListener
    {
        public void onIntroFinished();
    }
    //</editor-fold>

    // ensure this is called using the newInstance method
    public IntroFragment() { super(); };

    public static IntroFragment newInstance(final String workId) {
        IntroFragment frag = new IntroFragment();

        Bundle args = new Bundle();
        args.putString("workId", workId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pages come from the bundled provider, which share() later casts pageDownloader back to
        // for the share image.
        pageDownloader = BundledAssetProvider.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        Button skip = (Button) rootView.findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIntro();
            }
        });

        super.bindViews(rootView, null);
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event)
            {
                return handleTouch(v, event);
            }
        });

        showHint();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);

        final Activity hostActivity = getActivity();
        // The cast throws ClassCastException when the host activity does not implement
        // IntroListener; listener stays null until this runs, so finishIntro skips the callback
        // before then.
        listener = (IntroListener)hostActivity;

        final LoaderManager mgr = getLoaderManager();
        final BundledAssetProvider provider = BundledAssetProvider.getInstance();
        // If loader 0 already exists, initLoader reuses it and may deliver its result again rather
        // than reloading the script.
        mgr.initLoader(0, null,
            new LoaderManager.LoaderCallbacks<BundleManifest>() {
                @Override
                public Loader<BundleManifest> onCreateLoader(int id, Bundle args) {
                    return new ScriptLoader(hostActivity, workId, provider);
                }

                @Override
                public void onLoadFinished(
                        Loader<BundleManifest> loader,
                        BundleManifest result) {
                    onScriptLoaded(result);
                }

                @Override
                public void onLoaderReset(Loader<BundleManifest> loader) {
                }
            });
    }

    @Override
    protected boolean isBookFinished()
    {
        // Reaching the end finishes the intro and always reports the book as finished to the base
        // class.
        finishIntro();
        return true;
    }

    private void finishIntro()
    {
        showOverlay();

        if (listener != null) { listener.onIntroFinished(); }
    }

    @Override
    protected void share()
    {
        if (shareIntent != null)
        {
            // Copy the image to the public pictures directory so other apps can read it
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The file name is fixed, so each share overwrites the same picture.
            File introFile = new File(publicDir, "Storyframe" + ".jpg");
            InputStream input = null;
            OutputStream output = null;
            try
            {
                input = ((BundledAssetProvider) pageDownloader).openShareImage(workId);
                output = new FileOutputStream(introFile);

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                for (int read = 0; (read = input.read(data)) != -1; )
                {
                    output.write(data, 0, read);
                }

                // create a IMAGE intent with the file URI
                shareIntent.setType("image/*");
                // The copy's file URI travels as EXTRA_STREAM, next to the subject and text set in
                // createShareIntent.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(introFile));
            }
            catch (IOException error)
            {
                Log.e("IntroFragment", "share image copy failed", error);
                // some failure so just use a TEXT intent
                shareIntent.setType("text/plain");
            }
            finally
            {
                // Each stream is closed separately and close failures are ignored, so one failing
                // close does not skip the other.
                if (input != null)
                {
                    try { input.close(); } catch (IOException e) { }
                }
                if (output != null)
                {
                    try { output.close(); } catch (IOException e) { }
                }
            }
        }

        Resources res = getResources();
        // The field holds the chooser wrapping the send intent while super.share() starts it, then
        // the send intent again for the next share.
        Intent sendIntent = shareIntent;
        shareIntent = Intent.createChooser(shareIntent,
                res.getString(R.string.share_intro_choose_title));

        super.share();
        shareIntent = sendIntent;
        // Analytics records the share for this work and page.
        Analytics.getInstance().trackShareStarted(workId, pageId, null);
    }

    @Override
    protected Intent createShareIntent()
    {
        // only built once an activity is attached
        if (shareIntent == null && getActivity() != null)
        {
            // APP_NAME supplies the name formatted into the subject and text; the fixed default
            // applies when the property is absent.
            String shortName = Application.properties.getProperty("APP_NAME");
            if (null == shortName)
            {
                // use the default name
                shortName = "Storyframe";
            }

            Resources res = getResources();
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the target open as its own document task in recents.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(res.getString(R.string.share_intro_subject), shortName));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(res.getString(R.string.share_intro_text), shortName));
        }

        // Returns null while no activity is attached and no intent was built; after that, every
        // share reuses the same intent.
        return shareIntent;
    }
}
