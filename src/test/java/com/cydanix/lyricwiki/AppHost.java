/*
 * Starts the app the way a device would, under Robolectric with native graphics and against the
 * stub server. It finds the launcher activity through the package manager instead of naming it,
 * then keeps the main looper running until the top-tracks list holds more than one entry. After
 * that it waits one more second for images. Finally it walks the view tree, prints the visible
 * texts, and draws the decor view into a PNG under target.
 */
package com.cydanix.lyricwiki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The app's start in its host, Robolectric (README: run the app): the application comes from the
 * manifest, the launcher activity is launched, and once the chart has loaded the screen's texts are
 * printed and a PNG of it is written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The server must be up before the activity is set up, because the chart request can go
        // out during setup.
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Reading the launcher intent from the manifest keeps this run correct if a different
        // activity becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        final ListView chart = (ListView) activity.findViewById(R.id.list_top_tracks);
        // runUntil keeps the main looper going while it waits, so the chart's network answer is
        // delivered to the list.
        AppTest.runUntil(() -> chart.getAdapter() != null && chart.getAdapter().getCount() > 1);
        // There is no condition that shows when images have loaded, so this waits a fixed second
        // while the looper keeps running.
        long imagesLoad = System.currentTimeMillis() + 1000;
        AppTest.runUntil(() -> System.currentTimeMillis() > imagesLoad);

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels rather than empty ones.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so the printout
        // lists only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing, which keeps blank lines out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
