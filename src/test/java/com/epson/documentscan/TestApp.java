package com.epson.documentscan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.documentscan.common.MyLicenseInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers that play the user's and the host's part. */
public final class TestApp {
    /** The home menu's rows, by text. */
    static final int[] HOME_ROWS = {};

    private TestApp() {
    }

    /** Agrees to the licence, as the user did on an earlier start, and starts the launcher. */
    public static HomeActivity startHome() {
        MyLicenseInfo.getInstance().setLicenceAgreement(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Clicks the button with the given caption. */
    public static void clickButton(Activity activity, String caption) {
        Button button = findButton(activity.getWindow().getDecorView(), caption);
        if (button == null) {
            throw new AssertionError("no button " + caption);
        }
        button.performClick();
    }

    private static Button findButton(View view, String caption) {
        if (view instanceof Button && caption.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
