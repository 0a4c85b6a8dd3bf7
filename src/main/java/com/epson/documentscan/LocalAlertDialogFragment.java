package com.epson.documentscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * This is a DialogFragment( just like an AlertDialog )
 * If you put the app to background while the dialog is shown, you can retain the dialog
 * ( unless the app gets killed by OS ).
 * Usage:
 * <code>
 * LocalAlertDialogFragment.newInstance(R.string.hoge, R.string.fuga).show(getFragmentManager(), "tag");
 * </code>
 */
public class LocalAlertDialogFragment extends DialogFragment {

    private static final String PARAMS_TITLE = "title";
    private static final String PARAMS_MESSAGE  = "message";

    public interface ClickListener {
        void onClicked();
    }

    /**
     * Title and message go into the fragment arguments as resource ids, so they are still there
     * when the fragment is recreated.
     */
    public static LocalAlertDialogFragment newInstance(final int titleResId, final int messageResId){
        final LocalAlertDialogFragment fragment = new LocalAlertDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(PARAMS_TITLE, titleResId);
        bundle.putInt(PARAMS_MESSAGE, messageResId);
        fragment.setArguments(bundle);

        // not cancelable
        fragment.setCancelable(false);
        return fragment;
    }

    public void setClickListener(ClickListener clickListener){
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getInt gives 0 for a missing key, and a title id of 0 means the dialog has no title.
        final int titleResId = getArguments().getInt(PARAMS_TITLE);
        final int messageResId = getArguments().getInt(PARAMS_MESSAGE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(titleResId != 0)
            builder.setTitle(titleResId);

        final AlertDialog dialog = builder
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The button needs no code; clicking it dismisses the dialog.
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }
                })
                .create();

        // Together with setCancelable(false) on the fragment, neither the back key nor an outside
        // touch closes the dialog; only the OK button does.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
