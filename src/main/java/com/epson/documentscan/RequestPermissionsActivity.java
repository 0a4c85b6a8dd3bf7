/*
 * Asks the user for a set of runtime permissions on behalf of a calling activity, and returns
 * RESULT_OK to it once every requested permission is granted. The static requestPermission helpers
 * pack permissions, titles, messages and optional pre-alert flags into the intent as parallel
 * lists. onCreate then builds mPermissionMap from these lists and does one of two things: it shows
 * an explanation dialog for each flagged permission, or, when none is flagged, requests them all
 * at once. onRequestPermissionsResult shows a dialog for each denied permission. That dialog's
 * next button either re-requests that single permission or opens the app's system settings page,
 * depending on isShowSettings, which reads a SharedPreferences record of earlier requests.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
* 権限要求アクティビティ
* */
public class RequestPermissionsActivity extends Activity {

    private static final String TAG = "ActivityRequestPermission";
    /**
     * Request code shared by every requestPermissions call in this activity;
     * onRequestPermissionsResult handles only this code.
     */
    private static final int ID_ENABLED_PERMISSION = 1;

    /**
     * Extra keys for the intent. The titles and messages lists are parallel to the permissions
     * list, so index i of each belongs to permissions.get(i).
     */
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";
    private static final String KEY_TITLES = "KEY_TITLES";
    private static final String KEY_MESSAGES = "KEY_MESSAGES";
    private static final String KEY_PRE_ALERT = "KEY_PRE_ALERT";

    /**
     * Maps each permission to a two-element list: index 0 is the dialog title and index 1 the
     * dialog message. It is filled in onCreate and read by the dialogs and the result handler.
     */
    private HashMap<String, ArrayList<String>> mPermissionMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null){
            // Extras must be present, and titles and messages must hold at least as many entries
            // as permissions, since they are read by the same index.
            ArrayList<String> permissions = intent.getExtras().getStringArrayList(KEY_PERMISSIONS);
            ArrayList<String> titles = intent.getExtras().getStringArrayList(KEY_TITLES);
            ArrayList<String> messages = intent.getExtras().getStringArrayList(KEY_MESSAGES);
            // Null when the caller used the overload without pre-alert flags, so no dialog is
            // shown up front.
            boolean[] preAlerts = intent.getExtras().getBooleanArray(KEY_PRE_ALERT);
            String emphasisText = getString(R.string.dialog_permission_function_location);
            // Hint appended to a message only when the dialog will send the user to the settings
            // screen.
            String checkMessage = "\n\n" + String.format(getString(R.string.dialog_permission_settings), emphasisText);
            mPermissionMap = new HashMap<>();
            boolean needToShowAlert = false;
            for(int i = 0; i < permissions.size(); i++){
                ArrayList<String> item = new ArrayList<String>();
                String permission = permissions.get(i);
                item.add(titles.get(i));
                item.add(messages.get(i));
                mPermissionMap.put(permission, item);
                // 事前警告の指定がない呼び出しでは直接許可を要求する
                if (preAlerts != null && preAlerts[i]) {
                    // 警告ダイアログ
                    if (isShowSettings(permission)) {
                        // For example, a flagged permission that was asked before and now has no
                        // rationale gets its message plus the settings hint, and its next button
                        // opens settings.
                        PermisionAlertDialog(permission,true, messages.get(i) + checkMessage);
                    } else {
                        PermisionAlertDialog(permission,false, messages.get(i));
                    }
                    needToShowAlert = true;
                }
            }

            // When no permission was flagged, all are requested in one system prompt. Otherwise
            // nothing is requested until the user presses next on a dialog, which then requests
            // only that permission.
            if (!needToShowAlert) {
                requestPermissions(getIntent().getExtras().getStringArrayList(KEY_PERMISSIONS).toArray(new String[0]), ID_ENABLED_PERMISSION);
            }
        }else{
            // Without an intent the activity ends without calling setResult, so the caller
            // receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String emphasisText = getString(R.string.dialog_permission_function_location);
        String checkMessage = "\n\n" + String.format(getString(R.string.dialog_permission_settings),emphasisText);
        switch (requestCode){
            case ID_ENABLED_PERMISSION:
                // Success below is judged against this full original list, not only the
                // permissions in this callback.
                ArrayList<String> requestedPermissions = getIntent().getExtras().getStringArrayList(KEY_PERMISSIONS);
                for (int index = 0; index < permissions.length; index++) {
                    // Results for permissions outside the requested list are ignored.
                    if (requestedPermissions.contains(permissions[index])) {
                        // grantResults is aligned with permissions by index.
                        int result = grantResults[index];
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            // permission denied
                            // 警告ダイアログ
                            if (isShowSettings(permissions[index])) {
                                // Index 1 of the mapped list is the message given for this
                                // permission.
                                PermisionAlertDialog(permissions[index], true, mPermissionMap.get(permissions[index]).get(1) + checkMessage);
                            } else {
                                PermisionAlertDialog(permissions[index], false, mPermissionMap.get(permissions[index]).get(1));
                            }
                        }
                    }
                }
                // Success is reported only when every permission in the original list is granted,
                // so a single-permission request from a dialog leaves the other dialogs open.
                if (checkPermission(this, requestedPermissions.toArray(new String[0]))) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    // 指定されたパーミッションがすべて許可済みかを返却する
    public static boolean checkPermission(Context context, String[] permissions){
        // An empty array grants by default and returns true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without pre-alert flags, onCreate requests every permission immediately. The three arrays
     * must be the same length.
     */
    public static void requestPermission(Activity activity, String[] permissions, String[] titles, String[] messages , int requestCode){
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(KEY_PERMISSIONS,  new ArrayList<String>(Arrays.asList(permissions)));
        intent.putExtra(KEY_TITLES, new ArrayList<String>(Arrays.asList(titles)));
        intent.putExtra(KEY_MESSAGES, new ArrayList<String>(Arrays.asList(messages)));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * preAlertMessages[i] set to true shows an explanation dialog before permissions[i] is
     * requested. The array must cover every index of permissions.
     */
    public static void requestPermission(Activity activity, String[] permissions, String[] titles, String[] messages, boolean[] preAlertMessages, int requestCode){
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(KEY_PERMISSIONS,  new ArrayList<String>(Arrays.asList(permissions)));
        intent.putExtra(KEY_TITLES, new ArrayList<String>(Arrays.asList(titles)));
        intent.putExtra(KEY_MESSAGES, new ArrayList<String>(Arrays.asList(messages)));
        intent.putExtra(KEY_PRE_ALERT, preAlertMessages);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @fn startApplicationManagementActivity(String packageName)
     * @brief setting Activity call
     */
    private void startApplicationManagementActivity(String packageName){
        // Opens the system's details screen for the given package, where the user can grant
        // permissions by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Permission Alert Dialog
     * @param permission
     * @param isShowSetting
     * @param dialogBody
     */
    private void PermisionAlertDialog(final String permission,final boolean isShowSetting, String dialogBody){

        // 例外: 中止表示
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.set_permission_close_application))
                .setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

        // AlertDialogの作成
        new AlertDialog.Builder(this)
                .setCancelable(false)
                // ダイアログタイトルとメッセージの設定
                .setTitle(mPermissionMap.get(permission).get(0))
                .setMessage(dialogBody)
                // OKの処理
                .setPositiveButton(
                        getString(R.string.str_next),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In settings mode the caller gets RESULT_OK as soon as settings
                                // open, before the user has changed anything there.
                                if(isShowSetting){
                                    startApplicationManagementActivity(getPackageName());
                                    setResult(RESULT_OK);
                                    finish();
                                }else{
                                    // Only this one permission is requested. The answer comes back
                                    // to onRequestPermissionsResult, which finishes only when all
                                    // of the original permissions are granted.
                                    requestPermissions(new String[]{permission}, ID_ENABLED_PERMISSION);
                                }
                            }
                        })
                .setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel goes through back handling, which by default finishes the
                                // activity without setResult, so the caller sees RESULT_CANCELED.
                                onBackPressed();
                            }
                        })
                .show();
    }

    // 設定表示するか(=2回目以降のアプリからの許可依頼か)。
    // 初回の依頼ではなく、かつ shouldShowRequestPermissionRationale の戻り値が false のときのみ設定表示
    private boolean isShowSettings(String permission) {
        // Traced: on the very first request there is no record and no rationale, so the system
        // prompt is used. After one denial the rationale is true, so the prompt is still used and
        // the record is written. After "don't ask again" the rationale is false and the record
        // exists, so settings are opened.
        if (!isFirstRequest(permission) && (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
            return true;
        }
        return false;
    }

    // 許可を求めるエラー時に、「次回からは表示しない」をチェックすると、shouldShowRequestPermissionRationaleはfalseが返る。
    // チェックされていなければ、trueが返る。
    // SharedPreferenceに指定のpermissionの記録がある場合は、初回の依頼ではないとみなす

    // アプリ(=ActivityのonCreate相当)の中で、許可依頼を行ったか？
    private boolean isFirstRequest(String permission) {
        // Private preferences file that persists across launches and keeps one flag per
        // permission.
        SharedPreferences sharedPreferences = getSharedPreferences("PERMISSION", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String prefkey = "CHOSE_TO_ALLOW." + permission;
        boolean bRet = false;
        // Once the flag is stored, this always returns false. Without it, a true rationale stores
        // the flag and returns false, while a false rationale returns true.
        if(!sharedPreferences.getBoolean(prefkey,false)){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                editor.putBoolean(prefkey, true);
                editor.apply();
            }else{
                bRet = true;
            }
        }
        return bRet;
    }
}
