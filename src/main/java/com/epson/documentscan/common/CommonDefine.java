/*
 * Gathers app-wide constants in one class that cannot be instantiated. They include storage paths,
 * timeouts, handler message codes, redirect-URL query fragments, extra and bundle keys, product,
 * paper-size and scan-side codes, error codes and image-processing progress codes. Many fields are
 * public static but not final, so any code can reassign them while the app runs. DEFAULT_DIR and
 * IS_MEDIAMOUNTED are computed once, when the class is first loaded, so they keep the storage
 * state of that moment and do not follow later mount or unmount events.
 */
package com.epson.documentscan.common;

import android.os.Environment;

public class CommonDefine {
    // private constructor
    private CommonDefine () {}

     // メディアがマウントされているパス
     public static String DEFAULT_DIR = Environment.getExternalStorageDirectory().getPath();
     // メディアがマウント状態にあるかを判定するフラグ
     public static boolean IS_MEDIAMOUNTED = Environment.MEDIA_MOUNTED.equals(Environment
     .getExternalStorageState());
     public static String MOUNT_DIR = "/mnt/";

    // ナビゲーションで表示する文字列の最大バイト数
    public static int MAX_SIZE_DISPLAY_MENUTEXT = 10;

    // タイムアウト時間(msec)
    public static int TIMEOUT_MSEC = 30 * 1000;

    // 1000msec(1sec)
    public static int SEC = 1000;

    // プローブ・検索方法
    public static final int MESSAGE_DONE_PROBE = 0;
    /**
     * The probe and search message codes run from 0 to 6 and each is distinct, so a receiver can
     * tell the outcomes apart by value alone.
     */
    public static final int MESSAGE_FIND_SCANNER = 1;
    public static final int MESSAGE_GET_DETAIL = 2;
    public static final int MESSAGE_SET_DETAIL = 3;
    public static final int MESSAGE_WRONG_PWD = 4;
    public static final int MESSAGE_SET_ERROR = 5;
    public static final int MESSAGE_TIME_OUT = 6;

    /**
     * Set to 100, outside the 0 to 6 range of the message codes above, so it cannot be mistaken
     * for any of them.
     */
    public static int SEARCH_FORCED_END = 100;

    // URL
    public static String URL_TUTORIAL = "iPrintOtherInfo";
    public static String URL_FAQ = "iprt";
    public static String URL_INK = "buyink";
    public static String URL_ONLINE_REGISTRATION = "eRegistration";

    /**
     * The query fragments below are appended after this base. Every fragment except LG2 starts
     * with an ampersand, so LG2 must come first: base + LG2 + language + CN2 + country gives
     * base?LG2=language&CN2=country.
     */
    public static String   headUrl = "http://go.vendor.example/redirect.aspx?";
    public static String   LG2     = "LG2=";
    public static String   CN2     = "&CN2=";
    public static String   CTC     = "&CTC=";
    public static String   PRN     = "&PRN=";
    public static String   APP     = "DocumentScan";
    public static String   OSC     = "&OSC=";
    public static String   ARD     = "ARD";
    public static String   ARDAPI  = "ARDAPI";
    public static String   OSV     = "&OSV=";
    public static String   SID     = "&SID=";
    /**
     * Ends with a dot, so appending a number directly, such as 30, gives 1.0.30.
     */
    public static String   ARDAPINUM = "1.0.";
    public static String   OATR = "&OATR=";
    /**
     * Plain separator characters used when joining values into one string.
     */
    public static String   SPACE = " ";
    public static String   UNDER_BAR = "_";

    // for Support WebPage
    public static String   SUPPORT_EPSON_HEADER_URL      = "http://support.vendor.example";
    /**
     * Plain and TLS variants of the same support host. The path parts below are joined to either
     * one with the slash constant.
     */
    public static String   SUPPORT_EPSON_HEADER_URL_SSL  = "https://support.vendor.example";
    public static String   SUPPORT_EPSON_APPINFO         = "appinfo";
    public static String   SUPPORT_EPSON_IPRINT          = "iprint";
    public static String   SUPPORT_EPSON_SMARTPANEL      = "smartpanel";
    public static String   SUPPORT_EPSON_GUIDE           = "guide";
    public static String   SUPPORT_EPSON_SLASH            = "/";

    // for SetUp
    public static String   SETUP_CURRENT_SSID = "current_ssid";
    /**
     * Key strings for setup data. Each one must differ from the others, or entries stored under
     * them would overwrite one another.
     */
    public static String   SETUP_CURRENT_DEVICE = "current_device";
    public static String SETUP_PRODUCT_TYPE = "product_type";
    public static String   SETUP_TITLE = "setup_title";

	//for edit Title
	public static int   MAX_ITEM_SIZE    = 10;

	/**
	 * Keys for scanner identity values. The display name and the product name are kept under
	 * separate keys, so each can be stored and read on its own.
	 */
	public static String   SCANNER_DISPLAY_NAME = "display_name";
	public static String   SCANNER_PRODUCT_NAME = "product_name";
    public static String   SCANNER_MACADDRESS = "macaddress";

    //productType
    public static final int PRODUCT_TYPE_SHEETFEED = 1;//sheetFeed
    /**
     * Product type codes run from 1 to 6 with 0 unused, so an unset int field, which defaults to
     * 0, matches none of them.
     */
    public static final int PRODUCT_TYPE_MOBILE = 2;  // Mobile
    public static final int PRODUCT_TYPE_SUSHI = 3;       // 壽司
    public static final int PRODUCT_TYPE_HOTDOG = 4;       // 熱狗
    public static final int PRODUCT_TYPE_SHAOMAI = 5;// 烧売
    public static final int PRODUCT_TYPE_CARAMEL = 6;// 佳美露
    /**
     * Request codes are matched against the code returned with an activity result, so 1, 2, 4, 5
     * and 6 must stay distinct. Value 3 is not among them.
     */
    public static final int REQUEST_CODE_LICENSE_CHECK = 1;
    public static final int REQUEST_CODE_SCAN_ACTIVITY = 2;

    public final static int REQUEST_LOCATION_PREFERENCE = 4;
    public final static int REQUEST_LOCATION_SETTINGS = 5;
    public final static int REQUEST_WIFI_SETTINGS = 6;

    //home screen
    public static String HOME_IS_FIRST_LAUNCH = "is_first_launch";

    // key
    public static String InfoPlistName = "info.plist";
    /**
     * Key names for entries in the file named by InfoPlistName. They are matched exactly,
     * including case.
     */
    public static String PagesKey = "pages";
    public static String DateScannedKey = "dateScanned";
    public static String FilenamePrefixKey = "filenamePrefix";
    public static String ExportFileTypeKey = "exportFileType";
    public static String PageDPIKey = "pageDPI";



    // format
    public static final String FILE_EXT_JPG       = "jpg";
    /**
     * The extension strings carry no leading dot, so a caller must add the separator itself.
     */
    public static final String FILE_EXT_JPEG      = "jpeg";
    public static final String FILE_EXT_PDF       = "pdf";

    //exportFileType
    public static final int SAVE_FILE_FORMAT_PDF = 0;
    /**
     * PDF is 0, the value an int field holds before it is set, so an unset export type reads as
     * PDF.
     */
    public static final int SAVE_FILE_FORMAT_JPEG = 1;

    // MIME type of file(jpg/jpeg/pdf)
    public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    /**
     * Both image/jpeg and image/jpg are listed, along with application/pdf.
     */
    public static final String MIMETYPE_JPG        = "image/jpg";
    public static final String MIMETYPE_PDF        = "application/pdf";

    //ThumbnailsFolder
    public static String ThumbnailsFolderName = "thumbnails";
    public static String ThumbnailsType = "jpg";
    /**
     * Quality here is a fraction from 0 to 1, while WriteBitmapQuality below uses a 0 to 100
     * scale, so the two must not be swapped.
     */
    public static float ThumbnailQuality = 0.5f;


    //Saved Scan Information
    public static String SavedScanIncompleteMarkingFilename = "incomplete";
    /**
     * String.format patterns that take a page index: index 3 gives sc_3_a.jpg for side A and
     * sc_3_b.jpg for side B.
     */
    public static String ScannedRawImageSideA = "sc_%d_a.jpg";
    public static String ScannedRawImageSideB = "sc_%d_b.jpg";


    // ADForFlatbed
    public static final int INPUT_UNIT_FLATBED = 0;
    /**
     * Flatbed is 0 and the document feeder is 1.
     */
    public static final int INPUT_UNIT_ADF     = 1;
	
    // PaperSize
    public static final int PAPER_SIZE_AUTO    = 100;
    /**
     * Codes are grouped in hundreds: 100 is auto, the 2xx codes are A sizes whose last digits
     * match the A number (204 is A4, 208 is A8), the 3xx codes are B sizes and the 4xx codes are
     * the other formats.
     */
    public static final int PAPER_SIZE_A4      = 204;
    public static final int PAPER_SIZE_A5      = 205;
    public static final int PAPER_SIZE_A6      = 206;
	public static final int PAPER_SIZE_A8 = 208;
    public static final int PAPER_SIZE_B5      = 303;
    public static final int PAPER_SIZE_B6      = 304;
    public static final int PAPER_SIZE_LEGAL   = 401;
    public static final int PAPER_SIZE_LETTER  = 402;
    public static final int PAPER_SIZE_NAMECARD = 403;
    public static final int PAPER_SIZE_PLASTICCARD = 404;
    public static final int PAPER_SIZE_PLASTICCARD_P = 405;

    // ScanSideForADF
    public static final int SCAN_SIDE_SINGLE = 100;
    /**
     * Single, double and stitched sides are 100, 200 and 300, so none of them overlaps another.
     */
    public static final int SCAN_SIDE_DOUBLE = 200;
    public static final int SCAN_SIDE_STITCH = 300;

    //保存失敗時のエラーコード
    public static int SAVED_SCAN_SUCCESS = 0;
    /**
     * Success is 0 and each failure is a distinct negative value from -1000 down to -1006, so any
     * result below 0 signals failure.
     */
    public static int SAVED_SCAN_ALREADY_FINISHED = -1000;
    public static int SAVED_SCAN_CANNOT_CREATE_FOLDER = -1001;
    public static int SAVED_SCAN_CANNOT_MOVE_SCAN_DATA = -1002;
    public static int SAVED_SCAN_UNKNOW_EXPORT_TYPE = -1003;
    public static int SAVED_SCAN_CANNOT_COPY_SCAN_DATA = -1004;
    public static int SAVED_SCAN_CANNOT_CREATE_OBJECT = -1005;
    public static int SAVED_SCAN_CANNOT_CREATE_PDF_FILE = -1006;

    //SDカード保存に関する定義
    public static int SS_STATUS_FOLDER = 0;
    /**
     * Folder and file status are 0 and 1. MAX_SIZE_SAVEDSCAN is a separate upper bound of 10000.
     */
    public static int SS_STATUS_FILE = 1;
    public static int   MAX_SIZE_SAVEDSCAN = 10000;

    //画像処理
//ImageProcessConfig
    public static final int LAYOUT_TYPE_WPS = 1;
    /**
     * Layout types are 1 to 3, and 0 is left unassigned.
     */
    public static final int LAYOUT_TYPE_MANUAL = 2;
    public static final int LAYOUT_TYPE_AUTO = 3;
    public static final int RESULT_CODE_IMAGEPROCESS_SUCCESS = 0;
    /**
     * These codes reuse -1000 and -1001 from the saved-scan codes above, so a code has to be read
     * together with the operation that returned it.
     */
    public static final int ERROR_CODE_IMAGEPROCESS_FILE_WRITE_ERROR = -1000;
    public static final int ERROR_CODE_IMAGEPROCESS_OUT_OF_MEMORY_ERROR = -1001;
    public static final int ERROR_CODE_IMAGEPROCESS_ODD_PAGES_ERROR = -1002;
    /**
     * -1999 is the catch-all for image-processing failures not listed above.
     */
    public static final int ERROR_CODE_IMAGEPROCESS_UNKNOWN_ERROR = -1999;
    //for FileName
    public static int MAX_FILE_NAME_LENGTH = 64;

    //for dialog
    public static final int DIALOG_OKCANCEL                = 1;
    /**
     * Dialog types run from 1 to 10 and each is distinct, so a single int selects the dialog
     * layout.
     */
    public static final int DIALOG_OK                      = 2;
    public static final int DIALOG_YESNO                   = 3;
    public static final int DIALOG_OK_NO_SSID              = 4;
    public static final int DIALOG_OK_NO_PASSWORD          = 5;
    public static final int DIALOG_LICENSE4LOGGER          = 6;
    public static final int DIALOG_3G_LOGGER_CONFIRM       = 7;
    public static final int DIALOG_COMMUNICATION_ERROR     = 8;
    public static final int DIALOG_SELECT_OR_CANCEL        = 9;
    public static final int DIALOG_SELECT_OR_CANCEL_MULTI_LINE_TITLES        = 10;


    //for ScanSettingActivity
    public static final int POWER_OFF_TIME_DEFALUT = 10;
    /**
     * Both defaults are 10.
     */
    public static final int SLEEP_TIME_DEFALUT     = 10;

    // for onLongClick
    public static final int LONGTAP_SCROLL_DEFALUT = 100;

    // for Export setting
    public static final int EXPORT_FOLDER_APP_LOCAL = 0;
    /**
     * The app-local folder is 0 and a folder the user chose is 1.
     */
    public static final int EXPORT_FOLDER_USER_SPECIFIED = 1;

    // MessageCode
    public static final int MESSAGE_REGISTER_SCANNED_IMAGES = 2000;
    /**
     * START is 0 and END is -1, outside the step codes. The step codes rise in tens from 1010 to
     * 1090, and registration sits apart at 2000.
     */
    public static final int MESSAGE_IMAGEPROCESS_START = 0;
    public static final int MESSAGE_IMAGEPROCESS_END = -1;
    public static final int MESSAGE_IMAGEPROCESS_REDUCE = 1010;
    public static final int MESSAGE_IMAGEPROCESS_AUTOSIZE = 1020;
    public static final int MESSAGE_IMAGEPROCESS_LUT = 1030;
    public static final int MESSAGE_IMAGEPROCESS_SKIP_BLANK_PAGE = 1040;
    public static final int MESSAGE_IMAGEPROCESS_MONO = 1050;
    public static final int MESSAGE_IMAGEPROCESS_STITCH = 1060;
    public static final int MESSAGE_IMAGEPROCESS_IMAGETYPE = 1070;
    public static final int MESSAGE_IMAGEPROCESS_GRAYSCALE = 1080;
    public static final int MESSAGE_IMAGEPROCESS_HALF_TURN = 1090;
    //ExportProcess
    public static final int RESULT_LOCATION_PERMISSION = 3;

    // for scanner model
    public static class ScannerModelInfoConstants {
        /**
         * Private, so the nested holder of model strings cannot be instantiated either.
         */
        private ScannerModelInfoConstants() {
        }

        /**
         * Model strings are kept exactly as written, including hyphens and suffix letters. Several
         * entries differ only by one trailing letter, so a prefix match would confuse them.
         */
        public static final String STR_SUSHI_SAW_WW = "DS-570W";
        public static final String STR_HOTDOG_AAW_WW = "DS-1660W";
        public static final String STR_SUSHI_SAW_AA = "ES-500W";
        public static final String STR_SUSHI_SAW_R = "ES-500WR";
        public static final String STR_SHAOMAI_SAW_WW = "DS-360W";
        public static final String STR_SHAOMAI_SAW_AA = "ES-300W";
        public static final String STR_SHAOMAI_SAW_R = "ES-300WR";
        public static final String STR_CHIGE_SA_WW = "DS-40";
        public static final String STR_JIAOZI_SB_WW = "DS-560";
        public static final String STR_CARAMEL = "ES-60W";
        public static final String STR_CARAMEL_SAWR = "RR-70W";
        public static final String STR_CARAMEL_SAR = "RR-60";
        public static final String STR_SUSHI_SAP_WW = "FF-680W";
        public static final String STR_SUSHI_SAW_AA2 = "DS-575W";
        public static final String STR_CARAMEL2 = "DS-80W";
        public static final String STR_CARAMEL3 = "ES-65WR";
    }
    //Wifi
    public static int WIFI_ENABLE_OK = 0;
    /**
     * 0 means Wi-Fi is usable, and each failure is a distinct negative value from -1 to -3.
     */
    public static int WIFI_ENABLE_NOT_CONNECT = -1;
    public static int WIFI_ENABLE_NOT_CONFIRM = -2;
    public static int WIFI_ENABLE_NOT_PERMIT = -3;
    /**
     * Android reports this exact text, angle brackets included, as the SSID when the network name
     * is not available.
     */
    public static String WIFI_UNKNOWN_SSID = "<unknown ssid>";

    //SCAExporter
    public static String PACKAGENAME_IPRINT = "epson.print";
    /**
     * Store URL prefix that expects a package name to be appended, for example PACKAGENAME_IPRINT,
     * to form a details link.
     */
    public static String URL_PLAYSTORE = "market://details?id=";

    /**
     * Wi-Fi Direct group names begin with DIRECT-, so an SSID starting with this prefix can be
     * recognised as a direct connection.
     */
    public static final String SETUP_DIRECT_SSID_PREFIX = "DIRECT-";

    /**
     * Quality on a 0 to 100 scale, unlike the fractional ThumbnailQuality. MaxScanSheet caps a
     * scan at 100 sheets.
     */
    public static int WriteBitmapQuality = 92;
    public static int MaxScanSheet = 100;

    public static String PACKAGENAME_EPSONSMART = "com.epson.epsonsmart";
}
