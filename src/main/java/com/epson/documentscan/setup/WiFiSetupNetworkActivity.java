/*
 * Fourth step of Wi-Fi setup: it collects the network SSID and password for the Device passed in
 * the intent and sends them to it. onCreate prefills the SSID and requests the device's detail
 * info. When that info arrives as message 2, it records whether an admin password is required.
 * Next checks the inputs, asks for the admin password when needed, then setInfo sends the settings
 * and arms a 30-second timeout. Whichever of the result and the timeout reaches mHandler first
 * decides the outcome: success opens the reboot screen, result code 7 offers a retry, and anything
 * else shows an error.
 */
package com.epson.documentscan.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.DetailInfoAdapter;
import com.epson.documentscan.util.DialogUtils;
import com.epson.enaclib.Device;

public class WiFiSetupNetworkActivity extends SetupDialogBaseActivity
{
    final Activity activity = this;

    Device device;				//handles between setup activity
    DetailInfoAdapter mDetailInfoAdapter;

    /**
     * Set when the detail info arrives. setWifiInfo will not send the settings until it is true.
     */
    boolean isDetailInfo = false;
    boolean isNeedPassword = false;
    /**
     * Makes messages 3 to 6 act only once per attempt, so whichever of the result and the timeout
     * arrives second is ignored. setInfo resets it.
     */
    boolean isReceivedMsg = false;

    String ssid="";
    String ssidPassword="";
    String adminPassword="";

    static final int ADMIN_PWD_LENGTH_MIN = 1;
    static final int ADMIN_PWD_LENGTH_MAX = 20;

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                // The detail info has arrived from doGetDetailInfo. Reads from the device field
                // whether an admin password must be supplied.
                case 2:
                    isDetailInfo = true;
                    isNeedPassword = device.getDetailInfo().isNeedAdminPassword();
                    break;
                // Result code 0: the settings were accepted, so move to the reboot step.
                case 3:
                    if (!isReceivedMsg) {
                        showNextPage();
                        isReceivedMsg = true;
                    }
                    break;
                // Result code 7: the error dialog offers a retry that runs onNextClicked again.
                case 4:
                    if (!isReceivedMsg) {
                        showErrorMessageDialog(true);
                        isReceivedMsg = true;
                    }
                    break;
                // 5 stands for any other result code, and 6 for the timeout from setInfo. Both
                // close the loading dialog and show an error without a retry.
                case 5:
                case 6:
                    if (!isReceivedMsg) {
                        dismissLoadingDialog();
                        showErrorMessageDialog(false);
                        isReceivedMsg = true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    //=====================================================================================
    //Override Methods
    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_setup_network);
        setTitle(getString(R.string.wifi_setup) + " 4/7");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String ssid = getIntent().getStringExtra(CommonDefine.SETUP_CURRENT_SSID);
        EditText et_ssid = findViewById(R.id.et_ssid);
        // An SSID starting with "DIRECT-" is not prefilled, so the field stays empty for the user
        // to fill in.
        if (!ssid.startsWith("DIRECT-")) {
            et_ssid.setText(ssid, null);
        }

        device = (Device)getIntent().getSerializableExtra(CommonDefine.SETUP_CURRENT_DEVICE);

        mDetailInfoAdapter = new DetailInfoAdapter(device);
        // The result is posted to mHandler as message 2 so the flags are set on the handler's
        // thread.
        mDetailInfoAdapter.doGetDetailInfo(device -> {
            Message msg = Message.obtain(mHandler, 2, device);
            mHandler.sendMessage(msg);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_ok:
                onNextClicked();
                break;
            case android.R.id.home:
                super.showDialog(1, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //=====================================================================================
    //Internal functions(settings)
    //=====================================================================================
    public void onNextClicked()
    {
        EditText et_ssid = findViewById(R.id.et_ssid);
        ssid = et_ssid.getText().toString();
        // The base class shows dialog 4 for an empty SSID and dialog 5 for an empty password. In
        // both cases nothing is sent.
        if(ssid.isEmpty()) {
            showDialog(4, null);
            return;
        }

        EditText et_password = findViewById(R.id.et_password);
        ssidPassword = et_password.getText().toString();
        if(ssidPassword.isEmpty()) {
            showDialog(5, null);
            return;
        }

        // When no admin password is required, an empty string is sent in its place.
        if(isNeedPassword)
            showAdminPasswordDialog();
        else {
            adminPassword = "";
            setWifiInfo();
        }
    }

    public void showNextPage()
    {
        isDetailInfo = false;
        // Defaults to 1 when the extra is missing. It is forwarded to the reboot screen.
        int productType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        Intent intent = new Intent(this, com.epson.documentscan.setup.WiFiSetupScnRebootActivity.class);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, productType);
        startActivity(intent);
    }

    public void setInfo(String ssid, String password)
    {
        // Removes any timeout left from an earlier attempt so it cannot end this one early.
        // Clearing isReceivedMsg lets this attempt's first message take effect.
        mHandler.removeMessages(6);
        isReceivedMsg = false;

        mDetailInfoAdapter.doSetDetailInfo((device, result) -> {
            // Maps the result code to a message number: 0 becomes 3, 7 becomes 4, and any other
            // code, for example 2, becomes 5.
            int what;
            int resultCode = result.getCode();
            if (resultCode == 0)
                what = 3;
            else if (resultCode == 7)
                what = 4;
            else
                what = 5;

            Message msg = Message.obtain(mHandler, what, device);
            mHandler.sendMessage(msg);

            dismissLoadingDialog();
        }, ssid, password, adminPassword);

        // timeout if no result arrives
        Message msg = Message.obtain(mHandler, 6, device);
        // If the result comes first, this message still fires later, but isReceivedMsg makes it do
        // nothing.
        mHandler.sendMessageDelayed(msg, 30000L);
    }

    //=====================================================================================
    //Internal functions(Dialogs)
    //=====================================================================================

    private void setWifiInfo() {
        // The base class shows dialog 8 when the detail info has not arrived yet, and nothing is
        // sent.
        if(isDetailInfo) {
            showLoadingDialog();
            setInfo(ssid, ssidPassword);
        }
        else {
            showDialog(8, null);
        }
    }

    private void showAdminPasswordDialog()
    {
        DialogUtils.onClickPasswordDialogButtonListener listener =
                new DialogUtils.onClickPasswordDialogButtonListener()
                {
                    @Override
                    public void onClickPositive(String password)
                    {
                        adminPassword = password;
                        setWifiInfo();
                    }

                    @Override
                    public void onClickNegative()
                    {
                        // Cancelling leaves the screen unchanged and sends nothing.
                        return;
                    }
                };

        String message = getString(R.string.dialog_input_password_message);

        // The dialog accepts a password of 1 to 20 characters, set by the two constants.
        DialogUtils.showInputPasswordDialog(activity, "", message, ADMIN_PWD_LENGTH_MIN, ADMIN_PWD_LENGTH_MAX, listener);
    }

    private void showErrorMessageDialog(boolean isNeedRetry)
    {
        DialogUtils.onClickMessageDialogButtonListener listener =
                () -> {
                    // A retry checks the fields again and resends using their current values.
                    if (isNeedRetry) {
                        onNextClicked();
                    }
                };
        String title = getString(R.string.dialog_connection_failed_title);
        String message = getString(R.string.dialog_connection_failed);

        DialogUtils.showMessageDialog(activity, title, message, listener);
    }

    private void showLoadingDialog()
    {
        DialogUtils.showLoadingDialog(activity);
    }

    private void dismissLoadingDialog()
    {
        DialogUtils.dismissLoadingDialog();
    }
}
