/*
 * Robolectric tests of the scan screen's settings rows. Each row starts ScanSettingsActivity for
 * result, and the test passes both the request and the result intent through TestApp.marshalled
 * before use. One test checks that chosen values survive into a new scan screen and reach the
 * ScanParameter handed to the result screen. The other checks how the file-name editor cleans a
 * name and refuses a blank one.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingsTest {

    @Before
    public void setUp() {
        TestApp.useStandInScanner();
    }

    private static String shown(Activity scan, int row) {
        return ((TextView) scan.findViewById(row).findViewById(R.id.item_value)).getText().toString();
    }

    /**
     * Request intent from the last openRow, kept so returnTo can answer it.
     */
    private Intent mRequest;

    /** Opens the row's settings screen and returns it, started as ScanActivity asks. */
    private ScanSettingsActivity openRow(ScanActivity scan, int row) {
        scan.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = TestApp.nextStartedForResult(scan);
        // The request code must equal the row's view id, so the scan screen can tell which row a
        // result belongs to.
        assertEquals(row, request.requestCode);
        mRequest = request.intent;
        return Robolectric.buildActivity(ScanSettingsActivity.class, TestApp.marshalled(request.intent)).setup().get();
    }

    private void returnTo(ScanActivity scan, ScanSettingsActivity settings) {
        shadowOf(scan).receiveResult(mRequest, shadowOf(settings).getResultCode(),
                TestApp.marshalled(shadowOf(settings).getResultIntent()));
    }

    /** Changes a choice row: taps the value in the settings screen, which returns it. */
    private void choose(ScanActivity scan, int row, int value) {
        ScanSettingsActivity settings = openRow(scan, row);
        settings.findViewById(value).performClick();
        // Tapping a choice closes the settings screen by itself; no OK press is needed.
        assertTrue(settings.isFinishing());
        returnTo(scan, settings);
    }

    /** Types a file name in the file-name editor and presses OK. */
    private ScanSettingsActivity typeFileName(ScanActivity scan, String name) {
        ScanSettingsActivity settings = openRow(scan, R.id.filesave_file_name);
        // The editor is found by type inside the settings container, so no id for it is needed.
        EditText field = TestApp.findView(settings.findViewById(R.id.scan_settings_elements), EditText.class);
        field.setText(name);
        // OK is an action-bar menu item, so it is clicked through the shadow's menu call.
        shadowOf(settings).clickMenuItem(R.id.actionbar_menuid_ok);
        return settings;
    }

    /** Changed settings are kept per scanner and handed to the scan. */
    @Test
    public void settingsAreKeptAndHandedToTheScan() {
        ScanActivity scan = TestApp.openScan();
        assertEquals("200 dpi", shown(scan, R.id.scan_resolution));
        assertEquals("PDF", shown(scan, R.id.filesave_save_format));

        choose(scan, R.id.scan_resolution, 200);
        choose(scan, R.id.filesave_save_format, 1);
        ScanSettingsActivity nameEditor = typeFileName(scan, "Invoice");
        returnTo(scan, nameEditor);
        assertEquals("300 dpi", shown(scan, R.id.scan_resolution));
        // The screen is finished, so the one built next must load the saved values itself.
        scan.finish();

        ScanActivity again = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals("300 dpi", shown(again, R.id.scan_resolution));
        assertEquals("JPEG", shown(again, R.id.filesave_save_format));
        assertEquals("Invoice", shown(again, R.id.filesave_file_name));

        // pressScan gives the for-result start of the result screen.
        Intent started = TestApp.pressScan(again).intent;
        assertEquals(ScanResultActivity.class.getName(), started.getComponent().getClassName());
        ScanParameter parameter = started.getParcelableExtra("SCAN_ScanParameter");
        assertEquals(200, parameter.mScanSettings.mResolutionValue);
        assertEquals(1, parameter.mScanFilesave.mSaveFormat);
        assertEquals("Invoice", parameter.mScanFilesave.mFileName);
        // Share mode 0 means a scan started inside the app; -1 here would mean the extra is
        // missing.
        assertEquals(0, started.getIntExtra(ScanResultActivity.PARAM_EXTERNAL_INTENT_SHARE_MODED, -1));
    }

    /** The file-name editor replaces the characters a file name cannot hold and refuses an empty name. */
    @Test
    public void fileNameRule() {
        ScanActivity scan = TestApp.openScan();
        ScanSettingsActivity settings = typeFileName(scan, " a/b:c*? ");
        // The cleaned name is read back from the item value in the result intent.
        ItemValue value = shadowOf(settings).getResultIntent().getParcelableExtra("SCAN_ItemValue");
        // " a/b:c*? " is trimmed to "a/b:c*?", then each of /, :, * and ? becomes "_", giving
        // "a_b_c__".
        assertEquals("a_b_c__", value.mFileName);

        ScanSettingsActivity empty = typeFileName(scan, "  ");
        // A blank name trims to empty, so the editor stays open and shows the empty-name message.
        assertFalse(empty.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.filesave_filename_edit_empty_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
