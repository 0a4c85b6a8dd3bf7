/*
 * Base class for the setup screens, providing two dialog mechanisms. onCreateDialog builds the
 * fixed dialogs reached through showDialog ids; these either abort to the parent screen, return to
 * HomeActivity or only inform. MessageDialog is a fragment dialog configured through static
 * fields, which the setters fill before showMessageDialog. In list mode it reports choices back to
 * the host through doSelectItems and doNegativeClick, which subclasses override. Because that
 * configuration is static, every instance shares it and it keeps its last value between dialogs.
 */
package com.epson.documentscan.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.HomeActivity;
import com.epson.documentscan.R;

public class SetupDialogBaseActivity extends BaseActivity {
    /**
     * Caller tag of the latest MessageDialog; it is overwritten whenever one is created and passed
     * to both callbacks.
     */
    private static int uniqueId;
    /**
     * Shared dialog settings read by MessageDialog when it builds its dialog; a messageId of -1
     * means no resource message.
     */
    public static int iconId = android.R.drawable.ic_dialog_alert, buttonId = R.string.ok, messageId = -1, titleId;
    /**
     * An empty string means the resource messageId is used instead.
     */
    public static String strMessage = new String();
    /**
     * Passed unchanged to doSelectItems and doNegativeClick.
     */
    public static Object mObj;
    public static CharSequence[] items;
    MessageDialog messageDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        final SetupDialogBaseActivity currentActivity = this;

        Dialog dialog;
        // Each id maps to one fixed dialog: 1 abort confirmation, 2 completion, 4 no SSID, 5 no
        // password, 8 communication error. Any other id gives null.
        switch (id) {
            case 1:
                //confirm to stop the process
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.device_setup)
                        .setMessage(R.string.setup_mes_abort)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {
                                // Returns to the parent activity NavUtils resolves for this screen
                                // and closes this one, abandoning the setup flow.
                                NavUtils.navigateUpFromSameTask(currentActivity);
                                finish();
                            }
                        }).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {
                            }
                        })
                        .create();
                break;
            case 2:
                //job completed by successful
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.device_setup)
                        .setMessage(R.string.setup_mes_complete)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {
                                Intent intent = new Intent(currentActivity, HomeActivity.class);
                                // CLEAR_TOP closes the setup screens stacked above an existing
                                // HomeActivity instead of adding another one on top.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .create();
                break;
            case 4:
                //no ssid available
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.device_setup)
                        .setMessage(R.string.setup_mes_no_ssid)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {}
                        })
                        .create();
                break;
            case 5:
                //no password entered
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.device_setup)
                        .setMessage(R.string.setup_mes_no_password)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {}
                        })
                        .create();
                break;
            case 8:
                //communication error
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.device_setup)
                        .setMessage(R.string.scan_progress_communication_error_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {
                                NavUtils.navigateUpFromSameTask(currentActivity);
                                finish();
                            }
                        })
                        .create();
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    // Message dialog shown as a fragment.
    public static class MessageDialog extends DialogFragment {
        /**
         * "type" selects the dialog mode, where 10 means an item list, and "id" is a caller tag
         * passed back through the callbacks. Keeping both in the arguments lets them survive
         * fragment re-creation.
         */
        public static MessageDialog newInstance(int id, int i) {
            MessageDialog dialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putInt("type", id);
            args.putInt("id", i);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("type");
            // Stored in the static field so the click listeners, which run later, can pass it
            // back.
            uniqueId = getArguments().getInt("id");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Ids of zero or below skip the icon.
            if (iconId > 0)
                builder.setIcon(iconId);
            builder.setTitle(titleId);
            // A non-empty strMessage wins over messageId; with neither, the dialog has no message.
            if (!strMessage.isEmpty()) {
                builder.setMessage(strMessage);
            } else if (messageId > 0) {
                builder.setMessage(messageId);
            }

            if (id == 10) {
                // The message is cleared so the builder shows the item list instead of a message.
                builder.setMessage(null);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // Assumes the host activity is a SetupDialogBaseActivity; index is the
                        // position of the tapped entry in items.
                        SetupDialogBaseActivity baseAct = (SetupDialogBaseActivity)getActivity();
                        baseAct.doSelectItems(mObj, uniqueId, index);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {
                        SetupDialogBaseActivity baseAct = (SetupDialogBaseActivity)getActivity();
                        baseAct.doNegativeClick(mObj, uniqueId);
                    }
                });

                // A centred custom title replaces the plain one. If titleId cannot be resolved,
                // the exception is printed and the title set above stays.
                try{
                    String title = this.getString(titleId);
                    TextView tv = new TextView(getActivity());
                    tv.setText(title);
                    tv.setPadding(30, 0, 30, 0);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
                    tv.setTextColor(Color.parseColor("#5cb3e0"));
                    builder.setCustomTitle(tv);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return builder.create();
        }
    }

    public void showMessageDialog(int id, int i) {
        messageDialog = MessageDialog.newInstance(id, i);
        // Made non-cancelable so back presses and outside taps do not close it; the static fields
        // must already be set before this call.
        messageDialog.setCancelable(false);
        messageDialog.show(getFragmentManager(), "dialog");
    }

    protected void dismissMessageDialog() {
        // Does nothing when no dialog is tracked, and clears the reference afterwards so that
        // repeated calls do nothing.
        if (messageDialog != null && messageDialog.getShowsDialog()) {
            messageDialog.onDismiss(messageDialog.getDialog());
            messageDialog = null;
        }
    }

    public void setDialogTitle(int id) {
        // These setters write static fields, so each value also applies to dialogs opened later
        // from any setup screen.
        titleId = id;
    }

    public void setDialogIcon(int id) {
        iconId = id;
    }

    public void setDialogButton(int id) {
        buttonId = id;
    }

   public void setItems(final CharSequence[] list) {
        items = list;
    }

    /**
     * Empty hooks; list-mode subclasses override them to act on the chosen index or on cancel.
     */
    public void doSelectItems(Object data, int id, int index) {

    }

    public void doNegativeClick(Object data, int i) {

    }
}
