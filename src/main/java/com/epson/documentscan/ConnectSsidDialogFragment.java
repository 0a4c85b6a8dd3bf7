/*
 * Shows a non-cancelable alert that asks the user to open the Wi-Fi settings for a given SSID, and
 * reports the user's choice to the hosting activity. newInstance stores the SSID in the fragment
 * arguments, and onCreateDialog reads it back and formats it into the message. Both buttons go
 * through onSelected, which casts the activity to DialogCallback, so the host activity must
 * implement that interface.
 */
package com.epson.documentscan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class ConnectSsidDialogFragment extends DialogFragment{
    //====================================================
    // CONSTANT
    //====================================================
    private static final String ARGS_SSID_NAME = "ssid_name";
    /**
     * Receives true from the open-Wi-Fi button and false from the cancel button.
     */
    public interface DialogCallback{
        void onDialogCallback(boolean isOk);
    }
    //====================================================
    // FIELD
    //====================================================
    private String mSsidName;
    //====================================================
    // METHOD
    //====================================================


    public static ConnectSsidDialogFragment newInstance(String ssid) {
        ConnectSsidDialogFragment fragment = new ConnectSsidDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_SSID_NAME, ssid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to an empty string when no SSID argument was stored, so the format call below
        // still has a value to insert.
        String ssidName = getArguments().getString(ARGS_SSID_NAME, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message =getResources().getString(R.string.enable_wifi_setting_message);
        // The resource text is a format string whose placeholder receives the SSID, formatted with
        // the device's default locale.
        message = String.format(Locale.getDefault(),message,ssidName);
        builder.setTitle(R.string.enable_wifi_setting_title)
                .setMessage(message)
                .setPositiveButton(R.string.setup_open_wifi, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        onSelected(true);
                    }
                })
                .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        onSelected(false);
                    }
                });
        AlertDialog dialog=builder.create();
        // The fragment itself is made non-cancelable, so back presses and outside touches do not
        // close it, and the user must pick one of the two buttons, each of which reports a result.
        setCancelable(false);
        return dialog;
    }
    private void onSelected(boolean isOK){
        // Throws ClassCastException if the host activity does not implement DialogCallback.
        DialogCallback callback = (DialogCallback)getActivity();
        callback.onDialogCallback(isOK);
    }
}
