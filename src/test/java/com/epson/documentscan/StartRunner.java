/*
 * Runs the app as the host would under Robolectric. It builds the manifest's launcher activity,
 * follows each screen that the launcher starts, prints the visible texts of every screen reached,
 * and saves the last one as a PNG. The start.press property gives one caption to press per screen.
 * After each press the result goes back to the launcher, whose next start is followed. The loop
 * stops when the launcher starts nothing, a caption is missing or empty, or the launcher finishes.
 */
package com.epson.documentscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README): Robolectric plays the host. It creates the manifest's Application and
 * launcher activity; this prints what the screen shows and writes it to target/start.png. With
 * -Dstart.press=CAPTION[,CAPTION...] the user presses those buttons in turn on the screens that
 * the launcher opens, and each screen that follows is shown too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Without the property the split gives one empty caption, so the first started screen is
        // printed and the loop stops.
        String[] presses = System.getProperty("start.press", "").split(",");
        Activity shown = launcher;
        Intent next = shadowOf(launcher).getNextStartedActivity();
        for (int i = 0; next != null; i++) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            print(shown);
            if (i >= presses.length || presses[i].isEmpty()) {
                break;
            }
            System.out.println("-- pressing " + presses[i]);
            TestApp.clickButton(shown, presses[i]);
            // Delivers the pressed screen's result code and data to the launcher, then runs the
            // main looper so the launcher acts on them before its next start is read.
            shadowOf(launcher).receiveResult(next, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
            ShadowLooper.idleMainLooper();
            if (launcher.isFinishing()) {
                System.out.println("-- the app closed");
                return;
            }
            shown = launcher;
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // The launcher is printed here only when it is what is left on screen; a screen shown
        // inside the loop was already printed.
        if (shown == launcher) {
            print(shown);
        }
        View root = shown.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into an ARGB bitmap, which is saved at full
        // PNG quality.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- picture: target/start.png");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Hidden views are skipped together with their subtrees. AdapterView is tested before
     * ViewGroup so that every adapter row is built and printed with its "row i: " prefix, not only
     * the laid-out children. Text views are printed only when they have text, and buttons are
     * marked.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "row " + i + ": ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "[button] " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        }
    }
}
