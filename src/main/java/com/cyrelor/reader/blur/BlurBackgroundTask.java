/*
 * Loads an image from a URL into an ImageView through Picasso with a BlurDarkenTransformation
 * applied, as a TimerTask so it can be scheduled on a java.util.Timer. The timer thread only
 * checks the inputs and posts the load to the main thread, because Picasso's into() has to be
 * called there.
 */
package com.cyrelor.reader.blur;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.cyrelor.base.core.blur.BlurDarkenTransformation;
import com.squareup.picasso.Picasso;

import java.util.TimerTask;

/**
 * TimerTask which loads the image with a blur transformation into the ImageView on the UI thread.
 */
public class BlurBackgroundTask extends TimerTask {
    private final Handler handler;
    private Context context;
    private ImageView imageView;
    private String url;

    /**
     * Construct with a context, view and URI for a thumbnail source.
     */
    public BlurBackgroundTask(Context context, ImageView imageView, String url) {
        super();

        // Bound to the main looper so the constructor can run on any thread and the posted load
        // still runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    /**
     * Set the background image by applying a blur over it.
     */
    @Override
    public void run() {
        // If any input is null, the run does nothing and nothing is posted.
        if (context != null && url != null && imageView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An OutOfMemoryError while setting up the blurred load is logged and
                    // swallowed, so a failed background does not crash the app.
                    try {
                        Picasso.with(context)
                                .load(url)
                                .transform(new BlurDarkenTransformation(context))
                                .into(imageView);
                    } catch (OutOfMemoryError ex) {
                        Log.e("BlurBackgroundTask", "Exception = " + ex.toString());
                    }
                }
            });
        }
    }
}
