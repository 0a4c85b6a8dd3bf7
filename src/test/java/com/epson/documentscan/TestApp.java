package com.epson.documentscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers that play the user's and the host's part. */
public final class TestApp {
    /** The home menu's rows, by text. */
    static final int[] HOME_ROWS = {
            R.string.home_menu_scan, R.string.home_menu_documents, R.string.home_menu_select_scanner,
            R.string.home_menu_scanner_name, R.string.home_menu_setup,
    };

    private TestApp() {
    }

    /** Agrees to the licence, as the user did on an earlier start, and starts the launcher. */
    public static HomeActivity startHome() {
        MyLicenseInfo.getInstance().setLicenceAgreement(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Forgets the state the app keeps in static fields, as a new process would. */
    public static void reset() {
        setStatic(RegistedScannerList.class, "sRegistedScannerList", null);
        System.clearProperty("enac.devices");
    }

    static void setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the home menu row with the given text and returns the screen it starts. */
    public static <T extends Activity> ActivityController<T> openFromHome(int rowText, Class<T> expected) {
        HomeActivity home = startHome();
        ListView menu = home.findViewById(R.id.home_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((AppMenuItem) menu.getAdapter().getItem(i)).getTextId() == rowText) {
                shadowOf(menu).performItemClick(i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        if (started == null || !expected.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("home started " + started);
        }
        return Robolectric.buildActivity(expected, started).setup();
    }

    /** Lets the main looper run until the condition holds, for up to ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent as another activity receives it: its extras marshalled, as between processes. */
    public static Intent marshalled(Intent intent) {
        if (intent == null) {
            return null;
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(TestApp.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Lets the main looper run for the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Registers a scanner as the current one, as a selection did before. */
    public static ScannerInfo registerScanner(String model, String mac) {
        ScannerInfo scanner = new ScannerInfo(model, new MacAddress(mac));
        RegistedScannerList.setScanner(RuntimeEnvironment.getApplication(), scanner);
        return scanner;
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
