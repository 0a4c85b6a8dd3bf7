/*
 * Binds the whole process to a Wi-Fi network even when that network has no internet access, and
 * releases the binding when the network goes away. A single shared instance registers its one
 * callback with ConnectivityManager. onAvailable sets the process default network only if none is
 * set, and onLost clears it and unregisters the callback so a later request can register it again.
 */
package com.epson.documentscan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.epson.sd.common.util.EpLog;

public class ManageDefaultNetwork {

    private final static String TAG = "ManageDefaultNetwork";
    private Context mContext = null;

    /**
     * Lazily created singleton; the Context from the first getInstance call is kept for its whole
     * lifetime.
     */
    private static ManageDefaultNetwork manageDefaultNetwork = null;
    private ManageDefaultNetworkCallback manageDefaultNetworkCallback = null;
    private ConnectivityManager connectivityManager = null;

    private ManageDefaultNetwork(Context context) {
        this.mContext = context;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        manageDefaultNetworkCallback = new ManageDefaultNetworkCallback();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static ManageDefaultNetwork getInstance(Context context) {

        if (manageDefaultNetwork == null) {
            manageDefaultNetwork = new ManageDefaultNetwork(context);
            return manageDefaultNetwork;
        }
        return manageDefaultNetwork;
    }

    /**
     * Returns at once if the process is already bound to a network, so no second request is made.
     */
    public void setDefaultNetworkSimpleAp() {

        if (ConnectivityManager.getProcessDefaultNetwork() != null) {
            //Do nothing
            EpLog.d(TAG, "Already setProcessDefaultNetwork called");
            return;
        }

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Removing NET_CAPABILITY_INTERNET lets a Wi-Fi network without internet access, such as a
        // local access point, satisfy the request.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            connectivityManager.requestNetwork(builder.build(), manageDefaultNetworkCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // the callback is already registered; the pending request stays in effect
            e.printStackTrace();
        }
    }

    class ManageDefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            EpLog.d(TAG, "Call onAvailable");
            super.onAvailable(network);
            // An existing binding is kept rather than replaced.
            if (connectivityManager.getProcessDefaultNetwork() == null) {
                if (connectivityManager.setProcessDefaultNetwork(network)) {
                    EpLog.d(TAG, "setProcessDefaultNetwork");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            EpLog.d(TAG, "Call onLost");
            super.onLost(network);
            // Unregistering below ends the request, which lets setDefaultNetworkSimpleAp register
            // the same callback again later.
            if (connectivityManager.getProcessDefaultNetwork() != null) {
                EpLog.d(TAG, "resetProcessDefaultNetwork");
                connectivityManager.setProcessDefaultNetwork(null);
            }

            try {
                connectivityManager.unregisterNetworkCallback( this );
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }
}
