/*
 * Robolectric tests of the paper-loading guide and the Maintenance screen, whose rows and guides
 * depend on the model of the current registered scanner. The enac.devices property set in setUp
 * lists five devices, each as model, MAC, address and a number; tests register scanners by those
 * MACs. Four entries share one address, and the fifth, a repeat of the first model, sits at
 * another address. Guide screens are checked through their list items' title ids. Timer rows are
 * checked through the choice dialog that fills once the scanner answers, and the failure cases use
 * a MAC that is absent from the list and the entry at the other address.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.GuideItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    /**
     * Kept so tearDown can close the last opened maintenance screen even when a test fails.
     */
    private ActivityController<MaintenanceActivity> mMaintenance;

    @Before
    public void setUp() {
        TestApp.reset();
        // Set after reset; only MACs listed here can be found, which unreachableScanner relies on
        // when it registers one that is absent.
        System.setProperty("enac.devices",
                "DS-570W,0011223344AA,127.0.0.1,4;DS-40,0011223344BB,127.0.0.1,4;ES-300W,0011223344DD,127.0.0.1,4;"
                + "ES-60W,0011223344EE,127.0.0.1,4;DS-570W,0011223344FF,192.0.2.1,4");
    }

    @After
    public void tearDown() {
        // Null when the test opened no maintenance screen.
        if (mMaintenance != null) {
            mMaintenance.pause().stop().destroy();
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The guide titles that the screen's list shows. */
    private static String titles(Activity guide) {
        ListView list = guide.findViewById(R.id.loading_paper_listview);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int title = ((GuideItem) list.getAdapter().getItem(i)).getTitleId();
            // A title id of 0 is written as "-", so an untitled item still takes a slot: an
            // untitled item then a titled one gives "-;Title;".
            titles.append(title == 0 ? "-" : text(title)).append(';');
        }
        return titles.toString();
    }

    /** The paper guide is the current scanner model's. */
    @Test
    public void howToLoadPaper() {
        TestApp.registerScanner("DS-570W", "0011223344AA");
        HowtoSetPaperActivity sheetFed = TestApp.openFromHome(R.string.home_menu_paper, HowtoSetPaperActivity.class).get();
        // This model lists an untitled item, then the feeder guide.
        assertEquals("-;" + text(R.string.loading_doc_adf_title) + ";", titles(sheetFed));

        // Reset before the second registration, so the second model is checked without the first
        // model's state.
        TestApp.reset();
        TestApp.registerScanner("DS-1660W", "0011223344CC");
        HowtoSetPaperActivity flatbed = TestApp.openFromHome(R.string.home_menu_paper, HowtoSetPaperActivity.class).get();
        // This model adds the glass guide after the feeder guide.
        assertEquals("-;" + text(R.string.loading_doc_adf_title) + ";" + text(R.string.loading_doc_glass_title) + ";",
                titles(flatbed));
    }

    private MaintenanceActivity openMaintenance() {
        // Stored in the field so that tearDown and the tests can close the screen.
        mMaintenance = TestApp.openFromHome(R.string.home_menu_maintenance, MaintenanceActivity.class);
        return mMaintenance.get();
    }

    /** The cleaning and calibration rows open their guides, with all their steps, for the models that have them. */
    @Test
    public void cleaningAndCalibration() {
        TestApp.registerScanner("DS-570W", "0011223344AA");
        MaintenanceActivity sheetFed = openMaintenance();
        // This model has no calibration row, and its cleaning guide shows a single titled item.
        assertEquals(View.GONE, sheetFed.findViewById(R.id.linearLayoutCalibration).getVisibility());
        sheetFed.findViewById(R.id.linearLayoutCleaning).performClick();
        CleaningActivity cleaning = Robolectric.buildActivity(CleaningActivity.class, TestApp.nextStarted(sheetFed)).setup().get();
        assertEquals(text(R.string.cleaning_sushi_title) + ";", titles(cleaning));
        ListView guide = cleaning.findViewById(R.id.loading_paper_listview);
        // getView with no recycled view builds the first item's layout, so its step views can be
        // checked.
        View steps = guide.getAdapter().getView(0, null, guide);
        assertEquals(text(R.string.cleaning_sushi_text_9), ((TextView) steps.findViewById(R.id.guide_text_9)).getText().toString());
        // Step 9 is filled and image 8 shown, while step 10 is hidden, so this guide ends before
        // the last slot.
        assertEquals(View.VISIBLE, steps.findViewById(R.id.guide_image_8).getVisibility());
        assertEquals(View.GONE, steps.findViewById(R.id.guide_text_10).getVisibility());

        TestApp.reset();
        TestApp.registerScanner("DS-40", "0011223344BB");
        MaintenanceActivity mobile = openMaintenance();
        mobile.findViewById(R.id.linearLayoutCleaning).performClick();
        // For this model, cleaning starts a screen for result whose product-type extra must be 2
        // (0 would mean the extra is missing).
        assertEquals(2, TestApp.nextStartedForResult(mobile).intent.getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 0));
        mobile.findViewById(R.id.linearLayoutCalibration).performClick();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, TestApp.nextStarted(mobile)).setup().get();
        assertEquals(text(R.string.calibration_title) + ";", titles(calibration));
    }

    /** Taps a timer row, waits for the scanner's choices and picks one; returns the choices shown. */
    private static String pick(MaintenanceActivity maintenance, int row, String value) {
        maintenance.findViewById(row).performClick();
        // The dialog appears only after the scanner answers off the main thread, so the helper
        // polls until it exists, has a list and is showing.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = choices.getListView();
        // Read before any click, so the returned value is the scanner's current setting and not
        // the new choice.
        String checked = String.valueOf(list.getAdapter().getItem(list.getCheckedItemPosition()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with value.equals, so an item that is not an equal String is
            // never clicked.
            if (value.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The positive button sends the choice; waiting for the row to be enabled again is how the
        // helper knows the exchange has ended.
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(() -> maintenance.findViewById(row).isEnabled());
        return checked;
    }

    /** The timers are read from the scanner, changed, and read back on the next visit. */
    @Test
    public void powerTimers() {
        TestApp.registerScanner("DS-570W", "0011223344AA");
        MaintenanceActivity maintenance = openMaintenance();
        pick(maintenance, R.id.linearLayoutSleepTime, "30");
        assertEquals("30", ((TextView) maintenance.findViewById(R.id.tv_sleep_time_value)).getText().toString());
        pick(maintenance, R.id.linearLayoutPowerOffTime, "60");
        assertEquals("60", ((TextView) maintenance.findViewById(R.id.tv_power_off_time_value)).getText().toString());
        // Destroyed so that the second visit is a new screen that must read the values back.
        mMaintenance.pause().stop().destroy();

        MaintenanceActivity again = openMaintenance();
        // pick returns the pre-selected choice, so these asserts check the values written on the
        // first visit.
        assertEquals("30", pick(again, R.id.linearLayoutSleepTime, "30"));
        assertEquals("60", pick(again, R.id.linearLayoutPowerOffTime, "60"));
        mMaintenance.pause().stop().destroy();

        // A battery model has a power-off timer for each power source.
        TestApp.registerScanner("ES-300W", "0011223344DD");
        MaintenanceActivity battery = openMaintenance();
        // The mains power-off row is hidden here, and the battery row is used instead.
        assertEquals(View.GONE, battery.findViewById(R.id.linearLayoutPowerOffTime).getVisibility());
        pick(battery, R.id.linearLayoutPowerOffTimeBattery, "120");
        assertEquals("120", ((TextView) battery.findViewById(R.id.tv_power_off_time_value_battery)).getText().toString());
        mMaintenance.pause().stop().destroy();

        // A Caramel model shows its timers in the rows of the sheet-fed models.
        TestApp.registerScanner("ES-60W", "0011223344EE");
        MaintenanceActivity caramel = openMaintenance();
        // The sleep value lands in the same text view the first model used.
        pick(caramel, R.id.linearLayoutSleepTime, "60");
        assertEquals("60", ((TextView) caramel.findViewById(R.id.tv_sleep_time_value)).getText().toString());
    }

    /** A scanner that cannot be found, or is found but does not answer the timer read, gives the communication error. */
    @Test
    public void unreachableScanner() {
        // This MAC is absent from the device list, so the scanner is never found.
        TestApp.registerScanner("DS-570W", "00112233FFFF");
        MaintenanceActivity maintenance = openMaintenance();
        maintenance.findViewById(R.id.linearLayoutSleepTime).performClick();
        String error = text(R.string.scan_progress_communication_error_message);
        // Given a 15000 ms limit for the failed search.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000);
        mMaintenance.pause().stop().destroy();

        // This MAC is listed, but at the other address, where no timer read is answered.
        TestApp.registerScanner("DS-570W", "0011223344FF");
        // Remembered so that the wait needs a new dialog, not the error left over from the first
        // case.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MaintenanceActivity silent = openMaintenance();
        silent.findViewById(R.id.linearLayoutSleepTime).performClick();
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the failed read no value is shown, and the row is enabled again so the user can
        // retry.
        assertEquals("", ((TextView) silent.findViewById(R.id.tv_sleep_time_value)).getText().toString());
        assertTrue(silent.findViewById(R.id.linearLayoutSleepTime).isEnabled());
    }
}
