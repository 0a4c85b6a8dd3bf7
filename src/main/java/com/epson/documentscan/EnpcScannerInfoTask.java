/*
 * Searches the network for a scanner whose MAC address is in a given list, and reports the matched
 * ScannerInfo, or null, to a callback. startSearch lowercases the addresses, cancels any earlier
 * search and runs a LocalTask. The task probes through EnpcLibAdapter, sleeps for the timeout,
 * then releases the adapter. A match found during the probe is stored and the task cancels itself,
 * and onCancelled or onPostExecute then delivers the stored result on the main thread. An owner
 * call to cancel() suppresses delivery.
 */
package com.epson.documentscan;

import android.os.AsyncTask;

import com.epson.documentscan.device.EnpcLibAdapter;
import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.ScannerInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnpcScannerInfoTask {

    private final ScannerInfoResultCallback mScannerInfoResultCallback;
    private LocalTask mLocalTask;

    public EnpcScannerInfoTask(ScannerInfoResultCallback scannerInfoResultCallback) {
        mScannerInfoResultCallback = scannerInfoResultCallback;
    }

    public void startSearch(List<String> macAddressList, long searchTimeout) {

        // Uses Locale.US so the comparison with the lowercased address of each found scanner does
        // not depend on the device locale.
        ArrayList<String> macAddressLowerCaseList = new ArrayList<>();
        for (String macAddress : macAddressList) {
            macAddressLowerCaseList.add(macAddress.toLowerCase(Locale.US));
        }

        // The earlier task is cancelled first so that only the newest search reports a result.
        cancel();
        mLocalTask = new LocalTask(this, macAddressLowerCaseList, searchTimeout);
        mLocalTask.execute();
    }

    public void cancel() {
        if (mLocalTask != null) {
            mLocalTask.cancelTask();
            mLocalTask = null;
        }
    }

    /**
     * Called from onPostExecute or onCancelled, so the callback runs on the main thread.
     */
    private void callCallback(ScannerInfo scannerInfo) {
        mScannerInfoResultCallback.getResult(scannerInfo);
    }

    public interface ScannerInfoResultCallback {
        void getResult(ScannerInfo scannerInfo);
    }


    static class LocalTask extends AsyncTask<Void, Void, ScannerInfo> {

        private final List<String> mMacAddressList;
        private final long mSearchTimeOut;
        private ScannerInfo mResultScannerInfo;
        private boolean mTimeout;
        /**
         * Set only by cancelTask. It separates a cancel by the owner, which is silent, from the
         * task's own cancel after a match, which reports.
         */
        private volatile boolean mTaskCanceled;
        /**
         * The reference is weak so the task does not keep the owner alive. If the owner has been
         * collected, the result is dropped.
         */
        private final WeakReference<EnpcScannerInfoTask> mParentClassReference;

        LocalTask(EnpcScannerInfoTask parentClass, List<String> macAddressList, long timeout) {
            mMacAddressList = macAddressList;
            mSearchTimeOut = timeout;
            mParentClassReference = new WeakReference<>(parentClass);
        }

        @Override
        protected ScannerInfo doInBackground(Void... params) {
            // Locks on the class object, so searches from every instance run one at a time, and
            // each one releases its adapter before the next one probes.
            synchronized (EnpcScannerInfoTask.class) {
                // mTaskCanceledがtrueになっても処理は止まらないので、処理の最後にもたない
                // キャンセル時はcallCallbackで処理する
                findScanner();
                // Always returns null. The result is carried in mResultScannerInfo instead.
                return null;
            }
        }

        private void findScanner() {

            EnpcLibAdapter enpcLibAdapter = new EnpcLibAdapter();

            try {
                enpcLibAdapter.init();
                enpcLibAdapter.doProbe(new EnpcLibAdapter.ScannerFindCallback() {
                    @Override
                    public void onScannerFind(ScannerInfo scannerInfo) {
                        onFindScanner(scannerInfo);
                    }
                });

                try {
                    // The sleep is the search window. A cancel(true) interrupts it, which ends the
                    // search early through the catch and finally blocks.
                    Thread.sleep(mSearchTimeOut);
                } catch (InterruptedException e) {
                }
            } finally {
                // In finally, so the timeout flag is set and the adapter is released even if init
                // or doProbe throws.
                setTimeout();
                enpcLibAdapter.release();
            }
        }

        // タイムアウト後に通知されたスキャナ情報を無視するためのフラグを立てる
        synchronized void setTimeout() {
            mTimeout = true;
        }

        // setTimeoutと排他するため、同期を行う
        synchronized void onFindScanner(ScannerInfo scannerInfo) {

            if (mTimeout) {
                // 万が一Timeoutの設定後に直前のスキャナ情報が渡ってきた場合ここで無視する
                return;
            }

            MacAddress macAddress = scannerInfo.getMacAddress();
            if (macAddress == null) {
                return;
            }
            // Lowercased so it can be compared against the list built in startSearch.
            String macAddressStr = macAddress.getString("").toLowerCase(Locale.US);

            if(mMacAddressList.contains(macAddressStr)) {
                mResultScannerInfo = scannerInfo;
                // cancel(true) interrupts the sleeping background thread, so the search ends soon
                // after the first match.
                this.cancel(true);
            }
        }

        @Override
        protected void onPostExecute(ScannerInfo result) {
            callCallback();
        }

        @Override
        protected void onCancelled() {
            callCallback();
        }

        private void callCallback() {
            EnpcScannerInfoTask outerClass = mParentClassReference.get();
            // A self-cancel after a match still reports, because mTaskCanceled stays false. A
            // search that times out with no match reports null.
            if ( outerClass != null && !mTaskCanceled) {
                outerClass.callCallback(mResultScannerInfo);
            }
        }

        // キャンセル時コールバックさせたくないので onCancelledを呼ぶ前にキャンセルする
        void cancelTask() {
            mTaskCanceled = true;
            this.cancel(true);
        }
    }
}
