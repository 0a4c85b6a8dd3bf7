/*
 * Runs one scan session on a background thread through the shared EscanI2Lib instance. It
 * initializes the library, binds the scanner by IP address and ScannerInfo, registers a progress
 * observer, sets paper size and resolution, starts the scan, writes JPEG images to the given file
 * names, records page counts and releases the scanner. The library is released in finally whatever
 * the outcome. Progress and the final code go to ScanResultReceiver, and cancelScan sets a flag
 * that is checked before starting and before writing, then forwards to the library's cancel while
 * the reference is still set.
 */
package com.epson.documentscan.scan;

import android.os.AsyncTask;

import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.ImageUtil;
import com.epson.lib.escani2.EscanI2Lib;
import com.epson.sd.common.util.EpLog;

public class EscanI2Task extends AsyncTask<Void, Void, Integer> {

    private static final String LOG_TAG = "EscanI2Task";

    /* callback target */
    ScanResultReceiver mScanResultReceiver;

    /* store result for retrieve */
    int[] mScanPages = new int[2];

    /* input parameters */
    String[] mOutFileFormat;
    String mIpAddress;
    private ScannerInfo mScannerInfo;

    /* escani2 library access object */
    EscanI2Lib mEscanI2Lib;

    /**
     * Set by cancelScan from another thread and read only before startScan and before
     * writeScanImage, so a cancel after writing has begun relies on the library's own cancel.
     */
    private boolean mCancelRequired;

    Params mParams;

    /*
     * package params class.
     */
    public static class Params
    {
        public EscanI2Lib.AutoCrop       autoCrop;
        public EscanI2Lib.AutoSkew       autoSkew;
        public int      lookupTableNo;
        public EscanI2Lib.ColorMode      colorMode;
        public EscanI2Lib.Gamma userGamma;
        public EscanI2Lib.InputUnit      inputUnit;
        public EscanI2Lib.PaperSize      paperSize;
        public int      maxScanSheets;
        public int      maxWriteSheets;
        public boolean  duplex;
        public boolean  overScan;

        /**
         * A value of 0 means use ImageUtil.JPEG_QUALITY_LOW, and any other value is passed to
         * startScan as the JPEG quality.
         */
        public int      qualityHW;
        public int      qualitySW;
        public EscanI2Lib.DoubleFeedLevel  doubleFeedLevel;

        public int resolutionMain;      // User Set the Scan Resolution (main)
        public int resolutionSub;       // User Set the Scan Resolution (sub)
    }

    /** コンストラクタ
     *
     * @param outFileFormat
     * @param ipAddress
     * @param scannerInfo
     * @param params
     * @param receiver
     */
    public EscanI2Task(String[] outFileFormat, String ipAddress, ScannerInfo scannerInfo, Params params, ScanResultReceiver receiver)
    {
        super();

        // The array is copied so that later changes to the caller's array do not alter the output
        // names.
        mOutFileFormat     = outFileFormat.clone();
        mIpAddress         = ipAddress;
        mScannerInfo       = scannerInfo;
        mParams            = params;

        setScanResultReceiver(receiver);

        // The field is set to null in the finally block of doInBackground, and cancelScan reads
        // that null to tell that the session has ended.
        mEscanI2Lib = EscanI2Lib.getInstance();
    }

    /** 
     * スキャンしたページ数の取得
     * @return ScanPages
     */
    public int[] getScanPages()
    {
        // Returns a copy, so callers cannot change the stored counts.
        return mScanPages.clone();
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
    }

    /* (非 Javadoc)
     * execute Async task of escani2 library connection.
     *
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Integer doInBackground(Void... nulls) {
        EpLog.v(LOG_TAG, "doInBackground() start()");
        int result     = -1;

        /* clean up scan pages */
        mScanPages[0] = 0;
        mScanPages[1] = 0;

        try {
            /* init escani2 library */
            result = mEscanI2Lib.initializeLibrary();
            // Each library step returns its nonzero code at once, and the finally block still
            // calls releaseLibrary.
            if(result != 0) {
                return result;
            }

            /* set scannerinfo */
            result = mEscanI2Lib.setScanner(mIpAddress, mScannerInfo);
            if(result != 0) {
                return result;
            }

            /* register scan progress callback */
            mEscanI2Lib.setObserver(new EscanI2Lib.Observer() {
                @Override
                public void update(int pageIndex, int currentPage) {
                    // Forwards every page update from the library to the receiver.
                    scanProgressCallback(pageIndex, currentPage);
                }
            });

            /* set scan parameter */
            result = mEscanI2Lib.setPaperSize(mParams.inputUnit, mParams.paperSize, mParams.resolutionMain, mParams.resolutionSub);
            if(result != 0) {
                return result;
            }

            EscanI2Lib.InputUnit inputunit = mParams.inputUnit;
            final EscanI2Lib.ImageFormat imageFormat = EscanI2Lib.ImageFormat.JPG;
            // For example, qualityHW 0 gives JPEG_QUALITY_LOW, and qualityHW 85 gives 85.
            final int imageQuality = (mParams.qualityHW==0)?ImageUtil.JPEG_QUALITY_LOW:mParams.qualityHW;

            // A cancel seen here returns 0, the same code as success, so onScanEnd gets 0.
            if(!mCancelRequired) {
                /* start scan */
                result = mEscanI2Lib.startScan(
                        mParams.autoCrop
                        ,mParams.autoSkew
                        ,mParams.colorMode
                        ,mParams.userGamma
                        ,mParams.lookupTableNo
                        ,inputunit
                        ,mParams.maxScanSheets
                        ,mParams.maxWriteSheets
                        ,mParams.duplex
                        ,mParams.overScan
                        ,imageFormat
                        ,imageQuality
                        ,128 //smoothness_level
                        ,mParams.doubleFeedLevel
                );
            } else {
                return 0;
            }

            if(result != 0) {
                return result;
            }

            String fileNameA = mOutFileFormat[0];
            // For a single-sided scan, side B gets a null name, so only mOutFileFormat[0] must be
            // present.
            String fileNameB = mParams.duplex ? mOutFileFormat[1] : null;

            /* do scanning and file output for full data */
            EpLog.v(LOG_TAG, "scan begin");
            if(!mCancelRequired) {
                result = mEscanI2Lib.writeScanImage(0, fileNameA, fileNameB);
            } else {
                return 0;
            }
            EpLog.v(LOG_TAG, "scan end");

            // Page counts are read before the result check, so they stay available through
            // getScanPages after a failed write.
            mScanPages[0] = mEscanI2Lib.getScanPages(0);
            mScanPages[1] = mEscanI2Lib.getScanPages(1);

            if(result != 0) {
                return result;
            }

            /* release scanner */
            result = mEscanI2Lib.releaseScanner();
            if(result != 0) {
                return result;
            }

        } catch (RuntimeException e) {
            EpLog.d(LOG_TAG, "exception " + e.toString());
            // -200 marks a RuntimeException thrown from any step above.
            result = -200; //RunTimeException
        }
        finally{
            EpLog.v(LOG_TAG, "exsit doInBackground()");
            // release library regardless of result(free memory of libfiles).
            mEscanI2Lib.releaseLibrary();
            // After this, cancelScan logs a warning instead of calling into the released library.
            mEscanI2Lib = null;
        }

        return result;
    }

    /**
     * Called directly from the library observer rather than through publishProgress, so the
     * receiver runs on whatever thread the library reports from.
     */
    void scanProgressCallback(int nPageIndex, int nCurrentPage) {
        EpLog.v(LOG_TAG, "escan i2 callback");
        if(mScanResultReceiver != null){
            mScanResultReceiver.onProgressUpdate(nPageIndex, nCurrentPage);

        }
    }

    /* (非 Javadoc)
     * notify scan result to the receiver.
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground. cancelScan never calls AsyncTask.cancel,
        // so this still runs after a user cancel.
        if(mScanResultReceiver != null){
            mScanResultReceiver.onScanEnd(result);
        }
    }

    /**
     * cancel scan
     */
    public void cancelScan() {
        // The flag is set first, so steps not yet reached are skipped even when the library
        // reference is already null.
        mCancelRequired = true;
        // A local copy is taken because doInBackground may null the field at the same time.
        EscanI2Lib escanI2Lib = mEscanI2Lib;
        if(escanI2Lib != null) {
            EpLog.w(LOG_TAG, "in cancelScan() next Lib.cancelScan.");
            escanI2Lib.cancelScan();
        } else {
            EpLog.w(LOG_TAG, "cancelScan mEscanI2Lib == null!!");
        }
    }

    /**
     * register process scan image result callback interface.
     * @param receiver ScanResultReceiver object
     */
    public void setScanResultReceiver(ScanResultReceiver receiver) {
        mScanResultReceiver = receiver;
    }

    /**
     * Scan result callback interface.
     */
    public interface ScanResultReceiver {
        void onProgressUpdate(int nPageIndex, int nCurrentPage);
        void onScanEnd(int result);
    }

}
