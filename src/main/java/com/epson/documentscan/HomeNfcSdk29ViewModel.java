/*
 * Runs the NFC-touch flow for a scanner. A touch either selects an already registered scanner and
 * asks the screen to open scan settings, or asks the user to switch Wi-Fi, waits for a second
 * touch, searches by MAC address and registers the scanner that answers. Public UI events go to
 * the current NfcProcessState singleton, whose handlers call back into this model. A handler a
 * state does not override is empty, so an event arriving in the wrong state is ignored.
 * changeState keeps mState and mNfcProcessState in step and posts most screen requests to
 * mConnectDialogState, the LiveData the activity observes.
 */
package com.epson.documentscan;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.NfcUtils;
import com.epson.documentscan.util.WifiHelper;

import java.util.ArrayList;

/**
 * NFC scan ViewModel for SDK 29
 */
public class HomeNfcSdk29ViewModel extends AndroidViewModel {
    private static final String LOG_TAG = "NfcSdk29ViewModel";

    // ビジネスロジックが必要とするComponent
    private final LocalSystemWrapper mLocalSystemWrapper;
    /**
     * Searches for the scanner asynchronously; results come back through
     * onReceiveScannerSearchResult.
     */
    private final EnpcScannerInfoTask mEnpcScannerInfoTask;

    // Uiからの要求状態
    private final MutableLiveData<HomeActivityUiStateRequest> mConnectDialogState =
            new MutableLiveData<>(
                    new HomeActivityUiStateRequest(HomeActivityUiStateRequest.RequestState.IDLE)
            );

    // 処理状態（シングルトンクラスを使って処理する）
    private LocalState mState = LocalState.IDLE;       // 処理状態
    /**
     * Handler object for the current state; changeState updates it together with mState.
     */
    private NfcProcessState mNfcProcessState = StateIdle.getInstance();

    // 接続対象のSSID
    private String mTargetSsid;

    /**
     * コンストラクタ（テスト用）
     */
    HomeNfcSdk29ViewModel(
            @NonNull Application application,
            @NonNull LocalSystemWrapper wrapper,
            EnpcScannerInfoTask enpcScannerInfoTask
    ) {
        super(application);

        // All system and registry access goes through this wrapper, so the package-private
        // constructor can take a replacement.
        mLocalSystemWrapper = wrapper;

        // When no task is given, a new one is built whose callback routes each result into the
        // state machine.
        if(enpcScannerInfoTask != null) {
            mEnpcScannerInfoTask = enpcScannerInfoTask;
        } else {
            mEnpcScannerInfoTask = new EnpcScannerInfoTask(
                    new EnpcScannerInfoTask.ScannerInfoResultCallback() {
                        @Override
                        public void getResult(ScannerInfo scannerInfo) {
                            onReceiveScannerSearchResult(scannerInfo);
                        }
                    }
            );
        }
    }

    /**
     * コンストラクタ（本番用）
     */
    public HomeNfcSdk29ViewModel(
            @NonNull Application application
    ) {
        this(
                application,
                new LocalSystemWrapper(),
                null
        );
    }

    @Override
    protected void onCleared() {
        // Stops any running search when the ViewModel is cleared.
        cancelScannerSearchTask();
        super.onCleared();
    }

    // region UI Event ===================================================
    /**
     * NFCタッチイベント（NFCタッチにより起動）
     * @param nfcConnectInfo    NFCタッチしたとき、プリンタから取得したデータ（このデータを元に処理する）
     */
    public void onNfcTouch(NfcUtils.EpsonNfcConnectInfo nfcConnectInfo) {
        mNfcProcessState.onNfcTouch(this, nfcConnectInfo);
    }

    /**
     * ユーザがダイアログでボタンをクリックしたイベント
     * @param isPositiveButtonClick    true＝肯定、false＝否定（キャンセル）
     */
    public void answerConnectDialog(boolean isPositiveButtonClick){
        mNfcProcessState.onConnectDialogButtonClicked(this, isPositiveButtonClick);
    }

    /**
     * キャンセルした場合
     */
    public void cancelScannerSearch() {
        mNfcProcessState.onCancelScannerSearch(this);
    }

    /**
     * 設定アクティビティが開始されたとき
     */
    public void onScanActivityStarted() {
        mNfcProcessState.onScanActivityStarted(this);
    }

    //endregion

    //region  外部への要求 ===================================================

    /**
     * 状態設定
     * @param state
     */
    private void setUiState(@NonNull HomeActivityUiStateRequest.RequestState state)
    {
        // Each call posts a new request without an SSID, replacing the previous value.
        mConnectDialogState.setValue(new HomeActivityUiStateRequest(state));
    }

    /**
     * 接続確認ダイアログ表示要求
     */
    private void setUiStateWaitWifiChangeDialog(String targetSsid)
    {
        mConnectDialogState.setValue(
                HomeActivityUiStateRequest.waitSsidConnectDialog(
                        targetSsid
                )
        );
    }
    //endregion

    //region 内部メソッド ===================================================
    private boolean isSelected(NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo) {
        // True only when the selected scanner's MAC equals either MAC from the tag, ignoring case;
        // a null at any step gives false.
        if(epsonNfcConnectInfo == null) {
            return false;
        }
        ScannerInfo info = mLocalSystemWrapper.getSelectedScannerInfo();
        if(info == null) {
            return false;
        }
        MacAddress macAddress = info.getMacAddress();
        if(macAddress == null) {
            return false;
        }
        String macAddressString = macAddress.getString("");
        if(macAddressString == null) {
            return false;
        }
        if(macAddressString.equalsIgnoreCase(epsonNfcConnectInfo.macAdress)) {
            return true;
        }
        return macAddressString.equalsIgnoreCase(epsonNfcConnectInfo.macAdressP2P);
    }

    /**
     * NFCタッチで取得したデータを元に、登録済みスキャナのリストを作成する
     * @param epsonNfcConnectInfo
     * @return
     */
    private ArrayList<ScannerInfo> getRegisteredScannerInfoList(
            NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo) {
        // The P2P address is looked up first, so when both are registered the P2P scanner is at
        // index 0, which StateIdle selects if no SSID matches.
        ArrayList<ScannerInfo> registeredScannerList = new ArrayList<>();
        addScannerInfo(registeredScannerList, epsonNfcConnectInfo.macAdressP2P);
        addScannerInfo(registeredScannerList, epsonNfcConnectInfo.macAdress);
        return registeredScannerList;
    }

    /**
     * 登録済みスキャナのリストに追加する
     * @param registeredScannerList 追加対象リスト
     * @param mac
     */
    private void addScannerInfo(ArrayList<ScannerInfo> registeredScannerList, String mac) {
        // A tag may carry only one of the two addresses; missing ones are skipped, so the list can
        // hold zero, one or two scanners.
        if(mac == null) {
            return;
        }
        ScannerInfo scannerInfo = mLocalSystemWrapper.getRegisteredScannerInfo(mac);
        if(scannerInfo != null) {
            registeredScannerList.add(scannerInfo);
        }
    }

    /**
     * APのSSIDを取得する
     */
    private String getCurrentSsid() {
        String currentSsid = mLocalSystemWrapper.getCurrentSsid();
        return currentSsid;
    }

    /**
     * 指定したSSIDのScannerInfoを取得する
     */
    private ScannerInfo findScannerInfo(ArrayList<ScannerInfo> scannerInfoList, String targetSsid) {
        // With no current SSID nothing can match, so the caller falls back to the first registered
        // scanner.
        if(targetSsid == null) {
            return null;
        }
        // Returns the first scanner whose SSID matches, ignoring case.
        for(ScannerInfo scannerInfo : scannerInfoList) {
            if(targetSsid.equalsIgnoreCase(scannerInfo.getSSID())) {
                return scannerInfo;
            }
        }
        return null;
    }

    /***
     * アプリ内部に持っている接続情報をクリア
     */
    private void clearAppNfcConnectionInfo() {
        mLocalSystemWrapper.clearNfcConnectionInfo();
    }

    /***
     * スキャナ情報取得タスクを終了
     */
    private void cancelScannerSearchTask() {
        mEnpcScannerInfoTask.cancel();
    }

    /**
     * スキャナ情報取得タスクを起動
     */
    private void searchAndRegisterScanner(NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo) {
        // Null or empty MACs are skipped. If neither address remains, no search starts and the
        // flow goes back to waiting for the Wi-Fi change.
        ArrayList<String> addresses = new ArrayList<String>();
        addArrayListIfNotEmpty(addresses, epsonNfcConnectInfo.macAdressP2P);
        addArrayListIfNotEmpty(addresses, epsonNfcConnectInfo.macAdress);
        if(addresses.isEmpty()) {
            changeState(LocalState.WAIT_CHANGE_WIFI_SETTING);
            return;
        }
        // The progress request is posted before the search starts; changeState for
        // WAIT_SCANNER_INFO posts nothing.
        setUiState(HomeActivityUiStateRequest.RequestState.SHOW_PROGRESS);
        mEnpcScannerInfoTask.startSearch(addresses, 30000L);
    }

    private void addArrayListIfNotEmpty(ArrayList<String> addresses, String mac) {
        if(mac == null || mac.isEmpty()) {
            return;
        }
        addresses.add(mac);
    }

    /**
     *スキャナ情報取得タスクからの通知をNFC接続としての処理ステップに渡す
     * @param scannerInfo
     */
    void onReceiveScannerSearchResult(ScannerInfo scannerInfo) {
        // Results are passed to whatever state is current; only StateWaitScannerInfo acts on them.
        mNfcProcessState.onGetScannerSearchResult(this, scannerInfo);
    }

    /**
     * 取得したSSIDを元にスキャナ情報を補完して登録する
     */
    private void complementAndRegisterScannerInfo(ScannerInfo scannerInfo) {
        // The SSID is read when the result arrives, after the user has switched networks, and the
        // Wi-Fi Direct flag is worked out from that same SSID before the scanner is selected.
        String currentSsid = mLocalSystemWrapper.getCurrentSsid();
        boolean isWifiDirect = mLocalSystemWrapper.isSsidSimpleAp(currentSsid);
        scannerInfo.setWifiDirect(isWifiDirect);
        scannerInfo.setSSID(currentSsid);
        registerScannerInfo(scannerInfo);
    }

    /**
     * スキャナを登録
     * @param scannerInfo
     */
    private void registerScannerInfo(ScannerInfo scannerInfo) {
        mLocalSystemWrapper.registerScannerInfo(scannerInfo);
    }

    /**
     * ビジネスロジック内のステートチェンジメソッド
     * 状態とステートクラスのステートをセットで切り替える
     * @param newState
     */
    private void changeState(@NonNull LocalState newState) {
        // mState is set before the switch, so getLocalState already reports the new state while
        // the screen request is being posted.
        mState = newState;
        switch (mState) {
            case IDLE:
                // Returning to IDLE clears the target SSID and the app's stored connect info, so
                // no values from one touch carry into the next.
                setTargetSsid(null);    // SSID変数を初期化
                clearAppNfcConnectionInfo();    // アプリ内部の接続情報を初期化
                mNfcProcessState = StateIdle.getInstance();
                setUiState(HomeActivityUiStateRequest.RequestState.IDLE);  // UIの初期化
                break;
            case WAIT_CONNECT_DIALOG_ANSWER:
                mNfcProcessState = StateWaitConnectDialogAnswer.getInstance();
                // setUiStateWaitWifiChangeDialog（）は呼び出し元で実行している
                break;
            case WAIT_CHANGE_WIFI_SETTING:
                mNfcProcessState = StateWaitChangeWifiSetting.getInstance();
                setUiState(HomeActivityUiStateRequest.RequestState.WAIT_WIFI_CONNECT_CHANGE);
                break;
            case WAIT_SCANNER_INFO:
                mNfcProcessState = StateWaitScannerInfo.getInstance();
                // setUiState（）は呼び出し元で実行している
                break;
            case WAIT_SCAN_ACTIVITY_START:
                mNfcProcessState = StateWaitScanActivityStart.getInstance();
                setUiState(HomeActivityUiStateRequest.RequestState.START_SCAN_SETTING);
                break;
        }
    }

    /**
     * Latest request held by the LiveData, which starts as IDLE.
     */
    HomeActivityUiStateRequest getUiState() {
        return mConnectDialogState.getValue();
    }
    //endregion

    //region getter/setter ===================================================
    private void setTargetSsid(String ssid) {
        mTargetSsid = ssid;
    }
    public MutableLiveData<HomeActivityUiStateRequest> getConnectDialogState() {
        return mConnectDialogState;
    }
    LocalState getLocalState() {
        return mState;
    }
    String getTargetSsid() {
        return mTargetSsid;
    }

    //endregion

    //region ステートクラス ===================================================
    // Stateパターンを採用

    // ステート一覧。UIにイベントを返すステートのみ、ステートを切り替えたときに変更要求も行う
    enum LocalState {
        /**
         * Each value maps to one NfcProcessState subclass in changeState.
         */
        IDLE,
        WAIT_CONNECT_DIALOG_ANSWER,
        WAIT_CHANGE_WIFI_SETTING,
        WAIT_SCANNER_INFO,
        WAIT_SCAN_ACTIVITY_START,
    }

    /**
     * ステート一覧
     */
    static abstract class NfcProcessState {
        /**
         * Empty default handlers; each state overrides only the events it reacts to.
         */
        void onNfcTouch(
                HomeNfcSdk29ViewModel model,
                NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo) {

        }

        void onGetScannerSearchResult(
                HomeNfcSdk29ViewModel model,
                ScannerInfo scannerInfo) {

        }

        void onCancelScannerSearch(HomeNfcSdk29ViewModel model) {

        }

        void onConnectDialogButtonClicked(HomeNfcSdk29ViewModel model,
                                          boolean isPositiveButtonClick) {
        }

        void onScanActivityStarted(
                HomeNfcSdk29ViewModel model) {
        }

        /**
         * Lets state classes switch state through the model's private changeState.
         */
        void changeState(
                HomeNfcSdk29ViewModel model,
                LocalState newState
        ) {
            model.changeState(newState);
        }
    }

    /**
     * 通常状態
     */
    static class StateIdle extends NfcProcessState {
        private static StateIdle sStateIdle = null;

        /**
         * Created on first use and then reused; states keep no per-flow data, since SSIDs and the
         * task live on the model.
         */
        static StateIdle getInstance() {
            if(sStateIdle == null) {
                sStateIdle = new StateIdle();
            }
            return sStateIdle;
        }

        /**
         * NFCタッチイベント
         * @param model
         * @param epsonNfcConnectInfo
         */
        @Override
        void onNfcTouch(
                HomeNfcSdk29ViewModel model,
                NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo
        ) {
            // Example: if the tag's P2P and regular MACs are both registered and the phone is on
            // the regular scanner's SSID, that scanner is selected; on any other network the P2P
            // scanner at index 0 is selected. Either way the flow moves to
            // WAIT_SCAN_ACTIVITY_START, which posts START_SCAN_SETTING.
            ArrayList<ScannerInfo> registeredScannerList =
                    model.getRegisteredScannerInfoList(epsonNfcConnectInfo);
            if( registeredScannerList.isEmpty()) {
                // 登録しているSSIDが一つもない場合は、接続ダイアログ表示イベントを要求
                requestConnectWifiDialog(model, epsonNfcConnectInfo);

            } else {
                // 登録しているSSIDがある場合は、接続済みならば設定画面開始イベント、
                // 未接続の場合でも接続の変更はせず、登録を変更する
                String currentSsid = model.getCurrentSsid();
                ScannerInfo connectingScanner = model.findScannerInfo(registeredScannerList, currentSsid);

                if(connectingScanner != null) {
                    // 接続済みのスキャナが登録に一致する場合
                    model.registerScannerInfo(connectingScanner);
                    requestTransitionScanActivity(model);
                } else {
                    // 接続済みのスキャナと登録が一致しない場合でも
                    // 登録済みリストの先頭のスキャナにする
                    model.registerScannerInfo(registeredScannerList.get(0));
                    requestTransitionScanActivity(model);
                }
            }
        }
        private void requestConnectWifiDialog(HomeNfcSdk29ViewModel model,
                                              NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo) {
            // Without an SSID on the tag there is nothing to ask the user to join, so the flow
            // resets to IDLE.
            String targetSsid = epsonNfcConnectInfo.ssid;
            if(targetSsid == null || targetSsid.isEmpty()) {
                changeState(model, LocalState.IDLE);
                return;
            }
            // The SSID is kept so a failed search can show the same dialog again.
            model.setTargetSsid(targetSsid);

            changeState(model, LocalState.WAIT_CONNECT_DIALOG_ANSWER);
            // changeState posts nothing for this state, so this dialog request is the value the
            // screen receives.
            model.setUiStateWaitWifiChangeDialog(targetSsid);
        }
        private void requestTransitionScanActivity(HomeNfcSdk29ViewModel model) {
            changeState(model, LocalState.WAIT_SCAN_ACTIVITY_START);
        }
    }

    /**
     * 接続確認ダイアログに対する回答待ち状態
     */
    static class StateWaitConnectDialogAnswer extends NfcProcessState{
        private static StateWaitConnectDialogAnswer sStateClass = null;

        static StateWaitConnectDialogAnswer getInstance() {
            if(sStateClass == null) {
                sStateClass = new StateWaitConnectDialogAnswer();
            }
            return sStateClass;
        }

        /**
         * 接続確認ダイアログのボタンを押したイベント
         * @param model
         * @param isPositiveButtonClick
         */
        @Override
        void onConnectDialogButtonClicked(HomeNfcSdk29ViewModel model,
                                          boolean isPositiveButtonClick) {
            boolean  isAccepted = isPositiveButtonClick;    // 肯定の場合には接続してもらう
            if(isAccepted){
                // ＯＫをユーザーがタッチした場合、接続を継続する
                changeState(model, LocalState.WAIT_CHANGE_WIFI_SETTING);

            } else {
                // キャンセル（ＮＯ）ボタンをユーザーが押した場合、通常モードに戻る
                changeState(model, LocalState.IDLE);
            }
        }
    }

    /**
     * SSID変更待ち
     */
    static class StateWaitChangeWifiSetting extends NfcProcessState {
        private static StateWaitChangeWifiSetting sStateClass = null;

        static StateWaitChangeWifiSetting getInstance() {
            if(sStateClass == null) {
                sStateClass = new StateWaitChangeWifiSetting();
            }
            return sStateClass;
        }

        @Override
        void onNfcTouch(HomeNfcSdk29ViewModel model,
                                                  NfcUtils.EpsonNfcConnectInfo epsonNfcConnectInfo
        ) {
            // The state is switched before the search starts so the result is handled by
            // StateWaitScannerInfo; if the tag holds no MAC, searchAndRegisterScanner moves back
            // to WAIT_CHANGE_WIFI_SETTING.
            changeState(model, LocalState.WAIT_SCANNER_INFO);
            model.searchAndRegisterScanner(epsonNfcConnectInfo);
        }

    }

    /**
     * スキャナが非同期で返す情報を待機する状態
     */
    static class StateWaitScannerInfo extends NfcProcessState {
        private static StateWaitScannerInfo sStateClass = null;

        static StateWaitScannerInfo getInstance() {
            if(sStateClass == null) {
                sStateClass = new StateWaitScannerInfo();
            }
            return sStateClass;
        }

        @Override
        void onGetScannerSearchResult(HomeNfcSdk29ViewModel model,
                                      ScannerInfo scannerInfo
        ) {
            // A null result sends the flow back to the dialog with the stored SSID, so the user
            // can switch networks and touch again.
            if(scannerInfo == null) {
                // まだ接続できなかったと判定
                String targetSsid = model.getTargetSsid();
                if (targetSsid == null) {
                    // SSID情報は未来永劫取得できないので初期状態に戻す
                    changeState(model, LocalState.IDLE);
                    return;
                }
                changeState(model, LocalState.WAIT_CONNECT_DIALOG_ANSWER);
                model.setUiStateWaitWifiChangeDialog(targetSsid);
            } else {
                // スキャナ情報が取れたので、登録してスキャナ設定アクティビティを起動
                // このタイミングでSSID登録
                model.complementAndRegisterScannerInfo(scannerInfo);
                // Posts START_SCAN_SETTING after the scanner has been selected.
                changeState(model, LocalState.WAIT_SCAN_ACTIVITY_START);

            }
        }

        @Override
        void onCancelScannerSearch(HomeNfcSdk29ViewModel model) {
            // スキャナ情報取得タスクを終了して初期化
            model.cancelScannerSearchTask();
            // Resetting to IDLE also clears the SSID and connect info and posts the IDLE request.
            changeState(model, LocalState.IDLE);
        }
    }

    /**
     * スキャン設定アクティビティ起動待ち
     */
    static class StateWaitScanActivityStart extends NfcProcessState {
        private static StateWaitScanActivityStart sStateClass = null;

        static StateWaitScanActivityStart getInstance() {
            if(sStateClass == null) {
                sStateClass = new StateWaitScanActivityStart();
            }
            return sStateClass;
        }

        @Override
        void onScanActivityStarted(HomeNfcSdk29ViewModel model) {
            // スキャン設定アクティビティを起動後、初期状態に戻る
            changeState(model, LocalState.IDLE);
        }
    }

    //endregion

    //region テスト用クラス ===================================================
    /**
     * テスト対象メソッドからAndroidのシステム関係のメソッドを呼び出す場合、
     * テストをコンパイルするときに解決されないため、テスト用に書き換えなければいけなくなる
     * そのため別のテストレイヤーとして独立させる
     */
    public static class LocalSystemWrapper {
        /**
         * 登録済みスキャナリストのコンテキストクラス（シングルトンクラス）
         */
        final RegistedScannerList registedScannerList =
                RegistedScannerList.getInstance(EpApp.getAppContext());

        /**
         * アプリ内部に持っている接続情報をクリア
         */
        void clearNfcConnectionInfo() {
            // Clears the connect info held by the application object by setting it to null.
            EpApp.getInstance().setConnectInfo(null);
            return;
        }

        /**
         * 現在接続中のSSID
         * @return
         */
        String getCurrentSsid() {
            return WifiHelper.getCurrentSsid();
        }

        /**
         * WifiDirectかどうか
         * @param ssid  チェック対象のSSID
         * @return
         */
        boolean isSsidSimpleAp(String ssid) {
            return WifiHelper.isWifiDirect(ssid);
        }

        /**
         * Looks up the registry instance on every call, while registerScannerInfo uses the
         * instance stored in the field.
         */
        ScannerInfo getSelectedScannerInfo() {
            return RegistedScannerList.getInstance(
                    EpApp.getAppContext()).getCurrentScanner();
        }

        /**
         * 登録済みスキャナ情報を取得する
         * @param mac
         * @return
         */
        ScannerInfo getRegisteredScannerInfo(String mac) {
            // A null MAC returns null without calling the registry.
            if(mac == null) {
                return null;
            }
            return RegistedScannerList.getInstance(
                    EpApp.getAppContext()).getScannerInfo(mac, null);
        }

        /**
         * スキャナ情報を登録する
         * @param scannerInfo
         */
        void registerScannerInfo(ScannerInfo scannerInfo) {
            // Registering here means selecting the scanner in the registry list.
            registedScannerList.select(scannerInfo);
        }
    }
    ///endregion

    //region Factoryクラス ===================================================
    /**
     * ViewModel生成用ファクトリ
     */
   public static class LocalFactory implements ViewModelProvider.Factory {
        private final Application application;

        public LocalFactory(
                Application application
        ) {
            this.application = application;
        }


        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored: the factory always builds a HomeNfcSdk29ViewModel with the
            // production constructor and casts it to the requested type.
            return (T) new HomeNfcSdk29ViewModel(application);
        }
    }
    //endregion
}
