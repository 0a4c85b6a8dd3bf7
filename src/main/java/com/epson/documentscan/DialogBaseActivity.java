/*
 * Base activity that builds alert dialogs from static configuration fields and sends button clicks
 * to hook methods that subclasses override. Callers set the icon, title, message, button label,
 * attached object and list items through the setters, then call showMessageDialog. That shows a
 * MessageDialog fragment, which reads those fields when it builds its dialog and calls
 * doPositiveClick, doNegativeClick or doSelectItems on the host. The framework onCreateDialog(int)
 * path builds the first three dialog kinds and reports through onClickDialogOK and
 * onClickDialogCancel instead. The configuration is static, so any field not set again keeps its
 * value from the previous dialog.
 */
package com.epson.documentscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

public class DialogBaseActivity  extends BaseActivity {

	/**
	 * Type codes are used by both dialog paths. TYPE_LIST and TYPE_LIST_TITLE_CENTER are handled
	 * only by MessageDialog.
	 */
	private static final int TYPE_ALERT = 1;
	private static final int TYPE_MESSAGE = 2;
	private static final int TYPE_MESSAGE_OK = 3;
	private static final int TYPE_LIST = 9;
	private static final int TYPE_LIST_TITLE_CENTER = 10;
	public static int iconId = android.R.drawable.ic_dialog_alert;
	public static int titleId = 0;
	/**
	 * -1 means no resource message. MessageDialog uses messageId only when it is above 0 and
	 * strMessage is empty.
	 */
	public static int messageId = -1;
	public static Object mObj;
	public static String strMessage = new String();
	public static int buttonId = R.string.ok;
	/**
	 * Overwritten by each MessageDialog from its arguments and passed to the hooks, so a subclass
	 * can tell which dialog produced a click.
	 */
	private static int uniqueId = 0;
	public static CharSequence[] items;

    MessageDialog messageDialog;

	public void setDialogObject(Object obj){
		mObj = obj;
	}

	public void setItems(CharSequence[] carray){
		items = carray;
	}

	public void setDialogIcon(int id){
		iconId = id;
	}

	public void setDialogTitle(int id){
		titleId = id;
	}

	public void setDialogMessage(int id){
		messageId = id;
		// Clears the string message so that this resource message takes effect in MessageDialog,
		// where a non-empty strMessage would otherwise win.
		strMessage = "" ;
	}

	public void setDialogMessage(String msg){
		// Leaves messageId unchanged. A non-empty string still overrides it because MessageDialog
		// checks strMessage first.
		strMessage = msg ;
	}

    public void setDialogButton(int id){
        buttonId = id;
    }

   	public void showMessageDialog(int type) {
		// -1 is the id reported to the hooks when the caller gives none.
		showMessageDialog(type, -1);
	}

	public void showMessageDialog(int type, int uniqueId) {
        messageDialog = MessageDialog.newInstance(type, uniqueId);
        // Non-cancelable, so the dialog ends only through a button or a list item, and each of
        // those reaches a hook.
        messageDialog.setCancelable(false);
		messageDialog.show(getFragmentManager(), "dialog");
	}

    protected void dismissMessageDialog() {
        // getShowsDialog is true for a fragment shown as a dialog. Clearing the reference
        // afterward makes a second call do nothing.
        if (messageDialog != null && messageDialog.getShowsDialog()) {
            messageDialog.onDismiss(messageDialog.getDialog());
            messageDialog = null;
        }
    }


	/**
	 * The id is taken as the dialog type. Any id outside the three handled types returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
			case TYPE_ALERT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// This path skips the icon for 0 or negative ids. MessageDialog accepts 0 as well.
				if(iconId > 0) {
					builder.setIcon(iconId);
				}

				if(titleId != 0) {
					builder.setTitle(titleId);
				}

				// This path uses only the resource id and never consults strMessage.
				builder.setMessage(messageId);

				// The class check is exact, so a subclass of EditText is not attached as the input
				// view.
				if(mObj != null && mObj.getClass() == EditText.class) {
					builder.setView((EditText)mObj);
					builder.setCancelable(false);
				}

				builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickDialogOK(mObj);
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickDialogCancel(mObj);
					}
				});

				dialog = builder.create();
				break;
			}
			case TYPE_MESSAGE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(iconId);
				if(titleId != 0) {
					builder.setTitle(titleId);
				}
				builder.setMessage(messageId);

				builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickDialogOK(mObj);
					}
				});

				dialog = builder.create();
				break;
			}
			case TYPE_MESSAGE_OK:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(DialogBaseActivity.iconId);
				// Unlike the other cases, the title is set even when titleId is 0.
				builder.setTitle(DialogBaseActivity.titleId);
				builder.setMessage(DialogBaseActivity.messageId);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickDialogOK(DialogBaseActivity.mObj);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClickDialogCancel(DialogBaseActivity.mObj);
					}
				});
				dialog = builder.create();

				break;
			}
		}

		return dialog;
	}

	/**
	 * The hooks are empty here. Subclasses override the ones their dialogs need.
	 */
	public void onClickDialogOK(Object obj) {

	}

	public void onClickDialogCancel(Object obj) {

	}

	public void doPositiveClick(Object obj, int i){

	}

	public void doNegativeClick(Object obj, int i){

	}

	/**
	 * pos is the index of the tapped entry in items.
	 */
	public void doSelectItems(Object obj, int i, int pos){

	}

	/**
	 * ダイアログの実装クラス
	 */
	public static class MessageDialog extends DialogFragment{

		/**
		 * Only the type and id go into the arguments bundle. Every other setting is read from the
		 * static fields when the dialog is built.
		 */
		public static MessageDialog newInstance(int type, int id) {
			MessageDialog dialog = new MessageDialog();
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putInt("id", id);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Dialog dialog;
			AlertDialog.Builder builder;
			int type = getArguments().getInt("type");
			// Click listeners read this static value when the click happens, so they report the id
			// of the most recently built MessageDialog.
			uniqueId = getArguments().getInt("id");

			builder = new AlertDialog.Builder(getActivity());

			if(iconId >= 0) {
				builder.setIcon(iconId);
			}

			if(titleId != 0) {
				builder.setTitle(titleId);
			}

			// A non-empty strMessage takes precedence over messageId. If neither is set, no
			// message is shown.
			if(!strMessage.isEmpty()){
				builder.setMessage(strMessage);
			}else if(messageId > 0){
				builder.setMessage(messageId);
			}

			switch (type) {
				case TYPE_ALERT: {
					if (mObj != null && mObj.getClass() == EditText.class) {
						builder.setView((EditText) mObj);
						builder.setCancelable(false);
					}

					builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doPositiveClick(mObj, uniqueId);
						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doNegativeClick(mObj, uniqueId);
						}
					});
					break;
				}
				case TYPE_MESSAGE: {
					builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doPositiveClick(mObj, uniqueId);
						}
					});
					break;
				}
				case TYPE_MESSAGE_OK: {
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doPositiveClick(mObj, uniqueId);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doNegativeClick(mObj, uniqueId);
						}
					});
					break;
				}
				case TYPE_LIST_TITLE_CENTER: {
					// The message is cleared so that the items list is shown, since an AlertDialog
					// with a message does not display its items.
					builder.setMessage(null);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doSelectItems(mObj, uniqueId, which);
						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doNegativeClick(mObj, uniqueId);
						}
					});

					// If getString fails, for example for a titleId of 0, the exception is printed
					// and the dialog is built without a custom title.
					try {
						String title = getString(titleId);
						TextView TitleText = new TextView(getActivity());
						TitleText.setText(title);
						// Padding is in raw pixels, while the text size below is in scaled pixels
						// (22sp).
						TitleText.setPadding(30, 0, 30, 0);
						TitleText.setGravity(Gravity.CENTER);
						TitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
						TitleText.setTextColor(Color.parseColor("#5cb3e0"));
						builder.setCustomTitle(TitleText);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
				case TYPE_LIST: {
					builder.setMessage(null);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doSelectItems(mObj, uniqueId, which);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DialogBaseActivity) getActivity()).doNegativeClick(mObj, uniqueId);
						}
					});

					try {
						String title = getString(titleId);
						Spannable spanRt = new SpannableStringBuilder(title);
						// The span covers the whole title, from 0 to its length, so all of it is
						// centered.
						spanRt.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setTitle(spanRt);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}

			// A type outside the handled cases gets no buttons, only the icon, title and message
			// set above.
			dialog = builder.create();
			return dialog;

		}
	}

}
