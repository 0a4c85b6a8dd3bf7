/*
 * Finds a scanner's current IP address from its MAC address. A background thread runs a ten-second
 * ENAC probe and compares each discovered Device's MAC with the scanner's. A match stores the
 * device's IP and cancels the task. Whether the task ends normally or by cancellation,
 * execCallback passes mIpAddress to the callback once; it is null when no device matched.
 * Synchronizing on the class object lets only one instance probe at a time in the process.
 */
package com.epson.documentscan.device;

import android.os.AsyncTask;

import com.epson.enaclib.Device;
import com.epson.sd.common.util.EpLog;

import java.util.Locale;

/**
 * <p>Async task. </p>
 *
 * <ol>
 * <li> get IP address <br>
 * from mac address of Device</li>
 *
 * </ol>
 *
 */
public class GetIpAddressTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "GetIpAddressTask";

    private final ScannerInfo mScannerInfo;
    private IpAddressCallback mCallback;
    /**
     * Set before the adapter is released, so probe results that arrive afterward are ignored by
     * onFindScanner.
     */
    private volatile boolean mEnpcLibReleased;


    public interface IpAddressCallback {
        void notifyIpAddress(String ipAddr);
    }

    public void setCallback( IpAddressCallback callback) {
        EpLog.v(LOG_TAG, "in setCallback()");

        mCallback = callback;
    }


    public GetIpAddressTask( ScannerInfo scannerInfo, IpAddressCallback callback) {
        setCallback( callback );

        mScannerInfo = scannerInfo;
        mEnpcLibReleased = false;
    }


    /**
     * Written by the background work and the probe callbacks, and read in onPostExecute or
     * onCancelled on the main thread; volatile makes those writes visible there.
     */
    private volatile String mMacAddress;
    private volatile String mIpAddress;

    @Override
    protected Void doInBackground(Void... params) {
        synchronized(GetIpAddressTask.class){

            if(mScannerInfo == null) {
                return null;
            }
            MacAddress macAddress = mScannerInfo.getMacAddress();
            if (macAddress == null){
                return null;
            }

            // Lower-cased in the US locale, like the discovered device MAC in onFindScanner, so
            // the comparison ignores case.
            mMacAddress = macAddress.getString("").toLowerCase(Locale.US);
            EpLog.v(LOG_TAG, "MAC address <" + mMacAddress + ">");

            EnpcLibAdapter enpcLibAdapter = new EnpcLibAdapter();
            try {
                enpcLibAdapter.init();
                enpcLibAdapter.doProbe( new EnpcLibAdapter.ScannerFindCallback2() {
                    @Override
                    public void onScannerFind(Device device) {
                        onFindScanner(device);
                    }
                } );

                try {
                    // A fixed ten-second wait for probe results. cancel(true) in onFindScanner
                    // interrupts this sleep, so a match ends the wait early and the finally block
                    // runs at once.
                    Thread.sleep( 10*1000 );
                }
                catch( InterruptedException e ) {
                    EpLog.v( LOG_TAG, "sleep InterruptedException");
                }
            } finally {
                mEnpcLibReleased = true;
                enpcLibAdapter.release();
                EpLog.v(LOG_TAG, "doInBackground() end");
            }

            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        execCallback();
    }

    @Override
    protected void onCancelled( Void result ) {

        execCallback();
    }

    public void onFindScanner(Device device) {
        if( mEnpcLibReleased ) {
            return;
        }
        String macAddress = device.getMACAddress().toLowerCase(Locale.US);
        EpLog.v( LOG_TAG, "lib enac callback. Mac address <"+macAddress+ ">");

        // mMacAddress is assigned before the probe starts, so it is set by the time any result
        // arrives.
        if(mMacAddress.equals(macAddress)) {
            EpLog.v(LOG_TAG, "scanner found!!!");

            mIpAddress = device.getIPAddress();
            // After cancel, onCancelled runs instead of onPostExecute; both call execCallback, so
            // the IP is delivered either way.
            cancel(true);
        }

    }

    void execCallback() {
        EpLog.v( LOG_TAG, "in execCallback()");

        if(mCallback != null) {
            EpLog.v(LOG_TAG, "in execCallback() mCallback != null");

            mCallback.notifyIpAddress(mIpAddress);
        } else {
            EpLog.v(LOG_TAG, "callback == null.");
        }
        // The callback is cleared after the first call, so it is notified at most once. An early
        // return when the ScannerInfo or its MAC is missing still reaches here, with a null IP.
        mCallback = null;
    }

}
