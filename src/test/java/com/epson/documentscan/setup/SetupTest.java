/*
 * Walks the setup screens from home to the completion message for the WPS, manual and Wi-Fi Direct
 * paths, and through the location-permission detour, then checks what was registered. Each screen
 * is reached through next(), which checks the class of the intent the previous screen started and
 * builds that activity from it, so a test reads as the chain of screens a user passes. setUp sets
 * the enac.devices property and the location state every path needs, grantLocation opens the
 * permission, and complete checks the final message and the return home. selectScanner always
 * clicks the first row of the scanner list.
 */
package com.epson.documentscan.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.epson.documentscan.HomeActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.RequestPermissionsActivity;
import com.epson.documentscan.TestApp;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
        // One comma-separated device entry; its model DS-570W and address 0011223344AA are what
        // the tests assert later.
        System.setProperty("enac.devices", "DS-570W,0011223344AA,127.0.0.1,4");
        // With the network provider on, location services count as enabled.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void grantLocation() {
        // Granting the permission before the search lets it start without the detour that
        // locationPermission walks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The screen the activity started next, created as the host creates it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = TestApp.nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the intent after TestApp.marshalled rather than from the same object.
        return Robolectric.buildActivity(type, TestApp.marshalled(intent)).setup().get();
    }

    /** From home: the scanner setup of the product at the list position. */
    private SetupScannerActivity setupProduct(int position) {
        SetupSelectProductActivity products = TestApp.openFromHome(R.string.home_menu_setup, SetupSelectProductActivity.class).get();
        ListView list = products.findViewById(R.id.lv_setup_product);
        // Clicking the product row starts that product's setup screen.
        shadowOf(list).performItemClick(position);
        return next(products, SetupScannerActivity.class);
    }

    /** Waits for the stand-in scanner in the scanner list and selects it. */
    private static void selectScanner(SetupSelectScnBaseActivity select) {
        ListView list = select.findViewById(R.id.lv_setup_scnlist);
        // The scanner list fills in the background, so this waits for its first row before
        // clicking it.
        TestApp.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        TestApp.idle(100);
    }

    /** The setup's last step: the completion message, whose OK returns home. */
    private static void complete(Activity last) {
        // The latest dialog of any kind, cast to AlertDialog.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(last.getString(R.string.setup_mes_complete), String.valueOf(shadowOf(done).getMessage()));
        // Clicks the dialog's own button rather than going through TestApp.answer.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        Intent home = TestApp.nextStarted(last);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings home back and clears the setup screens above it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The Wi-Fi setup of the scanner in the product list's third row, at its router question. */
    private WiFiSetupRooterActivity wifiSetup() {
        SetupScannerActivity setup = setupProduct(2);
        setup.findViewById(R.id.linearLayoutWiFiSetup).performClick();
        return next(setup, WiFiSetupRooterActivity.class);
    }

    /** The WPS path for the scanner in the list's third row, up to the search of its screen for the phone. */
    private WiFiSetupSdActivity wpsSetupSearch() {
        WiFiSetupRooterActivity router = wifiSetup();
        // The WPS option, then Next on the scanner's WPS screen.
        router.findViewById(R.id.linearLayoutRooterWps).performClick();
        WiFiSetupScnWpsActivity wps = next(router, WiFiSetupScnWpsActivity.class);
        shadowOf(wps).clickMenuItem(R.id.actionbar_menuid_setup_next);
        WiFiSetupSdActivity phone = next(wps, WiFiSetupSdActivity.class);
        // The search menu makes the phone screen start its next screen, which callers then take.
        shadowOf(phone).clickMenuItem(R.id.actionbar_menuid_wifi_scanner_search);
        return phone;
    }

    /** The WPS path ends with the scanner registered on the current Wi-Fi. */
    @Test
    public void wifiSetupWithWps() {
        grantLocation();
        WiFiSetupSdActivity phone = wpsSetupSearch();
        // With location granted, the search goes straight on to the scanner list.
        WiFiSetupSelectScnActivity select = next(phone, WiFiSetupSelectScnActivity.class);
        selectScanner(select);
        complete(select);

        ScannerInfo scanner = RegistedScannerList.getCurrentScanner(mContext);
        // The registered scanner carries the model name and the network TestApp.WIFI.
        assertEquals("DS-570W", scanner.getScannerReplyName());
        assertEquals(TestApp.WIFI, scanner.getSSID());
    }

    /** The manual path gives the scanner the network typed in, and refuses an empty one. */
    @Test
    public void wifiSetupByHand() throws Exception {
        grantLocation();
        // enac.record names a file in the cache, from which the test reads back what was sent to
        // the scanner.
        File record = new File(mContext.getCacheDir(), "enac-record.txt");
        System.setProperty("enac.record", record.getPath());
        WiFiSetupRooterActivity router = wifiSetup();
        router.findViewById(R.id.linearLayoutRooterManual).performClick();
        WiFiSetupScnManualActivity scanner = next(router, WiFiSetupScnManualActivity.class);
        shadowOf(scanner).clickMenuItem(R.id.actionbar_menuid_setup_next);
        WiFiSetupSdManualActivity phone = next(scanner, WiFiSetupSdManualActivity.class);
        shadowOf(phone).clickMenuItem(R.id.actionbar_menuid_wifi_man_scanner_search);
        WiFiSetupSelectScnManualActivity select = next(phone, WiFiSetupSelectScnManualActivity.class);
        selectScanner(select);
        WiFiSetupNetworkActivity network = next(select, WiFiSetupNetworkActivity.class);
        EditText ssid = network.findViewById(R.id.et_ssid);
        // The network field starts filled with the phone's current network.
        assertEquals(TestApp.WIFI, ssid.getText().toString());

        ssid.setText("");
        // An empty network name is refused with its own message.
        shadowOf(network).clickMenuItem(R.id.actionbar_menuid_ok);
        assertEquals(network.getString(R.string.setup_mes_no_ssid),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ssid.setText("HomeNet");
        // A name without a password gets the password message.
        shadowOf(network).clickMenuItem(R.id.actionbar_menuid_ok);
        assertEquals(network.getString(R.string.setup_mes_no_password),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        TestApp.idle(300); // the scanner's detail info arrives
        ((EditText) network.findViewById(R.id.et_password)).setText("secret123");
        shadowOf(network).clickMenuItem(R.id.actionbar_menuid_ok);
        // OK only moves on once the settings are sent, so this waits until a next screen has been
        // started.
        TestApp.waitFor(() -> shadowOf(network).peekNextStartedActivity() != null);
        // The record holds the address, the typed network name and the password, separated by
        // tabs.
        assertEquals("0011223344AA\tHomeNet\tsecret123", new String(Files.readAllBytes(record.toPath())).trim());

        WiFiSetupScnRebootActivity reboot = next(network, WiFiSetupScnRebootActivity.class);
        // After the reboot screen the phone rejoins and searches again before the final scanner
        // list.
        shadowOf(reboot).clickMenuItem(R.id.actionbar_menuid_setup_next);
        WiFiSetupSdManual2Activity rejoin = next(reboot, WiFiSetupSdManual2Activity.class);
        shadowOf(rejoin).clickMenuItem(R.id.actionbar_menuid_wifi_scanner_search);
        WiFiSetupSelectScnActivity last = next(rejoin, WiFiSetupSelectScnActivity.class);
        selectScanner(last);
        complete(last);
    }

    /** The direct connection registers the scanner as a Wi-Fi Direct one. */
    @Test
    public void directSetup() {
        grantLocation();
        // Connects the phone to a network whose name begins with DIRECT- before the setup starts.
        TestApp.connectWifi("DIRECT-AB-DS-570W");
        SetupScannerActivity setup = setupProduct(2);
        setup.findViewById(R.id.linearLayoutDirectSetup).performClick();
        DirectSetupScnActivity scanner = next(setup, DirectSetupScnActivity.class);
        shadowOf(scanner).clickMenuItem(R.id.actionbar_menuid_setup_next);
        DirectSetupSdActivity phone = next(scanner, DirectSetupSdActivity.class);
        shadowOf(phone).clickMenuItem(R.id.actionbar_menuid_direct_scanner_search);
        DirectSetupSelectScnActivity select = next(phone, DirectSetupSelectScnActivity.class);
        selectScanner(select);
        complete(select);
        // The current scanner is flagged as Wi-Fi Direct.
        assertTrue(RegistedScannerList.getCurrentScanner(mContext).getWifiDirect());
    }

    /** Without the location permission the user is asked for it, and the search goes on once granted. */
    @Test
    public void locationPermission() {
        // Without grantLocation the search takes the permission detour.
        WiFiSetupSdActivity phone = wpsSetupSearch();

        // The phone screen starts a location check for result under REQUEST_LOCATION_SETTINGS.
        ShadowActivity.IntentForResult check = TestApp.nextStartedForResult(phone);
        assertEquals(CommonDefine.REQUEST_LOCATION_SETTINGS, check.requestCode);
        SetupScannerSearchActivity search = Robolectric.buildActivity(SetupScannerSearchActivity.class, check.intent).setup().get();
        // Accepting the search screen's prompt makes it ask for the permission.
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult ask = TestApp.nextStartedForResult(search);
        RequestPermissionsActivity request = Robolectric.buildActivity(RequestPermissionsActivity.class, ask.intent).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(request).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // The request screen's result code is passed back to the search screen, which then
        // finishes with RESULT_OK.
        shadowOf(search).receiveResult(ask.intent, shadowOf(request).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Once the check returns OK, the phone screen goes on to the scanner list.
        shadowOf(phone).receiveResult(check.intent, Activity.RESULT_OK, null);
        next(phone, WiFiSetupSelectScnActivity.class);
    }
}
