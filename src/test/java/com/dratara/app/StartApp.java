/*
 * Starts the local StubServer, launches MainActivity through the package's launcher intent, and
 * lets the main looper settle. It then renders the clock screen into a 480 by 800 bitmap saved as
 * target/screen.png. Every visible non-empty text is written to target/screen.txt in view-tree
 * order. The server is stopped whether or not the steps succeed.
 */
package com.dratara.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratara.base.Host;
import com.dratara.stub.StubServer;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the stand-in server, then the app as Android starts it; writes the
 * clock screen's visible texts to target/screen.txt and its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0).useForApp();
        // The finally block stops the server even when launching, drawing or writing throws.
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Host.bindPlayerService();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Runs the tasks the activity posted to the main looper, so the rendered screen shows
            // their results.
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView();
            // Measure and layout are done by hand with EXACTLY specs, so the picture is always 480
            // by 800.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // Drawing into a real bitmap relies on the NATIVE graphics mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws.
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (PrintWriter texts = new PrintWriter("target/screen.txt", "UTF-8")) {
                writeTexts(root, texts);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first, printing a parent's text before its children in child order.
     */
    private static void writeTexts(View view, PrintWriter out) {
        // A hidden or gone view stops the walk, so none of its descendants are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
