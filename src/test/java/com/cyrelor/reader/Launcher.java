/*
 * Turns system properties into one launch and records what it shows. The intent gets its class,
 * optional VIEW data and typed extras. The media provider is installed before the optional
 * download and before the activity is built, so both can play sources. Because the main looper is
 * paused, nothing posted runs until settle drains it for launch.wait milliseconds (4000 by
 * default). The decor view's texts and a PNG at launch.png (target/screen.png by default) capture
 * the result.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app under Robolectric, its host here (run by README's start command, not by
 * the test run): creates the real Application and an activity from the manifest (the launcher,
 * MainActivity, unless -Dlaunch.activity names another, with -Dlaunch.extras "key=value,..." and
 * a VIEW link -Dlaunch.data, after downloading the work -Dlaunch.download names),
 * runs the main looper until the screen has loaded, prints the text on screen and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "com.cyrelor.reader.activities.MainActivity");
        // An unknown launch.activity throws ClassNotFoundException here, before anything starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        if (System.getProperty("launch.data") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("launch.data")));
        }
        String extras = System.getProperty("launch.extras", "");
        // Splits on commas and skips pieces without '='. The key ends at the first '=', so values
        // may contain '='. For example, "tab=1,title=a=b" gives the int 1 and the string "a=b". An
        // empty property splits to a single empty piece, which is skipped.
        for (String pair : extras.split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            // Typing rule: exactly true or false becomes a boolean, and an optional minus sign
            // with digits becomes an int. Any other value stays a string. A digit run beyond int
            // range, such as 3000000000, throws NumberFormatException.
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        // The host's media framework: Robolectric's MediaPlayer plays a source once it knows its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // -Dlaunch.download=<work id>: first download the work as a user does, with its page's Read button.
        String download = System.getProperty("launch.download");
        // The download runs before the activity is built, so the screen finds the work already on
        // the device.
        if (download != null) {
            TestSupport.tapRead(download);
            TestSupport.awaitDownload(download);
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        // Long.getLong reads launch.wait as a number of milliseconds. A missing or non-numeric
        // value falls back to 4000.
        TestSupport.settle(Long.getLong("launch.wait", 4000));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        for (String text : TestSupport.texts(root)) System.out.println(text);
        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative launch.png is resolved against the working directory. The absolute form is
        // what gets printed.
        File out = new File(System.getProperty("launch.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out + " ==");
    }


}
