/*
 * Registers scanned JPEG files from one folder into a SavedFilesJob on a background thread. For
 * each sheet index from 0 up to CommonDefine.MaxScanSheet, it builds the side A name and then the
 * side B name from format patterns and adds whichever files exist, in that order. It stops at the
 * first nonzero code from addJPEGFile. After each added file it reports progress against the
 * number of entries in the folder, and the final code goes to TaskReceiver.onRegisterEnd.
 */
package com.epson.documentscan.scan;

import android.os.AsyncTask;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.sd.common.util.EpLog;

import java.io.File;

public class RegisterScannedImagesTask extends AsyncTask<Void, Integer, Integer> {

    private static final String LOG_TAG = "RegisterScannedImagesTask";

    /**
     * Receives each existing scanned file through addJPEGFile.
     */
    SavedFilesJob job;

    TaskReceiver mReceiver;

    String scannedImageFolder;

    /**
     *  Called when the task has finished.
     */
    @Override
    protected void onPostExecute(final Integer result) {
        // The result is 0 when every found file was added or none existed, and otherwise it is the
        // first failing code from addJPEGFile.
        EpLog.i(LOG_TAG,"Called ProcessImage#onPostExecute.");
        if(mReceiver != null) {
            if(mReceiver != null) {
                EpLog.i(LOG_TAG,"Called ProcessImageReceiver#onProcessImageEnd.");
                mReceiver.onRegisterEnd(result);
            }
        }
    }

    /**
     * Called on the background thread after each added file, directly rather than through
     * publishProgress.
     */
    private void taskProgressCallback(int currInputSheets, int maxInputSheets){
        EpLog.i(LOG_TAG,"ProcessImage progress callbacked.");
        if(mReceiver != null) {
            if(mReceiver != null) {
                mReceiver.onProgressUpdate(currInputSheets,maxInputSheets);
            }
        }
    }

    /**
     * callback interface for registration progress and result.
     */
    public interface TaskReceiver{
        void onProgressUpdate(int sheetsProcessed, int sheetsTotal);

        /**
         * called when registration was finished.
         * @param result 0:succeeded, other = fail.
         */
        void onRegisterEnd(int result);
    }

    /**
     * Stores its arguments only, and the folder is not read until doInBackground.
     */
    public RegisterScannedImagesTask(SavedFilesJob job, String scannedImageFolder, TaskReceiver receiver) {
        mReceiver           = receiver;
        this.scannedImageFolder = scannedImageFolder;
        this.job                = job;
    }

    @Override
    protected Integer doInBackground(Void... nulls) {

        // Every entry in the folder is counted, including names that match neither pattern, and
        // this count is the progress denominator.
        int totalScannedImageCount = new File(scannedImageFolder).listFiles().length;
        int registeredImageCount   = 0;

        // Stays 0 when no file name in the range exists.
        int result = 0;

        for(int count = 0; count < CommonDefine.MaxScanSheet; count++) {

            // Side A
            String scannedImagePath = scannedImageFolder + File.separator + String.format(CommonDefine.ScannedRawImageSideA, count);
            File scannerImageFile   = new File(scannedImagePath);


            // Missing files are skipped, so gaps in sheet numbering or single-sided sheets do not
            // stop the loop.
            if(scannerImageFile.exists()) {
                EpLog.v(LOG_TAG, "ScannedRawImageSideA xist");

                result = job.addJPEGFile(scannerImageFile.getPath());

                if(result != 0 ) {
                    // Exits the whole loop, so side B of this sheet and all later sheets are not
                    // registered.
                    break;
                }

                registeredImageCount++;

                // This keeps the reported progress within the total, for example a fourth
                // registration with a total of 3 is reported as 3 of 3.
                if(registeredImageCount > totalScannedImageCount) {
                    registeredImageCount = totalScannedImageCount;
                }

                taskProgressCallback(registeredImageCount, totalScannedImageCount);

            }

            // Side B
            scannedImagePath = scannedImageFolder + File.separator + String.format(CommonDefine.ScannedRawImageSideB, count);
            scannerImageFile = new File(scannedImagePath);

            if(scannerImageFile.exists()) {
                EpLog.v(LOG_TAG, "ScannedRawImageSideB xist");

                result = job.addJPEGFile(scannerImageFile.getPath());

                if(result != 0 ) {
                    // Exits the loop and skips all later sheets.
                    break;
                }

                registeredImageCount++;

                if(registeredImageCount > totalScannedImageCount) {
                    registeredImageCount = totalScannedImageCount;
                }

                taskProgressCallback(registeredImageCount, totalScannedImageCount);

            }
        }

        // Delivered to onPostExecute, which passes it to onRegisterEnd.
        return result;

    }
}
