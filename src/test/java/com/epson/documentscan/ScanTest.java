package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.epson.documentscan.dataaccess.SavedFilesJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    private ActivityController<ScanResultActivity> mResult;

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.registerScanner("DS-570W", "0011223344AA");
        System.setProperty("enac.devices", "DS-570W,0011223344AA,127.0.0.1,4");
    }

    @After
    public void tearDown() {
        System.clearProperty("escani2.sheets");
        System.clearProperty("escani2.error");
        if (mResult != null) {
            mResult.pause().stop().destroy();
        }
    }

    /** Starts the scan from the scan screen and lets the progress screen run to its end. */
    private ScanResultActivity scan(int sheets, int faceMode) {
        System.setProperty("escani2.sheets", String.valueOf(sheets));
        RuntimeEnvironment.getApplication().getSharedPreferences("DS-570W_0011223344AA", 0).edit()
                .putInt("SCAN_FACE_MODE", faceMode).commit();
        ScanActivity scan = TestApp.openFromHome(R.string.home_menu_scan, ScanActivity.class).get();
        scan.findViewById(R.id.scan_button).performClick();
        Intent start = shadowOf(scan).getNextStartedActivity();
        mResult = Robolectric.buildActivity(ScanResultActivity.class, TestApp.marshalled(start)).setup();
        runProgress(mResult.get());
        return mResult.get();
    }

    /** Runs the progress screen that the result screen started and hands its result back. */
    static void runProgress(Activity result) {
        ShadowActivity.IntentForResult request = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(ScanProgressActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<ScanProgressActivity> progress =
                Robolectric.buildActivity(ScanProgressActivity.class, TestApp.marshalled(request.intent)).setup();
        TestApp.waitFor(() -> progress.get().isFinishing());
        shadowOf(result).receiveResult(request.intent, shadowOf(progress.get()).getResultCode(),
                shadowOf(progress.get()).getResultIntent());
        progress.pause().stop().destroy();
        TestApp.idle(300);
    }

    private static int thumbnails(Activity result) {
        ListView list = result.findViewById(R.id.scan_result_thumbnail_list);
        return list.getAdapter().getCount();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestApp.idle(100);
    }

    private static SavedFilesJob job() {
        return SavedFilesJob.getInstance();
    }

    /** J12: a two-sided scan of one sheet gives two pages; Continue adds the next sheets. */
    @Test
    public void scanAndContinue() {
        ScanResultActivity result = scan(1, 200);
        assertEquals(2, thumbnails(result));

        System.setProperty("escani2.sheets", "2");
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_continue);
        answer(AlertDialog.BUTTON_POSITIVE);
        runProgress(result);
        assertEquals(6, job().numberOfPages());
        assertEquals(6, thumbnails(result));
    }

    /** A paper jam shows its message and keeps the pages scanned before it. */
    @Test
    public void paperJamKeepsScannedPages() {
        System.setProperty("escani2.error", "-212@1");
        System.setProperty("escani2.sheets", "3");
        ScanActivity scan = TestApp.openFromHome(R.string.home_menu_scan, ScanActivity.class).get();
        scan.findViewById(R.id.scan_button).performClick();
        mResult = Robolectric.buildActivity(ScanResultActivity.class,
                TestApp.marshalled(shadowOf(scan).getNextStartedActivity())).setup();
        ShadowActivity.IntentForResult request = shadowOf(mResult.get()).getNextStartedActivityForResult();
        ScanProgressActivity progress = Robolectric.buildActivity(ScanProgressActivity.class,
                TestApp.marshalled(request.intent)).setup().get();
        String jam = progress.getString(R.string.scan_progress_paper_jam_message);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && jam.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(progress::isFinishing);
        shadowOf(mResult.get()).receiveResult(request.intent, shadowOf(progress).getResultCode(), null);
        TestApp.idle(300);
        assertEquals(1, thumbnails(mResult.get()));
    }

    /** J13: after Done the pages are rotated, moved, deleted, all rotated and reversed. */
    @Test
    public void arrangePages() {
        ScanResultActivity result = scan(3, 100);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_complete);
        ArrayList<String> scanned = new ArrayList<>(job().arrangedPathRefs);

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_rotate);
        assertEquals(1, job().rotationAtIndex(2));
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_up);
        assertEquals(Arrays.asList(scanned.get(0), scanned.get(2), scanned.get(1)), job().arrangedPathRefs);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_down);
        assertEquals(scanned, job().arrangedPathRefs);

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, job().numberOfPages());
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(scanned.subList(0, 2), job().arrangedPathRefs);
        assertEquals(2, thumbnails(result));

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_rotateall);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, job().rotationAtIndex(0));
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_reverse);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(scanned.get(1), scanned.get(0)), job().arrangedPathRefs);
    }
}
