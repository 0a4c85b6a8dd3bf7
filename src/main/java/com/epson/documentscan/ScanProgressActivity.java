/*
 * Runs one scan job as a chain of stages, each started by a message posted to ScanProgressHandler
 * so that every UI change happens on the activity's own thread. First the scanner address is taken
 * from the intent or looked up with GetIpAddressTask. Then the scanner status is checked on
 * isShaomai models, and EscanI2Task writes raw side A and B files into an emptied scratch
 * directory. RegisterScannedImagesTask then hands those files to SavedFilesJob, and a run of
 * ProcessImage tasks chosen by getNextImageProcessTask follows, ending with RESULT_OK. Once
 * onPause sees the activity finishing it sets mIsFinishing, and every later callback is dropped.
 * Error dialogs carry a next operation that either finishes the activity or goes on to register
 * the pages already scanned.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.device.GetIpAddressTask;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.scan.EscanI2Task;
import com.epson.documentscan.scan.ProcessImage;
import com.epson.documentscan.scan.RegisterScannedImagesTask;
import com.epson.lib.escani2.EscanI2Lib;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScanProgressActivity extends FragmentActivity {
    /**
     * Intent extras read by setParams: the parcelable ScanParameter, the scanner address (null or
     * empty means look it up), the start page passed to ScanManager, and a count that seeds
     * mChackStatusCounter.
     */
    public static final String KEY_SCAN_PARAMETER = "scan_parameter";
    public static final String KEY_SCAN_IPADDRESS = "scan_ipaddress";
    public static final String KEY_START_PAGE = "start_page";
    public static final String KEY_SCAN_COUNT = "scan_count";

	public static final String RESULT_KEY_TITLE = "title";
	public static final String RESULT_KEY_MESSAGE = "message";
	public static final String RESULT_KEY_PAGES = "pages";

	/**
	 * Result codes: RESULT_SCAN_ERROR is set before any scan error dialog, and
	 * RESULT_PARAMETER_ERROR is set when the intent has no ScanParameter.
	 */
	public static final int RESULT_SCAN_ERROR = 1;
	public static final int RESULT_PARAMETER_ERROR = 2;

    //////////////////////////////////////////////////////////////////////////////////////
    // WORKING
    //////////////////////////////////////////////////////////////////////////////////////
    private boolean mIsFinishing;

	private static final int MESSAGE_HANDLE_CANCEL_AFTER_MESSAGE = 6;
	private static final int MESSAGE_HANDLE_CANCELED_FINISH = 7;
    /**
	 * ダイアログの「次回処理」
	 *    1 : Activity の終了
	 *    2 : 画像取り込みの開始
	 */
	private static final int SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY = 1;
	private static final int SCAN_ERROR_NEXT_OPERATION_START_REGISTER_SCANNED_IMAGES = 2;

	private static final int MESSAGE_HANDLE_START_SCAN_TASK = 5;
	private static final int MESSAGE_HANDLE_CHECK_STATUS_CARD_SLOT_LEVER = 4;
	private static final int MESSAGE_HANDLE_CHECK_STATUS_BATTERY_LOW = 3;
    /**
     * Carries the scanner address in obj; a null address means the lookup failed and leads to the
     * communication error dialog.
     */
    private static final int MESSAGE_HANDLE_GET_IPADDRESS = 2;
	/**
	 * Subdirectory under the external files directory, or under internal files when external
	 * storage is unavailable; emptied before every scan.
	 */
	private static final String TEMP_DIR = "/Scanning";
	private static final int MESSAGE_UPDATE_SCAN_PROGRESS = 1;
	private final static boolean DEVELOPER_MODE = false;
	/**
	 * Created in setParams; stays null when the scan parameter is missing, but the activity then
	 * finishes before any stage uses it.
	 */
	ScanManager mScanManager;
	private TextView mTitleText;
	private TextView mMessageText;
	private TextView mInformationTextText;
	/**
	 * Starts as the cancel button, is hidden during registration and is relabelled as a skip
	 * button once image processing starts.
	 */
	private Button mCancelButton;
	private CancelConfirmDialogFragment mCancelConfirmDialogFragment;
	private boolean mDuplex;
	/**
	 * Latest page count reported for each side (index 0 and 1) in duplex mode; updateScanProgress
	 * counts only sheets for which both sides have arrived.
	 */
	private int[] scanSheet = new int[2];
	EscanI2Task mEscanI2Task;
	/**
	 * Set by startScan and read by startRegisterScannedImages, so registration always reads the
	 * directory the scan wrote into.
	 */
	private String strOutputDirectory = null;
	private static final String SCAN_FILE_SIDE_A =
			CommonDefine.ScannedRawImageSideA;
	private static final String SCAN_FILE_SIDE_B =
			CommonDefine.ScannedRawImageSideB;
    /**
     * One receiver is built in startProcessImage and reused for every chained ProcessImage task.
     */
    private ProcessImage.ProcessImageReceiver mProcessImageReceiver = null;
    /**
     * Set when the user skips; from then on getNextImageProcessTask passes over the autoLocation
     * stages (1020, 1030) and the skipBlackPage stage (1040). Reset at the start of processing.
     */
    private boolean skippedProcessImage = false;
    /**
     * Seeded from KEY_SCAN_COUNT; while it is 0 the card slot lever check runs, otherwise only the
     * battery check runs. It is incremented after each address is handled.
     */
    private int mChackStatusCounter = 0;
	/**
	 * Makes canceleAfterMessage act once only, even if cancellation is requested from several
	 * places.
	 */
	private boolean mCanceleAfterMessage = false;

    private static final String LOG_TAG = "ScanProgressActivity";


	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity alive. The what code picks the stage method, and arg1, arg2 and obj carry that
	 * stage's data.
	 */
	static class ScanProgressHandler extends Handler {
		WeakReference<ScanProgressActivity> mScanProgressRef;

		public ScanProgressHandler(ScanProgressActivity scanProgress) {
			super();
			mScanProgressRef = new WeakReference<ScanProgressActivity>(
					scanProgress);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanProgressActivity scanProgress = mScanProgressRef.get();
			switch (msg.what) {
			case MESSAGE_UPDATE_SCAN_PROGRESS:
				scanProgress.updateScanProgress(msg.arg1, msg.arg2);
                break;
			case MESSAGE_HANDLE_START_SCAN_TASK:
				scanProgress.startScanTask((String)msg.obj);
                    break;
			case MESSAGE_HANDLE_CHECK_STATUS_CARD_SLOT_LEVER:
				scanProgress.checkStatusCardSlotLever((String)msg.obj);
                    break;
			case MESSAGE_HANDLE_CHECK_STATUS_BATTERY_LOW:
				scanProgress.checkStatusBatteryLow((String)msg.obj);
                    break;
			case MESSAGE_HANDLE_GET_IPADDRESS:
                    scanProgress.handleGetIpAddress((String)msg.obj);
                    break;
			case MESSAGE_HANDLE_CANCEL_AFTER_MESSAGE:
				scanProgress.canceleAfterMessage();
				break;
			case MESSAGE_HANDLE_CANCELED_FINISH:
				scanProgress.canceledFinish();
				break;

			// 画像取り込みの進捗
			case 2000:
				scanProgress.updateRegisterScannedImagesMessage(msg.arg1, msg.arg2);
                break;

            // 画像処理の進捗 (what は画像処理タスク)
            case 1010:
            case 1020:
            case 1040:
            case 1050:
            case 1060:
            case 1070:
                // Image-processing progress uses the task type itself as the what code, so
                // updateProcessImageMessage can pick a title. Types 1030 and 1090 are not listed
                // and reach super.handleMessage, which leaves the display unchanged.
                scanProgress.updateProcessImageMessage(msg.what, msg.arg1, msg.arg2);
                break;
            default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	private final Handler mHandler = new ScanProgressHandler(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps a tap outside the window from finishing the activity while a scan is running.
		this.setFinishOnTouchOutside(false);
		this.setContentView(R.layout.activity_scan_progress);
		mTitleText = findViewById(R.id.titleText);
		mMessageText = findViewById(R.id.messageText);
        mMessageText.setText("");
		mInformationTextText = findViewById(R.id.informationText);
        mInformationTextText.setText("");
        mInformationTextText.setVisibility(View.GONE);
		mCancelButton = findViewById(R.id.cancel_button);

		// setParams may already have called finish() for a missing parameter; returning here keeps
		// the address stage from running without a ScanManager.
		String ipAddress = setParams();
		if (isFinishing()) {
			return;
		}
		startGetIpAddressTask(ipAddress);
	}

	/**
	 * Builds the ScanManager from the extras and sets a model ID from the current scanner's kind.
	 * Returns the intent's address unchanged, which may be null or empty.
	 */
	private String setParams() {
		// check if scan parmeter is set in intent
		Intent intent = getIntent();
		ScanParameter scanParameter = intent
				.getParcelableExtra(KEY_SCAN_PARAMETER);
		// Without a scan parameter, the result is set to RESULT_PARAMETER_ERROR, the activity
		// finishes and an empty address is returned.
		if(scanParameter == null) {
			this.setResult(RESULT_PARAMETER_ERROR);
			this.finish();
			return "";
		}
        String ipAddress = intent
				.getStringExtra(KEY_SCAN_IPADDRESS);
        int startPage = intent.getIntExtra(KEY_START_PAGE, 0);
		mChackStatusCounter = intent.getIntExtra(KEY_SCAN_COUNT, 0);

		mScanManager = new ScanManager(scanParameter, startPage);

		mDuplex = mScanManager.duplex();

        // The checks run in order and the first match wins; a scanner matching none gets 250L, the
        // same as isJiaozi. An isSushi scanner gets 368L when isSushiSAP is true and 297L
        // otherwise. getNextImageProcessTask tests for 316L to enable the half-turn stage.
        ScannerInfo scanner = RegistedScannerList.getCurrentScanner(this);
        if (scanner.isJiaozi()) {
            mScanManager.setModelID(250L);
        } else if (scanner.isChige()) {
            mScanManager.setModelID(251L);
        } else if (scanner.isHotdog()) {
            mScanManager.setModelID(316L);
        } else if (scanner.isSushi()) {
            if (scanner.isSushiSAP() == false) {
                mScanManager.setModelID(297L);
            } else {
                mScanManager.setModelID(368L);
            }
		} else if (scanner.isShaomai()) {
			mScanManager.setModelID(320L);
        } else if (scanner.isCaramel()) {
            mScanManager.setModelID(384L);
        } else {
            mScanManager.setModelID(250L);
		}

		return ipAddress;
	}

	/**
	 * Cleanup runs only when finishing, not on an ordinary pause. Pending messages are removed
	 * first. Each task's callback or receiver is detached before it is cancelled, so nothing calls
	 * back into this activity afterwards.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
            mIsFinishing = true;

			mHandler.removeCallbacksAndMessages(null);

            if (mGetIpAddressTask != null) {
                mGetIpAddressTask.setCallback(null);
                mGetIpAddressTask.cancel(true);
                mGetIpAddressTask = null;
            }

            if (mEscanI2Task != null) {
                mEscanI2Task.setScanResultReceiver(null);
                mEscanI2Task.cancelScan();
                mEscanI2Task = null;
            }
		}

		super.onPause();
	}

    /**
	* キャンセルダイアログをdismissする
	*/
	void dismissCancelConfirmDialog() {
		// キャンセルが確認中か確認
		if (mCancelConfirmDialogFragment != null) {
			// キャンセル中ダイアログを閉じる
			mCancelConfirmDialogFragment.dismiss();
		}
	}

	/**
	 * Handle the click event for cancel button. Skips the image processing
	 * when possible, otherwise shows a confirmation dialog and allows the
	 * user make a decision.
	 */
	public void cancelButtonClicked(View container) {
		// During image processing a press skips the current stage at once, with no dialog. Setting
		// skippedProcessImage first changes which stages getNextImageProcessTask picks next.
		if (mScanManager.canSkip()) {
			skippedProcessImage = true;
			mScanManager.skip();
			return;
		}

		// キャンセルの確認を出力する
		mCancelConfirmDialogFragment = CancelConfirmDialogFragment
				.newInstance();
		// commitAllowingStateLoss lets the dialog be added even after the activity's state has
		// been saved, where commit() would throw.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(mCancelConfirmDialogFragment, "cancel_confirm_dialog");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Cancel the scanning.
	 */
	public void cancelScan(boolean afterMessage) {
		// Stops whichever tasks exist, then posts the next step instead of finishing directly.
		// With afterMessage, canceleAfterMessage may show a message first; without it,
		// canceledFinish ends the activity at once.
		if (mGetIpAddressTask != null) {
			mGetIpAddressTask.cancel(true);
        }

		if (mEscanI2Task != null) {
			mEscanI2Task.cancelScan();
        }

		if (afterMessage) {
			mHandler.sendEmptyMessage(MESSAGE_HANDLE_CANCEL_AFTER_MESSAGE);
		} else {
			mHandler.sendEmptyMessage(MESSAGE_HANDLE_CANCELED_FINISH);
		}

	}

	/**
	 * Cancel/skip after the user confirms. This should only be called by the
	 * confirm dialog.
	 */
	public void cancelOrSkip() {
		// Called from the confirm dialog's OK: when ScanManager reports the job can be stopped,
		// the scan is cancelled with the follow-up message; otherwise the current stage is
		// skipped.
		if (mScanManager.canStop()) {
			cancelScan(true);
		} else {
			mScanManager.skip();
		}
	}

	/**
	 * Reads the registered scanner list on every call; false when there is no list or no current
	 * scanner.
	 */
	private boolean isShaomai()
	{
		RegistedScannerList registedScannerList = RegistedScannerList.getInstance(this);
		if (registedScannerList != null) {
			ScannerInfo scannerInfo = registedScannerList.getCurrentScanner();
			if(scannerInfo != null && scannerInfo.isShaomai()) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////
    // IP ADDRESS
    //////////////////////////////////////////////////////////////////////////////////////
    GetIpAddressTask mGetIpAddressTask;
	/**
	 * A non-empty address is posted straight to handleGetIpAddress. Otherwise GetIpAddressTask
	 * looks it up on the thread pool, and its result is posted 100 ms later unless the activity is
	 * finishing.
	 */
	private void startGetIpAddressTask(String strIp) {
		mTitleText.setText(R.string.scan_progress_scan_progress_title);

		if (strIp != null && strIp.length() > 0) {
			mHandler.sendMessage(
                    mHandler.obtainMessage(MESSAGE_HANDLE_GET_IPADDRESS, strIp));

        } else {
            ScannerInfo scannerInfo = RegistedScannerList
                    .getCurrentScanner(this);

            mGetIpAddressTask = new GetIpAddressTask(scannerInfo,
                    new GetIpAddressTask.IpAddressCallback() {
                        @Override
                        public void notifyIpAddress(String ipAddress) {
							if (!mIsFinishing) {
								// 少し間を置いてから次の処理へ進む
								mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_HANDLE_GET_IPADDRESS, ipAddress),100);
							}
                        }
                    });

            mGetIpAddressTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	private LocalAlertDialogFragment mLocalAlertDialogFragment;
    /**
     * A null address shows a communication error whose OK finishes the activity; no result code is
     * set on that path, so the activity ends with the default RESULT_CANCELED. Otherwise the
     * message is reset, the lookup task is detached and the status check is chosen.
     */
    private void handleGetIpAddress(final String ipAddress) {
		if (mIsFinishing) {
			return;
        }

		if (ipAddress == null) {
			mLocalAlertDialogFragment = LocalAlertDialogFragment
					.newInstance(
							R.string.scan_progress_communication_error_title,
							R.string.scan_progress_communication_error_message,
							SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(mLocalAlertDialogFragment, "scan_result_dialog");
			ft.commitAllowingStateLoss();
			return;
		}

		// goto next stage
		updateScanProgress(0, 0);

		if (mGetIpAddressTask != null) {
			mGetIpAddressTask.setCallback(null);
			mGetIpAddressTask = null;
		}

		// Example: KEY_SCAN_COUNT 0 routes to the card slot lever check, which may stop at a
		// dialog, and the counter becomes 1. KEY_SCAN_COUNT 2 routes to the battery check only,
		// and the counter becomes 3.
		if (mChackStatusCounter == 0) {
			mHandler.sendMessage(
					mHandler.obtainMessage(MESSAGE_HANDLE_CHECK_STATUS_CARD_SLOT_LEVER, ipAddress));
		} else {
			mHandler.sendMessage(
				mHandler.obtainMessage(MESSAGE_HANDLE_CHECK_STATUS_BATTERY_LOW, ipAddress));
		}
		mChackStatusCounter++;
	}


    /**
     * Returns {lowBattery, cardSlotLever}. Both are false unless the scanner isShaomai, the
     * library instance exists and initializeLibrary, setScanner and getStatusEx each return 0.
     * Runs synchronously on the handler's thread. The finally block releases the scanner and the
     * library even when a step fails or throws.
     */
    private boolean[] checkStatus(final String ipAddress) {
		boolean lowBattery = false;
		boolean cardSlotLever = false;
		if (isShaomai()) {
			EscanI2Lib lib = EscanI2Lib.getInstance();
			if(lib != null) {
				try {
					int escanRet = lib.initializeLibrary();
					if (escanRet == 0) {
						escanRet = lib.setScanner(ipAddress);
						if (escanRet == 0) {
							ArrayList<Boolean> statusExInfo = new ArrayList<Boolean>();
							escanRet = lib.getStatusEx(statusExInfo);
							if (escanRet == 0) {
								lowBattery = statusExInfo.get(0);
								cardSlotLever = statusExInfo.get(1);
							}
						}
					}

				} finally {
					lib.releaseScanner();
					lib.releaseLibrary();
				}
			}
		}
		boolean[] booleans = {lowBattery, cardSlotLever};
		return booleans;
	}

    /**
     * Shows or hides the low-battery notice, then always posts the scan start, whatever the
     * status.
     */
    private void checkStatusBatteryLow(final String ipAddress) {

		if (isShaomai()) {
			if (checkStatus(ipAddress)[0]) {
				mInformationTextText.setText(R.string.alert_low_battery);
				mInformationTextText.setVisibility(View.VISIBLE);
			} else {
				mInformationTextText.setText("");
				mInformationTextText.setVisibility(View.GONE);
			}
		} else {
			mInformationTextText.setText("");
			mInformationTextText.setVisibility(View.GONE);
		}
		mHandler.sendMessage(
				mHandler.obtainMessage(MESSAGE_HANDLE_START_SCAN_TASK, ipAddress));
	}

	/**
	 * The low-battery notice is updated first. If the lever flag is set, a dialog takes over and
	 * its OK starts the scan directly; otherwise the scan start is posted now.
	 */
	private void checkStatusCardSlotLever(final String ipAddress) {

		boolean batteryLow = false;
		boolean cardSlotLever = false;
		if (isShaomai()) {
			boolean[] bool = checkStatus(ipAddress);
			batteryLow = bool[0];
			cardSlotLever = bool[1];
		}

		if (batteryLow) {
			mInformationTextText.setText(R.string.alert_low_battery);
			mInformationTextText.setVisibility(View.VISIBLE);
		} else {
			mInformationTextText.setText("");
			mInformationTextText.setVisibility(View.GONE);
		}

		if (cardSlotLever) {
			CardSlotLeverDialogFragment fragment = CardSlotLeverDialogFragment.newInstance();
			// Stored on the fragment's field rather than its arguments bundle; the dialog's OK
			// passes it to startScanTask.
			fragment.ipAddress = ipAddress;
			FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
			ft.add(fragment, "cardslot_lever_message");
			ft.commitAllowingStateLoss();
		} else {
			mHandler.sendMessage(
				mHandler.obtainMessage(MESSAGE_HANDLE_START_SCAN_TASK, ipAddress));
		}
	}


    //////////////////////////////////////////////////////////////////////////////////////
    // SCAN
    //////////////////////////////////////////////////////////////////////////////////////
	private void startScanTask(final String ipAddress) {
        startScan(ipAddress);
	}

	/**
	 * On isShaomai scanners, shows a message dialog whose OK calls canceledFinish; other models
	 * finish straight away through a posted message.
	 */
	private void canceleAfterMessage() {
		if (!mCanceleAfterMessage) {
			mCanceleAfterMessage = true;

			if (isShaomai()) {
				CanceleAfterMessageDialogFragment fragment
						= CanceleAfterMessageDialogFragment.newInstance();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(fragment, "cancele_after_message");
				ft.commitAllowingStateLoss();
			} else {
				mHandler.sendEmptyMessage(MESSAGE_HANDLE_CANCELED_FINISH);
			}
		}
	}

	private void canceledFinish() {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Falls back to internal storage when getExternalFilesDir returns null, creates the directory
	 * if needed and deletes every file directly inside it. This way side files from an earlier
	 * scan cannot be registered with this one. Returns the directory path.
	 */
	private String prepareDataSaveDirecotry() {
		File dstDir = this.getExternalFilesDir(TEMP_DIR);
		if (dstDir == null) {
			// 外部ストレージが利用できない場合は内部ストレージを利用
			final String destDirectry = this.getFilesDir().getPath() + TEMP_DIR;
			dstDir = new File(destDirectry);
			}
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		File[] files = dstDir.listFiles();
		for (File i : files) {
			i.delete();
		}
		return dstDir.getPath();
	}

    /**
     * Output goes to two fixed file names, one per side, in the freshly emptied directory. The
     * receiver sends progress and the end of the scan to handleScanProgressUpdate and
     * handleScanEnd. The page limit is checked before any task is built.
     */
    private void startScan(final String ipAddress) {
		final String destDirectry = this.prepareDataSaveDirecotry();
        this.strOutputDirectory = destDirectry;

        String outputFileA = destDirectry + "/"
                + SCAN_FILE_SIDE_A;
        String outputFileB = destDirectry + "/"
                + SCAN_FILE_SIDE_B;

        String[] outputFiles = { outputFileA, outputFileB };

        // receiver
        EscanI2Task.ScanResultReceiver receiver = new EscanI2Task.ScanResultReceiver() {
            @Override
            public void onProgressUpdate(int side, int pageCount) {
                handleScanProgressUpdate(side, pageCount);
            }
            @Override
            public void onScanEnd(int result) {
                handleScanEnd(result);
            }
        };

        // parameters
		if (mScanManager.getMaxScanPages() <= 0) {
			setResult(RESULT_SCAN_ERROR);
			mLocalAlertDialogFragment = LocalAlertDialogFragment.newInstance(
					R.string.scan_progress_error_title,
					R.string.scan_progress_error_max_page,
					SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(mLocalAlertDialogFragment, "scan_error_dialog");
			ft.commitAllowingStateLoss();
			return;
		}

        EscanI2Task.Params params = mScanManager.getScanTaskParameter(RegistedScannerList.getCurrentScanner(this));

		// When no image processing follows, the scanner compresses at the final quality:
		// DEFAULT_QUALITY_PDF (37) when the save format is 0, else DEFAULT_QUALITY_JPEG (84).
		if (!isNeedImageProcess()) {
			// This scan donot process image . Set Qfactor.
			params.qualityHW = (mScanManager.getScanParameter().mScanFilesave.mSaveFormat == 0) ? DEFAULT_QUALITY_PDF : DEFAULT_QUALITY_JPEG;
			EpLog.i(LOG_TAG, "startScan() This scan donot process image . Set Qfactor. qualityHW = " + params.qualityHW);
		}

        // task
        mEscanI2Task = new EscanI2Task(
                outputFiles, ipAddress, RegistedScannerList.getCurrentScanner(this), params, receiver);

        mEscanI2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Forwards scan progress to the handler with side in arg1 and page count in arg2.
     */
    private void handleScanProgressUpdate(int side, int pageCount) {
		if (mIsFinishing) {
			return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(
                MESSAGE_UPDATE_SCAN_PROGRESS, side, pageCount));
	}

    /**
     * Duplex example: side 0 has reported 3 pages and side 1 has reported 2, so min(3, 2) * 2 = 4
     * pages are shown. Simplex shows pageCount as given. In duplex mode, side must be 0 or 1.
     */
    private void updateScanProgress(int side, int pageCount) {
		int scanCount;
		if (mDuplex) {
            scanSheet[side] = pageCount;
			scanCount = Math.min(scanSheet[0], scanSheet[1]) * 2;

		} else {
            scanCount = pageCount;
		}
		Resources res = this.getResources();
		String message = res.getString(
				R.string.scan_progress_progress_message_format, scanCount);
		mMessageText.setText(message);
	}

    private void scanError(int result) {
        scanError(result, SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY);
    }

    /**
     * Maps the scan result code to the string resources below; any other code, including -1999
     * from handleProcessImageFailed, gets the general error message. Only -214 also changes the
     * title. RESULT_SCAN_ERROR is set before the dialog, and nextOpeartion decides what the
     * dialog's OK does.
     */
    private void scanError(int result, int nextOpeartion) {
		int title = R.string.scan_progress_error_title;
        int message = 0;
		switch (result) {
		case -215:
			message = R.string.scan_progress_cover_open_message;
                break;
		case -210:
			message = R.string.scan_progress_paper_empty_message;
				break;
		case -211:
			message = R.string.scan_progress_double_feed_message;
            break;
		case -212:
			message = R.string.scan_progress_paper_jam_message;
			break;
		case -214:
			title = R.string.scan_progress_communication_error_title;
			message = R.string.scan_progress_communication_error_message;
				break;
		case -213:
			message = R.string.scan_progress_scanner_occupied_message;
				break;
		case -201:
			message = R.string.scan_progress_memory_allocate_error_message;
			break;
		case -202:
			message = R.string.scan_progress_file_write_error_message;
				break;
		default:
			title = R.string.scan_progress_error_title;
			message = R.string.scan_progress_error_scanner_general_error_message;
		}

        setResult(RESULT_SCAN_ERROR);

		mLocalAlertDialogFragment = LocalAlertDialogFragment.newInstance(
				title, message, nextOpeartion);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(mLocalAlertDialogFragment, "scan_error_dialog");
        ft.commitAllowingStateLoss();
	}

    /**
     * Both sides are counted; e.g. 10 + 10 = 20 against a limit of 20 is true.
     */
    private boolean hasReachedMaxScanPages(int[] pageCounts) {
        return pageCounts[0] + pageCounts[1] >= mScanManager.getMaxScanPages();
    }

    /**
     * Result 1 is cancellation and goes through cancelScan(true). Any other non-zero result shows
     * an error dialog whose OK registers the pages already captured, or finishes when none were
     * captured. A clean end that hit the page limit waits for the max-pages dialog; otherwise
     * registration starts at once.
     */
    private void handleScanEnd(int result) {
		if (mIsFinishing) {
			return;
        }

        // 1 : キャンセルされた
        if (result == 1) {
            cancelScan(true);
            return;
        }

        // Page counts must be read before the task reference is dropped on the next lines.
        int[] pageCounts = mEscanI2Task.getScanPages();

        mEscanI2Task.setScanResultReceiver(null);
        mEscanI2Task = null;

		mTitleText.setText("");

        if (result != 0) {
            scanError(result,
                    (pageCounts[0] + pageCounts[1] > 0)
                    ? SCAN_ERROR_NEXT_OPERATION_START_REGISTER_SCANNED_IMAGES
                    : SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY);
            return;
        }

		if (hasReachedMaxScanPages(pageCounts)) {
			MaxScanPageDialogFragment fragment = MaxScanPageDialogFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(fragment, "max_scan_pages_dialog");
			ft.commitAllowingStateLoss();
            return;
        }

		startRegisterScannedImages();

		// Registration runs asynchronously, so the scan is marked ended while it is still running.
		mScanManager.setScanEnd();
		mScanManager.getScanParameter();
	}

    //////////////////////////////////////////////////////////////////////////////////////
	// Register Scanned Images
	//////////////////////////////////////////////////////////////////////////////////////
    private void startRegisterScannedImages() {

        // Routes the end of registration and its progress to the handle methods below.
        RegisterScannedImagesTask.TaskReceiver receiver = new RegisterScannedImagesTask.TaskReceiver() {
            @Override
            public void onRegisterEnd(int result) {
                handleRegisterScannedImagesEnd(result);
            }
            @Override
            public void onProgressUpdate(int pageCount, int total) {
                handleRegisterScannedImagesProgressUpdate(pageCount, total);
            }
        };

        // Hidden rather than disabled: registration cannot be cancelled or skipped.
        mCancelButton.setVisibility(View.INVISIBLE);

		mTitleText.setText("");

        SavedFilesJob dataSource =
                SavedFilesJob.getInstance();

        RegisterScannedImagesTask task =
                new RegisterScannedImagesTask(dataSource, strOutputDirectory, receiver);

        // execute() uses AsyncTask's default serial executor, unlike the scan and processing
        // tasks, which run on THREAD_POOL_EXECUTOR.
        task.execute();
    }

    /**
     * A registration failure is reported with the file-write message (-202), and the dialog's OK
     * finishes the activity. Success starts image processing.
     */
    protected void handleRegisterScannedImagesEnd(int result) {
		if (mIsFinishing) {
			return;
		}

		if (result != 0) {
			scanError(-202);

        } else {

			// start processing
            startProcessImage();
		}
	}

	private void handleRegisterScannedImagesProgressUpdate(int pageCount, int total) {
		if (mIsFinishing) {
			return;
		}

		// 2000 is the what code the handler routes to updateRegisterScannedImagesMessage, with the
		// page count and total in arg1 and arg2.
		mHandler.sendMessage(mHandler.obtainMessage(
				2000, pageCount, total));
	}

	private void updateRegisterScannedImagesMessage(int pageCount, int total) {
		Resources res = this.getResources();
        String message =
				res.getString(
						R.string.scan_progress_progress_message_name_pages,
						pageCount, total);

		mMessageText.setText(message);
	}

    //////////////////////////////////////////////////////////////////////////////////////
    // Process Images
    //////////////////////////////////////////////////////////////////////////////////////
    private static int DEFAULT_QUALITY_PDF = 37;
    /**
     * With DEFAULT_QUALITY_PDF, the quality applied at the last compression step: to the scanner's
     * hardware quality when no processing follows, or to the last processing task's software
     * quality.
     */
    private static int DEFAULT_QUALITY_JPEG = 84;
    /**
     * Turns the cancel button into a skip button, clears the skip flag and picks the first enabled
     * stage. When no stage is enabled, the activity finishes with RESULT_OK without processing.
     */
    private void startProcessImage() {

		mCancelButton.setText(R.string.button_text_skip);
        updateSkipButtonVisibility();

        skippedProcessImage = false;

        mProcessImageReceiver		// 画像処理の進捗・完了・失敗を受け取るReceiver
				= new ProcessImage.ProcessImageReceiver() {

			@Override
			public void onProgressUpdate(int taskType, int page, int side) {
				handleProcessImageProgressUpdate(taskType, page, side);
				}

			@Override
			public void onProcessImageEnd(int taskType) {
				handleProcessImageEnd(taskType, "ESDTR",
						"End");
				}

			@Override
			public void onFailed(int failed) {
				handleProcessImageFailed(failed);
			}
		};

        int taskProcessImage = getNextImageProcessTask(0);	// 定義されている処理
        if (-1 != taskProcessImage) {
            startProcessImageSub(taskProcessImage, mProcessImageReceiver);
        } else {
            this.setResult(Activity.RESULT_OK);
            this.finish();
		}
	}

	/**
	 * Fresh parameters are built for each stage. When no further stage apart from black-page skip
	 * follows this one, the software quality is set to the final value. The task is handed to
	 * ScanManager before it starts, so skip requests can reach it.
	 */
	private synchronized void startProcessImageSub(int taskProcessImage,
			ProcessImage.ProcessImageReceiver receiver)
	{
		EpLog.i(LOG_TAG, "startProcessImageSub() taskProcessImage =" + taskProcessImage);

		EscanI2Task.Params params = mScanManager.getScanParameter2(RegistedScannerList.getCurrentScanner(this.getApplicationContext()));
		if (!isNeedImageProcessAfter(taskProcessImage)) {
			// This task is last so change Qfactor.
			params.qualitySW = (mScanManager.getScanParameter().mScanFilesave.mSaveFormat == 0) ? DEFAULT_QUALITY_PDF : DEFAULT_QUALITY_JPEG;
			EpLog.i(LOG_TAG, "startProcessImageSub() This task is last. Change Qfactor. qualitySW =" + params.qualitySW);
		}

		ProcessImage imageProcessTask =
				new ProcessImage(taskProcessImage, this.getResources().getAssets(),
						params, mScanManager.getImageProcessParams(), receiver, this);

		mScanManager.setImageProcessTask(imageProcessTask);	// 設定

		imageProcessTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Forwards progress with the task type as the message's what code, page in arg1 and side in
	 * arg2.
	 */
	private void handleProcessImageProgressUpdate(int taskType, int page, int side) {
		if (mIsFinishing) {
			return;
		}

		mHandler.sendMessage(mHandler.obtainMessage(
				taskType, page, side));
	}

    // 次に実行が必要な画像処理タスクを返す。なければ -1
    private int getNextImageProcessTask(
			int taskProcessImage) {
        // Each pass moves one step along a fixed order, and the loop ends at the first enabled
        // step. The order is 1010 (reduce300to200), 1020 (autoLocation), 1030 (autoLocation
        // without grayToPseudoMono2bit), 1090 (HalfTurn on model 316L) and 1040 (skipBlackPage).
        // After that comes 1070 (colorGrayAutoDetection) or else 1050 (grayToPseudoMono2bit), then
        // 1060 (stitchSides). A skip disables 1020, 1030 and 1040. Example: with only stitchSides
        // set, starting from 0 the loop passes the earlier steps, goes through 1070 without
        // stopping and returns 1060; starting from 1060, the default branch returns -1.
        ProcessImage.ImageProcessParams imageProcessParams
				= mScanManager.getImageProcessParams();
        boolean loop = true;
        while(loop) {

            switch(taskProcessImage) {
                case 0:
                    taskProcessImage = 1010;
				if (imageProcessParams.reduce300to200) {
                    loop = false;
                } else {
                    loop = true;
                }
                break;

                case 1010:
                    taskProcessImage = 1020;
                    if (imageProcessParams.autoLocation
                            && !skippedProcessImage) {
                        loop = false;
					} else {
                        loop = true;
					}
                break;

                case 1020:
                taskProcessImage = 1030;
                if (imageProcessParams.autoLocation
                        && !imageProcessParams.grayToPseudoMono2bit
                        && !skippedProcessImage) {
                    loop = false;
				} else {
                    loop = true;
				}
                break;

                case 1030:
                    taskProcessImage = 1090;
					if (imageProcessParams.HalfTurn && mScanManager.getModelID() == 316L) {
						loop = false;
					} else {
						loop = true;
					}
					break;

                case 1090:
                    taskProcessImage = 1040;
                    if (imageProcessParams.skipBlackPage
                            && !skippedProcessImage) {
                        loop = false;
                    } else {
                        loop = true;
                    }
                    break;

                case 1040:
                if (imageProcessParams.colorGrayAutoDetection) {
                    taskProcessImage = 1070;
                    loop = false;
                } else {
                    if (imageProcessParams.grayToPseudoMono2bit) {
                        taskProcessImage = 1050;
                        loop = false;
					} else {
                        taskProcessImage = 1070;
                        loop = true;
                        }
                    }
                break;

		        case 1050:
		        case 1070:
                    taskProcessImage = 1060;
                    if (imageProcessParams.stitchSides) {
                        loop = false;
					} else {
                        loop = true;
					}
				break;

                default:
					taskProcessImage = -1;
					loop = false;
				break;
			}
        }
		return taskProcessImage;
	}

	/**
	 * 画像処理があるかないか判定する
	 */
	private boolean isNeedImageProcess() {
		return isNeedImageProcessAfter(0);
	}
    /**
     * Walks the chain from the given stage and is true as soon as any enabled stage other than
     * 1040 follows. Example: from 1090 with only skipBlackPage set, 1040 is passed over and the
     * walk reaches -1, so the result is false.
     */
    private boolean isNeedImageProcessAfter(int taskProcessImage) {
        boolean depended = false;
		while (true) {
			taskProcessImage = getNextImageProcessTask(taskProcessImage);
			if (-1 == taskProcessImage) {								// 以降すべての処理が不要
				break;
			}
			if (1040 == taskProcessImage) {
				// 黒紙スキップ処理は画像処理として数えない
				continue;
			}
			depended = true;
			break;
		}
		return depended;
	}

    /**
     * Picks the stage after the one just finished, so a skip made during that stage already
     * narrows the choice. When nothing is left, the job's list of page paths not yet
     * image-processed is cleared and the activity finishes with RESULT_OK.
     */
    protected void handleProcessImageEnd(int previousTaskType, String path, String file){
		if (mIsFinishing) {
			return;
		}
        //成功
        int nextTask = getNextImageProcessTask(previousTaskType);
        if (-1 != nextTask) {
            // 次のタスクを開始する。
            startProcessImageSub(nextTask, mProcessImageReceiver);	// 次のタスクを開始

        } else {
			SavedFilesJob job = SavedFilesJob.getInstance();
			job.originalPagePathsNotImageProcessed.clear();	// Imageproceese end so clear

			this.setResult(Activity.RESULT_OK);
            this.finish();
		}

	}

	/**
	 * 画像処理エラー処理
	 */
	protected void handleProcessImageFailed(int failedTaskType) {
		if (mIsFinishing) {
			return;
		}
		int msg = -1999;
		if(failedTaskType == -1000) {
			msg = -202;
		} else if(failedTaskType == -1001) {
			msg = -201;
		}
		scanError(msg);
	}

    /**
     * Enabled and visible only while ScanManager reports a skip is possible; called when
     * processing starts and on each processing progress update.
     */
    void updateSkipButtonVisibility() {
		boolean canSkip = mScanManager.canSkip();
		mCancelButton.setEnabled(canSkip);
		int visibility = canSkip ? View.VISIBLE : View.INVISIBLE;
		mCancelButton.setVisibility(visibility);
	}

	/**
	 * Picks a title for the reported task type and records the matching TaskState in ScanManager
	 * before the skip button is re-evaluated. The message formats the page and side with the same
	 * resource as registration progress.
	 */
	private void updateProcessImageMessage(final int taskType, final int page, final int side) {
		String title = "";
		String message = "";
		Resources res = this.getResources();
		switch(taskType) {
			case 1020:
				title = res.getString(R.string.scan_progress_progress_message_name_auto_size);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.AUTO_LOCATION);
				break;
			case 1010:
				title = res.getString(R.string.scan_progress_progress_message_name_scale);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.RESIZE);
				break;
			case 1050:
				title = res.getString(R.string.scan_progress_progress_message_name_mono);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.STRESS_MONO_CONTRAST);
				break;
			case 1040:
				title = res.getString(R.string.scan_progress_progress_message_name_blank_page_skip);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.SKIP_BLANK_PAGE);
				break;
			case 1060:
				title = res.getString(R.string.scan_progress_progress_message_name_stitch_side);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.STITCH_SIDES);
				break;
			case 1070:
				title = res.getString(R.string.scan_progress_progress_message_name_auto_color_change);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.AUTO_COLOR_CHANGE);
				break;
			default:
				title = res.getString(R.string.scan_progress_progress_message_name_default);
				mScanManager.setImageProcessTaskState(ProcessImage.TaskState.NONE);
				break;
		}
        updateSkipButtonVisibility();
		message = res.getString(R.string.scan_progress_progress_message_name_pages, page , side);

		mTitleText.setText(title);
		mMessageText.setText(message);
	}

    //////////////////////////////////////////////////////////////////////////////////////
    //
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        super.onStart();

        // set exclusion-class-name
		((EpApp) getApplication()).setExclusionClassName(this
				.getClass().getName());
        }

    @Override
    public void onStop() {
        super.onStop();
    }

	//////////////////////////////////////////////////////////////////////////////////////
	// Dialog Fragments and Classes
	//////////////////////////////////////////////////////////////////////////////////////
	public static class CardSlotLeverDialogFragment extends DialogFragment {

		/**
		 * A non-cancelable prompt: OK starts the scan at the stored address, and No cancels and
		 * finishes with RESULT_CANCELED without the follow-up message.
		 */
		public static CardSlotLeverDialogFragment newInstance() {
			CardSlotLeverDialogFragment fragment = new CardSlotLeverDialogFragment();
				return fragment;
			}

		public String ipAddress;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog
				= new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.alert_feed_selector_adf)
					.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
						public void onClick(DialogInterface dialog, int which) {
								ScanProgressActivity scanProgressActivity
									= (ScanProgressActivity)getActivity();
								scanProgressActivity.startScanTask(ipAddress);
							}
						})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
							@Override
						public void onClick(DialogInterface dialog, int which) {
									ScanProgressActivity scanProgressActivity
										= (ScanProgressActivity)getActivity();
								scanProgressActivity.cancelScan(false);
							}
							}).create();
			return dialog;
				}

			}

	/**
	 * Shown when the page limit was reached; OK goes on to register the pages already scanned.
	 */
	public static class MaxScanPageDialogFragment extends DialogFragment {
		public static MaxScanPageDialogFragment newInstance() {
			return new MaxScanPageDialogFragment();
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(this
					.getActivity())
					.setMessage(R.string.scan_progress_scan_max_pages)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ScanProgressActivity scanProgressActivity
											= (ScanProgressActivity)getActivity();
									scanProgressActivity.startRegisterScannedImages();
								}
							}).create();

			return dialog;
		}

        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
                getDialog().setCanceledOnTouchOutside(false);
                super.onActivityCreated(savedInstanceState);
            }
        }

	/**
	 * Shown after a cancellation on isShaomai scanners; OK finishes the activity with
	 * RESULT_CANCELED.
	 */
	public static class CanceleAfterMessageDialogFragment extends DialogFragment {
		public static CanceleAfterMessageDialogFragment newInstance() {
			return new CanceleAfterMessageDialogFragment();
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(this
					.getActivity())
					.setMessage(R.string.alert_remove_original)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ScanProgressActivity scanProgressActivity
											= (ScanProgressActivity)getActivity();
									scanProgressActivity.canceledFinish();
								}
							}).create();

			return dialog;
		}
	}

	/**
	 * Title, message and next operation travel in the arguments bundle; a missing next operation
	 * means finish. OK either registers the captured pages or finishes the activity with whatever
	 * result code the caller set.
	 */
	public static class LocalAlertDialogFragment extends DialogFragment {
		public static LocalAlertDialogFragment newInstance(
				int title, int message, int nextOparation) {
			LocalAlertDialogFragment fragment
				= new LocalAlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("message", message);
			args.putInt("next_oparation", nextOparation);
			fragment.setArguments(args);
    		return fragment;
		}

        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
			int title = arguments.getInt("title");
			int message = arguments.getInt("message");
			final int nextOparation = arguments.getInt("next_oparation", SCAN_ERROR_NEXT_OPERATION_FINISH_ACIVITY);

            AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(
                    this.getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
									if (nextOparation == SCAN_ERROR_NEXT_OPERATION_START_REGISTER_SCANNED_IMAGES) {
										ScanProgressActivity scanProgressActivity
											= (ScanProgressActivity)getActivity();
										scanProgressActivity.startRegisterScannedImages();

									} else {
										getActivity().finish();
									}
                                }
                            }).create();

            return dialog;
            }

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			getDialog().setCanceledOnTouchOutside(false);
			super.onActivityCreated(savedInstanceState);
			}
		}

	/**
	 * OK hands the decision to cancelOrSkip; No only closes the dialog, and the job carries on.
	 */
	public static class CancelConfirmDialogFragment extends DialogFragment {
		public static CancelConfirmDialogFragment newInstance() {
			CancelConfirmDialogFragment fragment = new CancelConfirmDialogFragment();
			return fragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(
					getActivity()).setTitle(R.string.message_cancel)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ScanProgressActivity scanProgressActivity
										= (ScanProgressActivity)getActivity();
									scanProgressActivity.cancelOrSkip();
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

			return dialog;
	}
	}

//////////////////////////////////////////////////////////////////////////////////////

}
