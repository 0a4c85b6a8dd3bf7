/*
 * Sends usage hits to Google Analytics through the app's default Tracker: screen views from
 * countScreen, and scan, share and button-tap events. Each public method first checks the
 * user-survey consent from ApplicationRecord and returns without sending when it is false. Event
 * methods build an EventBuilder with createEventBuilder and fill in category, action, label and,
 * for scan and share, value. Scan and share events also get custom dimensions 2 to 5, made by
 * mapping numeric setting codes to strings. Any builder also gets dimension 1 set to "develop"
 * when EpApp reports a staging connection.
 */
package com.epson.documentscan.logger;

import android.content.Context;

import com.epson.documentscan.EpApp;
import com.epson.documentscan.common.ApplicationRecord;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Appの使用状況を取得・送信する
 */
public class Analytics {
    private static final String TAG = "Analytics";

    //---------------------------------
    // Google Analytics のスクリーン名
    //---------------------------------
    public static final String SCREEN_ID_SELECTING_APP         = "SelectingApp";     // App 選択画面

    public static final String SCREEN_ID_HOME      = "Home";      // Home画面
    public static final String SCREEN_ID_SELECT_PRODUCT      = "ConnectSetting";      // プリンタ選択画面：初回起動時のプリンタ選択画面 => プリンタ設定
    public static final String SCREEN_ID_HOME_FIRST      = "Home_First";      // Home画面 初回起動


    //---------------------------------
    // Google Analytics のイベント名
    //---------------------------------

    // ボタン選択
    public static final String CATEGORY_NAME_TAP = "tap";              // "tap"

    // 取得/共有

    public static final String CATEGORY_NAME = "scan";       // "scan" 取得/共有
    public static final String FUNCTION_ID_SCAN = "Scan"; // スキャン
    public static final String FUNCTION_ID_SHARED = "Share"; // 共有

    //---------------------------------
    // Action 取得/共有
    //---------------------------------
    public static final String BUTTON_ID_SUPPORTLIST_IPRINT = "SupportList_iPrint";            // 対応モデル一覧の iPrint
    public static final String BUTTON_ID_SUPPORTLIST_SMARTPANEL = "SupportList_SmartPanel";    // 対応モデル一覧の Smart Panel

    public static final String BUTTON_ID_IPRINT = "iPrint";
    public static final String BUTTON_ID_SEARCH = "Search";  // プリンタ検索
    public static final String BUTTON_ID_MANUALCONNECT = "ManualConnect"; // プリンタ選択 手動接続

    public static final String EXTENSION_STRING_WEB = "http";
    public static final String BUTTON_ID_MFP = "MFP";
    public static final String PREF_HOME_FIRST = "HOME_FIRST_V130";
    public static final String BUTTON_ID_USE_OTHERSCANNER = "Use_OtherScanner";
    public static final String BUTTON_ID_USE_MFP = "Use_MFP";
    public static final String BUTTON_ID_MFP_IPRINT = "MFP_iPrint";
    public static final String BUTTON_ID_MFP_SMARTPANEL = "MFP_SmartPanel";

    public static final String BUTTON_ID_CANCEL = "Cancel";


    public static final String PREF_ANALYTICS              = "PREF_ANALYTICS";

    /**
     * Custom-dimension indexes used with setCustomDimension. Index 1 marks staging hits, and 2 to
     * 5 carry the scan settings.
     */
    private final static int CUSTOM_DIMENSION_DEBUG = 1;
    private final static String CUSTOM_DIMENSION_DEBUG_VALUE = "develop";

    private final static int CUSTOM_DIMENSION_PAPERSIZE = 2;
    private final static int CUSTOM_DIMENSION_RESOLUTION = 3;
    private final static int CUSTOM_DIMENSION_FILEFORMAT = 4;
    private final static int CUSTOM_DIMENSION_FACEMODE = 5;

    /**
     * 画面を表示したことを通知します
     * @param context コンテキスト
     * @param screenId 画面ID
     */
    public static void countScreen(Context context, String screenId ){

        // ユーザーの同意が得られない場合は送信しません。
        if(ApplicationRecord.getInstance().getUserSurveyValue(context) == false){
            return;
        }

        // A null screen name sends nothing, and this check comes after the consent check.
        if( screenId == null ){
            return;
        }

        // Analytics
        Tracker tracker = EpApp.getInstance().getDefaultTracker();
        // The screen name is set on the shared tracker, so it is not limited to this single hit.
        tracker.setScreenName(screenId);
        tracker.send(createScreenViewBuilder().build());
    }



    /**
     * スキャンしたイベントを通知します
     * @param context
     * @param pageNumber
     * @param paperSize
     * @param resolution
     * @param fileFormat
     * @param faceMode
     * @param fileName
     */
    public static void sendScanLog(Context context, int pageNumber, int paperSize, int resolution, int fileFormat, int faceMode, String fileName) {

        //一度もスキャンしていない場合スキャンログは送信しない。
        if(pageNumber <= 0 || context == null || fileName == null || paperSize <= 0){
            // Nothing is sent for a zero or negative page count or paper size, or for a missing
            // context or file name. For example, pageNumber 0 returns here before consent is
            // checked.
            return;
        }

        // ユーザーの同意が得られない場合は送信しません。
        if(ApplicationRecord.getInstance().getUserSurveyValue(context) == false){
            return;
        }


        // Analytics
        HitBuilders.EventBuilder builder = createEventBuilder();

        // Example: 3 pages saved as "scan.pdf" with paper size 204, resolution 200, format 0 and
        // face mode 100 send category "scan", action "Scan", label "scan.pdf" and value 3. The
        // dimensions are "A4", "300", "Pdf" and "Singleside".
        setCommonData(Analytics.FUNCTION_ID_SCAN, fileName, pageNumber, builder);
        setScanData(paperSize, resolution, fileFormat, faceMode, builder);
        sendData(builder);
    }

    /**
     * 共有したイベントを通知します
     * @param context
     * @param pages
     * @param isJpeg
     */
    public static void sendSharedLog(Context context, int pages, boolean isJpeg) {

        // Only a page count is required; shares carry no file name or scan settings.
        if(pages <= 0 || context == null){
            return;
        }
        // ユーザーの同意が得られない場合は送信しません。
        if(ApplicationRecord.getInstance().getUserSurveyValue(context) == false){
            return;
        }

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(Analytics.FUNCTION_ID_SHARED, "", pages, builder);
        // isJpeg becomes format 1 ("Jpeg") or 0 ("Pdf"). Paper size, resolution and face mode 0
        // match no case, so those dimensions are sent as empty strings.
        setScanData(0, 0, isJpeg?1:0, 0, builder);

        sendData(builder);
    }

    /**
     * ボタンを選択したイベントを送信します。
     * @param context
     * @param buttonId
     * @param labelValue
     */
    public static void sendButtonLog(Context context, String buttonId, String labelValue) {
        if(context == null){
            return;
        }
        // ユーザーの同意が得られない場合は送信しません。
        if(ApplicationRecord.getInstance().getUserSurveyValue(context) == false){
            return;
        }
        // Analytics
        HitBuilders.EventBuilder builder = createEventBuilder();
        // Under category "tap" the roles are reversed from scan events: labelValue goes into the
        // action and buttonId into the label. No value or scan dimensions are set.
        builder.setCategory(Analytics.CATEGORY_NAME_TAP).setAction(labelValue).setLabel(buttonId);
        sendData(builder);



    }



    //---------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------
    private static void setCommonData(String functionId, String fileName, int pageNumber, HitBuilders.EventBuilder builder) {

        // イベントの送信 - カテゴリ：取得/共有
        builder.setCategory(Analytics.CATEGORY_NAME)
                .setAction(functionId)
                .setValue(pageNumber)
                .setLabel(fileName);
    }

    /**
     * Sets all four dimensions every time, even when a mapping returns an empty string for an
     * unknown code.
     */
    private static void setScanData(int paperSize, int resolution, int fileFormat, int faceMode, HitBuilders.EventBuilder builder) {

            builder.setCustomDimension( CUSTOM_DIMENSION_PAPERSIZE, Analytics.getPaperSizeString(paperSize))
                    .setCustomDimension( CUSTOM_DIMENSION_RESOLUTION, Analytics.getResolutionString(resolution) )
                    .setCustomDimension( CUSTOM_DIMENSION_FILEFORMAT, Analytics.getSaveFileFormatString(fileFormat) )
                    .setCustomDimension( CUSTOM_DIMENSION_FACEMODE, Analytics.getFaceModeString(faceMode))
            ;
    }

    /**
     * Screen-view version of createEventBuilder. Both add dimension 1 only when isAnalyticsDebug
     * is true.
     */
    private static HitBuilders.ScreenViewBuilder createScreenViewBuilder(){
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if(isAnalyticsDebug()) {
            builder.setCustomDimension(Analytics.CUSTOM_DIMENSION_DEBUG, Analytics.CUSTOM_DIMENSION_DEBUG_VALUE);
        }
        return builder;
    }

    private static HitBuilders.EventBuilder createEventBuilder(){
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if(isAnalyticsDebug()) {
            builder.setCustomDimension(Analytics.CUSTOM_DIMENSION_DEBUG, Analytics.CUSTOM_DIMENSION_DEBUG_VALUE);
        }
        return builder;
    }


    /**
     * Staging detection is left entirely to EpApp, and its result decides the "develop" tag.
     */
    private static  boolean isAnalyticsDebug() {
        return EpApp.isConnectStaging();
    }


    /**
     * Uses the same default tracker as countScreen, so events go out alongside screen views.
     */
    private static void sendData(HitBuilders.EventBuilder builder){
        Tracker tracker = EpApp.getInstance().getDefaultTracker();
        tracker.send(builder.build());
    }

    /**
     * Names correspond to Analytics 文字列
      */
    private static String getFaceModeString(int faceMode) {
        String faceModeString = "";
        // Codes 100, 200 and 300 map to Singleside, Doubleside and Stitch. Any other code leaves
        // the empty string, never null.
        switch (faceMode) {
            case 100:
                faceModeString = "Singleside";
                break;
            case 200:
                faceModeString = "Doubleside";
                break;
            case 300:
                faceModeString = "Stitch";
                break;
        }
        return faceModeString;
    }


    /**
     * Names correspond to Analytics 文字列
     */
    private static String getPaperSizeString(int paperSize){
        String paperSizeString = "";
        // Codes 404 and 405 both report "PlasticCard". An unlisted code, such as the 0 sent for
        // shares, yields an empty string.
        switch (paperSize){
            case 100:
                paperSizeString = "Auto";
                break;
            case 204:
                paperSizeString = "A4";
                break;
            case 401:
                paperSizeString =  "Legal";
                break;
            case 205:
                paperSizeString = "A5";
                break;
            case 303:
                paperSizeString = "B5";
                break;
            case 304:
                paperSizeString = "B6";
                break;
            case 206:
                paperSizeString = "A6";
                break;
            case 208:
                paperSizeString = "A8";
                break;
            case 404:
            case 405:
                paperSizeString = "PlasticCard";
                break;
            case 402:
                paperSizeString = "Letter";
                break;
            case 403:
                paperSizeString = "BizCard";
                break;
        }
        return paperSizeString;
    }

    /**
     * Names correspond to Analytics 文字列
     */
    private static String getResolutionString(int resolution) {
        String resolutionString = "";
        // The reported text is not the code itself: 300 sends "600", 200 sends "300" and 100 sends
        // "200". Other codes send an empty string.
        switch (resolution) {
            case 300:
                resolutionString = "600";
                break;
            case 200:
                resolutionString = "300";
                break;

            case 100:
                resolutionString = "200";
                break;


        }
        return resolutionString;
    }

    /**
     * Names correspond to Analytics 文字列
     */
    private static String getSaveFileFormatString(int page_type) {
        String pageTypeString = "";
        // 0 maps to "Pdf" and 1 to "Jpeg", matching the isJpeg conversion in sendSharedLog. Any
        // other code gives an empty string.
        switch (page_type) {
            case 0:
                pageTypeString = "Pdf";
                break;

            case 1:
                pageTypeString =  "Jpeg";
                break;

        }
        return pageTypeString;
    }
}
