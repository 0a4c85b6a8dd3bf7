/*
 * Shows scanned pages as a thumbnail list beside a swipeable preview, and lets the user scan more
 * pages, reorder, rotate or delete them, and save the result. onCreate picks one of two modes:
 * when a ScanDataInfo extra arrives it only loads existing pages for editing; otherwise it starts
 * a scan session that launches ScanProgressActivity, then uses EscanI2Lib on a worker thread to
 * wait for the scanner's own start request. Worker threads, AsyncTasks and dialog buttons post
 * message codes to mMessageHandler, and its main-thread switch runs each next step, including
 * three exit sequences (PRE, EXEC, POST, FINISH) that stop the wait, restore the phone's earlier
 * Wi-Fi network and wait for that before opening the next screen. Every page edit is applied by
 * the same index both to the on-screen list in ScanResultCellDataManagement and to the
 * SavedFilesJob that writes the files, so the two stay in step.
 */
package com.epson.documentscan;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.SaveUriRepository;
import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.dataaccess.SavedFilesManager;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.device.GetIpAddressTask;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.folderview.DocumentIndexActivity;
import com.epson.documentscan.logger.GAEventScan;
import com.epson.documentscan.scan.ScanResultCellData;
import com.epson.documentscan.scan.ScanResultCellDataAdapter;
import com.epson.documentscan.scan.ScannedPageImageView;
import com.epson.documentscan.util.BitmapCache;
import com.epson.documentscan.util.ScanFileViewPager;
import com.epson.documentscan.util.WiFiSettings;
import com.epson.documentscan.util.WifiHelper;
import com.epson.lib.escani2.EscanI2Lib;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

public class ScanResultActivity extends BaseActivity {

    /**
     * 操作状態
     */
    static public final int MENU_TYPE_HIDE		 = 0;
    static public final int MENU_TYPE_SCANNING = 1;
    static public final int MENU_TYPE_EDIT  	= 2;
    /**
     * Static so the static nested ScanResultCellDataManagement can read it from its tap callback.
     * onCreate sets it in both branches, and onCreateOptionsMenu inflates the menu that matches
     * it, so each later change is followed by invalidateOptionsMenu.
     */
    static public int mMenuType = MENU_TYPE_SCANNING;

    /**
     * Intent extra read in onCreate into mIntentShareMode; the value 1 makes save, cancel and the
     * saved-files step end this activity with a result for the caller instead of opening another
     * screen.
     */
    public static final String PARAM_EXTERNAL_INTENT_SHARE_MODED = "INTENT_SHARE_MODE";
    public static final String PARAM_EXTERNAL_INTENT_EDIT_MODE_CURRENT_PAGE = "INTENT_EDIT_MODE_CURRENT_PAGE";
    public static final String PARAM_EXTERNAL_INTENT_EDIT_MODE_DATA_INFO = "INTENT_EDIT_MODE_DATA_INFO";
    public static final String PARAM_EXTERNAL_INTENT_EDIT_MODE_FULL_PATH = "INTENT_EDIT_MODE_FULL_PATH";
    public static final String PARAM_EXTERNAL_INTENT_EDIT_MODE_PDF_DATA = "INTENT_EDIT_MODE_PDF_DATA";
    /**
     * Defaults to 0. Only the value 1 selects the share behaviour, while startJob receives true
     * only for 0, so any other value gets neither.
     */
    private int mIntentShareMode;
    /**
     * Set only when a save reports 0; in share mode BackHomeFinish returns RESULT_OK with the file
     * list only if this is true, otherwise RESULT_CANCELED.
     */
    private boolean mSaveSuccessful;
    /**
     * Paths of the copies made in share mode, returned under "FILE_NAME". If the copy fails, the
     * save task deletes every listed file and sets this to null, so no partial set is handed back.
     */
    private ArrayList<String> mExternalIntentShareModeSaveFile;

    /**
     * ScanResultCellData管理
     */
    ScanResultCellDataManagement mCellDataManagement = null;

    /**
     * ActivityFinished状態セット
     */
    private void PreFinish(boolean wifiRestore){
        // Stops the push-scan wait first, so the EscanI2Lib thread has ended before any network
        // change; wifiRestore is false only on the way back to ScanActivity, which keeps the
        // scanner's network for the next scan.
        ScannerDisconnect();
        if(wifiRestore){
            RestorationWifiNetwork();
        }
    }


    /**
     * 操作
     */
    private MenuItem mMenuItemScanResultComplete   = null;
    /**
     * These stay null until onCreateOptionsMenu inflates the menu that owns them and are set back
     * to null in the hidden mode, so every use checks for null; items of the other menu also stay
     * null.
     */
    private MenuItem mMenuItemScanResultContinue   = null;
    private MenuItem mMenuItemScanResultSave	  		= null;
    private MenuItem mMenuItemScanResultRotate 		= null;
    private MenuItem mMenuItemScanResultUp    			= null;
    private MenuItem mMenuItemScanResultDown			= null;
    private MenuItem mMenuItemScanResultDelete 		= null;
    private MenuItem mMenuItemScanResultRotateall 	= null;
    private MenuItem mMenuItemScanResultReverse		= null;

    /**
     * ScannerIpアドレス
     */
    private String mScannerIpAddress = "";
    /**
     * The network the phone was on before switching to the scanner; the restoration thread reads
     * it, hence volatile. Empty means there is nothing to return to, and WakeupWifiNetwork then
     * turns Wi-Fi on.
     */
    private volatile String mCurrentSsid = "";
    /**
     * Network the scanner is reached on; GetRestoreSSID compares it with mCurrentSsid to decide
     * whether leaving must switch the phone back.
     */
    private String mScannerSsid = "";

    /**
     * スキャン設定
     */
    private ScanParameter mScanParameter;

    /**
     * EscanI2Lib
     */
    private EscanI2Lib  mEscanI2Lib = null;

    /**
     * EscanI2PushScanWait
     */
    private Thread  mThreadScannerPushWait = null;

    /**
     * EscanI2PushScanWait
     */
    private volatile int mEscanI2LibResult = 0;


    /**
     * EscanI2PushScanEnable
     */
    private boolean mEscanI2LibEnableFlag = false;

    /**
     * Wifi 接続スレッド
     */
    private Thread mThreadChangeWifiNetwork = null;

    /**
     * Wifi 復元スレッド
     */
    private Thread mThreadRestorationWifiNetwork = null;

    /**
     * Progress
     */
    private ProgressDialog mConnectProgress = null;

    /**
     * WiFi SETTINGS
     */
    private WiFiSettings mWiFiSettings = null;

    /**
     * WiFi ON 状態変更
     */
    private boolean mWakeupWifiNetwork = false;

    /**
     * WiFi ON スレッド
     */
    private Thread mThreadEnableWifiNetwork = null;

    /**
     * IP取得タスクキャンセル
     */
    private boolean mGetIpAddressTaskCancel = false;

    /**
     * IP取得タスク
     */
    private GetIpAddressTask mGetIpAddressTask = null;

    /**
     * Wifi切り替え後のRetry
     */
    private int mGetIpAddressChangeWifiRetryCount = 0;
    /**
     * IP取得リトライ回数
     */
    private volatile int mGetIpAddressRetryCount = 0;

    /**
     * IP取得WIFIダイレクトフラグ
     */
    private boolean mScannerWifiDirect = false;

    /**
     * MessageBox positiveした時の動作を保持
     */
    private int mMessagePositiveAction = 0;
    /**
     * The button listeners in MessageBox read these fields when clicked instead of capturing
     * values, so the codes sent are always those of the most recent MessageBox call.
     */
    private int mMessageNegativeAction = 0;

    /**
     * Passing this as an action leaves that button without a listener, so the button only closes
     * the dialog.
     */
    private static final int MESSAGE_NO_ACTION = -1;
    /**
     * Passing this as the title makes MessageBox show no title.
     */
    private static final int MESSAGE_NO_TITLE = -1;

    /**
     * Set only in the scanning branch of onCreate; in the ScanDataInfo branch it stays null, so
     * the edit handlers return at once and onSaveClicked falls back to BackHomeCkeck.
     */
    SavedFilesJob job = null;

    /**
     * Last dialog created by MessageBox, kept so a scanner start request and onDestroy can dismiss
     * it.
     */
    private AlertDialog mMessageDialog = null;

    /**
     * Starts undefined, so the first real orientation reported differs and refreshes the preview
     * pages.
     */
    int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Set by onStop when a scan session with a known scanner address goes to the background;
     * onRestart clears it and reconnects.
     */
    private boolean mBackground = false;

    /**
     * True while this activity itself has opened another one, so the onStop that follows is not
     * taken as the user leaving; onActivityResult clears it again.
     */
    private boolean mCallIntent = false;

    /**
     * With the value false the library wait is enabled, onCreate starts a real scan and the image
     * cache uses the large memory class.
     */
    private boolean DEBUG_MODE = false;

    private LinearLayout mScanRresultThumbnail = null;
    private View mscanRresultSeparator = null;
    /**
     * Toggled by message 1001 between the normal layout and a full-screen preview without action
     * bar or thumbnails.
     */
    private boolean mLargeViewMode = false;
    private ScanDataInfo mScanDataInfo = null;
    private ActionBar mActionBar;

    /**
     * Sent as "scan_count" and post-incremented by ExecuteScan; onActivityResult takes one back
     * for results other than OK and CANCELED. For example the first scan sends 0 and leaves 1; if
     * it ends with such a result the counter returns to 0 and the next scan sends 0 again.
     */
    private int mChackStatusCounter = 0;


    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        ActionBar ab = getActionBar();
        mActionBar = ab;
        ab.setDisplayHomeAsUpEnabled(true);//actionBar

        mScanRresultThumbnail = findViewById(R.id.scan_result_thumbnail);
        mscanRresultSeparator = findViewById(R.id.scan_result_separator);

        //画面サイズ取得
        Display display = getWindowManager().getDefaultDisplay();
        // The screen size sets the width of the thumbnail list and the preview size, both taken
        // from the shorter side.
        Point size = new Point();
        display.getSize(size);

        Intent intent = getIntent();

        // The presence of this extra selects the mode: an existing document opened for editing,
        // or, when absent, a new scan session. getExtras() must not be null here.
        mScanDataInfo = (ScanDataInfo)intent.getExtras().getSerializable("INTENT_PARAM_SCAN_DATA_INFO");
        if(mScanDataInfo != null) {
            // Kept as mEditModPosition, so when the thumbnails finish this page is selected
            // instead of the last one and the finish message does not arm the scanner wait.
            int editModePosition = intent.getIntExtra("INTENT_PARAM_CURRENT_PAGE_NO", 0);
            //NoScan
            mMenuType = MENU_TYPE_EDIT;
            setTitle(mScanDataInfo.getTitle());

            // No folder is given because this mode loads pages from the ScanDataInfo and never
            // lists a directory.
            mCellDataManagement = new ScanResultCellDataManagement(this,"",size.x,size.y);
            mCellDataManagement.SetListView((ListView)findViewById(R.id.scan_result_thumbnail_list));
            // The list and preview must be wired before UpdateList, because the thumbnail task
            // posts its cells into the handler and adapters installed here.
            mCellDataManagement.SetPreview((ScanFileViewPager)findViewById(R.id.scan_result_preview_image),(TextView)findViewById(R.id.scan_result_preview_pageno),mMessageHandler,GetImageCache());

            mCellDataManagement.UpdateList(editModePosition, mScanDataInfo);
        }else{
            mMenuType = MENU_TYPE_SCANNING;
            mSaveSuccessful = false;
            mWiFiSettings = new WiFiSettings(this);

            // The progress dialog exists only in scan sessions; onRestart, the exit sequences and
            // MESSAGE_SCANNER_PUSHSCAN_BUTTON all use it.
            mConnectProgress = new ProgressDialog(this);
            mConnectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectProgress.setCancelable(false);
            mConnectProgress.setMessage(getString(R.string.scanner_wifi_disconnecting));

            //Flagセット
            if(!DEBUG_MODE) {
                mEscanI2LibEnableFlag = true;
            }else{
                mEscanI2LibEnableFlag = false;
            }
            //EscanI2Lib
            mEscanI2Lib = null;
            mEscanI2LibResult = 0;
            mThreadScannerPushWait = null;

            // A scan session needs these extras; mScanParameter is dereferenced just below, and
            // the network values feed the Wi-Fi switching and restoring steps.
            mScanParameter = (ScanParameter)getIntent().getParcelableExtra("SCAN_ScanParameter");
            mScannerIpAddress = getIntent().getStringExtra("SCAN_ScanIpAddress");
            mCurrentSsid = getIntent().getStringExtra("SCAN_ScanCurrentSsid");
            mScannerSsid = getIntent().getStringExtra("SCAN_ScanScannerSsid");
            mWakeupWifiNetwork = getIntent().getBooleanExtra("SCAN_WifiWakeup",false);
            mIntentShareMode = getIntent().getIntExtra(PARAM_EXTERNAL_INTENT_SHARE_MODED,0);

            // The job collects the scanned files; it is set up before ExecuteScan so
            // onActivityResult can list what the scan produced. Its last argument is true only
            // when not in share mode.
            job = SavedFilesJob.getInstance();
            job.savedFilesManager = SavedFilesManager.sharedInstance(this);
            job.startJob(this,
                    mScanParameter.mScanFilesave.mSaveFormat,
                    mScanParameter.mScanFilesave.mFileName, 1, mScanParameter.mScanFilesave.mSaveFolder,
                    mScanParameter.mScanSettings.mImageType, (mIntentShareMode == 0));

            // The save folder given here is the directory DEBUG_UpdateList lists.
            mCellDataManagement = new ScanResultCellDataManagement(this,mScanParameter.mScanFilesave.mSaveFolder,size.x,size.y);
            mCellDataManagement.SetListView((ListView)findViewById(R.id.scan_result_thumbnail_list));
            mCellDataManagement.SetPreview((ScanFileViewPager)findViewById(R.id.scan_result_preview_image),(TextView)findViewById(R.id.scan_result_preview_pageno),mMessageHandler,GetImageCache());

            if(!DEBUG_MODE) {
                // ScanProgressActivity runs as a child for result; the session continues in
                // onActivityResult.
                ExecuteScan();
            }else{
                mCellDataManagement.DEBUG_UpdateList();
            }
        }

    }

    /**
     * onRestart
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Only a scan session stopped by onStop reaches this. With a known address and a network
        // to restore, a null address is posted with the retry count already at
        // WIFI_IPGET_RETRY_COUNT, so ScannerConnectCheck skips its address lookups and goes
        // straight to switching Wi-Fi back to the scanner. With a known address and no switch
        // needed it just re-arms the wait; with no address it runs the full connect.
        if(mBackground){
            mBackground = false;

            mConnectProgress.setMessage(getString(R.string.scanner_wifi_serching_scanner));
            mConnectProgress.show();
            // Starts turning Wi-Fi on in the background when no current network is known;
            // ScannerConnect later waits for that thread before the address lookup.
            WakeupWifiNetwork();

            if(mScannerIpAddress != null && mScannerIpAddress.length() > 0){
                if(GetRestoreSSID()) {
                    mGetIpAddressChangeWifiRetryCount = 0;
                    mGetIpAddressRetryCount = WIFI_IPGET_RETRY_COUNT;
                    mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MESSAGE_SCANNER_CONNECT_CHECK, null));
                }else{
                    mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_PUSHSCAN_WAIT,500);
                }
            }else{
                mGetIpAddressChangeWifiRetryCount = 0;
                mGetIpAddressRetryCount = 0;
                mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_CONNECT,500);

            }

        }

    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();

        if(!mCallIntent) {	//【BACKKEY】BACKKEY 押下(OTHER)
            if(mScannerIpAddress != null && mScannerIpAddress.length() > 0){
                // During a scan session with a known scanner address, leaving the app drops the
                // scanner and restores the phone's Wi-Fi; Continue stays disabled and Complete is
                // enabled only when pages exist, and mBackground lets onRestart undo all this.
                if(mMenuType == MENU_TYPE_SCANNING) {	//【BACKKEY】BACKKEY 押下(OTHER/SCANNING)
                    mBackground = true;
                    ScannerDisconnect();
                    MenuItemScanResultEnable(false,(GetScanCount() == 0)?false:true);
                    RestorationWifiNetwork();
                }
            }
        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {

        // The job is released first, then the dialogs are closed and the preview bitmaps evicted;
        // each reference is set to null after release.
        if(job != null){
            job.dealloc();
            job = null;
        }
        if(mMessageDialog != null) {
            if(mMessageDialog.isShowing()){
                mMessageDialog.dismiss();
            }
            mMessageDialog = null;
        }
        if(mConnectProgress != null) {
            if(mConnectProgress.isShowing()){
                mConnectProgress.dismiss();
            }
            mConnectProgress = null;
        }
        if(mCellDataManagement != null){
            mCellDataManagement.ReleasePreviewCache();
            mCellDataManagement = null;
        }
        super.onDestroy();
    }

    /**
     * onUserLeaveHint
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * onWindowFocusChanged
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * onConfigurationChanged
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Refreshing the pager adapter recreates every preview page, since getItemPosition returns
        // POSITION_NONE, so pages are laid out again for the new orientation.
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
            if(mCellDataManagement != null){
                mCellDataManagement.InvalidateViewPager();
            }
        }
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((EpApp)this.getApplication()).setClassName(getClass().getName());
        // Clearing this makes a later onStop count as the user leaving again.
        mCallIntent = false;

        // When new files appeared, a thumbnail task starts and its finish message re-arms the
        // scanner wait, so the method returns. In every other case the wait is re-armed here after
        // 500 ms.
        if(resultCode == RESULT_OK) {
            if(mCellDataManagement.UpdateList(job.listFiles()))
            {
                return;
            }
        }else if(resultCode != RESULT_CANCELED) {
            // Results other than OK and CANCELED take back the increment ExecuteScan made, but the
            // files collected so far are still loaded.
            mChackStatusCounter--;
            if(!mCellDataManagement.UpdateList(job.listFiles()))
            {
            }else{
                return;
            }
        }
        mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_PUSHSCAN_WAIT,500);
    }


    /**
     * onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {

        // The menu follows mMenuType; each branch stores its items so later code can enable and
        // disable them.
        switch(mMenuType) {
            case MENU_TYPE_SCANNING:
                getMenuInflater().inflate(R.menu.scan_result_scanning_menu, menu);

                mMenuItemScanResultComplete 	 = 	menu.findItem(R.id.actionbar_menuid_scanresult_complete);
                mMenuItemScanResultContinue	= 	menu.findItem(R.id.actionbar_menuid_scanresult_continue);

                // The scanning menu starts disabled; MESSAGE_SCANNER_PUSHSCAN_BUTTON enables it
                // once the scanner wait is ready or connecting has given up.
                if (!DEBUG_MODE) {
                    //操作ボタンDisable
                    MenuItemScanResultEnable(false, false);
                }
                return super.onCreateOptionsMenu(menu);

            case MENU_TYPE_EDIT:
                getMenuInflater().inflate(R.menu.scan_result_edit_menu, menu);

                mMenuItemScanResultSave 	 = 	menu.findItem(R.id.actionbar_menuid_scanresult_save);
                mMenuItemScanResultRotate	= 	menu.findItem(R.id.actionbar_menuid_scanresult_rotate);
                mMenuItemScanResultUp    	=  	menu.findItem(R.id.actionbar_menuid_scanresult_up);
                mMenuItemScanResultDown		= 	menu.findItem(R.id.actionbar_menuid_scanresult_down);
                mMenuItemScanResultDelete 	= 	menu.findItem(R.id.actionbar_menuid_scanresult_delete);
                mMenuItemScanResultRotateall= 	menu.findItem(R.id.actionbar_menuid_scanresult_rotateall);
                mMenuItemScanResultReverse	= 	menu.findItem(R.id.actionbar_menuid_scanresult_reverse);
                return super.onCreateOptionsMenu(menu);

            case MENU_TYPE_HIDE:
                // All item references are dropped so the null checks skip them, and returning
                // false shows no menu at all in the full-screen preview.
                mMenuItemScanResultComplete 	 = 	null;
                mMenuItemScanResultContinue	= 	null;
                mMenuItemScanResultSave 	 = 	null;
                mMenuItemScanResultRotate 	 =  null;
                mMenuItemScanResultUp 	 	 =  null;
                mMenuItemScanResultDown 	 =  null;
                mMenuItemScanResultDelete 	 =  null;
                mMenuItemScanResultRotateall = null;
                mMenuItemScanResultReverse 	 =  null;
                // メニューを非表示にする
                return false;

            default:
                return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow in the action bar goes through the same checks as the back key.
            case android.R.id.home:
                BackHomeCkeck();
                return true;
            case R.id.actionbar_menuid_scanresult_complete:
                onCompleteClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_continue:
                onContinueClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_save:
                onSaveClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_rotate:
                onRotateClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_up:
                onUpClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_down:
                onDownClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_delete:
                onDeleteClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_rotateall:
                onRotateAllClicked(null);
                return true;
            case R.id.actionbar_menuid_scanresult_reverse:
                onReverseClicked(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        BackHomeCkeck();
    }


    /**
     * Codes handled by mMessageHandler; they only need to be distinct from each other and from the
     * other MESSAGE_ codes below and the literal 1001 used for the full-screen toggle.
     */
    private static final int MESSAGE_UPDATE_LISTVIEW_NOTIFY = 301;
    private static final int MESSAGE_UPDATE_LISTVIEW_FINISHED = 302;
    private static final int MESSAGE_UPDATE_LISTVIEW_CANCEL = 303;
    private static final int MESSAGE_UPDATE_SET_VIEWPAGE = 311;

    private static final int MESSAGE_SCANSAVE_FINISHED = 401;

    private static final int MESSAGE_EDIT_MODE_LISTVIEW_FINISHED = 801;

    private static final int MESSAGE_SCANNER_CONNECT = 501;
    private static final int MESSAGE_SCANNER_CONNECT_CHECK = 502;
    private static final int MESSAGE_SCANNER_PUSHSCAN_WAIT = 511;
    private static final int MESSAGE_SCANNER_PUSHSCAN_WAITING = 512;
    private static final int MESSAGE_SCANNER_PUSHSCAN_EVENT = 513;
    private static final int MESSAGE_SCANNER_PUSHSCAN_ERROR = 514;
    private static final int MESSAGE_SCANNER_PUSHSCAN_TIMEOUT = 515;
    private static final int MESSAGE_SCANNER_PUSHSCAN_BUTTON = 516;

    private static final int MESSAGE_PAGE_DELETE = 103;
    private static final int MESSAGE_PAGE_ROTATEALL = 104;
    private static final int MESSAGE_PAGE_REVERSE = 105;

    public static final int MESSAGE_PAGE_FORWARD = 101;
    public static final int MESSAGE_PAGE_BACKWARD = 102;

    private static final int MESSAGE_MENU_ITEM_SCAN_ENABLE = 601;
    private static final int MESSAGE_MENU_ITEM_EDIT_ENABLE = 602;

    private static final int MESSAGE_PAGE_LOADDOCUMENTS = 106;
    private static final int MESSAGE_PAGE_SAVECANCEL = 107;
    private static final int MESSAGE_PAGE_SCANCANCEL = 108;


    /**
     * Dialog layouts for MessageBox, passed as its first argument rather than as handler messages.
     */
    private static final int MESSAGE_BOX_TYPE_YES_NO = 701;
    private static final int MESSAGE_BOX_TYPE_OK = 702;
    private static final int MESSAGE_BOX_TYPE_CANCEL = 703;
    private static final int MESSAGE_BOX_TYPE_SCAN_CONTINE = 711;

    /**
     * With these counts an address lookup is tried up to three times per network (first try plus
     * two retries), the phone is switched to the scanner network up to three times, and each
     * switch calls enableWiFiNetwork at most twice.
     */
    private static final int WIFI_ENABLE_RETRY_COUNT = 2;
    private static final int WIFI_IPGET_RETRY_COUNT = 2;
    private static final int WIFI_WIFICHANGE_RETRY_COUNT = 3;

    private static final int MESSAGE_SCAN_DATA_SAVE = 901;

    /**
     * Created while the activity is constructed on the main thread, so every case below runs on
     * the UI thread even when posted from worker threads or AsyncTasks. Returning false also lets
     * the Handler's own handleMessage run, which has no override here.
     */
    Handler mMessageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_UPDATE_LISTVIEW_NOTIFY:
                    // obj is a thumbnail cell from ThumbnailAsyncTask, or null when that page
                    // failed, in which case nothing is added.
                    mCellDataManagement.UpdateListView(msg.arg1, msg.obj);
                    break;
                case MESSAGE_UPDATE_LISTVIEW_CANCEL:
                    // The cancel path still appends the cell that was built, then finishes the
                    // list and re-arms the scanner wait.
                    mCellDataManagement.UpdateListView(msg.arg1, msg.obj);
                    mCellDataManagement.UpdateListViewFinished();
                    mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_WAIT);
                    break;
                case MESSAGE_UPDATE_LISTVIEW_FINISHED:
                    // All thumbnails of a scan are in: the newest page is selected and the scanner
                    // wait is armed for the next scan.
                    mCellDataManagement.UpdateListViewFinished();
                    mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_WAIT);
                    break;
                case MESSAGE_PAGE_DELETE:
                    // The index is read before PageDelete, which moves the selection, so the job
                    // removes the same page the list removed; BackHomeCkeckAllDelete leaves when
                    // none remain.
                    int delindex = mCellDataManagement.GetCurrentPosition();
                    mCellDataManagement.PageDelete();
                    job.removePageAtIndex(delindex);
                    BackHomeCkeckAllDelete();
                    if (mMenuItemScanResultDelete != null) {
                        // Re-enables the item onDeleteClicked disabled while its dialog was open.
                        mMenuItemScanResultDelete.setEnabled(true);
                    }
                    break;
                case MESSAGE_PAGE_ROTATEALL:
                    // List and job are rotated together so the saved files match the preview.
                    mCellDataManagement.PageAllRotate180();
                    job.rotate180AllPages();
                    if (mMenuItemScanResultRotateall != null) {
                        mMenuItemScanResultRotateall.setEnabled(true);
                    }
                    break;
                case MESSAGE_PAGE_REVERSE:
                    mCellDataManagement.PageReverse();
                    job.reversePageOrder();
                    if (mMenuItemScanResultReverse != null) {
                        mMenuItemScanResultReverse.setEnabled(true);
                    }
                    break;
                case MESSAGE_PAGE_LOADDOCUMENTS:
                    // The user confirmed Continue: the wait thread is stopped before the next
                    // ScanProgressActivity starts.
                    ScannerDisconnect();
                    ExecuteScan();
                    break;
                case MESSAGE_PAGE_SAVECANCEL:
                    // Cancelling releases the collected pages before the exit sequence leaves the
                    // screen.
                    job.dealloc();
                    mMessageHandler.sendEmptyMessage(MESSAGE_BACKHOME_PRE);
                    break;
                case MESSAGE_PAGE_SCANCANCEL:
                    job.dealloc();
                    mMessageHandler.sendEmptyMessage(MESSAGE_BACKSCAN_PRE);
                    break;

                case MESSAGE_UPDATE_SET_VIEWPAGE:
                    // obj is the Boolean ViewPagerSetPage boxed; true means only the selection
                    // moved.
                    mCellDataManagement.SetViewPage((Boolean) msg.obj);
                    break;
                case MESSAGE_SCANSAVE_FINISHED:
                    // arg1 carries the value returned by the save task; 0 is taken as success.
                    if (msg.arg1 == 0) {
                        //保存成功したとき
                        job.endJob();
                        mSaveSuccessful = true;

                        // In share mode the caller gets the files at once without the confirmation
                        // dialog.
                        if(mIntentShareMode == 1){
                            mMessageHandler.sendEmptyMessage(MESSAGE_BACKHOME_PRE);
                            return false;
                        }
                        //メッセージの文字列に文字列を埋め込んでメッセージを表示する。
                        String outputText = getResources().getString(R.string.scanpage_mes_save);
                        getResources().getStringArray(R.array.filesave_path_type_list);
                        String savedFolder = new SaveUriRepository().getSaveFolderDisplayName(getApplicationContext());
                        // The save folder's display name is inserted into the message through
                        // String.format; pressing OK starts the sequence that opens the
                        // saved-files screen.
                        outputText = String.format(outputText, savedFolder);
                        MessageBox(MESSAGE_BOX_TYPE_OK, MESSAGE_NO_TITLE, outputText, MESSAGE_GOSAVEDFILES_PRE, MESSAGE_NO_ACTION);
                    } else {
                        //保存成功しなかったとき
                        MessageBox(MESSAGE_BOX_TYPE_OK, MESSAGE_NO_TITLE, R.string.scan_progress_file_write_error_message, MESSAGE_NO_ACTION, MESSAGE_NO_ACTION);
                        if (mMenuItemScanResultSave != null) {
                            mMenuItemScanResultSave.setEnabled(true);
                        }
                    }
                    break;

                case MESSAGE_SCANNER_CONNECT:
                    ScannerConnect();
                    break;
                case MESSAGE_SCANNER_CONNECT_CHECK:
                    ScannerConnectCheck((String) msg.obj);
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_WAIT:
                    // WAIT only forwards to WAITING, so removing queued WAIT messages in
                    // ScannerDisconnect also drops delayed re-arms that have not fired yet.
                    mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_WAITING);
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_WAITING:
                    // The exit sequences clear this flag, so re-arm messages still queued after
                    // they start do not wait on the scanner again.
                    if (mEscanI2LibEnableFlag == true) {
                        mEscanI2Lib = null;
                        mEscanI2LibResult = 0;
                        mThreadScannerPushWait = null;
                        ScannerPushWait();
                    }
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_EVENT:
                    // A start request from the scanner closes any open dialog before the next scan
                    // screen opens.
                    if(mMessageDialog != null) {
                        if(mMessageDialog.isShowing()){
                            mMessageDialog.dismiss();
                        }
                    }

                    ExecuteScan();
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_ERROR:
                    // -213 is retried after 500 ms instead of showing a dialog, so ScanaError is
                    // never called with that code from here.
                    if (mEscanI2LibResult != -213) { // 使用中以外
                        ScanaError();
                    } else {
                        mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_PUSHSCAN_WAIT, 500);
                    }
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_TIMEOUT:
                    // A timeout re-arms the wait at once, so the activity keeps waiting until a
                    // request, an error or a disconnect.
                    mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_WAITING);
                    break;
                case MESSAGE_SCANNER_PUSHSCAN_BUTTON:
                    // Sent when the scanner is set up and waiting, and also when connecting has
                    // given up; either way the progress dialog closes and Continue is enabled,
                    // Complete only when pages exist.
                    if (mConnectProgress.isShowing()) {
                        mConnectProgress.dismiss();
                    }
                    MenuItemScanResultEnable(true, (GetScanCount() == 0) ? false : true);
                    break;

                case MESSAGE_MENU_ITEM_SCAN_ENABLE:
                    // The Cancel button of the Continue dialog re-enables the item
                    // onContinueClicked disabled.
                    if (mMenuItemScanResultContinue != null) {
                        if (mMenuItemScanResultContinue.isEnabled() == false) {
                            mMenuItemScanResultContinue.setEnabled(true);
                        }
                    }
                    break;
                case MESSAGE_MENU_ITEM_EDIT_ENABLE:
                    MenuEditItemScanResultEnable(true);
                    break;

                case MESSAGE_SCAN_DATA_SAVE:
                    EpLog.w("HOGE", "MESSAGE_SCAN_DATA_SAVE: ");
                    // obj is the String name NameDlg posts; the job prepares its file under that
                    // name and then the normal save runs.
                    job.startJobPrepareFile((String) msg.obj);
                    onSaveClicked(null);
                    break;

                case MESSAGE_BACKHOME_PRE:
                    // Each exit sequence is split into PRE, EXEC, POST and FINISH messages, so
                    // each step runs as its own main-thread message after the previous one has
                    // returned.
                    BackHomePre();
                    break;
                case MESSAGE_BACKHOME_EXEC:
                    BackHomeExec();
                    break;
                case MESSAGE_BACKHOME_POST:
                    BackHomePost();
                    break;
                case MESSAGE_BACKHOME_FINISH:
                    BackHomeFinish();
                    break;

                case MESSAGE_BACKSCAN_PRE:
                    BackScanPre();
                    break;
                case MESSAGE_BACKSCAN_EXEC:
                    BackScanExec();
                    break;
                case MESSAGE_BACKSCAN_POST:
                    BackScanPost();
                    break;
                case MESSAGE_BACKSCAN_FINISH:
                    BackScanFinish();
                    break;

                case MESSAGE_GOSAVEDFILES_PRE:
                    GoSavedFilesPre();
                    break;
                case MESSAGE_GOSAVEDFILES_EXEC:
                    GoSavedFilesExec();
                    break;
                case MESSAGE_GOSAVEDFILES_POST:
                    GoSavedFilesPost();
                    break;
                case MESSAGE_GOSAVEDFILES_FINISH:
                    GoSavedFilesFinish();
                    break;

                case MESSAGE_EDIT_MODE_LISTVIEW_FINISHED:
                    // Edit mode only finishes the list; no scanner wait is armed because there is
                    // no scanner session.
                    mCellDataManagement.UpdateListViewFinished();
                    break;

                case 1001: // プレビュー全画面表示の切り替え
                    // Leaving full screen restores the edit menu, action bar and thumbnail list;
                    // entering hides them and refreshes the pager so pages fill the freed space.
                    if(mLargeViewMode){
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        mMenuType = MENU_TYPE_EDIT;
                        invalidateOptionsMenu();
                        mActionBar.show();
                        mScanRresultThumbnail.setVisibility(View.VISIBLE);
                        mscanRresultSeparator.setVisibility(View.VISIBLE);
                    }else {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        mMenuType = MENU_TYPE_HIDE;
                        invalidateOptionsMenu();
                        mActionBar.hide();
                        mScanRresultThumbnail.setVisibility(View.GONE);
                        mscanRresultSeparator.setVisibility(View.GONE);
                        mCellDataManagement.InvalidateViewPager();
                    }
                    // Flipped only after the branch, since the branch tests the old value.
                    mLargeViewMode = (mLargeViewMode) ? false : true;
                    break;

                default:
                    break;
            }
            return false;
        }

    });

    /**
     * バックトップ選択
     */
    private static final int MESSAGE_BACKHOME_PRE           	 = 201;
    private static final int MESSAGE_BACKHOME_EXEC           	 = 202;
    private static final int MESSAGE_BACKHOME_POST           	 = 203;
    private static final int MESSAGE_BACKHOME_FINISH         	 = 204;

    /**
     * スキャン選択
     */
    private static final int MESSAGE_BACKSCAN_PRE           	 = 211;
    private static final int MESSAGE_BACKSCAN_EXEC           	 = 212;
    private static final int MESSAGE_BACKSCAN_POST           	 = 213;
    private static final int MESSAGE_BACKSCAN_FINISH         	 = 214;

    /**
     * 保存ファイル選択
     */
    private static final int MESSAGE_GOSAVEDFILES_PRE			 = 251;
    private static final int MESSAGE_GOSAVEDFILES_EXEC			 = 252;
    private static final int MESSAGE_GOSAVEDFILES_POST			 = 253;
    private static final int MESSAGE_GOSAVEDFILES_FINISH			 = 254;

    /**
     * BackHomeCkeck ActivityFinished状態チェック
     */
    private void BackHomeCkeck() {
        // In edit mode back simply returns RESULT_OK. In a scan session with no pages it cancels
        // at once; with pages it asks first, disabling the edit items until Yes cancels or No
        // sends MESSAGE_MENU_ITEM_EDIT_ENABLE.
        if(mScanDataInfo != null) {
            setResult(RESULT_OK);
            finish();
        }else {
            if (GetScanCount() == 0) {
                mMessageHandler.sendEmptyMessage(MESSAGE_PAGE_SAVECANCEL);
            } else {
                if (mMenuType == MENU_TYPE_EDIT) {
                    MenuEditItemScanResultEnable(false);
                }
                MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.scanpage_mes_save_cancel, MESSAGE_PAGE_SAVECANCEL, MESSAGE_MENU_ITEM_EDIT_ENABLE);
            }
        }
    }

    /**
     * BackHomeCkeckAllDelete ActivityFinished状態チェック
     */
    private void BackHomeCkeckAllDelete() {
        // Called after a delete; removing the last page leaves the screen as a cancel would,
        // without asking.
        if (GetScanCount() == 0) {
            mMessageHandler.sendEmptyMessage(MESSAGE_PAGE_SAVECANCEL);
        }
    }


    /**
     * BackHomePre ActivityFinished状態セット
     */
    private void BackHomePre() {
        // Clearing the flag stops queued re-arm messages from starting another wait. The progress
        // dialog is shown only when a Wi-Fi restore will run, since only then is there a delay.
        mEscanI2LibEnableFlag = false;
        if(GetRestoreSSID()){
            mConnectProgress.setMessage(getString(R.string.scanner_wifi_disconnecting));
            if (!mConnectProgress.isShowing()) {
                mConnectProgress.show();
            }
        }

        mMessageHandler.sendEmptyMessage(MESSAGE_BACKHOME_EXEC);
    }

    /**
     * BackHomeExec ActivityFinished状態セット
     */
    private void BackHomeExec() {
        // Disconnects the scanner and starts the Wi-Fi restoration thread before POST begins
        // polling it.
        PreFinish(true);
        mMessageHandler.sendEmptyMessage(MESSAGE_BACKHOME_POST);
    }

    /**
     * BackHomePost ActivityFinished
     */
    private void BackHomePost() {
        // Polls every 100 ms until the restoration thread has ended, so the next screen opens on
        // the restored network.
        if(mThreadRestorationWifiNetwork != null && mThreadRestorationWifiNetwork.isAlive()){
            mMessageHandler.sendEmptyMessageDelayed(MESSAGE_BACKHOME_POST,100);
        }else{
            mMessageHandler.sendEmptyMessage(MESSAGE_BACKHOME_FINISH);
        }
    }

    /**
     * BackHomeFinish ActivityFinished
     */
    private void BackHomeFinish() {
        // Set before finishing so the coming onStop does not run the background disconnect and
        // restore again.
        mCallIntent = true;

        // In share mode the caller gets the copied file paths after a successful save, otherwise a
        // cancel.
        if(mIntentShareMode == 1){
            if(mSaveSuccessful) {
                Intent data = new Intent();
                data.putExtra("FILE_NAME", mExternalIntentShareModeSaveFile);
                setResult(RESULT_OK, data);
            }else{
                setResult(RESULT_CANCELED);
            }
            finish();
            return;
        }

        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP closes any activities above an existing HomeActivity instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 次スキャン
     */
    /**
     * BackScanPre ActivityFinished状態セット
     */
    private void BackScanPre() {
        // Going back to scanning skips the progress dialog and, through PreFinish(false), the
        // Wi-Fi restore, since the next scan uses the same network.
        mEscanI2LibEnableFlag = false;
        mMessageHandler.sendEmptyMessage(MESSAGE_BACKSCAN_EXEC);
    }

    /**
     * BackScanExec ActivityFinished状態セット
     */
    private void BackScanExec() {
        PreFinish(false);
        mMessageHandler.sendEmptyMessage(MESSAGE_BACKSCAN_POST);
    }

    /**
     * BackScanPost ActivityFinished
     */
    private void BackScanPost() {
        // No restoration thread runs on this path, so nothing needs polling.
        mMessageHandler.sendEmptyMessage(MESSAGE_BACKSCAN_FINISH);
    }

    /**
     * BackScanFinish ActivityFinished
     */
    private void BackScanFinish() {
        // In share mode returning to scanning ends the request as cancelled, even when pages were
        // scanned.
        if(mIntentShareMode == 1){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCallIntent = true;

        Intent intent = new Intent(this, ScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Hands the connection state back so ScanActivity can reuse the scanner address and
        // networks, and knows whether Wi-Fi was turned on here.
        intent.putExtra("SCAN_ScanIpAddress", mScannerIpAddress);
        intent.putExtra("SCAN_ScanCurrentSsid", mCurrentSsid);
        intent.putExtra("SCAN_ScanScannerSsid", mScannerSsid);
        intent.putExtra("SCAN_WifiWakeup", mWakeupWifiNetwork);
        startActivity(intent);

        finish();
    }

    /**
     * 保存ファイル表示
     */
    /**
     * GoSavedFilesPre ActivityFinished状態セット
     */
    private void GoSavedFilesPre() {
        // Same steps as BackHomePre, ending in the saved-files screen instead of home.
        mEscanI2LibEnableFlag = false;
        if(GetRestoreSSID()) {
            mConnectProgress.setMessage(getString(R.string.scanner_wifi_disconnecting));
            if (!mConnectProgress.isShowing()) {
                mConnectProgress.show();
            }
        }
        mMessageHandler.sendEmptyMessage(MESSAGE_GOSAVEDFILES_EXEC);
    }

    /**
     * GoSavedFilesExec ActivityFinished状態セット
     */
    private void GoSavedFilesExec() {
        PreFinish(true);
        mMessageHandler.sendEmptyMessage(MESSAGE_GOSAVEDFILES_POST);
    }

    /**
     * GoSavedFilesPost ActivityFinished
     */
    private void GoSavedFilesPost() {
        // Waits for the restoration thread in 100 ms steps, as BackHomePost does.
        if(mThreadRestorationWifiNetwork != null && mThreadRestorationWifiNetwork.isAlive()){
            mMessageHandler.sendEmptyMessageDelayed(MESSAGE_GOSAVEDFILES_POST,100);
        }else{
            mMessageHandler.sendEmptyMessage(MESSAGE_GOSAVEDFILES_FINISH);
        }
    }

    /**
     * GoSavedFilesFinish ActivityFinished
     */
    private void GoSavedFilesFinish() {
        mCallIntent = true;

        if(mIntentShareMode == 1){
            // The code 1 equals Activity.RESULT_FIRST_USER, so the caller can tell this path from
            // RESULT_OK and RESULT_CANCELED.
            setResult(1);
            finish();
            return;
        }

        // Opens the document index at its first item, on top of any existing copy because of
        // CLEAR_TOP.
        Intent intent = new Intent(this, DocumentIndexActivity.class);
        intent.putExtra("INTENT_PARAM_CURRENT_ITEM_POSITION", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Builds the bitmap cache shared by all thumbnail cells and preview pages.
     */
    private BitmapCache GetImageCache(){
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        float memoryClass;
        float div;
        if(!DEBUG_MODE) {
            memoryClass = activityManager.getLargeMemoryClass();
            div = (10);
        }else{
            memoryClass = activityManager.getMemoryClass();
            div = (5);
        }

        // The memory class is in megabytes, so this is a byte budget; for a large memory class of
        // 512 it gives 512*1024*1024/10 = 53,687,091 bytes. The product is computed in float, so
        // it does not overflow int.
        int cacheSize = (int)((memoryClass*1024*1024)/div);
        return new BitmapCache(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Each entry is weighed by its byte count, so the budget above limits bitmap
                // memory rather than entry count.
                return value.getByteCount();
            }
        };
    }

    //続けてスキャン
    public void onContinueClicked(View v) {

        // Disabled until the dialog is answered: Scan start posts MESSAGE_PAGE_LOADDOCUMENTS,
        // Cancel re-enables the item.
        if (mMenuItemScanResultContinue != null) {
            mMenuItemScanResultContinue.setEnabled(false);
        }

        MessageBox(MESSAGE_BOX_TYPE_SCAN_CONTINE, R.string.scan_continue, R.string.scanpage_mes_load_documents, MESSAGE_PAGE_LOADDOCUMENTS, MESSAGE_MENU_ITEM_SCAN_ENABLE);
    }

    public void onCompleteClicked(View v) {
        // Ends the scanning phase: the wait stops and Wi-Fi is restored before the menu switches
        // to the edit actions.
        ScannerDisconnect();
        RestorationWifiNetwork();

        mMenuType = MENU_TYPE_EDIT;
        invalidateOptionsMenu();
    }

    //表示画像の右回転(90度)
    public void onRotateClicked(View v) {
        // With no job, as in edit mode, the edit buttons do nothing.
        if (job == null) {
            return;
        }

        // The list and the job are given the same index, read before the list changes.
        int pageNumber = mCellDataManagement.GetCurrentPosition();
        mCellDataManagement.PageRotate();
        job.rotateClockwisePageAtIndex(pageNumber);
    }

    //表示画像の位置を上に移動
    public void onUpClicked(View v) {
        if (job == null) {
            return;
        }

        // The index is read before PageUp decrements the selection, so the job moves the same page
        // one place up.
        int pageNumber = mCellDataManagement.GetCurrentPosition();
        mCellDataManagement.PageUp();
        job.moveUpPageAtIndex(pageNumber);
    }

    //表示画像の位置を下に移動
    public void onDownClicked(View v) {
        if (job == null) {
            return;
        }

        // Read before PageDown increments the selection, for the same reason as in onUpClicked.
        int pageNumber = mCellDataManagement.GetCurrentPosition();
        mCellDataManagement.PageDown();
        job.moveDownPageAtIndex(pageNumber);
    }

    //表示画像の削除
    public void onDeleteClicked(View v) {
        if (job == null) {
            return;
        }

        // Disabled while the dialog is open; Yes re-enables it in MESSAGE_PAGE_DELETE, No
        // re-enables every edit item.
        if (mMenuItemScanResultDelete != null) {
            mMenuItemScanResultDelete.setEnabled(false);
        }
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.scanpage_mes_delete, MESSAGE_PAGE_DELETE, MESSAGE_MENU_ITEM_EDIT_ENABLE);
    }

    //全ページ回転
    public void onRotateAllClicked(View v) {
        if (job == null) {
            return;
        }

        // Disabled until the dialog is answered, as in onDeleteClicked.
        if (mMenuItemScanResultRotateall != null) {
            mMenuItemScanResultRotateall.setEnabled(false);
        }
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.scanpage_mes_rotateall, MESSAGE_PAGE_ROTATEALL, MESSAGE_MENU_ITEM_EDIT_ENABLE);
    }


    //ページ順逆
    public void onReverseClicked(View v) {
        if (job == null) {
            return;
        }

        // Disabled until the dialog is answered, as in onDeleteClicked.
        if (mMenuItemScanResultReverse != null) {
            mMenuItemScanResultReverse.setEnabled(false);
        }
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.scanpage_mes_reverse, MESSAGE_PAGE_REVERSE, MESSAGE_MENU_ITEM_EDIT_ENABLE);
    }

    //Save
    private void logging() {
        // Records a scan event for the current scanner only when it has a reply name, the job
        // holds at least one page and the document size is positive; otherwise only an error is
        // logged.
        if (job != null) {
            ScannerInfo info =  RegistedScannerList.getCurrentScanner(this);
            info.getName();
            int pages = job.numberOfPages();
            if (info.getScannerReplyName()==null || pages <= 0 || mScanParameter.mScanSettings.mDocumentSize <= 0) {
                EpLog.e("ScanResultActivity", "Illegal eventId param");
            } else {
                GAEventScan event = new GAEventScan(info.getScannerReplyName(),
                        pages, mScanParameter.mScanSettings.mDocumentSize,
                        mScanParameter.mScanSettings.mResolutionValue,
                        mScanParameter.mScanFilesave.mSaveFormat, mScanParameter.mScanSettings.mFaceMode);
                event.record();
            }
        }
    }
    public void onSaveClicked(View v) {

        if (job != null) {
            if (mMenuItemScanResultSave != null) {
                mMenuItemScanResultSave.setEnabled(false);
            }

            logging();


            // The product of the two values is the 100% mark for the save progress, and the second
            // value is the step per page; the task's progress handler shows a worked example.
            int[] sizes = job.getTotalCopyToDestination();
            int max_size = sizes[0]*sizes[1];
            new ScanFileSaveAsyncTask(this,max_size).execute();
        } else {
            // Without a job there is nothing to save, so Save acts like back.
            BackHomeCkeck();
        }
    }



    /**
     * 【通信(スキャン開始確認異常通知)】 ダイアログ表示
     */
    private void ScanaError(){
        // Maps the library result to a message; only -214 also gets a title. For -213 the dialog
        // has just a Cancel button whose action is -1, so it only closes; every other code gets an
        // OK button that starts the home exit sequence.
        int errorMessageId;
        int errorTitleId = -1;
        int errorMessageTypeId = MESSAGE_BOX_TYPE_OK;

        if (mEscanI2LibResult == -214) {			// 通信エラー
            errorTitleId = R.string.scan_progress_communication_error_title;
            errorMessageId = R.string.scan_progress_communication_error_message;
        } else if(mEscanI2LibResult == -213) {			// 使用中
            errorMessageTypeId = MESSAGE_BOX_TYPE_CANCEL;              // キャンセル
            errorMessageId = R.string.scan_progress_scanner_occupied_message;
        } else if(mEscanI2LibResult == -215) {	// Scanner Cover open
            errorMessageId = R.string.scan_progress_cover_open_message;
        } else if(mEscanI2LibResult == -212) {	// Paper jam
            errorMessageId = R.string.scan_progress_paper_jam_message;
        } else if(mEscanI2LibResult == -210) {// No document data in ADF
            errorMessageId = R.string.scan_progress_paper_empty_message;
        } else if(mEscanI2LibResult == -211) {	// Double feed
            errorMessageId = R.string.scan_progress_double_feed_message;
        } else {
            errorMessageId = R.string.scan_progress_error_title;
        }

        MessageBox (errorMessageTypeId, errorTitleId, errorMessageId, MESSAGE_BACKHOME_PRE , -1);
    }

    /**
     * 保存名称入力ダイアログ
     */
    private void NameDlg(String name, final int positiveaction) {
        final EditText editView = new EditText(this);
        editView.setText(name);

        AlertDialog.Builder builderDialog = new AlertDialog.Builder(ScanResultActivity.this);
        builderDialog.setTitle("(\u672a\u30d7\u30eb\u30fc\u30d5)\u4fdd\u5b58\u540d\u79f0");
        builderDialog.setView(editView);
        builderDialog.setCancelable(false);

        // OK posts positiveaction with the typed text as obj, which MESSAGE_SCAN_DATA_SAVE reads;
        // Cancel's listener is empty, so the dialog just closes.
        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMessageHandler.sendMessage(mMessageHandler.obtainMessage(positiveaction, editView.getText().toString()));
            }
        };
        DialogInterface.OnClickListener listenerNg = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builderDialog.setPositiveButton(R.string.ok, listenerOk);
        builderDialog.setNegativeButton(R.string.cancel, listenerNg);
        builderDialog.show();
    }

    private void ExecuteScan(){
        // Set so the onStop caused by the progress screen is not taken as leaving;
        // onActivityResult clears it.
        mCallIntent = true;
        // Clears the highlight while new pages are appended; UpdateListViewFinished selects the
        // newest page afterwards.
        mCellDataManagement.ResetSelect();
        MenuItemScanResultEnable(false,false);
        Intent intent = new Intent(ScanResultActivity.this, ScanProgressActivity.class);
        intent.putExtra("scan_parameter", mScanParameter);
        intent.putExtra("scan_ipaddress", mScannerIpAddress);
        intent.putExtra("start_page", 0);
        // Post-increment: this scan gets the current count and the next one the count plus one,
        // unless onActivityResult takes it back.
        intent.putExtra("scan_count", mChackStatusCounter++);
        // Request code 0; the result and the new files come back through onActivityResult.
        startActivityForResult(intent, 0);
    }

    /**
     * MessageBox表示
     */
    private void MessageBox(int messageboxtype, int title, int message, int action, int negativeaction) {
        // Resolves the string resource, then uses the String overload.
        MessageBox(messageboxtype, title, getResources().getString(message), action, negativeaction);
    }

    private void MessageBox(int messageboxtype, int title, String outputText, int action, int negativeaction) {

        final int   curdmessage = messageboxtype;

        mMessagePositiveAction = action;
        mMessageNegativeAction = negativeaction;

        AlertDialog.Builder builderDialog = new AlertDialog.Builder(ScanResultActivity.this);
        // Not cancelable, so the dialog closes only through its buttons and the chosen action
        // always runs.
        builderDialog.setCancelable(false);

        //次のタイトルが表示
        if (title != MESSAGE_NO_TITLE) {
            builderDialog.setTitle(title);
        }

        //次のメッセージが表示
        if (outputText != null) {
            builderDialog.setMessage(outputText);
        }

        //positiveaction
        DialogInterface.OnClickListener listenerOk = null;
        // An action of MESSAGE_NO_ACTION leaves the button without a listener, so it only closes
        // the dialog.
        if (mMessagePositiveAction != MESSAGE_NO_ACTION) {
            listenerOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMessageHandler.sendEmptyMessage(mMessagePositiveAction);
                }
            };
        }
        DialogInterface.OnClickListener listenerNg = null;
        if (mMessageNegativeAction != MESSAGE_NO_ACTION) {
            listenerNg = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMessageHandler.sendEmptyMessage(mMessageNegativeAction);
                }
            };
        }
        // The type selects the buttons: YES_NO uses both actions, OK only the positive, CANCEL
        // only the negative, and SCAN_CONTINE labels the positive button Scan start.
        if (curdmessage == MESSAGE_BOX_TYPE_YES_NO) {
            builderDialog.setPositiveButton(R.string.yes, listenerOk);
            builderDialog.setNegativeButton(R.string.no, listenerNg);
        } else if (curdmessage == MESSAGE_BOX_TYPE_OK) {
            builderDialog.setPositiveButton(R.string.ok, listenerOk);
        } else if (curdmessage == MESSAGE_BOX_TYPE_CANCEL) {
            builderDialog.setNegativeButton(R.string.cancel, listenerNg);
        } else if (curdmessage == MESSAGE_BOX_TYPE_SCAN_CONTINE) {
            builderDialog.setPositiveButton(R.string.scan_start, listenerOk);
            builderDialog.setNegativeButton(R.string.cancel, listenerNg);
        }

        // Stored so a scanner start request or onDestroy can dismiss it.
        mMessageDialog = builderDialog.create();
        mMessageDialog.show();
    }

    /**
     * EscanI2Lib IP取得
     */
    private void GetIpAddress(ScannerInfo scanner){

        // The callback only posts to the handler, so ScannerConnectCheck runs on the main thread
        // whichever thread reports the address.
        mGetIpAddressTaskCancel = false;
        mGetIpAddressTask = new GetIpAddressTask(scanner, new GetIpAddressTask.IpAddressCallback() {
            @Override
            public void notifyIpAddress(String address) {
                if(mMessageHandler != null) {
                    mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MESSAGE_SCANNER_CONNECT_CHECK, address));
                }
            }
        });
        mGetIpAddressTask.execute();
    }

    /**
     * EscanI2Lib IP登録
     */
    private void ScannerConnect(){
        // Without a current registered scanner nothing happens and the scanning menu stays as it
        // was.
        ScannerInfo target = RegistedScannerList.getCurrentScanner(this);

        //WifiDirect
        if(target != null) {
            mScannerWifiDirect = target.getWifiDirect();

            //EscanI2Lib
            mEscanI2Lib = null;
            // Clears the state of any earlier wait before this connection attempt.
            mEscanI2LibResult = 0;
            mThreadScannerPushWait = null;

            //Flagセット
            mEscanI2LibEnableFlag = true;

            // Waits for Wi-Fi to finish turning on before the lookup, and picks up the network it
            // joined as mCurrentSsid.
            WakeupWifiNetworkWait();

            GetIpAddress(target);
        }
    }

    /**
     * EscanI2Lib IP取得後
     */
    private void ScannerConnectCheck(String address){
        //EscanI2Lib
        if(address != null && address.length() > 0){
            // An address arriving after an exit sequence cleared the flag is ignored.
            if(mEscanI2LibEnableFlag == true) {
                //WifiDirect
                if(mScannerWifiDirect == true && mGetIpAddressChangeWifiRetryCount == 0 && mCurrentSsid.length() > 0){
                    mScannerSsid = new String(mCurrentSsid);
                }
                mScannerIpAddress = new String(address);
                mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_WAIT);
            }
        }else{
            if(!mGetIpAddressTaskCancel) { //キャンセル
                // Example with WIFI_IPGET_RETRY_COUNT 2: counts 0 and 1 retry after 500 ms, and at
                // 2 the code moves on to switching networks.
                if(mGetIpAddressRetryCount < WIFI_IPGET_RETRY_COUNT){
                    mGetIpAddressRetryCount++;
                    mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_CONNECT, 500);
                }else{
                    // In manual Wi-Fi mode the network is never switched, so failing lookups end
                    // at enabling the menu.
                    if(WifiHelper.isWifiManualChange() == false) {
                        // Each switch resets the lookup count in ChangeWifiNetwork, so up to three
                        // switches each get three lookups before giving up.
                        if(mGetIpAddressChangeWifiRetryCount < WIFI_WIFICHANGE_RETRY_COUNT) {
                            mGetIpAddressChangeWifiRetryCount++;
                            //WiFiの変更
                            ChangeWifiNetwork();
                        }else{
                            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                        }
                    }else{
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                    }
                }
            }
        }
    }

    /**
     * EscanI2 ScannerPushWait
     */
    private void ScannerPushWait(){

        mEscanI2Lib = EscanI2Lib.getInstance();
        if(mEscanI2Lib != null) {
            // Releasing first clears library state left by an earlier wait before initialising
            // again.
            mEscanI2Lib.releaseLibrary();

            // Runs initialise, set scanner and wait on a worker thread, because the wait blocks
            // until the scanner sends a start request, times out or is cancelled. The result is
            // shared through the volatile mEscanI2LibResult.
            mThreadScannerPushWait = new Thread(new Runnable() {
                public void run() {
                    try{
                        mEscanI2LibResult =  mEscanI2Lib.initializeLibrary();
                        if(mEscanI2LibResult == 0){
                            mEscanI2LibResult = mEscanI2Lib.setScanner(mScannerIpAddress);
                            if(mEscanI2LibResult == 0){
                                // Sent before the blocking wait, so the progress dialog closes and
                                // the menu enables while the scanner is being waited on.
                                mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                                mEscanI2LibResult = mEscanI2Lib.waitStartRequest();
                            }
                        }
                    }catch (Throwable throwable){
                        // On any Throwable the same release and result dispatch run as on the
                        // normal path, then it is rethrown and the thread ends.
                        mEscanI2Lib.releaseScanner();
                        mEscanI2Lib.releaseLibrary();
                        if (mEscanI2LibResult == 0) {
                            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_EVENT);
                        } else if(mEscanI2LibResult == -1114) { // Timeout
                            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_TIMEOUT);
                        } else if(mEscanI2LibResult == -1000) { // Not support 3 events type in Lib. Polling mode, please
                            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_TIMEOUT);
                        } else if(mEscanI2LibResult == -213) { // スレッド待機
                            mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_PUSHSCAN_WAIT, 1000);
                        } else if (mEscanI2LibResult != 1) { // キャンセル通知
                            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                        }
                        throw throwable;
                    }
                    mEscanI2Lib.releaseScanner();
                    mEscanI2Lib.releaseLibrary();
                    // Dispatch: 0 starts a scan, -1114 and -1000 re-arm at once, -213 re-arms
                    // after one second, 1 posts nothing, and any other value enables the menu
                    // without re-arming. Non-zero results from initializeLibrary or setScanner go
                    // through the same dispatch.
                    if(mEscanI2LibResult == 0){
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_EVENT);
                    }else if(mEscanI2LibResult == -1114) { // Timeout
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_TIMEOUT);
                    }else if(mEscanI2LibResult == -1000) { // Not support 3 events type in Lib. Polling mode, please
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_TIMEOUT);
                    }
                    else if(mEscanI2LibResult == -213) { // スレッド待機
                        mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_PUSHSCAN_WAIT,1000);
                    }
                    else if (mEscanI2LibResult != 1) { // キャンセル通知
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                    }
                }
            });
            mThreadScannerPushWait.start();

        }
    }

    /**
     * EscanI2Lib DisConnect
     */
    protected void ScannerDisconnect(){
        // Only acts once a wait thread has been created; queued re-arm messages are dropped first
        // so none starts a new wait.
        if(mEscanI2Lib != null && mThreadScannerPushWait != null) {
            mMessageHandler.removeMessages(MESSAGE_SCANNER_PUSHSCAN_WAIT);
            if (mThreadScannerPushWait.isAlive()) {
                // After asking the library to stop waiting, the calling thread spins until the
                // worker has exited, so callers continue only after the library was released.
                mEscanI2Lib.cancelWaiting();
                while (mThreadScannerPushWait.isAlive()) {
                }
            }
        }
    }

    /**
     * WiFiの変更
     */
    private void ChangeWifiNetwork(){
        //EscanI2Lib
        if(!mCurrentSsid.equals(mScannerSsid)) {

            //WifiManual
            if(WifiHelper.isWifiManualChange() == true) {
                mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                return;
            }

            // ChangeWifiNetwork only sets the dialog text; it does not show the dialog.
            mConnectProgress.setMessage(getString(R.string.scanner_wifi_connecting));

            // Network switching runs on its own thread because it sleeps between attempts.
            mThreadChangeWifiNetwork = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = 0;

                    //接続するWifiAccessを選択
                    for(int count = 0; count < WIFI_ENABLE_RETRY_COUNT; count++){
                        // At most WIFI_ENABLE_RETRY_COUNT attempts with a one-second pause after
                        // each failure; a success or a refusal of permission ends the loop early.
                        result = mWiFiSettings.enableWiFiNetwork(mScannerSsid);

                        if(result == CommonDefine.WIFI_ENABLE_OK){
                            break;
                        }else if(result == CommonDefine.WIFI_ENABLE_NOT_PERMIT){
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    //接続するWifiAccess選択結果解析
                    if(result == CommonDefine.WIFI_ENABLE_OK){
                        mGetIpAddressRetryCount = 0;
                        mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_CONNECT,500);
                    }else if(result == CommonDefine.WIFI_ENABLE_NOT_CONFIRM){
                        mGetIpAddressRetryCount = 0;
                        mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SCANNER_CONNECT,500);
                    }else if(result == CommonDefine.WIFI_ENABLE_NOT_CONNECT){
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                    }else if(result == CommonDefine.WIFI_ENABLE_NOT_PERMIT){
                        mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
                    }
                }
            });
            mThreadChangeWifiNetwork.start();
        } else {
            // Already on the scanner's network, so no switch can help: only the menu is enabled.
            mMessageHandler.sendEmptyMessage(MESSAGE_SCANNER_PUSHSCAN_BUTTON);
        }
    }

    /**
     * 復旧用の接続先探索
     */
    private boolean GetRestoreSSID(){
        // Example: scanner network "A" with current "B" returns true, and so does an empty current
        // network; an empty scanner network returns false.
        if(mScannerSsid.length() > 0 && !mCurrentSsid.equals(mScannerSsid)){
            return true;
        }
        return false;
    }

    /**
     * WIFI 起動
     */
    private void WakeupWifiNetwork(){
        //WifiManual
        if(WifiHelper.isWifiManualChange() == true) {
            return;
        }

        // Wi-Fi is turned on only when no current network is known; the thread reference stays set
        // so WakeupWifiNetworkWait can wait for it.
        if(mCurrentSsid == null || mCurrentSsid.length() == 0) {
            mThreadEnableWifiNetwork = new Thread(new Runnable() {
                @Override
                public void run() {
                    mWiFiSettings.setWifiEnabled(true);
                }
            });
            mThreadEnableWifiNetwork.start();
        }
    }

    private void WakeupWifiNetworkWait() {

        // Spins until the enabling thread ends, then records the joined network and marks Wi-Fi as
        // turned on here so RestorationWifiNetwork turns it off again.
        if (mThreadEnableWifiNetwork != null) {
            while (mThreadEnableWifiNetwork.isAlive()) {
            }
            mCurrentSsid = mWiFiSettings.getWiFiSSID();
            mWakeupWifiNetwork = true;
            mThreadEnableWifiNetwork = null;
        }
    }

    /**
     * WIFI 復元
     */
    private void RestorationWifiNetwork(){
        //WifiManual
        if(WifiHelper.isWifiManualChange() == true) {
            return;
        }

        // 復元が必要な場合
        if(GetRestoreSSID()){
            // BackHomePost and GoSavedFilesPost poll this thread before opening the next screen.
            mThreadRestorationWifiNetwork = new Thread(new Runnable() {
                @Override
                public void run() {
                    //復旧するWifiAccessを選択
                    if(mCurrentSsid.length() > 0)
                        mWiFiSettings.enableWiFiNetwork(mCurrentSsid);

                }
            });
            mThreadRestorationWifiNetwork.start();
        }
        // When this activity turned Wi-Fi on, it turns it off again and clears the address and
        // network, so a later onRestart goes through the full MESSAGE_SCANNER_CONNECT path.
        if(mWakeupWifiNetwork) {
            mWakeupWifiNetwork = false;
            mWiFiSettings.setWifiEnabled(false);
            mScannerIpAddress = "";
            mCurrentSsid = "";
        }
    }

    /**
     * プレビュー画像枚数による操作によるEnableを取得
     */
    private int GetScanCount(){
        // Counts thumbnail cells shown, not files held by the job.
        return mCellDataManagement.GetScanDataSize();
    }


    /**
     * 操作Enable
     */
    private void MenuItemScanResultEnable(boolean scanBtnEnable, boolean completeBtnEnable){
        // The first flag drives Continue and the second Complete; absent items are skipped.
        if(mMenuItemScanResultContinue != null) {
            mMenuItemScanResultContinue.setEnabled(scanBtnEnable);
        }
        if(mMenuItemScanResultComplete != null){
            mMenuItemScanResultComplete.setEnabled(completeBtnEnable);
        }
    }

    private void MenuEditItemScanResultEnable(boolean enable){

        if(mMenuItemScanResultSave != null) {
            mMenuItemScanResultSave.setEnabled(enable);
        }
        if(mMenuItemScanResultRotate != null){
            mMenuItemScanResultRotate.setEnabled(enable);
        }
        if(mMenuItemScanResultUp != null) {
            mMenuItemScanResultUp.setEnabled(enable);
        }
        if(mMenuItemScanResultDown != null){
            mMenuItemScanResultDown.setEnabled(enable);
        }
        if(mMenuItemScanResultDelete != null) {
            mMenuItemScanResultDelete.setEnabled(enable);
        }
        if(mMenuItemScanResultRotateall != null){
            mMenuItemScanResultRotateall.setEnabled(enable);
        }
        if(mMenuItemScanResultReverse != null) {
            mMenuItemScanResultReverse.setEnabled(enable);
        }
    }

    /**
     * Saves the job's pages in the background behind a progress dialog and reports the result to
     * the handler as MESSAGE_SCANSAVE_FINISHED.
     */
    private class ScanFileSaveAsyncTask extends AsyncTask<File, Integer, Integer> {

        ProgressDialog mProgress = null;

        int mCount;
        int mTotalPages;

        public ScanFileSaveAsyncTask(Context context, int count) {

            mProgress = new ProgressDialog(context);
            mCount = count;

            // The job reports progress through this receiver from the copy calls in
            // doInBackground.
            job.setScanFileSaveAsyncTaskReceiver(new SavedFilesJob.SavedFilesJobReceiver() {
                @Override
                public void onProgressUpdate(int pages, int progress) {
                    handleSavedFilesJobProgressUpdate(pages, progress);
                }
            });
            // The per-page step used to turn the job's progress into one running total.
            mTotalPages = job.getTotalCopyToDestination()[1];
        }

        private void handleSavedFilesJobProgressUpdate(int pages, int progress) {
            // Example with totals {3, 4}: mCount is 12 and mTotalPages is 4; pages 2 with progress
            // 1 gives 1 + 4*1 = 5, published as 5*100/12 = 41 with integer division. pages 0 is
            // clamped to the first step.
            int index = pages-1;
            if(index < 0){
                index = 0;
            }
            int current = progress + mTotalPages * index;
            publishProgress((current * 100) / mCount);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMax(100);
            mProgress.setProgress(0);
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Integer doInBackground(File... params) {

            int result;
            // 0 and 100 bracket the job's own progress reports.
            publishProgress(0);

            EpLog.v("HOGE", "mIntentShareMode = "+ mIntentShareMode);

            //スキャン結果ファイルを保存
            if(mIntentShareMode == 1){
                // In share mode the copies are named in the list; on failure every listed file is
                // deleted and the list dropped, so BackHomeFinish has no partial set to return.
                mExternalIntentShareModeSaveFile = new ArrayList<>(100);
                result = job.copyToFolderForSharedIntentMode(mExternalIntentShareModeSaveFile);

                if(result != CommonDefine.SAVED_SCAN_SUCCESS) {
                    for (String copiedFileName : mExternalIntentShareModeSaveFile) {
                        new File(copiedFileName).delete();
                    }
                    mExternalIntentShareModeSaveFile = null;
                }
            } else {
                EpLog.v("HOGE", "mIntentShareMode != 1");
                result = job.copyToAsf();
            }
            publishProgress(100);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgress.setProgress(values[0]);
            mProgress.setMessage(getString(R.string.scanpage_mes_save_progress)+" "+values[0].toString()+" %");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The handler message runs after this method returns, so the progress dialog is
            // already dismissed when the result dialog appears.
            Message message = new Message();
            message.what = MESSAGE_SCANSAVE_FINISHED;
            message.arg1 = result;
            mMessageHandler.sendMessage(message);
            mProgress.dismiss();
            mProgress = null;
        }

    }

    /**
     * Preview画像・ListView 制御クラス
     */
    static class ScanResultCellDataManagement {
        /**
         * Static so it can be built without the activity; it gets the handler, views and cache it
         * needs through SetListView and SetPreview.
         */
        final static int BACKGROUNDCOLOR_LISTVIEW = 0xff2C2C2C;			//ListView バックグランド色

        /**
         * Fractions of the shorter screen side; for 1080 x 1920 the list is 162 px wide, preview
         * images 756 px and the page margin 54 px.
         */
        final static float    LISTVIEW_WIDTH_RATIO    = 0.15f;    //ListView 横幅調整
        final static float    PREVIEWIMAGE_WIDTH_RATIO= 0.7f;     //ViewPage 横幅調整
        final static float    VIEWPAGER_MARGIN_RATIO   = 0.05f;

        /**
         * The same list object backs the thumbnail adapter from the constructor and the pager
         * adapter from UpdateListViewFinished, so an edit here shows in both after their notify
         * calls.
         */
        private ArrayList<ScanResultCellData> mCellDataList = null;	//ListView Contents

        private Context mContext;					// Context
        private ScanFileViewPager mPreviewViewPager = null;		//View Pager
        private TextView mPreviewPageno = null;	//Page No

        private ScanResultViewPagerAdapter mPreviewViewPagerAdapter = null;	//View Pager
        private ScanResultCellDataAdapter mCellDataAdapter;					//ListView アダプター

        private String mScanFolder = null;		// スキャンファイル保存場所
        private ListView mListView;					// ListView
        /**
         * -1 means no page is selected; PageRotate, PageUp, PageDown and PageDelete need a valid
         * index here.
         */
        private int mCurrentPosition = -1;			// 選択中ページ(-1は未選択状態)

        private Handler mMessageHandler = null;

        /**
         * Number of files already turned into cells; UpdateScanFileList(File[]) loads only entries
         * from this index on, so the listing must keep previously seen files at the front in the
         * same order.
         */
        private int mLastNnumber = 0;

        private int mRequestLvSize;
        private int mRequestPiSize;

        private int mRequestMarginSize;

        private BitmapCache mImageCache = null;

        /**
         * -1 in a scan session; otherwise the page to select once the edit-mode pages have loaded.
         */
        private int mEditModPosition = -1;


        ScannedPageImageView.ScannedPageImageViewCallback mScannedPageImageViewCallback = new ScannedPageImageView.ScannedPageImageViewCallback() {
            @Override
            public void notifyScaleOnState(boolean state, float scale) {
                if(mPreviewViewPager != null){
                    // While a page is zoomed, pager swiping is turned off so drags pan the image.
                    mPreviewViewPager.setScrollMode(!state);
                }
            }

            @Override
            public void notifyTapEvent(int x, int y, int position) {
                // The first value is the event kind: a tap, not a flick, toggles the full-screen
                // preview, once the scan is done (leaving full screen shows the edit menu).
                if (x == ScannedPageImageView.EVENT_TAP && mMenuType != MENU_TYPE_SCANNING) {
                    mMessageHandler.sendEmptyMessage(1001);
                }
            }
        };
        /**
         * ScanResultCellDataManagement 構築
         */
        ScanResultCellDataManagement(Context context, String scanFolder,float screenx, float screeny) {
            mContext = context;
            mScanFolder = scanFolder;

            mCellDataList = new ArrayList<ScanResultCellData>();	//ListView Contents
            mCellDataAdapter = new ScanResultCellDataAdapter(mContext, 0, mCellDataList);

            float adjustsize;
            // The shorter side is used so the sizes stay the same in both orientations.
            if(screenx > screeny ){
                adjustsize = screeny;
            }else{
                adjustsize = screenx;
            }

            mRequestLvSize = (int)(adjustsize*LISTVIEW_WIDTH_RATIO);
            mRequestPiSize = (int)(adjustsize*PREVIEWIMAGE_WIDTH_RATIO);
            mRequestMarginSize   = (int)(adjustsize*VIEWPAGER_MARGIN_RATIO);

            mCurrentPosition = -1;
            mLastNnumber = 0;
        }

        /**
         * Setter ListView
         */
        public void SetListView(ListView listview) {
            mListView = listview;
            // The list width is fixed before the adapter is attached, so rows are laid out at the
            // thumbnail width.
            mListView.getLayoutParams().width = mRequestLvSize;
            mListView.requestLayout();
            mListView.setAdapter(mCellDataAdapter);
            mListView.setBackgroundColor(BACKGROUNDCOLOR_LISTVIEW);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClick(parent, view, position, id);
                }
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });

            mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }

        /**
         * Setter Preview
         */
        public void SetPreview(ScanFileViewPager viewpager,TextView pageno, Handler handler, BitmapCache imageCache) {
            mMessageHandler = handler;
            mImageCache = imageCache;
            mPreviewViewPagerAdapter = new ScanResultViewPagerAdapter(mContext,mMessageHandler);
            mPreviewViewPager = viewpager;
            mPreviewViewPager.setAdapter(mPreviewViewPagerAdapter);
            // Hidden and disabled until UpdateListViewFinished has loaded the first pages.
            mPreviewViewPager.setVisibility(View.INVISIBLE);
            mPreviewViewPager.setEnabled(false);

            mPreviewViewPager.setPageMargin(mRequestMarginSize);

            mPreviewViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Once a swipe settles on a different page, the list selection, scroll
                    // position and page number follow the pager.
                    if (state == ViewPager.SCROLL_STATE_IDLE){
                        //NO.表示用ページ計算
                        int position = mPreviewViewPager.getCurrentItem();
                        if(position != mCurrentPosition){
                            SetSelectedPage(position);
                            ListPositionAdjust(mCurrentPosition);
                            Invalidated();
                            SetPreviewPageNo();
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // 該当ページが見つからない場合はスクロール可
                    boolean scrollMode = true;
                    // Looks among the pager's current child views for the newly selected page; if
                    // it is zoomed, swiping stays off, and if no view matches swiping is allowed.
                    for(int index = 0; index < mPreviewViewPager.getChildCount(); index++) {
                        ScannedPageImageView scannedPageImageView = (ScannedPageImageView)mPreviewViewPager.getChildAt(index);
                        if(scannedPageImageView.getPosition() == position){
                            scrollMode = !scannedPageImageView.isScaled();
                            break;
                        }
                    }
                    mPreviewViewPager.setScrollMode(scrollMode);
                }
            });

            mPreviewPageno = pageno;
        }

        /**
         * ListUpdate
         */
        public boolean UpdateList(File[] fileNames){
            // Returns true only when a thumbnail task was started, which onActivityResult uses to
            // decide whether to arm the scanner wait itself; an empty array returns false.
            if(fileNames.length > 0){
                return UpdateScanFileList(fileNames);
            }
            return false;
        }

        /**
         * ListUpdate (編集モード)
         */
        public void UpdateList(int currentSelectedPage,ScanDataInfo info){

            // Stored before loading so the task's onPostExecute can tell edit mode from a scan
            // session.
            mEditModPosition = currentSelectedPage;

            if(info != null){
                UpdateScanFileList(info);
            }
        }

        /**
         * DEBUG_UpdateList
         */
        public void DEBUG_UpdateList(){
            // Loads every visible file in the save folder through the filter below.
            File dire = new File(mScanFolder);
            UpdateScanFileList(dire.listFiles(new ScanFileFilter()));
        }

        /**
         * UpdateScanFileList
         */
        private boolean UpdateScanFileList(File[] fileNames){
            File[] readfiles = null;
            boolean result = false;

            if(fileNames != null){

                // Example: with 3 files already loaded and 5 listed, difference is 2, files[3] and
                // files[4] go to the task and the count becomes 5. A listing no longer than the
                // count loads nothing and returns false.
                if(fileNames.length <= mLastNnumber){

                }else{
                    int totalfilecount = fileNames.length;
                    int difference = totalfilecount - mLastNnumber;

                    readfiles = new File[difference];
                    for(int index = 0; index < readfiles.length; index++){
                        readfiles[index] = fileNames[mLastNnumber+index];
                    }
                    mLastNnumber = totalfilecount;

                    if(difference > 0){
                        // The current cell count is passed so each new cell's page index continues
                        // after the existing ones.
                        new ThumbnailAsyncTask(mContext,mCellDataList.size(),difference).execute((Object[]) readfiles);
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Edit mode loads all pages of the document in one batch and leaves mLastNnumber
         * unchanged.
         */
        private boolean UpdateScanFileList(ScanDataInfo info){
            boolean result = false;

            if(info != null) {

                if(info.getCount() <= 0){
                }else{
                    ScanPageInfo[] list = info.getScanFileList();

                    if(list != null) {
                        new ThumbnailAsyncTask(mContext, mCellDataList.size(), list.length).execute((Object[]) list);
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * スキャンデータ数取得
         */
        public int GetScanDataSize(){
            // Returns 0 once ReleasePreviewCache has dropped the list.
            if(mCellDataList != null) {
                return mCellDataList.size();
            }else{
                return 0;
            }
        }

        /**
         * 選択されているScanFileを90度時計回り回転
         */
        public void PageRotate(){
            //選択されているScanFile取得
            ScanResultCellData cellData = mCellDataList.get(mCurrentPosition);
            // get fails for -1, so a page must be selected; the list is refreshed and the preview
            // rebuilt without smooth scrolling.
            if(cellData != null) {
                cellData.RotateBitmap90();
                ListPositionAdjust(mCurrentPosition);
                Invalidated();
                ViewPagerSetPage(false);
            }
        }

        /**
         * 全ScanFileを180度回転
         */
        public void PageAllRotate180(){
            // Rotates every cell, selected or not, then refreshes list and preview the same way as
            // PageRotate.
            for(int index = 0; index < mCellDataList.size(); index++) {
                mCellDataList.get(index).RotateBitmap180();
            }
            ListPositionAdjust(mCurrentPosition);
            Invalidated();
            ViewPagerSetPage(false);
        }

        /**
         * 選択されているScanFileを上に移動
         */
        public void PageUp(){
            // At the top nothing happens; otherwise the page swaps with the one above and the
            // selection follows it.
            if(mCurrentPosition == 0) {
            }else{
                //選択されているScanFile取得
                ScanResultCellData cellData0 = mCellDataList.get(mCurrentPosition);
                ScanResultCellData cellData1 = mCellDataList.get(mCurrentPosition -1);

                if(cellData0 != null && cellData1 != null){
                    mCellDataList.set(mCurrentPosition,cellData1);
                    mCellDataList.set(mCurrentPosition-1,cellData0);

                    mCurrentPosition--;

                    SetSelected(mCurrentPosition,true);
                    ListPositionAdjust(mCurrentPosition);
                    Invalidated();
                    ViewPagerSetPage(false);
                }
            }
        }

        /**
         * 選択されているScanFileを下に移動
         */
        public void PageDown(){
            // At the bottom nothing happens; otherwise the page swaps with the one below and the
            // selection follows it.
            if(mCurrentPosition == mCellDataList.size()-1) {
            }else{
                //選択されているScanFile取得
                ScanResultCellData cellData0 = mCellDataList.get(mCurrentPosition);
                ScanResultCellData cellData1 = mCellDataList.get(mCurrentPosition +1);

                if(cellData0 != null && cellData1 != null){
                    mCellDataList.set(mCurrentPosition,cellData1);
                    mCellDataList.set(mCurrentPosition+1,cellData0);

                    mCurrentPosition++;

                    SetSelected(mCurrentPosition,true);
                    ListPositionAdjust(mCurrentPosition);
                    Invalidated();
                    ViewPagerSetPage(false);
                }
            }
        }

        /**
         * 選択されているScanFileを削除
         */
        public void PageDelete(){
            //選択されているScanFile取得
            ScanResultCellData cellData0 = mCellDataList.get(mCurrentPosition);
            if(cellData0 != null){
                mCellDataList.remove(mCurrentPosition);

                // Example: with 3 pages, deleting index 2 leaves 2 pages and moves the selection
                // to 1; deleting the only page leaves -1 and no selection is set.
                if(mCurrentPosition >= mCellDataList.size()){
                    mCurrentPosition--;
                }

                if(mCurrentPosition >= 0 || mCellDataList.size() > 0){
                    SetSelected(mCurrentPosition,true);
                    ListPositionAdjust(mCurrentPosition);
                }
                Invalidated();
                ViewPagerSetPage(false);
            }
        }

        /**
         * ScanFile順逆
         */
        public void PageReverse(){
            // A copy is taken because the live list is cleared and refilled from it.
            ArrayList<ScanResultCellData> list = new ArrayList<ScanResultCellData>(mCellDataList);

            ScanResultCellData cellData;
            mCellDataList.clear();
            for(int index = list.size(); index > 0; index--){
                cellData = list.get(index-1);
                mCellDataList.add(cellData);
            }

            // The selected page keeps its selection in the new order; with 5 pages, index 1
            // becomes 5 - 1 - 1 = 3.
            mCurrentPosition = list.size() - mCurrentPosition - 1;

            ListPositionAdjust(mCurrentPosition);
            Invalidated();
            ViewPagerSetPage(false);
        }

        /**
         * OnItemClick Event
         */
        private void OnItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap only moves the selection, so the preview scrolls smoothly without rebuilding
            // its pages.
            SetSelectedPage(position);
            Invalidated();
            ViewPagerSetPage(true);
        }

        /**
         * Preview Cache Release
         */
        public void ReleasePreviewCache(){
            // Releases every cell image and the shared cache; afterwards the manager has no lists
            // or views, and GetScanDataSize returns 0.
            int count = 0;
            if(mListView != null){
                mListView = null;
            }
            for(count = 0; count < mCellDataList.size(); count++){
                mCellDataList.get(count).ResetImage();
            }
            mCellDataList.clear();
            mCellDataList = null;

            mCellDataAdapter.clear();
            mCellDataAdapter = null;

            if(mPreviewViewPagerAdapter != null) {
                mPreviewViewPagerAdapter.ResetObjectList();
                mPreviewViewPagerAdapter = null;
            }

            if(mPreviewViewPager != null) {
                mPreviewViewPager = null;
            }

            if(mImageCache != null) {
                mImageCache.evictAll();
                mImageCache = null;
            }
        }

        public void InvalidateViewPager(){
            if(mPreviewViewPagerAdapter != null) {
                // Because getItemPosition returns POSITION_NONE, this rebuilds every preview page.
                mPreviewViewPagerAdapter.notifyDataSetChanged();
            }
        }

        /**
         * PageSelected
         */
        private void SetSelectedPage(int position){
            //Now
            SetSelected(mCurrentPosition,false);
            //New
            mCurrentPosition = position;
            // The old page is unmarked before the new index is stored and marked.
            SetSelected(mCurrentPosition,true);
        }

        /**
         * Setter Selected
         */
        private void SetSelected(int position,boolean selected){
            // Indexes outside the list, including -1, are ignored.
            if(position >= 0 && position < mCellDataList.size()){
                ScanResultCellData cellData = mCellDataList.get(position);
                if(cellData != null){
                    cellData.SetSelected(selected);
                }
            }
        }

        /**
         * Reset Selected
         */
        private void ResetSelect(){
            // Only the highlight is cleared; mCurrentPosition keeps its value.
            SetSelected(mCurrentPosition,false);
        }

        /**
         * Invalidated Event
         */
        private void Invalidated(){
            // Makes the thumbnail list redraw every row from the current cells.
            mCellDataAdapter.notifyDataSetInvalidated();
        }

        /**
         * UpdateListView Notify
         */
        private void UpdateListView(int nopage,Object cellarray){
            // Each new cell is appended and the list scrolled so it shows at the bottom, so
            // thumbnails appear one by one as they load; a null cell is skipped.
            if(cellarray != null){

                ScanResultCellData cellData = (ScanResultCellData)cellarray;
                mCellDataList.add(cellData);
                ListPositionSetLast(mCellDataList.size()-1);
                Invalidated();
            }
        }

        /**
         * UpdateListView Finished
         */
        private void UpdateListViewFinished(){
            // The pager sees the pages only from here on; a scan session selects the newest page
            // and edit mode the requested one.
            mPreviewViewPagerAdapter.SetObjectList(mCellDataList);
            if(mEditModPosition == -1) {
                mCurrentPosition = mCellDataList.size() - 1;
            }else{
                mCurrentPosition = mEditModPosition;
            }
            SetSelected(mCurrentPosition,true);

            ListPositionAdjust(mCurrentPosition);
            Invalidated();

            // Jumps to the selected page, then shows and enables the pager that SetPreview hid.
            mPreviewViewPager.setCurrentItem(mCurrentPosition, true);
            mPreviewViewPager.setVisibility(View.VISIBLE);
            mPreviewViewPager.setEnabled(true);
            SetPreviewPageNo();
        }

        /**
         * ListView Position Adjust
         */
        private void ListPositionAdjust(int position){
            // Keeps the selected row in view: above the visible range it is pinned to the top, at
            // or past the last visible row to the bottom, and otherwise the current scroll offset
            // is kept. Nothing happens before the list has rows.
            if(mListView.getChildCount() > 0 && position >= 0){
                // 現在のリストの一番上のアイテムの位置(View座標)
                int firstposition = mListView.getFirstVisiblePosition();
                int lastposition = mListView.getLastVisiblePosition();
                int topposition = mListView.getChildAt(0).getTop();
                if(position < firstposition) {
                    ListPositionSetTop(position);
                }else if(position >= lastposition){
                    ListPositionSetLast(position);
                }else {
                    mListView.setSelectionFromTop(firstposition, topposition);
                }
            }
        }

        /**
         * ListView Position Adjust (Invisible position top)
         */

        private void ListPositionSetTop(int position){
            if(mListView.getChildCount() > 0 && position >= 0){
                // Puts the given row at the very top of the list.
                mListView.setSelectionFromTop(position, 0);
            }
        }

        /**
         * ListView Position Adjust (Invisible position last)
         */
        private void ListPositionSetLast(int position){
            if(mListView.getChildCount() > 0 && position >= 0){
                // itemのサイズ取得
                int itemsize = mListView.getChildAt(0).getHeight();
                // listviewの表示サイズ
                int listsize = mListView.getHeight();
                // 移動位置
                int offset = listsize - itemsize;
                mListView.setSelectionFromTop(position,offset);
            }
        }

        /**
         * ViewPager Page Change
         */
        private void ViewPagerSetPage(boolean smoothscroll){
            // Posted through the handler so the pager update runs in a later main-thread message,
            // after the current list change has finished.
            Message message = new Message();
            message.obj = smoothscroll;
            message.what = MESSAGE_UPDATE_SET_VIEWPAGE;
            mMessageHandler.sendMessage(message);
        }

        /**
         * ViewPager Page Change
         */
        public void SetViewPage(boolean smoothscroll){
            // When pages changed, the adapter is refreshed before setCurrentItem so the position
            // applies to the rebuilt pages; the jump itself is never animated.
            if(!smoothscroll){
                mPreviewViewPagerAdapter.notifyDataSetChanged();
            }
            mPreviewViewPager.setCurrentItem(mCurrentPosition, false);
            SetPreviewPageNo();
        }

        /**
         * Page No Text View
         */
        private void SetPreviewPageNo(){
            if(mCurrentPosition > -1){
                // Locale.US keeps ASCII digits; position 0 of 3 pages shows "1 / 3". With no
                // selection the previous text stays.
                String pageno = String.format(Locale.US, "%d / %d",mCurrentPosition+1,mCellDataList.size());
                mPreviewPageno.setText(pageno);
            }
        }

        /**
         * GetCurrentPosition
         */
        public int GetCurrentPosition(){
            return mCurrentPosition;
        }

        /**
         * Thread UpdateList
         */
        private class ThumbnailAsyncTask extends AsyncTask<Object, Integer, Integer>{
            /**
             * Builds one batch of thumbnail cells in the background and hands them to the main
             * thread one at a time through the handler.
             */
            ProgressDialog mProgress = null;

            boolean mCancel = false;

            /**
             * mSize is the cell count before this batch, so arg1 = mSize + index is the page's
             * overall index; mDifference is the batch size and the progress maximum.
             */
            int mSize;
            int mDifference;

            public ThumbnailAsyncTask(Context context, int datasize,int difference){

                mSize = datasize;
                mDifference = difference;

                mProgress = new ProgressDialog(context);
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgress.setMax(mDifference);
                mProgress.setProgress(0);
                mProgress.setCancelable(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgress.show();
            }

            @Override
            protected Integer doInBackground(Object... params) {
                int result = 0;
                Integer[] progress = new Integer[1];
                progress[0] = 0;

                int index = 0;

                publishProgress(progress);

                for(index = 0; index < mDifference; index++){
                    //ScanResultCellData作成・設定
                    ScanResultCellData cellData = new ScanResultCellData(mRequestLvSize,mRequestPiSize);
                    // Dispatches on the exact runtime class: File in scan sessions, ScanPageInfo
                    // in edit mode; any other object leaves the cell without an image.
                    if(params[index].getClass() == File.class) {
                        cellData.SetImageFile((File) params[index], mImageCache);
                    }else if(params[index].getClass() == ScanPageInfo.class) {
                        cellData.SetImageFile((ScanPageInfo) params[index], mImageCache);
                    }
                    // Only a positive result posts the cell, so a page whose thumbnail fails is
                    // left out of the list.
                    int thumbnail = cellData.MakeThumbnail();

                    progress[0] = index+1;

                    publishProgress(progress);

                    Message message = new Message();
                    message.obj = null;
                    // Messages are sent in file order and the handler appends them in that order,
                    // so the list keeps the scan order.
                    message.arg1 = index+mSize;
                    // The cancel path sends its last cell with MESSAGE_UPDATE_LISTVIEW_CANCEL,
                    // whose handler also finishes the list, and returns -1 so onPostExecute sends
                    // nothing more.
                    if(mCancel){
                        if(thumbnail > 0) {
                            message.obj = cellData;
                        }
                        message.what = MESSAGE_UPDATE_LISTVIEW_CANCEL;
                        mMessageHandler.sendMessage(message);
                        return -1;
                    }else{
                        if(thumbnail > 0) {
                            message.obj = cellData;
                            message.what = MESSAGE_UPDATE_LISTVIEW_NOTIFY;
                            mMessageHandler.sendMessage(message);
                        }
                    }
                    // A cancelled task returns -2, so onPostExecute sends no finished message.
                    if(isCancelled()){
                        return -2;
                    }

                }
                progress[0] = mDifference;
                publishProgress(progress);
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                mProgress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // Only a full run finishes the list; a scan session also re-arms the scanner wait
                // through MESSAGE_UPDATE_LISTVIEW_FINISHED, edit mode does not.
                if(result == 0){
                    if (mEditModPosition == -1) {
                        mMessageHandler.sendEmptyMessage(MESSAGE_UPDATE_LISTVIEW_FINISHED);
                    }else{
                        mMessageHandler.sendEmptyMessage(MESSAGE_EDIT_MODE_LISTVIEW_FINISHED);
                    }
                }
                mProgress.dismiss();
                mProgress = null;
            }
        }

        /**
         * プレビュー画像用アダプター
         */
        public class ScanResultViewPagerAdapter extends PagerAdapter {
            /**
             * Has its own list field, which SetObjectList points at the manager's list, so both
             * adapters show the same cells.
             */
            private final Context mContext;
            private ArrayList<ScanResultCellData> mCellDataList = null;	//PreviewViewPage

            public ScanResultViewPagerAdapter(Context context,Handler messagehandler) {
                mContext = context;
                // Assigns the enclosing manager's handler field, which SetPreview has already set
                // to the same handler.
                mMessageHandler = messagehandler;
            }

            @Override
            public int getCount() {
                if(mCellDataList != null){
                    return mCellDataList.size();
                }else{
                    return 0;
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a view matches only
                // its own key.
                return view.equals(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every page gets a new view with the cell's preview bitmap; its position is
                // stored so onPageSelected can find it among the pager's children.
                ScannedPageImageView imageView= new ScannedPageImageView(mContext);
                imageView.setScannedPageImageViewCallback(mScannedPageImageViewCallback);
                imageView.setPosition(position);
                mCellDataList.get(position).SetPreviewBitmap(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ScannedPageImageView imageView = (ScannedPageImageView) object;
                container.removeView(imageView);
            }

            /**
             * セッター
             */
            public void SetObjectList(ArrayList<ScanResultCellData> list) {
                mCellDataList = list;
                notifyDataSetChanged();
            }

            /**
             * リセット
             */
            public void ResetObjectList() {
                mCellDataList = null;
                notifyDataSetChanged();
            }

            @Override
            public int getItemPosition(Object object) {
                // 常にPOSITION_NONEを返し、ページを再生成させる
                return POSITION_NONE;
            }
        }

        /**
         * スキャンファイルFilter
         */
        private class ScanFileFilter implements FileFilter
        {
            public boolean accept(File pathname)
            {
                boolean ret;

                // Accepts regular files that are not hidden, so directories and hidden files never
                // become pages.
                if ((pathname.isFile() == true) && (pathname.isHidden() == false)) ret = true;
                else ret = false;

                return ret;
            }
        }
    }
}
