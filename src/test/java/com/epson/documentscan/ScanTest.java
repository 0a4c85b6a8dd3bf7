/*
 * Drives a scan end to end under Robolectric. setUp registers a scanner and a save folder through
 * TestApp. Each test builds the scan result screen, plays the progress screen that it starts, and
 * checks the thumbnail list and the shared SavedFilesJob. The controller is kept in a field so
 * that tearDown can take it down however the test ended.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.scan.ScannedPageImageView;
import com.epson.lib.escani2.EscanI2Lib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Stays null if a test fails before building the result screen, which tearDown checks.
     */
    private ActivityController<ScanResultActivity> mResult;

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.useStandInScanner();
    }

    @After
    public void tearDown() {
        if (mResult != null) {
            // Runs the rest of the lifecycle so that the screen is destroyed before the next test
            // resets the app's static state.
            mResult.pause().stop().destroy();
        }
    }

    private static int thumbnails(Activity result) {
        ListView list = result.findViewById(R.id.scan_result_thumbnail_list);
        return list.getAdapter().getCount();
    }

    /**
     * Page count, page order and rotations are read from this singleton after each menu action.
     */
    private static SavedFilesJob job() {
        return SavedFilesJob.getInstance();
    }

    /** A two-sided scan of one sheet gives two pages; Continue and the scanner's button add the next sheets. */
    @Test
    public void scanAndContinue() {
        // One sheet at face mode 200, both sides, gives 1 × 2 = 2 pages.
        mResult = TestApp.scan(1, 200);
        ScanResultActivity result = mResult.get();
        assertEquals(2, thumbnails(result));

        // Set before Continue so that the next run feeds two sheets: 2 × 2 = 4 more pages, 6 in
        // all.
        System.setProperty("escani2.sheets", "2");
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_continue);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.runProgress(result);
        assertEquals(6, job().numberOfPages());
        assertEquals(6, thumbnails(result));

        // The sheets setting is still 2, so the button's scan adds four more: 6 + 4 = 10. The
        // press starts the progress screen without a click, so the test waits for that start.
        EscanI2Lib.pressButton();
        TestApp.waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        TestApp.runProgress(result);
        assertEquals(10, thumbnails(result));
    }

    /** A paper jam shows its message and keeps the pages scanned before it. */
    @Test
    public void paperJamKeepsScannedPages() {
        System.setProperty("escani2.error", "-212@1");
        System.setProperty("escani2.sheets", "3");
        ScanActivity scan = TestApp.openScan();
        // The steps of TestApp.scan are done by hand here because the jam dialog must be answered
        // while the progress screen is still running.
        mResult = Robolectric.buildActivity(ScanResultActivity.class,
                TestApp.marshalled(TestApp.pressScan(scan).intent)).setup();
        ShadowActivity.IntentForResult request = TestApp.nextStartedForResult(mResult.get());
        ScanProgressActivity progress = Robolectric.buildActivity(ScanProgressActivity.class,
                TestApp.marshalled(request.intent)).setup().get();
        String jam = progress.getString(R.string.scan_progress_paper_jam_message);
        // A dialog with another message does not end the wait; only the jam text does.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && jam.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(progress::isFinishing);
        // Hands back only the progress screen's result code, with no data intent.
        shadowOf(mResult.get()).receiveResult(request.intent, shadowOf(progress).getResultCode(), null);
        TestApp.idle(300);
        // Three sheets were set up, and one page is left after the jam.
        assertEquals(1, thumbnails(mResult.get()));
    }

    private static void tapPreview(Activity result) {
        // A down and an up 50 ms apart at the same point make a single tap on the page view inside
        // the preview.
        View page = TestApp.findView(result.findViewById(R.id.scan_result_preview_image), ScannedPageImageView.class);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        TestApp.idle(500);
    }

    /**
     * After Done the pages are rotated, moved, deleted, all rotated and reversed; a tap on the
     * preview fills the screen, but not before Done.
     */
    @Test
    public void arrangePages() {
        // Three sheets at face mode 100, one side, give three pages.
        mResult = TestApp.scan(3, 100);
        ScanResultActivity result = mResult.get();
        tapPreview(result);
        assertEquals(View.VISIBLE, result.findViewById(R.id.scan_result_thumbnail).getVisibility());
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_complete);
        // The copy keeps the scanned order to compare against while the job's order changes.
        ArrayList<String> scanned = new ArrayList<>(job().arrangedPathRefs);

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_rotate);
        // Rotate acts on the last page, at index 2.
        assertEquals(1, job().rotationAtIndex(2));
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_up);
        // Up moves that page one place earlier, [0, 1, 2] to [0, 2, 1]; Down then moves it back.
        assertEquals(Arrays.asList(scanned.get(0), scanned.get(2), scanned.get(1)), job().arrangedPathRefs);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_down);
        assertEquals(scanned, job().arrangedPathRefs);

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_delete);
        // Declining keeps all three pages; confirming next removes index 2, leaving [0, 1].
        TestApp.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, job().numberOfPages());
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_delete);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(scanned.subList(0, 2), job().arrangedPathRefs);
        assertEquals(2, thumbnails(result));

        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_rotateall);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, job().rotationAtIndex(0));
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_reverse);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        // Reverse turns [0, 1] into [1, 0].
        assertEquals(Arrays.asList(scanned.get(1), scanned.get(0)), job().arrangedPathRefs);

        // After Done each tap toggles full screen: the first hides the action bar and the
        // thumbnail strip, the second shows them again.
        tapPreview(result);
        assertFalse(result.getActionBar().isShowing());
        assertEquals(View.GONE, result.findViewById(R.id.scan_result_thumbnail).getVisibility());
        tapPreview(result);
        assertTrue(result.getActionBar().isShowing());
        assertEquals(View.VISIBLE, result.findViewById(R.id.scan_result_thumbnail).getVisibility());
    }
}
