/*
 * A grid tile shows one work's cover, subtitle, release date and a progress button, and it
 * observes the WorkDownloader it is bound to. bind caches the child views, fills them, and
 * subscribes the tile to the downloader. update then pushes each progress change to the button on
 * the UI thread. A tap goes to openReader, which downloads, opens the reader or cancels according
 * to the download status. setGridColumns fills static state shared by every tile, and onMeasure
 * uses it to give all tiles in a row the same height and pin the read button to the row's bottom.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SeriesWorkGridView extends LinearLayout implements Observer {
    /**
     * Number of columns in the grid, set by setGridColumns and shared by every tile. A value of 1
     * or less turns off row equalization.
     */
    private static int columnCount;

    private ImageView coverView;
    private TextView subnameView;
    private TextView dateView;
    private WorkProgressButton readButton;
    private Work work;
    private WorkDownloader workItem;
    private static float screenDensity = -1.0f;

    /**
     * Tallest measured height seen so far for each row, indexed by row. onMeasure only ever raises
     * an entry, and only setGridColumns resets the array.
     */
    private static int[] rowHeights;

    private FrameLayout.LayoutParams coverLayoutParams;
    private LinearLayout.LayoutParams buttonLayoutParams;

    /**
     * Width over height of the cover. It starts at 0.75 and is replaced whenever a bound work has
     * a nonzero originalAspectRatio.
     */
    private float aspectRatio = 0.75f;

    public SeriesWorkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (screenDensity == -1) {
            screenDensity = getResources().getDisplayMetrics().density;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops observing the downloader so a detached tile gets no progress callbacks. work stays
        // set, so onAttachedToWindow can rebind.
        unbind();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tile detached and attached again without a new bind takes its downloader back.
        if (work != null && workItem == null) bind(work, readButton.getController());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(Work obj, WorkDownloader workDownloader) {
        // Drops the observer on any previous downloader first, so a recycled tile never reacts to
        // the work it showed before.
        unbind();

        work = obj;
        workItem = workDownloader;

        // The child views and their layout params are looked up only on the first bind and reused
        // after that.
        if (coverView == null) {
            coverView  = (ImageView) findViewById(R.id.cover);
            subnameView = (TextView) findViewById(R.id.subname);
            dateView = (TextView) findViewById(R.id.date);
            readButton = (WorkProgressButton) findViewById(R.id.read);

            coverLayoutParams = (FrameLayout.LayoutParams)coverView.getLayoutParams();
            buttonLayoutParams = (LinearLayout.LayoutParams)readButton.getLayoutParams();
        }

        coverView.setContentDescription(work.fullName);
        loadCover(work);
        subnameView.setText(work.subName);
        dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        readButton.setController(workDownloader);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openReader();
            }
        });

        workDownloader.addObserver(this);
        // Pushes the downloader's current state to the button right away, without waiting for its
        // next notification.
        update(workDownloader, null);
    }

    public void unbind() {
        if (workItem != null) {
            workItem.deleteObserver(this);
            workItem = null;
        }
    }

    /**
     * Returns null when no work is bound or the bound work has no id.
     */
    public String getWorkId() {
        if ((work != null) && (work.id != null)) {
            return work.id;
        }

        return null;
    }

    public void loadCover(Work obj) {
        if (obj == null) {
            return;
        }

        // A zero ratio keeps the current aspectRatio rather than dividing by zero later in
        // onMeasure.
        if (obj.originalAspectRatio != 0) {
            aspectRatio = obj.originalAspectRatio;
        }

        // originalCover is preferred, and cover is used only when it is null. With neither, the
        // cover view is left untouched.
        Map<String, String> mapUrls = null;
        if (obj.originalCover != null) {
            mapUrls = obj.originalCover;
        } else if (obj.cover != null) {
            mapUrls = obj.cover; // otherwise fallbacks to cover art
        }

        if (mapUrls != null) {
            ImageLayoutManager imageLayoutManager = ImageLayoutManager.getInstance();
            Resources res = getResources();
            if (res != null) {
                ImageLayoutManager.Layout layout = imageLayoutManager.getLayout(res);
                if (layout != null) {
                    // A placeholder sized from the column width and the aspect ratio fills the
                    // view until Picasso delivers the chosen image into it.
                    Bitmap placeholder =
                        imageLayoutManager.createPlaceholder(
                            res, layout.singleColumnWidth, aspectRatio);
                    coverView.setImageBitmap(placeholder);

                    String url = BestSizeFinder.findBestSize(mapUrls, aspectRatio, layout.singleColumnWidth);
                    Picasso.with(getContext()).load(url).into(coverView);
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Ignores notifications from any observable other than the current downloader, such as one
        // this tile was bound to earlier.
        if (workItem != observable) {
            return;
        }

        // The context must be an Activity. The button is only touched on the UI thread, whichever
        // thread sends the notification.
        final Activity activity = (Activity)getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                readButton.updateProgress(workItem);
            }
        });
    }

    /**
     * No status starts a download, a complete download opens the reader or offers the update, and
     * anything else cancels. Within this method the button is re-enabled only by the update
     * dialog's onReadCurrent and onDismissed callbacks.
     */
    public void openReader() {
        if (workItem == null) {
            return;
        }

        readButton.setEnabled(false);

        AssetProvider.LoadStatus loadStatus = workItem.downloadStatus;
        final Context context = getContext();

        // With no status yet the work has never been downloaded, so the tap starts the download
        // and records it.
        if (loadStatus == null) {
            workItem.startDownload();
            Analytics.getInstance().trackWorkDownload(workItem.work.id);
        }
        else
        if (loadStatus.isComplete() == true) {
            if (workItem.updateAvailable) {
                // onReadCurrent opens the reader, onUpdate only records analytics, and onDismissed
                // just restores the button.
                workItem.showUpdateDialog(context, new LoaderObservable.UpdateChoiceListener() {
                    @Override
                    public void onReadCurrent() {
                        Work workObj = workItem.work;
                        context.startActivity(ReaderActivity.createIntent(context, workObj.id, workObj.rightToLeft));
                        Analytics.getInstance().trackWorkUpdateRead(workItem.work.id);
                        readButton.setEnabled(true);
                    }

                    @Override
                    public void onUpdate() {
                        Analytics.getInstance()
                                .trackWorkUpdateDo(workItem.work.id);
                    }

                    @Override
                    public void onDismissed() {
                        readButton.setEnabled(true);
                    }
                });

                Analytics.getInstance().trackWorkUpdatePrompt(workItem.work.id);
            } else {
                Work workObj = workItem.work;
                context.startActivity(ReaderActivity.createIntent(context, workObj.id, workObj.rightToLeft));
                Analytics.getInstance().trackWorkRead(workItem.work.id);
            }
        }
        else {
            workItem.cancelDownload();
            Analytics.getInstance().trackWorkCancel(workItem.work.id);
        }
    }

    /**
     * Must run before tiles are measured. It replaces rowHeights with a zeroed array, so heights
     * recorded for an earlier grid are dropped.
     */
    public static void setGridColumns(int numColumns, int numRows) {
        rowHeights = new int[numRows];
        columnCount = numColumns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if ((columnCount <= 1) ||
            (rowHeights == null) || (rowHeights.length == 0)) {
            return;
        }

        // Worked example: with columnCount 3 and position 7, the row is 7 / 3 = 2. A tile with no
        // downloader measures as row 0.
        int tileRow = 0;
        if (workItem != null) {
            tileRow = workItem.position / columnCount;
        }

        // all tiles of a row share the height of the tallest one
        int measuredHeight = getMeasuredHeight();
        if (measuredHeight > rowHeights[tileRow]) {
            rowHeights[tileRow] = measuredHeight;
        }

        ImageLayoutManager imageLayoutManager = ImageLayoutManager.getInstance();
        ImageLayoutManager.Layout layout = imageLayoutManager.getLayout(getResources());

        // Worked example: a column width of 300 and a ratio of 0.75 give a cover 300 × 400.
        float coverHeight = layout.singleColumnWidth / aspectRatio;
        coverLayoutParams.width = layout.singleColumnWidth;
        coverLayoutParams.height = (int)coverHeight;
        coverView.setLayoutParams(coverLayoutParams);

      // keep the read button at the bottom of the tile
      if(buttonLayoutParams != null) {
          int buttonHeight = readButton.getHeight();
          // Worked example: with a row height of 600, a button height of 80 and a bottom margin of
          // 16, the button top sits at y = 504.
          int y = rowHeights[tileRow] - buttonHeight - buttonLayoutParams.bottomMargin;
          readButton.setY(y);
      }
      // The tile reports the row's tallest height, not its own, so shorter tiles stretch to match
      // the row.
      setMeasuredDimension(getMeasuredWidth(), rowHeights[tileRow]);
    }
}
