/*
 * Searches for scanners and lets the user pick one to register as the current scanner. Each
 * onStart or re-search cancels any running SearchScannerTask, empties the list, shows a loading
 * dialog and starts a new task. The task's callback only posts messages to mHandler, so list
 * changes happen on the UI thread. Message 1 adds a found Device as a ScannerInfo row. Message 0
 * ends the search and shows a not-found alert if the list is empty. Tapping a row stores that
 * scanner with the phone's current SSID and navigates up.
 */
package com.epson.documentscan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.device.SearchScannerTask;
import com.epson.documentscan.setup.SetupSelectProductActivity;
import com.epson.documentscan.util.DialogUtils;
import com.epson.documentscan.util.ManageDefaultNetwork;
import com.epson.documentscan.util.WiFiSettings;
import com.epson.enaclib.Device;
import com.epson.sd.common.util.EpLog;

import java.util.LinkedList;

public class ScannerSearchActivity extends DialogBaseActivity {

    /**
     * Holds the most recent search so it can be cancelled before a new one starts or when the
     * screen closes.
     */
    private SearchScannerTask mSearchScannerTask = null;

    /*
     * リスト表示
     */
    private ListView mListView;
    /*
     * リスト表示アダプタ
     */
    private FindListAdapter mFindListAdapter;


    /**
     * 画面生成要求
     * @param savedInstanceState 保存された状態のバンドル値
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //親を呼ぶ
        super.onCreate(savedInstanceState);

        //画面構築
        setContentView(R.layout.activity_setup_select_scn);

        //ActionBar上に戻るボタンを表示する
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        //リスト画面
        mListView = findViewById(R.id.lv_setup_scnlist);

        //アイテムクリック（リスト項目押下）設定
        {
            // The position indexes the adapter's list, so the item passed on is a ScannerInfo.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
                    //選択スキャナ設定
                    onSelectScanner(mFindListAdapter.getItem(positon));
                }
            });
        }

        //リストアダプタ準備
        mFindListAdapter = new FindListAdapter();
        mListView.setAdapter(mFindListAdapter);

        //WiFiDirect接続の場合はネットワークをDefaultに設定する。
        if (new WiFiSettings(this).getWiFiSSID().startsWith("DIRECT-")) {
            ManageDefaultNetwork.getInstance(EpApp.getAppContext()).setDefaultNetworkSimpleAp();
            EpLog.i("setDefaultNetworkSimpleAp");
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the search and dismisses its dialog before the screen is destroyed.
        CancelSearchScanner();

        super.onDestroy();
    }

    /*
     *　画面がスクリーン上に表示されるようになった
     *　（アクテビティ初回生成・再表示の場合実行される）
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        //スキャナ再検索
        CancelSearchScanner();
        SearchScanner(CommonDefine.TIMEOUT_MSEC);
    }

    /**
     * 初期オプションメニュー
     * @param menu アクションバーに表示するメニュー（inflateされるオブジェクト）
     * @return 明示的にtrueを返す ※falseを返すとメニューが全く表示されない
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.devicesearch_menu, menu);
        return true;
    }


    /**
     * オプションアイテムインザーを押下時処理
     * @param item 対象メニューアイテム
     * @return 処理結果（親へそのまま返す）
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                finish();
                break;
            case R.id.actionbar_menuid_deviceresearch:
                onSearchClicked(null);
                break;
            case R.id.actionbar_menuid_devicesetup:
                startActivity(new Intent(this, SetupSelectProductActivity.class));
                CancelSearchScanner();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * 再度検索ボタン押下時イベント処理
     */
    public void onSearchClicked(View v) {
        //スキャナ再検索
        CancelSearchScanner();
        SearchScanner(CommonDefine.TIMEOUT_MSEC);
    }

    /*
	 * スキャナ自動検索+ダイアログ表示
	 * すでに検索中→中止→再検索
	 * @param timeoutMsec タイムアウトミリ秒数
	 */
    private void SearchScanner(int timeoutMsec){
        //リスト削除
        mFindListAdapter.clear();
        // clear() does not notify the list view, so reload() is needed for the emptied list to
        // appear.
        mFindListAdapter.reload();
        //検索ダイアログ表示
        DialogUtils.showLoadingMessageDialog(this, this.getString(R.string.scanner_wifi_serching_scanner));

        //スキャナ検索実行
        mSearchScannerTask = new SearchScannerTask(timeoutMsec, new SearchScannerCallback());
        mSearchScannerTask.execute();
    }

    /*
     * スキャナ自動検索 中止
     */
    private void CancelSearchScanner(){
        // The field is null only before the first search; the dialog is dismissed only when a task
        // exists.
        if(mSearchScannerTask != null) {
            mSearchScannerTask.cancel(true);
            //ダイアログ除去
            DialogUtils.dismissLoadingDialog();
        }
    }

    /**
     * Built during field initialisation on the UI thread, so the Handler uses the main looper and
     * its messages run there.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    //ダイアログ閉じる
                    DialogUtils.dismissLoadingDialog();
                    showResultDialog();
                    break;
                case 1:
                    // Each found device dismisses the loading dialog again, which has no visible
                    // effect after the first time.
                    if (mFindListAdapter != null) {
                        //ダイアログ閉じる
                        DialogUtils.dismissLoadingDialog();

                        //見つかったスキャナを追加
                        Device device = (Device) msg.obj;
                        String modelName = device.getModelName();
                        if (modelName != null) {
                            //トリムします
                            modelName = modelName.trim();
                        }
                        MacAddress macAddress = new MacAddress(device.getMACAddress());
                        ScannerInfo scannerInfo = new ScannerInfo(modelName, macAddress);
                        mFindListAdapter.add(scannerInfo);
                    }
                    break;
            };
            // Returning false lets Handler.handleMessage run too, which does nothing by default.
            return false;
        }});

    /*
     * スキャナ検索コールバック
     */
    private class SearchScannerCallback implements SearchScannerTask.SearchScannerCallback {

        /*
                      * 見つかった/検索終了
                      * 操作スレッドから呼ばれるため、Handlerを経由して画面処理
                      * @see com.epson.documentscan.device.SearchScannerTask.SearchScannerCallback#notifySearchScanner(com.epson.enaclib.Device, boolean)
                      */
        @Override
        public void notifySearchScanner(Device device, boolean timeoutflag) {
            // Only non-timeout notifications post a message: a non-null device becomes message 1,
            // and a null device means the search ended, message 0.
            if(!timeoutflag) { //デバイス発見
                int what = 1;
                if(device == null) {
                    what = 0;
                }
                Message msg = Message.obtain(mHandler, what, device);
                mHandler.sendMessage(msg);
            }
        }
    };


    /**
     * 選択アイテム押下時処理
     * @param obj 対象スキャナ
     */
    public void onSelectScanner(Object obj){
        ScannerInfo scannerinfo = (ScannerInfo)obj;
        //スキャナを保存(前回接続先となる）
        setScanner(scannerinfo.getScannerReplyName(), scannerinfo.getMacAddress());

        NavUtils.navigateUpFromSameTask(this);
        finish();
    }

    /**
     * スキャナ登録
     * @param scannerName DNSで問い合わせ可能なスキャナの名前
     * @param macAddress MACAddress-MacAddressオブジェクト
     */
    private void setScanner(String scannerName, MacAddress macAddress) {
        //スキャナモデル情報を作成
        ScannerInfo scannerData = new ScannerInfo(scannerName, macAddress);
        //SSIDを取得
        WiFiSettings wifiSettings = new WiFiSettings(this);
        String ssid = wifiSettings.getWiFiSSID();
        // The SSID the phone is on at selection time is stored with the scanner, and the Wi-Fi
        // Direct flag comes from its "DIRECT-" prefix.
        scannerData.setSSID(ssid);
        scannerData.setWifiDirect(ssid.startsWith("DIRECT-"));

        //スキャナ一覧登録
        RegistedScannerList.setScanner(this, scannerData);
    }

    /**
     * 検索結果ダイアログ表示
     */
    private void showResultDialog(){
        if(mFindListAdapter != null) {
            // The alert appears only when the search ended with no rows; otherwise the list stays
            // on screen.
            if (mFindListAdapter.getCount() == 0) { //見つからなかった場合
                //「スキャナーが見つかりませんでした」表示
                setDialogIcon(android.R.drawable.ic_dialog_alert);
                setDialogTitle(R.string.scan_progress_scanner_not_found_error_title);
                setDialogMessage(R.string.scan_progress_communication_error_message);
                setDialogButton(R.string.ok);
                //ダイアログ開始
                showDialog(2, null);
            }
        }
    }

    /*
     * スキャナリストアダプタ
     */
    class FindListAdapter extends BaseAdapter{
        /*
        * スキャナリスト
        */
        private LinkedList<ScannerInfo> mScannerInfoList = null;

        /*
        * スキャナリスト
        */
        public FindListAdapter(){
            // The list is created before reload() so getCount never sees it null here.
            mScannerInfoList = new LinkedList<ScannerInfo>();

            //リスト
            reload();
        }

        /*
         * リロード
         * ※コンストラクタからも呼ばれる
         *
         */
        public void reload(){
            notifyDataSetChanged();
        }
        /*
         * 項目選択
         */
        public void select(int position){
            // The position is ignored; this only refreshes the view.
            notifyDataSetChanged();
        }

        /*
         * Adapterが持っているデータを返す
         *
         * @return 要素数
         */
        @Override
        public int getCount() {
            if( mScannerInfoList == null ){
                return 0;
            }
            return mScannerInfoList.size();
        }

        /*
         * Adapterが持っているデータを返す
         *
         * @param position 選択位置
         * @return アダプタデータ
         */
        @Override
        public Object getItem(int position) {
            if( mScannerInfoList == null ){
                return null;
            }
            return mScannerInfoList.get(position);
        }

        /*
         * データのID（常に0を返す）
         *
         * @return データ自信のID
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so selection relies on position only.
            return 0;
        }

        /*
         * 画面構築（フォームが指定されていない場合フォーム生成）
         *
         * @param position 選択位置
         * @param convertView 行ビュー
         * @param parent 親ビュー
         * @return outview行ビュー（画面フォームデータ固まり）
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //フォームが指定されていない場合フォーム生成
            if (convertView == null) {
                // Reuses a recycled row when given one and inflates a new row only when none is
                // passed in.
                convertView = getLayoutInflater().inflate(R.layout.find_list_row, parent, false);
            }

            if( mScannerInfoList == null ){
                return convertView;
            }

            ScannerInfo scannerInfo = mScannerInfoList.get(position);
            //「スキャナ名称」
            {
                TextView text = convertView.findViewById(R.id.tv_setup_scnname);
                text.setText(scannerInfo.getName());
            }
            //「MacAddress」
            {
                String macAddres = "";
                MacAddress macAddress = scannerInfo.getMacAddress();
                if (macAddress != null) {
                    // The MAC is shown with ":" separators, or left empty when the scanner has
                    // none.
                    macAddres = macAddress.getString(":");
                }
                TextView text = convertView.findViewById(R.id.tv_setup_macaddress);
                text.setText(macAddres);
            }

            return convertView;

        }


        public void add(ScannerInfo scannerinfo) {
            // Notifies right away so each found scanner shows up as soon as it is added.
            mScannerInfoList.add(scannerinfo);
            notifyDataSetChanged();
        }

        public void clear() {
            // Does not notify the view; SearchScanner calls reload() right after.
            mScannerInfoList.clear();
        }
    }

}
