/*
 * Lists saved scan documents in a grid and lets the user share, rename, delete or open the
 * selected one. onCreate clears old working folders, works out a bitmap cache size and starts
 * DocumentFindFileTask in the background. Its callback passes the found DocumentInfo list to
 * initGridView and updateActionBar. mScanDataInfoList and mCurrentItemPosition together hold the
 * selection, and every action reads both. Whenever either changes, the options menu is rebuilt,
 * because the menu is only inflated once the list has loaded and an item is selected. Renaming and
 * returning from the page screen both reload the list with a new find task.
 */
package com.epson.documentscan.folderview;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.DocumentScanStorage;
import com.epson.documentscan.dataaccess.LocalIoUtils;
import com.epson.documentscan.logger.GAEventShare;
import com.epson.documentscan.util.DialogUtils;
import com.epson.documentscan.util.FileNameFilter;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.util.ArrayList;

public class DocumentIndexActivity extends BaseActivity {

    /**
     * Request code for the page screen; onActivityResult only reacts to this code, so results for
     * REQ_INTENT_SHARE are ignored.
     */
    private static final int REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY = 9001;
    private static final int REQ_INTENT_SHARE = 1;

    private GridView mScanFileGridView;
    private DocGridViewAdapter mScanFileGridViewAdapter;
    /**
     * Index into mScanDataInfoList of the selected document; -1 means nothing is selected, and the
     * options menu stays empty in that case.
     */
    private int mCurrentItemPosition;
    /**
     * Holds the rename dialog's input field so that actionbar_rename_execute can read the typed
     * name after OK is pressed.
     */
    private EditText mEditText;
    private ProgressBar mProgressBar;
    /**
     * Bitmap cache budget in bytes, handed to each new DocGridViewAdapter.
     */
    private int mCacheSize;

    private ArrayList<DocumentInfo> mScanDataInfoList;

    public static final String INTENT_PARAM_CURRENT_ITEM_POSITION = "INTENT_PARAM_CURRENT_ITEM_POSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_fileindex);

        ActionBar actionBar = getActionBar();
        // actionBarを動作させていいるGUIをつける
        actionBar.setDisplayHomeAsUpEnabled(true);

        mProgressBar = findViewById(R.id.scan_fileview_progress);
        mProgressBar.setVisibility(View.VISIBLE);
        mScanFileGridView = findViewById(R.id.scan_fileview_grid);
        mScanFileGridView.setVisibility(View.VISIBLE);
        mScanFileGridView.setScrollbarFadingEnabled(false);
        mScanFileGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Get current data item position.
        mCurrentItemPosition = getIntent().getIntExtra(INTENT_PARAM_CURRENT_ITEM_POSITION, -1);

        // Runs on every creation, before the file search starts.
        initDirs();

        // キャッシュサイズ(キャッシュできるビットマップのメモリサイズ)を設定する。　現在はヒープとして確保できる最大値の10%とする
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getLargeMemoryClass();
        // メモリクラスはMbyteなので、1/10をかけて10%，1024*1024を掛けてbyteにする
        mCacheSize = (int) (memClass / 10f * 1024 * 1024);

        startFileFindTask();
    }

    private void initDirs() {
        // Select container directory.
        File containerDir;
        // Uses the app's external files directory when storage is mounted, and falls back to the
        // cache directory when it is not mounted or the directory is null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            containerDir = getExternalFilesDir(null);
            if (containerDir == null) {
                containerDir = getCacheDir();
            }
        } else {
            containerDir = getCacheDir();
        }
        // 古い不要なデータフォルダを削除する。
        File dir = new File(containerDir.getAbsolutePath() + "/ScanData");
        LocalIoUtils.deleteRecursively(dir);
        File temp = new File(containerDir.getAbsolutePath() + "/Temp");
        LocalIoUtils.deleteRecursively(temp);
    }

    private void startFileFindTask() {
        // Shows the spinner until initGridView hides it when the task reports back.
        mProgressBar.setVisibility(View.VISIBLE);
        DocumentFindFileTask task = new DocumentFindFileTask(mFindFilesTaskFindFilesTaskCallback);
        // Uses the thread pool executor so this search does not wait behind other AsyncTasks
        // queued on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final DocumentFindFileTask.FindFilesTaskCallback mFindFilesTaskFindFilesTaskCallback = new DocumentFindFileTask.FindFilesTaskCallback() {
        @Override
        public void notifyFindFilesTask(ArrayList<DocumentInfo> result) {
            // initGridView must run first, so that updateActionBar sees the new list and the new
            // adapter.
            initGridView(result);
            updateActionBar();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty until the list has loaded and an item is selected;
        // invalidateOptionsMenu elsewhere re-runs this check after either one changes.
        if (mScanDataInfoList != null && mCurrentItemPosition > -1) {
            MenuInflater inflater = getMenuInflater();
            // action bar
            inflater.inflate(R.menu.scan_file_view_index_grid_menu, menu);
            MenuItem item = menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_share);
            item.setVisible(true);
            item = menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_rename);
            item.setVisible(true);
            item = menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_delete);
            item.setVisible(true);
            item = menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_preview);
            item.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menu_id = item.getItemId();
        if(menu_id == R.id.actionbar_menuid_scan_file_view_index_grid_share) {
            actionbar_share();
            return true;
        }
        if(menu_id == R.id.actionbar_menuid_scan_file_view_index_grid_rename) {
            actionbar_rename();
            return true;
        }
        if(menu_id == R.id.actionbar_menuid_scan_file_view_index_grid_delete) {
            actionbar_delete();
            return true;
        }
        if(menu_id == R.id.actionbar_menuid_scan_file_view_index_grid_preview) {
            actionbar_preview();
            return true;
        }
        if(menu_id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void actionbar_share() {
        // Returns early if the list is missing or the index is out of range.
        if (!checkImageList()) {
            return;
        }
        final Context context = getApplicationContext();
        final DocumentInfo info = mScanDataInfoList.get(mCurrentItemPosition);
        Intent intent = info.getShareIntent(context);
        // A null intent means the document has no Uri, so nothing is shared.
        if(intent == null){
            return;
        }
        try {
            startActivityForResult(intent, REQ_INTENT_SHARE);
            // Analytics (1: JPEG, 0: PDF)
            if (info.getCount() > 0) {
                // Records the page count and the type code; the event is skipped if no activity
                // can handle the intent, because the exception is thrown before this line.
                new GAEventShare(info.getCount(), info.isJpeg() ? 1 : 0).record();
            } else {
                EpLog.e("DocumentIndexActivity", "Illegal eventId param");
            }
        } catch (ActivityNotFoundException e) {
            // do nothing.
        }
    }

    private void actionbar_rename() {
        final DialogInterface.OnClickListener mOnclickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionbar_rename_execute();
            }
        };

        final DialogInterface.OnClickListener mOnclickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // Limits the typed name to CommonDefine.MAX_FILE_NAME_LENGTH characters.
        final InputFilter[] mFilter = new InputFilter[] { new InputFilter.LengthFilter(
                CommonDefine.MAX_FILE_NAME_LENGTH) };

        DocumentInfo docInfo = mScanDataInfoList.get(mCurrentItemPosition);
        // A document with a page count of 0 failed to initialise, so the unsupported-format
        // message is shown instead of the dialog.
        if (docInfo.getCount() == 0) {
            showErrorMessageDialog();
            return;
        }

        mEditText = new EditText(this);
        mEditText.setText(docInfo.getTitle());
        mEditText.setFilters(mFilter);

        // メッセージ用ダイアログのインスタンスを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // ダイアログの設定
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.savedfile_rename_title);
        builder.setMessage(R.string.savedfile_rename_text);
        builder.setPositiveButton(R.string.ok, mOnclickListener);
        builder.setNegativeButton(R.string.cancel, mOnclickListener2);
        builder.setView(mEditText);

        // ダイアログの作成と表示
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean checkImageList() {
        // True only when the list exists and 0 <= position < size. For example, position 3 in a
        // list of 3 fails.
        return (mScanDataInfoList != null && mCurrentItemPosition >= 0 && mCurrentItemPosition < mScanDataInfoList.size());
    }


    private void actionbar_rename_execute() {

        if (!checkImageList()) {
            return;
        }

        DocumentInfo info = mScanDataInfoList.get(mCurrentItemPosition);

        String before_title = info.getTitle();

        String newName = mEditText.getText().toString();
        // The name is cleaned by FileNameFilter before it is checked, so the checks below apply to
        // the cleaned text.
        newName = FileNameFilter.fileNameTextValidate(newName) ;

        // Empty, "." and ".." are rejected; messageBox then reopens the rename dialog through
        // messageBoxAtion.
        if(newName.isEmpty() || newName.equals(".") || newName.equals("..")){
            messageBox(R.string.filesave_filename_edit_empty_message);
            return;
        }

        // Compared against the title without its extension, because getTitle strips it for single
        // files.
        if (before_title.equals(newName)) {
            messageBox(R.string.savedfile_rename_error_samename);
            return;
        }

        // The extension is added back here. For example, "Scan1" for a PDF becomes "Scan1.pdf",
        // while a JPEG folder gets "" and keeps the bare name.
        String newFullName = newName + info.getTypeExtension();

        DocumentScanStorage storage = new DocumentScanStorage();
        if (storage.exists(getApplicationContext(), newName)) {
            messageBox(R.string.savedfile_rename_error_redundance);
            return;
        }
        info.rename(getApplicationContext(),newFullName);

        // Reloads the whole list so that the grid shows the new name; this runs without checking
        // the result of rename.
        startFileFindTask();
    }


    private void actionbar_delete() {
        if (!checkImageList()) {
            return;
        }

        // メッセージ用ダイアログのインスタンスを生成
        final DialogInterface.OnClickListener mOnclickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionbar_delete_execute();
            }
        };

        final DialogInterface.OnClickListener mOnclickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };


        // ------------------------------------------------
        // メッセージダイアログ表示
        // ------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Non-cancelable confirmation; only Yes goes on to actionbar_delete_execute.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.savedfile_delete_title);
        builder.setMessage(R.string.savedfile_delete_text);
        builder.setPositiveButton(R.string.yes, mOnclickListener);
        builder.setNegativeButton(R.string.no, mOnclickListener2);

        // ダイアログの作成と表示
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void actionbar_delete_execute() {
        DocumentInfo docInfo = mScanDataInfoList.get(mCurrentItemPosition);
        // The entry is removed from the list only after the file itself has been deleted; on
        // failure the grid is left unchanged.
        if (docInfo.deleteFile(getApplicationContext())) {
            mScanDataInfoList.remove(mCurrentItemPosition);
            updateActionBar();
        }
    }

    /**
     * Keeps the selection valid after the list shrinks, then refreshes the grid and the menu.
     */
    private void updateActionBar() {
        // 無くなってたら、すぐ後ろの画像をさす
        if (mScanDataInfoList.size() > 0) {
            // The deleted item was the last one. For example, with 3 items and position 2, after
            // removal the size is 2, so the selection moves back to 1.
            if (mScanDataInfoList.size() == mCurrentItemPosition) {
                // 最後の要素を削除した場合、ポインタを下げる
                mCurrentItemPosition--;
                mScanFileGridViewAdapter.setPosition(mCurrentItemPosition, false);
            }
            if (mCurrentItemPosition >= mScanDataInfoList.size()) {
                // 無いはずだけど
                mCurrentItemPosition = mScanDataInfoList.size() - 1;
            }

        } else {
            // The list is now empty, so nothing is selected and the next menu rebuild shows no
            // actions.
            mCurrentItemPosition = -1;
        }
        mScanFileGridViewAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }


    private void actionbar_preview() {
        nextActivity();
    }


    private void nextActivity() {
        // Only a negative index is rejected here; the index is not compared with the list size.
        if (mScanDataInfoList == null || mCurrentItemPosition < 0) {
            return;
        }
        DocumentInfo info = mScanDataInfoList.get(mCurrentItemPosition);
        if(info.getCount()==0){
            showErrorMessageDialog();
            return;
        }

        Intent intent;
        intent = ScanFilePageActivity.getStartIntent2(this, mScanDataInfoList.get(mCurrentItemPosition), false);
        // Started for a result so that onActivityResult can reload the list when the page screen
        // returns RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY);
    }


    private void messageBox(int messageResId) {
        final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageBoxAtion();

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // A resource id of 0 means no message text is set.
        if(messageResId != 0) {
            builder.setMessage(messageResId);
        }
        // ボタンの種類
        builder.setPositiveButton(R.string.ok, mOnClickListener);
        builder.create().show();

    }

    private void messageBoxAtion() {
        actionbar_rename();
    }

    @Override
    protected void onDestroy() {
        if (mScanFileGridViewAdapter != null) {
            // Stops the adapter's pending work and frees its resources before the activity goes
            // away.
            mScanFileGridViewAdapter.cancelTask();
            mScanFileGridViewAdapter.release();
            mScanFileGridViewAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Returning from scanFilePageActivity...
                if(!ScanFilePageActivity.getDeleteValueFromReturnIntent(data)) {
                    mCurrentItemPosition = 0;
                }
                startFileFindTask();
            }
        }
    }


    void initGridView(ArrayList<DocumentInfo> result) {
        // A null result keeps the current list and adapter; the spinner is hidden in both cases.
        if (result != null) {
            mScanDataInfoList = result;
            if (mScanFileGridViewAdapter != null) {
                // The previous adapter's work is cancelled and its resources are released before
                // it is replaced, so that two adapters do not load bitmaps at the same time.
                mScanFileGridViewAdapter.cancelTask();
                mScanFileGridViewAdapter.release();
            }
            mScanFileGridViewAdapter = new DocGridViewAdapter(this, android.R.layout.simple_list_item_1, result, mCacheSize);
            mScanFileGridViewAdapter.setOnItemTapEventCallback(mScanFileGridViewAdapterItemTapEventCallback);
            mScanFileGridView.setAdapter(mScanFileGridViewAdapter);
            mScanFileGridView.setVisibility(View.VISIBLE);
            // Restores the highlight and the menu only when a selection carried over, for example
            // from the intent or after a rename.
            if (mCurrentItemPosition > -1) {
                invalidateOptionsMenu();
                mScanFileGridViewAdapter.setPosition(mCurrentItemPosition);
            }
        }
        mProgressBar.setVisibility(View.GONE);
    }


    final DocGridViewAdapter.ItemTapEventCallback mScanFileGridViewAdapterItemTapEventCallback = new DocGridViewAdapter.ItemTapEventCallback() {
        @Override
        public void notifyItemTapEvent(int position, int eventType) {
            // The menu is only rebuilt on the first selection, because the menu appears or
            // disappears only when the index goes from -1 to a valid value.
            if (mCurrentItemPosition == -1) {
                // First time. Update option menu.
                mCurrentItemPosition = position;
                invalidateOptionsMenu();
            }
            // Processing notified event.
            mCurrentItemPosition = position;
            // 2: double tap
            if (eventType == 2) {
                // Load Scan File Page Screen
                actionbar_preview();
            }
        }
    };

    private void showErrorMessageDialog() {
        DialogUtils.onClickMessageDialogButtonListener listener = () -> {};
        // Used for documents whose page count is 0, which means they could not be read as a PDF or
        // JPEG; the listener does nothing, so the dialog only informs the user.
        DialogUtils.showMessageDialog(this, "", getString(R.string.not_support_format_short), listener);
    }

}
