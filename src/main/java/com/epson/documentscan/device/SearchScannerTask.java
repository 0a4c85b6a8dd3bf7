/*
 * Runs a timed scanner probe on a background thread. It starts discovery through EnpcLibAdapter,
 * reports each found Device as it arrives, sleeps for the timeout and then releases the library. A
 * final notification with mDevice and the cancel flag follows on completion or cancellation. The
 * callback is then cleared, so that final notification happens only once.
 */
package com.epson.documentscan.device;

import android.os.AsyncTask;

import com.epson.enaclib.Device;

/**
 * スキャナー検知タスク
 */
public class SearchScannerTask extends AsyncTask<Void, Void, Void> {
    public EnpcLibAdapter mEnpcLibAdapter;
    public int mTimeout;
    public boolean mCancel;
    public SearchScannerCallback mCallback;
    Device mDevice;
    private static int TIMEOUT_MSEC_DEFAULT = 10000;
    public volatile boolean mEnpcLibReleased;

    public SearchScannerTask(int timeout, SearchScannerCallback callback) {
        // mTimeout ends up as the timeout argument, in milliseconds as Thread.sleep uses it.
        mTimeout = TIMEOUT_MSEC_DEFAULT;
        mCancel = false;
        setCallback(callback);
        mDevice = null;
        mEnpcLibReleased = false;
        mTimeout = timeout;
    }

    public SearchScannerTask() {
        mTimeout = TIMEOUT_MSEC_DEFAULT;
        mCancel = false;
        mDevice = null;
        mEnpcLibReleased = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mEnpcLibAdapter = new EnpcLibAdapter();
        mEnpcLibAdapter.init();
        mEnpcLibAdapter.doProbe(new EnpcLibAdapter.ScannerFindCallback2() {
            @Override
            public void onScannerFind(Device device) {
                onFindScanner(device);
            }
        });
        try {
            // The probe runs for this fixed time; cancel(true) interrupts the sleep, and the task
            // goes straight on to release.
            Thread.sleep(mTimeout);
        } catch(InterruptedException e) {
            // NOP
        }

        // 非同期処理を終了する前に必ずrelease
        // キャンセルされたとしてもこのルートを通るため、
        // release()してから検索処理終了
        mEnpcLibReleased = true;
        mEnpcLibAdapter.release();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        execCallback();
    }

    @Override
    protected void onCancelled(Void result) {
        // Runs instead of onPostExecute when the task is cancelled, so the final notification has
        // a null device and cancel true.
        mCancel = true;
        mDevice = null;
        execCallback();
    }

    // タイムアウト前にスキャナーを見つけた場合
    public void onFindScanner(Device device) {
        if(!mEnpcLibReleased && mCallback != null) {
            // 見付かったスキャナーのDeviceオブジェクトを返すが呼び出し元でnullチェックを
            // 行った方がよい
            mCallback.notifySearchScanner(device,false );
        }
    }

    public void execCallback() {
        if (mCallback != null) {

            mCallback.notifySearchScanner(mDevice, mCancel);

            // １回コールバックされた時点で処理済みなのでこの後は参照されないはずだが
            // 不具合対策のため参照をnullにしておく
            // (このオブジェクトを保持してるオブジェクトの回収を助ける)
            mCallback = null;
        }
    }

    public void setCallback(SearchScannerCallback callback) {
        mCallback = callback;
    }

    public interface SearchScannerCallback {
        // Device Naviを使うようになって、すべてのスキャナーが見つかるわけではなくなった。
        // そのため"device == null"で見つからなかった（すでに見つかっているだけのものもある）
        // という判断もできない。
        // device == nullの場合であってもcancel判定が必要のこともある。
        // TODO: Deviceを複数個返していかなくてはならない
        void notifySearchScanner(Device device, boolean cancel);
    }
}
