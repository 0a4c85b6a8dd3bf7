/*
 * Manages the ENAC library's lifecycle and finds supported document scanners on the network. init
 * starts the library and creates a network DeviceManager. Each doProbe variant starts discovery
 * and passes only devices accepted by isDocumentScanner to its callback. release terminates the
 * manager and the library. The volatile mReleaseRequested flag, set by release, makes both probe
 * variants refuse to start and makes probe results that arrive later be dropped. The order of
 * calls is init, doProbe, an optional stopProbe, then release.
 */
package com.epson.documentscan.device;

import com.epson.enaclib.Device;
import com.epson.enaclib.DeviceManager;
import com.epson.enaclib.DeviceManagerFactory;
import com.epson.enaclib.ENACLibraryManager;
import com.epson.enaclib.ProbeListener;
import com.epson.sd.common.util.EpLog;

import java.util.List;

public class EnpcLibAdapter {
    private static final String LOG_TAG = "EnpcLibAdapter";

    /**
     * Null until init succeeds. stopProbe and getCurrentDeviceList use it without a null check, so
     * they need a successful init first.
     */
    DeviceManager mDeviceManager;

    volatile boolean mReleaseRequested;

    /**
     * Clears any earlier release request, so the adapter can be initialized again. If the library
     * reports a non-zero status or fails to initialize, mDeviceManager is left unchanged (null on
     * a fresh adapter), and both doProbe methods then do nothing.
     */
    public synchronized void init() {
        EpLog.i(LOG_TAG,  "init() mReleaseRequested [" + mReleaseRequested + "]");

        mReleaseRequested = false;

        int nStatus = ENACLibraryManager.getENACLibraryStatus();
        if (nStatus != 0) {
            return;
        }

        boolean bRet = ENACLibraryManager.initializeENACLibrary();
        if (!bRet) {
            return;
        }

        mDeviceManager = DeviceManagerFactory.createNetworkDeviceManager();
        mDeviceManager.initialize();
    }

    public synchronized void release() {
        mReleaseRequested = true;  // set before terminate so that probe callbacks are ignored

        if (mDeviceManager != null) {
            mDeviceManager.terminate();
        }
        // The library is terminated even when init never created a manager.
        ENACLibraryManager.terminateENACLibrary();
    }

    public interface ScannerFindCallback {
        void onScannerFind(ScannerInfo scannerInfo);
    }

    public synchronized void doProbe(final ScannerFindCallback callback) {
        if (mReleaseRequested || mDeviceManager == null) {
            return;
        }
        mDeviceManager.doProbe( new ProbeListener() {
            @Override
            public void onProbe(DeviceManager sender, Device device) {
                // Checked again for each result, because release can happen while the probe is
                // still reporting devices.
                if (mReleaseRequested) {
                    return;
                }

                if( isDocumentScanner( device ) ) {
                    String model = device.getModelName();

                    // ScannerInfo gets the trimmed model name, the same form isDocumentScanner
                    // compared, together with the device MAC wrapped in MacAddress.
                    if (model != null) {
                        model = model.trim();
                    }
                    MacAddress macAddress = new MacAddress(device.getMACAddress());

                    ScannerInfo scannerInfo = new ScannerInfo( model, macAddress );
                    callback.onScannerFind( scannerInfo );
                }

            }
        }, null);
    }

    public interface ScannerFindCallback2 {
        void onScannerFind(Device device);
    }

    /**
     * Same filtering as the other variant, but passes the whole Device, so callers can read fields
     * such as the IP address.
     */
    public synchronized void doProbe(final ScannerFindCallback2 callback) {
        if (mReleaseRequested || mDeviceManager == null) {
            return;
        }
        mDeviceManager.doProbe( new ProbeListener() {
            @Override
            public void onProbe(DeviceManager sender, Device device) {
                if (mReleaseRequested) {
                    return;
                }

                if( isDocumentScanner( device ) ) {
                    callback.onScannerFind( device );
                }

            }
        }, null);
    }

    public synchronized void stopProbe() {
        mDeviceManager.stopProbe();
    }

    public List<Device> getCurrentDeviceList(){
        return mDeviceManager.getCurrentDeviceList();
    }

    /**
     * Compares the trimmed model name with a fixed list. Every model except ES-60W and DS-80W also
     * needs connectType 4; those two match with any connect type. For example, " DS-40 " with type
     * 4 is accepted, and DS-40 with another type is rejected. A null model is always rejected.
     */
    public boolean isDocumentScanner(Device device) {
        String model = device.getModelName();
        byte connectType = device.getConnectType();

        if(model == null){
            return false;
        }

        model = model.trim();

        EpLog.i("ModelName = " + model);

        if( model.equals( "DS-560" ) && connectType == 4) {
            return true;
        }
        if( model.equals( "DS-40" ) && connectType == 4) {
            return true;
        }
        if( (model.equals( "DS-570W" ) || model.equals("ES-500W") || model.equals("DS-575W"))
                && connectType == 4) {
            return true;
        }
        if( model.equals( "DS-1660W" ) && connectType == 4) {
            return true;
        }

        if( (model.equals( "DS-360W" ) || model.equals("ES-300W")) && connectType == 4) {
            return true;
        }
        if( (model.equals( "FF-680W" ) || model.equals("ES-300WR")|| model.equals("ES-500WR")) && connectType == 4) {
            return true;
        }
        if( (model.equals( "ES-60W" ) || model.equals("DS-80W"))) {
            return true;
        }
        if( (model.equals( "ES-65WR" ) || model.equals("RR-60")|| model.equals("RR-70W")) && connectType == 4) {
            return true;
        }
        return false;
    }

    /**
     * Lets a caller check whether release has been requested on this adapter.
     */
    public boolean releaseRequested() {
        return mReleaseRequested;
    }


}
