package com.epson.documentscan;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.common.MyLicenseInfo;
import com.epson.documentscan.common.MyUserSurveyInfo;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.folderview.DocumentIndexActivity;
import com.epson.documentscan.folderview.SaveLocationActivity;
import com.epson.documentscan.logger.GADeclaration.DocScanScreenID;
import com.epson.documentscan.logger.GAEventScreenName;
import com.epson.documentscan.setup.SetupSelectProductActivity;
import com.epson.documentscan.util.NfcUtils;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;

/**
 * Home screen: the app's menu. On a first start, or when the licence or the privacy statement
 * changed since the user agreed, the agreement is asked for before the menu is used, then the
 * usage-data invitation until it is answered. A touch on a
 * scanner's NFC tag selects or connects that scanner and opens the scan screen.
 */
public class HomeActivity extends BaseActivity implements ConnectSsidDialogFragment.DialogCallback {

    private static final String TAG_NFC_DIALOG = "nfc_dialog";
    private static final int REQUEST_CODE_USER_SURVEY = 2;

    private AppMenuItem[] mMenuItems;
    private HomeNfcSdk29ViewModel mNfcViewModel;
    /** A first launch at this start: the screen event names it Home_First once. */
    private boolean mFirstLaunch;
    /** The agreement or the invitation covers Home until its answer comes back. */
    private boolean mAsking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mMenuItems = new AppMenuItem[]{
                new AppMenuItem(R.drawable.home_scan, R.string.home_menu_scan),
                new AppMenuItem(R.drawable.home_documents, R.string.home_menu_documents),
                new AppMenuItem(R.drawable.home_select_scanner, R.string.home_menu_select_scanner),
                new AppMenuItem(R.drawable.home_scanner_name, R.string.home_menu_scanner_name),
                new AppMenuItem(R.drawable.home_setup, R.string.home_menu_setup),
                new AppMenuItem(R.drawable.home_paper, R.string.home_menu_paper),
                new AppMenuItem(R.drawable.home_maintenance, R.string.home_menu_maintenance),
                new AppMenuItem(R.drawable.home_information, R.string.home_menu_information),
        };
        ListView menuList = findViewById(R.id.home_menu_list);
        menuList.setAdapter(new MenuArrayAdapter(this, R.layout.home_menulist_row, R.id.icon_image, mMenuItems));
        menuList.setOnItemClickListener((parent, view, position, id) -> onMenuSelected(mMenuItems[position]));

        mNfcViewModel = new ViewModelProvider(this, new HomeNfcSdk29ViewModel.LocalFactory(getApplication()))
                .get(HomeNfcSdk29ViewModel.class);
        mNfcViewModel.getConnectDialogState().observe(this, this::onNfcUiStateRequest);

        if (savedInstanceState == null) {
            mFirstLaunch = MyLicenseInfo.getInstance().isFirstLaunch(this);
            mAsking = askLicenseAgreement();
            if (!mAsking) {
                onLicenseAgreed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen event is sent, with consent, when Home itself is shown to a user who has agreed.
        if (!mAsking && MyLicenseInfo.getInstance().getLicenseAgreement(this) == 3) {
            new GAEventScreenName(mFirstLaunch ? DocScanScreenID.Home_First : DocScanScreenID.Home).record();
            mFirstLaunch = false;
        }
    }

    /** With the licence agreed: the usage-data invitation unless answered, then the launch intent. */
    private void onLicenseAgreed() {
        MyUserSurveyInfo surveyInfo = new MyUserSurveyInfo();
        mAsking = surveyInfo.getResponseStatus(this) != 2;
        if (mAsking) {
            startActivityForResult(UserSurveyInvitationActivity.getStartIntent(this, surveyInfo,
                    MyLicenseInfo.getInstance()), REQUEST_CODE_USER_SURVEY);
        } else {
            onNfcIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNfcIntent(intent);
    }

    /** A touch on a scanner's NFC tag: a tag without the scanner's records is ignored. */
    private void onNfcIntent(Intent intent) {
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return;
        }
        NfcUtils.EpsonNfcConnectInfo connectInfo = NfcUtils.parseNECTag(intent);
        if (connectInfo != null) {
            EpApp.getInstance().setConnectInfo(connectInfo);
            mNfcViewModel.onNfcTouch(connectInfo);
        }
    }

    /** Shows what the NFC connection asks for. */
    private void onNfcUiStateRequest(HomeActivityUiStateRequest request) {
        Fragment connect = getSupportFragmentManager().findFragmentByTag(TAG_NFC_DIALOG);
        if (connect instanceof DialogFragment) {
            ((DialogFragment) connect).dismissAllowingStateLoss();
        }
        android.app.Fragment progress = getFragmentManager().findFragmentByTag(TAG_NFC_DIALOG);
        if (progress instanceof android.app.DialogFragment) {
            ((android.app.DialogFragment) progress).dismissAllowingStateLoss();
        }
        switch (request.requestState) {
            case SHOW_WIFI_CHANGE_DIALOG:
                ConnectSsidDialogFragment.newInstance(request.connectSsid)
                        .show(getSupportFragmentManager(), TAG_NFC_DIALOG);
                break;
            case WAIT_WIFI_CONNECT_CHANGE:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case SHOW_PROGRESS:
                LocalProgressDialogFragment.newInstance(null, getString(R.string.scanner_wifi_serching_scanner))
                        .show(getFragmentManager(), TAG_NFC_DIALOG);
                break;
            case START_SCAN_SETTING:
                startActivity(SaveLocationActivity.getStartIntent(this, ScanActivity.class));
                mNfcViewModel.onScanActivityStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogCallback(boolean isOk) {
        mNfcViewModel.answerConnectDialog(isOk);
    }

    private void onMenuSelected(AppMenuItem item) {
        ScannerInfo currentScanner = RegistedScannerList.getCurrentScanner(this);
        switch (item.getTextId()) {
            case R.string.home_menu_scan:
                startActivity(SaveLocationActivity.getStartIntent(this, ScanActivity.class));
                break;
            case R.string.home_menu_documents:
                startActivity(SaveLocationActivity.getStartIntent(this, DocumentIndexActivity.class));
                break;
            case R.string.home_menu_scanner_name:
                if (currentScanner != null) {
                    startActivity(new Intent(this, ScannerEditActivity.class)
                            .putExtra(CommonDefine.SCANNER_DISPLAY_NAME, currentScanner.getName())
                            .putExtra(CommonDefine.SCANNER_PRODUCT_NAME, currentScanner.getScannerReplyName())
                            .putExtra(CommonDefine.SCANNER_MACADDRESS, currentScanner.getMacAddress().getString(":")));
                    break;
                }
                // With no scanner selected yet, the user selects one first.
            case R.string.home_menu_select_scanner:
                startActivity(new Intent(this, ScannerSearchActivity.class));
                break;
            case R.string.home_menu_paper:
                startActivity(new Intent(this, HowtoSetPaperActivity.class));
                break;
            case R.string.home_menu_maintenance:
                startActivity(new Intent(this, MaintenanceActivity.class));
                break;
            case R.string.home_menu_information:
                startActivity(new Intent(this, InformationActivity.class));
                break;
            case R.string.home_menu_setup:
                startActivity(new Intent(this, SetupSelectProductActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsking = false;
        if (requestCode == CommonDefine.REQUEST_CODE_LICENSE_CHECK) {
            if (storeLicenseAgreement(resultCode)) {
                onLicenseAgreed();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_USER_SURVEY) {
            onNfcIntent(getIntent());
        }
    }
}
