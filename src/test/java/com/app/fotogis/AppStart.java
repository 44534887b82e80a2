/*
 * Starts the app under Robolectric through AppRun and waits until HomeActivity's container holds a
 * fragment with a view. It then prints the visible texts of that first screen and draws the
 * window's decor view into a PNG. visibleTexts walks the view tree depth first and collects a line
 * for each shown TextView. The test asserts nothing, so it only fails on a timeout or an
 * exception.
 */
package com.app.fotogis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fotogis.jobs.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the backend stand-in and the app under Robolectric, launched from
 * SplashActivity with App as the Application. Prints what the first screen shows and writes a
 * screenshot of it to start-screen.png in the build directory (target/). Not a test: run it with
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        long t0 = System.currentTimeMillis();
        AppRun run = AppRun.start();
        System.out.println("[start] started in " + (System.currentTimeMillis() - t0) + " ms");
        System.out.println("[start] backend stand-in: " + AppRun.server().url());
        // screen() is null until the container holds a fragment, and getView() is null until that
        // fragment has made its view. Both checks must pass before the decor is read.
        run.waitFor("the first screen", () -> run.screen() != null && run.screen().getView() != null);
        View decor = run.home.getWindow().getDecorView();
        // Runs pending main-looper work, such as layout and posted updates, so the texts and the
        // drawing show the settled screen.
        run.idle();
        List<String> texts = new ArrayList<>();
        visibleTexts(decor, texts);
        System.out.println("[start] first screen: " + run.screen().getClass().getSimpleName()
                + " in " + run.home.getClass().getSimpleName());
        for (String text : texts) System.out.println("[start]   " + text);

        // Uses the decor's laid-out size. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File buildDir = new File("target");
        // Takes the parent of the class-path entry ending in test-classes, for example
        // target/test-classes gives target. The last match wins, and the relative target is used
        // if none matches.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith("test-classes")) buildDir = new File(entry).getParentFile();
        }
        File png = new File(buildDir, "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png);
        // Ends the run's calls and background work and takes the activity through pause, stop and
        // destroy.
        run.close();
    }

    private static void visibleTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            // An empty field shows its hint in parentheses instead. With neither text nor hint,
            // the view adds no line.
            if (shown.isEmpty() && text.getHint() != null) shown = "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                // The line reads class, then resource entry name if the view has an id, then the
                // text. For example: EditText fragment_login_edittext_email: followed by the shown
                // text.
                String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
                texts.add(view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleTexts(group.getChildAt(i), texts);
        }
    }
}
