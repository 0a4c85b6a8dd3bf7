/*
 * Checks the scanner screens opened from the home menu. These are the network search, which finds
 * the devices listed in the enac.devices system property; its timeout when none answer; and
 * renaming the registered scanner. Each test starts from TestApp.reset. A second reset before a
 * read-back clears the static scanner list, so the value read must have been stored outside that
 * field.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.RegistedScannerList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerSelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** The search lists the supported scanner only; tapping it makes it the current scanner. */
    @Test
    public void selectFoundScanner() {
        // Two semicolon-separated entries with comma-separated fields, starting with model and
        // hardware address; only the first is expected in the list.
        System.setProperty("enac.devices", "DS-570W,0011223344AA,127.0.0.1,4;XP-970,0011223344BB,127.0.0.1,4");
        ActivityController<ScannerSearchActivity> controller =
                TestApp.openFromHome(R.string.home_menu_select_scanner, ScannerSearchActivity.class);
        ScannerSearchActivity search = controller.get();
        ListView list = search.findViewById(R.id.lv_setup_scnlist);
        TestApp.waitFor(() -> list.getAdapter().getCount() > 0);
        TestApp.idle(500); // the probe reports the unsupported device too
        // The test waits for any row and then a while longer, so a second row that comes late
        // would still show in this count.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_setup_macaddress);
        // The row shows the address 0011223344AA with a colon after every two digits.
        assertEquals("00:11:22:33:44:AA", name.getText().toString());

        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        controller.pause().stop().destroy();
        // Clearing the static list makes getCurrentScanner read the selection back from where it
        // was stored.
        TestApp.reset();
        assertEquals("DS-570W", RegistedScannerList.getCurrentScanner(context).getScannerReplyName());
    }

    /** With no scanner on the network, the search ends with the not-found message. */
    @Test
    public void noScannerFound() {
        // Lowered so the search gives up after half a second. The field is static and later tests
        // share it, so finally sets it to 30 000 ms even when the wait fails.
        CommonDefine.TIMEOUT_MSEC = 500;
        try {
            TestApp.openFromHome(R.string.home_menu_select_scanner, ScannerSearchActivity.class);
            String notFound = context.getString(R.string.scan_progress_scanner_not_found_error_title);
            TestApp.waitFor(() -> notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            CommonDefine.TIMEOUT_MSEC = 30 * 1000;
        }
    }

    /** The current scanner's name is changed and kept; an empty name is refused. */
    @Test
    public void renameScanner() {
        TestApp.registerScanner("DS-570W", "0011223344AA");
        ScannerEditActivity edit = TestApp.openFromHome(R.string.home_menu_scanner_name, ScannerEditActivity.class).get();
        EditText name = edit.findViewById(R.id.et_scanner_dispname);
        assertEquals("DS-570W", name.getText().toString());

        // An empty name keeps the screen open and shows the empty-name message.
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.actionbar_menuid_edit_done);
        assertFalse(edit.isFinishing());
        assertEquals(context.getString(R.string.device_edit_empty_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        name.setText("Office scanner");
        shadowOf(edit).clickMenuItem(R.id.actionbar_menuid_edit_done);
        // The new name survives another reset, so it was stored.
        TestApp.reset();
        assertEquals("Office scanner", RegistedScannerList.getCurrentScanner(context).getName());
    }
}
