/*
 * Robolectric tests of NFC tags touched while the home screen is up. A tag is an NDEF message of
 * plain-text MIME records whose record ids label the fields, one of them carrying the scanner's
 * MAC. Before each test no scanner is current, agreement is given the way TestApp.agreeAsBefore
 * sets it, and home is set up. A touch is handed to home as a new intent, then posted work is let
 * run. A registered scanner's tag opens the save-location screen aimed at the scan screen and
 * makes that scanner current; an unknown scanner goes through the connect dialog first.
 */
package com.epson.documentscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.epson.documentscan.common.ApplicationRecord;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.folderview.SaveLocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * The MAC inside the tag's MAC record; registered scanners and the expected current scanner
     * are matched against it.
     */
    private static final String TAG_MAC = "0011223344AA";
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() {
        TestApp.useStandInScanner();
        // Deletes whatever scanner is current, so each test starts with none chosen.
        RegistedScannerList.getInstance(RuntimeEnvironment.getApplication()).delete(
                RegistedScannerList.getCurrentScanner(RuntimeEnvironment.getApplication()));
        TestApp.agreeAsBefore();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private static NdefRecord text(String id, String payload) {
        // The record id, not the payload, labels each field; every part is encoded as US-ASCII.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(StandardCharsets.US_ASCII),
                id.getBytes(StandardCharsets.US_ASCII), payload.getBytes(StandardCharsets.US_ASCII));
    }

    private static Intent tag(NdefRecord... records) {
        // The tag's messages go in the standard NDEF extra as an array holding one message.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
    }

    private static Intent scannerTag() {
        return tag(text("EPSON", "EPS_V3"), text("MAC_ADDRESS", TAG_MAC), text("PASS", "tagpass1"));
    }

    /** The host delivers a touch on the scanner's tag to Home. */
    private void touch(Intent tag) {
        mHome.newIntent(tag);
        // Lets the work posted by the intent handling run before the test checks the outcome.
        TestApp.idle(100);
    }

    private void touchScannerTag() {
        touch(scannerTag());
    }

    private AlertDialog connectDialog() {
        // The connect dialog is a DialogFragment stored under the tag nfc_dialog.
        DialogFragment dialog = (DialogFragment) mHome.get().getSupportFragmentManager().findFragmentByTag("nfc_dialog");
        return (AlertDialog) dialog.getDialog();
    }

    private void assertScanScreenOpened() {
        Intent next = TestApp.nextStarted(mHome.get());
        // The scan screen opens through the save-location screen, which names it as its target,
        // and the tag's scanner must become current.
        assertEquals(SaveLocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ScanActivity.class, next.getSerializableExtra("target_activity_class"));
        assertEquals(TAG_MAC, RegistedScannerList.getCurrentScanner(RuntimeEnvironment.getApplication())
                .getMacAddress().getString(""));
    }

    /** A registered scanner's tag opens the scan screen for it. */
    @Test
    public void registeredScanner() {
        TestApp.registerScanner("DS-570W", TAG_MAC);
        // A second scanner is registered, so the tag must pick the matching one and not just the
        // only one.
        TestApp.registerScanner("DS-40", "0011223344BB");
        touchScannerTag();
        assertScanScreenOpened();
    }

    /** A tag that launched the app's first start opens the scan screen once the licence is agreed. */
    @Test
    public void tagOnFirstStart() {
        TestApp.registerScanner("DS-570W", TAG_MAC);
        // Version 0 makes this a first start, so the agreement is asked before the tag is used.
        ApplicationRecord.getInstance().setLicenseAgreementVersion(RuntimeEnvironment.getApplication(), 0);
        // The tag is the launching intent here, so it must be kept until the agreement result
        // arrives.
        mHome = Robolectric.buildActivity(HomeActivity.class, scannerTag()).setup();
        Intent agreement = TestApp.nextStarted(mHome.get());
        shadowOf(mHome.get()).receiveResult(agreement, Activity.RESULT_OK, null);
        TestApp.idle(100);
        assertScanScreenOpened();
    }

    /** An unknown scanner's tag asks to join its network; after that a second touch registers it. */
    @Test
    public void unknownScanner() {
        touchScannerTag();
        // Declining the dialog starts nothing.
        connectDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(100);
        assertNull(TestApp.nextStarted(mHome.get()));

        touchScannerTag();
        connectDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        // Agreeing sends the user to the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, TestApp.nextStarted(mHome.get()).getAction());

        // Joins the scanner's direct network, whose name ends with the last eight characters of
        // the tag's MAC.
        TestApp.connectWifi("DIRECT-223344AA");
        touchScannerTag();
        // Registration takes an unknown time here, so the test polls for a started activity
        // instead of idling for a fixed time.
        TestApp.waitFor(() -> shadowOf(mHome.get()).peekNextStartedActivity() != null);
        assertScanScreenOpened();
    }

    /** A tag without the scanner's MAC address record is ignored. */
    @Test
    public void tagWithoutMacAddress() {
        touch(tag(text("EPSON", "EPS_V3"), text("PASS", "tagpass1")));
        // Neither the dialog nor any screen appears for this tag.
        assertNull(mHome.get().getSupportFragmentManager().findFragmentByTag("nfc_dialog"));
        assertNull(TestApp.nextStarted(mHome.get()));
    }
}
