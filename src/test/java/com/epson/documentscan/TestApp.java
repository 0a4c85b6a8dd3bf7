package com.epson.documentscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.documentscan.common.MyUserSurveyInfo;
import com.epson.documentscan.dataaccess.LocalIoUtils;
import com.epson.documentscan.dataaccess.SaveUriRepository;
import com.epson.documentscan.dataaccess.SavedFilesManager;
import com.epson.documentscan.util.DialogUtils;
import com.epson.documentscan.folderview.SaveLocationActivity;
import com.epson.documentscan.provider.ScannedFileProvider;
import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

import stubs.host.FolderDocumentsProvider;

/** Test helpers that play the user's and the host's part. */
public final class TestApp {
    /** The home menu's rows, by text. */
    static final int[] HOME_ROWS = {
            R.string.home_menu_scan, R.string.home_menu_documents, R.string.home_menu_select_scanner,
            R.string.home_menu_scanner_name, R.string.home_menu_setup, R.string.home_menu_paper,
            R.string.home_menu_maintenance, R.string.home_menu_information,
    };

    private TestApp() {
    }

    /** The user's part on an earlier start: the licence agreed and the usage-data invitation declined. */
    public static void agreeAsBefore() {
        MyLicenseInfo.getInstance().setLicenceAgreement(RuntimeEnvironment.getApplication());
        new MyUserSurveyInfo().setUserSurveyAgreement(RuntimeEnvironment.getApplication(), false);
    }

    /** Agrees as on an earlier start and starts the launcher. */
    public static HomeActivity startHome() {
        agreeAsBefore();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Starts the app's process as the host does: its content providers are created. The app keeps
     * no state in static fields from before.
     */
    public static void reset() {
        // The provider's path roots are kept in a static cache, made for the process's folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        Robolectric.buildContentProvider(ScannedFileProvider.class).create();
        connectWifi(WIFI);
        setStatic(RegistedScannerList.class, "sRegistedScannerList", null);
        setStatic(DialogUtils.class, "progressDialog", null);
        setStatic(DialogUtils.class, "alertDialog", null);
        setStatic(SavedFilesManager.class, "instance", null);
        for (String setting : new String[]{"enac.devices", "enac.record", "escani2.sheets", "escani2.error"}) {
            System.clearProperty(setting);
        }
    }

    /** The Wi-Fi network the device is on. */
    public static final String WIFI = "OfficeNet";

    /** The host's part: the device is connected to the Wi-Fi network. */
    public static void connectWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The stand-in scanner on this machine, registered as the current scanner, and a save folder. */
    public static void useStandInScanner() {
        reset();
        registerScanner("DS-570W", "0011223344AA");
        System.setProperty("enac.devices", "DS-570W,0011223344AA,127.0.0.1,4");
        useSaveFolder();
    }

    /** The host's part: a document tree over a local folder, chosen as the save folder. */
    public static File useSaveFolder() {
        Uri tree = serveDocuments();
        SaveUriRepository.changeSaveFolder(RuntimeEnvironment.getApplication(), tree);
        return savedFolder();
    }

    /** Registers the host's document provider over a fresh folder and returns its tree URI. */
    public static Uri serveDocuments() {
        File folder = savedFolder();
        LocalIoUtils.deleteRecursively(folder);
        Uri tree = FolderDocumentsProvider.serve(folder);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = FolderDocumentsProvider.providerInfo();
        info.name = FolderDocumentsProvider.class.getName();
        info.packageName = app.getPackageName();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addOrUpdateProvider(info);
        packageManager.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return tree;
    }

    /** The local folder behind the document tree. */
    public static File savedFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
    }

    /** Opens the scan screen from home, through the save folder check. */
    public static ScanActivity openScan() {
        SaveLocationActivity check = openFromHome(R.string.home_menu_scan, SaveLocationActivity.class).get();
        return Robolectric.buildActivity(ScanActivity.class, nextStarted(check)).setup().get();
    }

    /** Scans the sheets (face mode 100 one side, 200 both) from the scan screen and waits for the pages. */
    public static ActivityController<ScanResultActivity> scan(int sheets, int faceMode) {
        System.setProperty("escani2.sheets", String.valueOf(sheets));
        RuntimeEnvironment.getApplication().getSharedPreferences("DS-570W_0011223344AA", 0).edit()
                .putInt("SCAN_FACE_MODE", faceMode).commit();
        Intent start = pressScan(openScan()).intent;
        ActivityController<ScanResultActivity> result =
                Robolectric.buildActivity(ScanResultActivity.class, marshalled(start)).setup();
        runProgress(result.get());
        return result;
    }

    /** Presses the scan screen's scan button; returns the result screen's start once the scanner is found. */
    public static ShadowActivity.IntentForResult pressScan(ScanActivity scan) {
        scan.findViewById(R.id.scan_button).performClick();
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        return nextStartedForResult(scan);
    }

    /** Runs the progress screen that the result screen started and hands its result back. */
    public static void runProgress(Activity result) {
        ShadowActivity.IntentForResult request = nextStartedForResult(result);
        if (!ScanProgressActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
            throw new AssertionError("started " + request.intent);
        }
        ActivityController<ScanProgressActivity> progress =
                Robolectric.buildActivity(ScanProgressActivity.class, marshalled(request.intent)).setup();
        waitFor(() -> progress.get().isFinishing());
        shadowOf(result).receiveResult(request.intent, shadowOf(progress.get()).getResultCode(),
                shadowOf(progress.get()).getResultIntent());
        progress.pause().stop().destroy();
        idle(300);
    }

    /** Presses a button of the dialog shown last. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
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
        Intent started = nextStarted(home);
        if (started == null || !expected.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("home started " + started);
        }
        return Robolectric.buildActivity(expected, started).setup();
    }

    /** The next activity that the activity started, with or without a result. */
    public static Intent nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started = nextStartedForResult(activity);
        return started == null ? null : started.intent;
    }

    /** The next activity that the activity started, with its request code. */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Lets the main looper run until the condition holds, for up to ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    /** Lets the main looper run until the condition holds, for up to the given time. */
    public static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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

    /** Registers a scanner on the current Wi-Fi as the current one, as a selection did before. */
    public static ScannerInfo registerScanner(String model, String mac) {
        ScannerInfo scanner = new ScannerInfo(model, new MacAddress(mac));
        scanner.setSSID(WIFI);
        RegistedScannerList.setScanner(RuntimeEnvironment.getApplication(), scanner);
        return scanner;
    }

    /** The first view of the type in the hierarchy, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        return findView(view, type, found -> true);
    }

    /** The first view of the type in the hierarchy that the test accepts, or null. */
    public static <T extends View> T findView(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Appends the texts the hierarchy shows. */
    public static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof android.widget.TextView) {
            texts.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the button with the given caption. */
    public static void clickButton(Activity activity, String caption) {
        Button button = findView(activity.getWindow().getDecorView(), Button.class,
                found -> caption.contentEquals(found.getText()));
        if (button == null) {
            throw new AssertionError("no button " + caption);
        }
        button.performClick();
    }
}
