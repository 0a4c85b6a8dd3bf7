/*
 * Shows a blocking, indeterminate progress dialog inside a fragment. newInstance stores an
 * optional title resource ID and optional message text in the arguments bundle, and onCreateDialog
 * reads back only the keys that were put there, so either part can be left out.
 */
package com.epson.documentscan;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class LocalProgressDialogFragment extends DialogFragment {
    private  static final String PARAMS_TITLE = "title";
    private  static final String PARAMS_MESSAGE = "message";

    public static LocalProgressDialogFragment newInstance(final Integer resourceTitle, final String title) {
        LocalProgressDialogFragment fragment = new LocalProgressDialogFragment();
        Bundle args = new Bundle();
        if (resourceTitle != null)
            args.putInt(PARAMS_TITLE, resourceTitle);
        // The string parameter is shown as the dialog message, not as its title.
        if (title != null)
            args.putString(PARAMS_MESSAGE, title);
        fragment.setArguments(args);
        // Both the fragment and its dialog refuse back-press cancel, so the caller has to dismiss
        // it itself.
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (args.containsKey(PARAMS_TITLE))
            dialog.setTitle(getArguments().getInt(PARAMS_TITLE));
        if (args.containsKey(PARAMS_MESSAGE))
            dialog.setMessage(getArguments().getString(PARAMS_MESSAGE));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }
}
