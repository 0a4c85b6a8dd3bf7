/*
 * Shows modal dialogs over an Activity: password entry with a length-gated OK button, one-button
 * messages, OK/Cancel confirmations and two kinds of loading indicator. Button handlers close the
 * dialog first and then call an optional listener, which is skipped when null. Each AlertDialog
 * built here is stored in one static field and the spinner ProgressDialog in another.
 * dismissLoadingDialog is the only method that closes and clears them.
 */
package com.epson.documentscan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.epson.documentscan.R;

public class DialogUtils {
    /**
     * Holds the AlertDialog from whichever show method ran last. Each new show overwrites it
     * without dismissing the previous dialog, so dismissLoadingDialog closes only the latest one.
     */
    private static AlertDialog alertDialog;
    /**
     * Separate slot for the spinner dialog. While it is non-null, showLoadingMessageDialog returns
     * at once, so a second call keeps the first call's message.
     */
    private static ProgressDialog progressDialog;

    /**
     * onClickPositive receives the field's text exactly as typed, with no trimming; the negative
     * callback gets no text.
     */
    public interface onClickPasswordDialogButtonListener{
        void onClickNegative();
        void onClickPositive(String password);
    }
    public interface onClickMessageDialogButtonListener{
        void onClickPositive();
    }

    public interface onClickConfirmationDialogButtonListener{
        void onClickNegative();
        void onClickPositive();
    }

    public static void showInputPasswordDialog(Activity activity,
                                               String title,
                                               String message,
                                               final int minLength,
                                               final int maxLength,
                                               final onClickPasswordDialogButtonListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.layout_alert_dialog_password_with_scroll, null);
        TextView messageView = dialogView.findViewById(R.id.messageView);
        messageView.setText(message);

        final EditText passwordView = dialogView.findViewById(R.id.password);
        // A one-element array lets the watcher, built before the dialog exists, reach the dialog
        // that is assigned after create().
        final AlertDialog[] passwordDialog = new AlertDialog[1];
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The bound is inclusive on both ends: with min 4 and max 8, lengths 4 to 8 enable
                // OK. The button is found on this password dialog itself, not on the shared field.
                passwordDialog[0].getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(s.length()>= minLength && s.length() <= maxLength);
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    String password = passwordView.getText().toString();
                    if(listener != null){
                        listener.onClickPositive(password);
                    }
                    passwordView.clearFocus();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                    if(listener != null){
                        listener.onClickNegative();
                    }
                });

        alertDialog = dialogBuilder.create();
        // This must be set before show(), because any text change after that point dereferences
        // passwordDialog[0].
        passwordDialog[0] = alertDialog;
        // Outside touches don't close the dialog, but cancelable stays at its default. The back
        // key can still cancel it, and that path calls neither listener method.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // getButton returns the button only once the dialog is shown, so OK is disabled here. The
        // watcher enables it only after a text change leaves the length within range.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    public static void showMessageDialog(Activity activity,
                                         String title,
                                         String message,
                                         int okButtonTitleResId,
                                         final onClickMessageDialogButtonListener listener){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        if(title!=null){
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setMessage(message)
                .setPositiveButton(okButtonTitleResId, (dialog, which) -> {
                    dialog.dismiss();
                    if(listener != null){
                        listener.onClickPositive();
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public static void showMessageDialog(Activity activity,
                                         String title,
                                         String message,
                                         final onClickMessageDialogButtonListener listener){
        // Delegates with the standard OK label.
        showMessageDialog(activity, title, message, R.string.ok, listener);
    }

    public static void showLoadingDialog(Activity activity) {
        View loadingView = LayoutInflater.from(activity).inflate(R.layout.layout_loading_dialog, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        dialogBuilder.setView(loadingView);
        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Neither an outside touch nor the back key closes this dialog. Only dismissLoadingDialog
        // removes it, through the shared alertDialog field.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    public static void showLoadingMessageDialog(Activity activity, String message) {
        // Guard that keeps a single spinner on screen until dismissLoadingDialog clears the field.
        if(progressDialog != null)return;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Closes whichever of the two tracked dialogs exist and nulls both fields. It therefore also
     * closes a password, message or confirmation dialog if that was the last one shown.
     */
    public static void dismissLoadingDialog(){
        if(alertDialog!=null){
            alertDialog.dismiss();
            alertDialog = null;
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    public static void showConfirmationDialog(Activity activity,
                                              String title,
                                              String message,
                                              final onClickConfirmationDialogButtonListener listener) {
        // Unlike the other builders, this one passes no style, so the dialog takes the activity's
        // default dialog theme.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClickPositive();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                    if (listener != null) {
                        listener.onClickNegative();
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

}
