/*
 * Shows the scanned documents found in a folder on external storage as a single-choice grid, and
 * lets the user share, rename, delete or preview the selected one. onCreate prepares cache
 * directories and a memory budget, then starts FindFilesTask; its callback passes the found list
 * to initGridView, which builds the adapter. mCurrentItemPosition is the selection state that
 * every action relies on: -1 means nothing is selected, it decides whether the options menu
 * appears, and each action reads the list at that index. Results from the preview activity either
 * drop the selected entry or trigger a full rescan of the folder.
 */
package com.epson.documentscan.folderview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.logger.GAEventShare;
import com.epson.documentscan.provider.ScannedFileProvider;
import com.epson.documentscan.util.FileNameFilter;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScanFileIndexActivity extends BaseActivity {

    /**
     * Intent keys. The scan data and page number are sent to ScanFilePageActivity in nextActivity,
     * the delete, edited and edit-path keys are read back in onActivityResult, and the item
     * position is read from the launching intent in onCreate.
     */
    public static final String INTENT_PARAM_CURRENT_PAGE_NO = "INTENT_PARAM_CURRENT_PAGE_NO";
    public static final String INTENT_PARAM_SCAN_DATA_INFO = "INTENT_PARAM_SCAN_DATA_INFO";
    public static final String INTENT_PARAM_DELETE_FILE = "INTENT_PARAM_DELETE_FILE";
    public static final String INTENT_PARAM_EDITED = "INTENT_PARAM_EDITED";
    public static final String INTENT_PARAM_EDIT_PATH = "INTENT_PARAM_EDIT_PATH";
    public static final String INTENT_PARAM_CURRENT_ITEM_POSITION = "INTENT_PARAM_CURRENT_ITEM_POSITION";
    /**
     * Request code for the preview activity; onActivityResult handles only results carrying this
     * code.
     */
    private static final int REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY = 9001;
    /**
     * Request code for the share chooser; onActivityResult does not handle its result.
     */
    private static final int REQ_INTENT_SHARE = 1;
    /**
     * Appended to the external storage root to form mScanFolder, the folder that FindFilesTask
     * scans.
     */
    private static final String mScanDefaultExportFolder = "/EpsonDocumentScan";

    /**
     * Index of the selected item in mScanDataInfoList, or -1 when nothing is selected.
     */
    private int mCurrentItemPosition;
    /**
     * Memory budget in bytes that is handed to the grid adapter.
     */
    private int mCacheSize;
    private File mCacheDir;
    private File mTempDir;
    /**
     * The sort fields start at 0. The comparator treats type 0 as a timestamp sort and order 0 as
     * descending, so the default is newest first.
     */
    private int mSortType;
    private int mSortOrder;
    private GridView mScanFileGridView;
    private ProgressBar mProgressBar;
    private ArrayList<ScanDataInfo> mScanDataInfoList;
    private ScanFileGridViewAdapter mScanFileGridViewAdapter;
    /**
     * Kept as a field so that actionbar_rename_execute can read the text after the dialog's OK
     * button is pressed.
     */
    private EditText mEditText;
    private String mScanFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_fileindex);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = findViewById(R.id.scan_fileview_progress);
        mProgressBar.setVisibility(View.VISIBLE);

        mScanFileGridView = findViewById(R.id.scan_fileview_grid );
        mScanFileGridView.setVisibility(View.VISIBLE);
        mScanFileGridView.setScrollbarFadingEnabled(false);

        // for single select
        mScanFileGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Lets the caller preselect an item; -1 means no selection, so the menu stays hidden until
        // a tap.
        mCurrentItemPosition = getIntent().getIntExtra(INTENT_PARAM_CURRENT_ITEM_POSITION, -1);

        File tmp_root_dir;
        // The old directories may live under the external files dir or the internal cache dir. The
        // internal cache dir is used when storage is not mounted or getExternalFilesDir returns
        // null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (null == (tmp_root_dir = getExternalFilesDir(null))) {
                tmp_root_dir = getCacheDir();
            }
        } else {
            tmp_root_dir = getCacheDir();
        }
        // unused directories.
        fileDelete(new File(tmp_root_dir.getAbsolutePath() + "/ScanData"));
        fileDelete(new File(tmp_root_dir.getAbsolutePath() + "/Temp"));

        // The new cache and temp directories always go under internal storage, whatever the
        // storage state.
        tmp_root_dir = getCacheDir();
        mCacheDir = new File(tmp_root_dir.getAbsolutePath() + "/filecache");
        mCacheDir.mkdirs();
        mTempDir = new File(tmp_root_dir.getAbsolutePath() + "/filetemp");
        mTempDir.mkdirs();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // One tenth of the large heap class, converted from MB to bytes. For example, 256 MB gives
        // 25.6 × 1048576, which truncates to 26843545 bytes.
        mCacheSize = (int) (((float) am.getLargeMemoryClass() / 10.f) * 1024 * 1024);

        mScanFolder = android.os.Environment.getExternalStorageDirectory()
                .getPath() +
                mScanDefaultExportFolder;

        // The progress bar shown above stays visible until initGridView hides it.
        startFileFindTask();
    }

    /**
     * Uses the thread-pool executor, so the scan does not queue behind other AsyncTasks. The found
     * list comes back through mFindFilesTaskFindFilesTaskCallback.
     */
    private void startFileFindTask() {
        new FindFilesTask(this, mCacheDir, mTempDir, mFindFilesTaskFindFilesTaskCallback).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mScanFolder, 0, -1);
    }

    /**
     * The menu is inflated only once the list has loaded and an item is selected.
     * invalidateOptionsMenu calls elsewhere re-run this method when either of those changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (null != mScanDataInfoList && mCurrentItemPosition > -1) {
            getMenuInflater().inflate(R.menu.scan_file_view_index_grid_menu, menu);
            menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_share).setVisible(true);
            menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_rename).setVisible(true);
            menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_delete).setVisible(true);
            menu.findItem(R.id.actionbar_menuid_scan_file_view_index_grid_preview).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionbar_menuid_scan_file_view_index_grid_share:
                actionbar_share();
                break;
            case R.id.actionbar_menuid_scan_file_view_index_grid_rename:
                actionbar_rename();
                break;
            case R.id.actionbar_menuid_scan_file_view_index_grid_delete:
                actionbar_delete();
                break;
            case R.id.actionbar_menuid_scan_file_view_index_grid_preview:
                actionbar_preview();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a send intent for the selected document's files, exposed as provider URIs. The
     * analytics event records the page count and 1 for JPEG or 0 otherwise.
     */
    private void actionbar_share(){
        Intent shareIntent = new Intent();
        ScanDataInfo scanDataInfo = mScanDataInfoList.get(mCurrentItemPosition);

        if(scanDataInfo.getCount() > 0 ){
            GAEventShare ev = new GAEventShare(scanDataInfo.getCount(), scanDataInfo.isJpeg() ? 1 : 0);
            ev.record();
        } else {
            EpLog.e("ScanFileIndexActivity","Illegal eventId param");
        }

        try {
            // Multi-page JPEG sets share every page through ACTION_SEND_MULTIPLE. A single JPEG
            // and a PDF share only the key file.
            if(scanDataInfo.isJpeg()) {
                // multi jpeg
                if(scanDataInfo.getCount() > 1) {
                    ArrayList<Uri> photoUris = new ArrayList<>();
                    for(int i=0; i < scanDataInfo.getCount(); i++) {
                        photoUris.add(ScannedFileProvider.getUriForFile(this, new File(scanDataInfo.getFilePath(i))));
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    // single jpeg
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, new File(scanDataInfo.getKeyFilePath())));
                    shareIntent.setAction(Intent.ACTION_SEND);
                }
                shareIntent.setType("image/jpg");
            } else {
                // pdf
                File newFile = new File(scanDataInfo.getKeyFilePath());
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, newFile));
                shareIntent.setType("application/pdf");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        startActivityForResult(shareIntent, REQ_INTENT_SHARE);
    }

    /**
     * The dialog cannot be cancelled from outside, so only OK or Cancel closes it. The prefilled
     * title is capped at MAX_FILE_NAME_LENGTH characters.
     */
    private void actionbar_rename() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                actionbar_rename_execute();
            }
        };
        DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // NOP
            }
        };

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(CommonDefine.MAX_FILE_NAME_LENGTH)
        };
        ScanDataInfo scanDataInfo = mScanDataInfoList.get(mCurrentItemPosition);
        mEditText = new EditText(this);
        mEditText.setText(scanDataInfo.getTitle());
        mEditText.setFilters(filters);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.savedfile_rename_title);
        dialog.setMessage(R.string.savedfile_rename_text);
        dialog.setPositiveButton(R.string.ok, listener);
        dialog.setNegativeButton(R.string.cancel, listenerNo);
        dialog.setView(mEditText);
        dialog.create().show();
    }

    private void actionbar_rename_execute() {
        ScanDataInfo scanDataInfo = mScanDataInfoList.get(mCurrentItemPosition);
        String oldName = scanDataInfo.getTitle();
        // The typed name is first passed through FileNameFilter, and the checks below apply to the
        // filtered result.
        String newName = FileNameFilter.fileNameTextValidate(mEditText.getText().toString());

        // 0 means no error message
        int msgId = 0;
        // An empty name, ".", or ".." is rejected as empty, because it cannot serve as a distinct
        // file name.
        if(newName.isEmpty() || newName.equals(".") || newName.equals("..")){
            msgId = R.string.filesave_filename_edit_empty_message;
        }else if (!oldName.equals(newName)) {
            // new name check

            String newNameWithExtension = newName + scanDataInfo.getTitleExtension();

            for (int position=0; position < mScanDataInfoList.size(); position++) {
                // The entry being renamed is skipped, so it never clashes with itself.
                if(mCurrentItemPosition == position) continue;
                ScanDataInfo targetFile =  mScanDataInfoList.get(position);
                String compareTargetName = targetFile.getTitleName() + targetFile.getTitleExtension();
                //similar file name exist
                if (newNameWithExtension.equalsIgnoreCase(compareTargetName)) {
                    msgId = R.string.savedfile_rename_error_redundance;
                    break;
                }
            }
        } else {
            // name unchanged
            msgId = R.string.savedfile_rename_error_samename;
        }

        // The error dialog's OK button reopens the rename dialog through messageBoxAtion, so the
        // user can try again.
        if (msgId != 0) {
            messageBox(msgId);
            return;
        }

        // After a successful rename the list is re-sorted with the last used sort, because the
        // title may have changed its place.
        if (scanDataInfo.changeTitle(newName)) {
            actionbar_sort(mSortType, mSortOrder);
        }
    }

    private void actionbar_sort(int sortType, int sortOrder){
        // With fewer than two entries there is nothing to reorder, and the stored sort settings
        // are left unchanged.
        if (mScanDataInfoList.size() <= 1) {
            return;
        }
        // Any selection is looked up again after sorting, so the highlight
        // follows the same item to its new index.
        if (mCurrentItemPosition > -1) {
            ScanDataInfo createData = mScanDataInfoList.get(mCurrentItemPosition);
            Collections.sort(mScanDataInfoList, new ScanDataComparator(sortType, sortOrder));
            mCurrentItemPosition = mScanDataInfoList.indexOf(createData);
        }else{
            Collections.sort(mScanDataInfoList, new ScanDataComparator(sortType, sortOrder));
        }

        // Setting the adapter again makes the grid redraw from the re-sorted list. setSelection
        // then scrolls to the item's new index.
        mScanFileGridView.setAdapter(mScanFileGridViewAdapter);
        mScanFileGridView.setSelection(mCurrentItemPosition);

        mSortType = sortType;
        mSortOrder = sortOrder;
    }

    private void actionbar_delete() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                actionbar_delete_execute();
            }
        };
        DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // NOP
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.savedfile_delete_title);
        dialog.setMessage(R.string.savedfile_delete_text);
        dialog.setPositiveButton(R.string.yes, listener);
        dialog.setNegativeButton(R.string.no, listenerNo);
        dialog.create().show();
    }

    /**
     * The list is updated only when deleteFile reports success; otherwise the grid is left as it
     * was.
     */
    private void actionbar_delete_execute() {
        ScanDataInfo scanDataInfo = mScanDataInfoList.get(mCurrentItemPosition);
        if (scanDataInfo.deleteFile()) {
            actionbar_delete_update();
        }
    }

    /**
     * Removes the selected entry. Deleting the last of 5 items (index 4) leaves size 4, equal to
     * the index, so the selection moves back to 3. Otherwise the same index now points to the
     * entry that followed.
     */
    private void actionbar_delete_update() {
        mScanDataInfoList.remove(mCurrentItemPosition);
        if (mScanDataInfoList.size() > 0) {
            if (mScanDataInfoList.size() == mCurrentItemPosition) {
                --mCurrentItemPosition;
                mScanFileGridViewAdapter.setPosition(mCurrentItemPosition, false);
            }
        } else {
            // An empty list means no selection, so the invalidate below hides the menu.
            mCurrentItemPosition = -1;
        }
        mScanFileGridViewAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();    // Selected Item deleted.
    }

    private void actionbar_preview()
    {
        nextActivity();
    }

    /**
     * Opens the selected document in ScanFilePageActivity at page 0. The result comes back in
     * onActivityResult under REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY.
     */
    private void nextActivity() {
        if (null != mScanDataInfoList && mCurrentItemPosition != -1) {
            ScanDataInfo scanDataInfo = mScanDataInfoList.get(mCurrentItemPosition);
            Intent intent = new Intent(this, ScanFilePageActivity.class);
            intent.putExtra(INTENT_PARAM_SCAN_DATA_INFO, scanDataInfo);
            intent.putExtra(INTENT_PARAM_CURRENT_PAGE_NO, 0);
            startActivityForResult(intent, REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY);
        }
    }

    /**
     * A messageId of 0 shows the dialog with only an OK button and no text.
     */
    private void messageBox(int messageId) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageBoxAtion();
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        if (messageId != 0) {
            dialog.setMessage(messageId);
        }
        dialog.setPositiveButton(R.string.ok, listener);

        dialog.create().show();
    }

    /**
     * Reached only from the error dialog. It reopens the rename dialog, which starts again from
     * the stored title.
     */
    private void messageBoxAtion() {
        actionbar_rename();
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if the scan never delivered a list, so there is nothing to cancel.
        if (null != mScanFileGridViewAdapter) {
            mScanFileGridViewAdapter.cancelTask();
            mScanFileGridViewAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode == REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY && resultCode == Activity.RESULT_OK){
            // A deletion made in the preview activity is reflected here with the same list update
            // used by the local delete.
            if(intent.getExtras().getBoolean(ScanFileIndexActivity.INTENT_PARAM_DELETE_FILE)){
                actionbar_delete_update();
            }else if(intent.getExtras().getBoolean(ScanFileIndexActivity.INTENT_PARAM_EDITED)){
                String srcPath = intent.getExtras().getString(ScanFileIndexActivity.INTENT_PARAM_EDIT_PATH);

                if (null != srcPath) {
                    File newFile = new File(srcPath);
                    String newFileName = newFile.getName();
                    // The edited file's name, not its full path, is passed to the adapter before
                    // the rescan.
                    mScanFileGridViewAdapter.reset(newFileName);
                }
                // The grid stays hidden and the selection is reset to the first item until the
                // rescan finishes. initGridView then builds a new adapter and shows the grid.
                mCurrentItemPosition = 0;
                mScanFileGridView.setVisibility(View.INVISIBLE);
                startFileFindTask();
            }
        }
    }

    /**
     * A null list leaves the grid as it was, but the progress bar is hidden in either case.
     */
    void initGridView(ArrayList<ScanDataInfo> scanDataInfoList){
        if(scanDataInfoList != null){

            mScanDataInfoList = scanDataInfoList;
            mScanFileGridViewAdapter = new ScanFileGridViewAdapter(this, android.R.layout.simple_list_item_1, mScanDataInfoList, mCacheSize);

            mScanFileGridViewAdapter.setOnItemTapEventCallback(mScanFileGridViewAdapterItemTapEventCallback);
            mScanFileGridView.setAdapter(mScanFileGridViewAdapter);

            mScanFileGridView.setVisibility(View.VISIBLE);
            // Reapplies a selection carried over from the intent or from onActivityResult. The
            // menu is rebuilt so its actions appear.
            if(mCurrentItemPosition > -1) {
                invalidateOptionsMenu();
                mScanFileGridViewAdapter.setPosition(mCurrentItemPosition);
            }

        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Bridges FindFilesTask's result into initGridView.
     */
    final FindFilesTask.FindFilesTaskCallback mFindFilesTaskFindFilesTaskCallback = new FindFilesTask.FindFilesTaskCallback() {

        @Override
        public void notifyFindFilesTask(ArrayList<ScanDataInfo> scanDataInfoList) {
            initGridView(scanDataInfoList);
        }
    };

    final ScanFileGridViewAdapter.ItemTapEventCallback mScanFileGridViewAdapterItemTapEventCallback = new ScanFileGridViewAdapter.ItemTapEventCallback() {

        @Override
        public void notifyItemTapEvent(int position, int event) {
            // The index is stored before invalidateOptionsMenu runs, so that onCreateOptionsMenu
            // sees a selection and shows the actions.
            if ( mCurrentItemPosition == -1) {
                // first tap call invalidateOptionsMenu
                mCurrentItemPosition = position;
                invalidateOptionsMenu();
            }

            mCurrentItemPosition = position;
            // event 2 opens the preview
            if (event == 2) {
                actionbar_preview();
            }
        }
    };

    /**
     * Orders entries for actionbar_sort. The file-name sort multiplies compareTo by mSortOrder, so
     * 1 gives ascending and -1 descending. Any other type compares timestamps, ascending only when
     * the order is 1.
     */
    private static class ScanDataComparator implements Comparator<ScanDataInfo> {

        public static final int SORT_TYPE_FILENAME = 1;
        public static final int SORT_ORDER_ASC = 1;

        private final int mSortType;
        private final int mSortOrder;

        public ScanDataComparator(int sortType, int sortOrder){
            this.mSortType = sortType;
            this.mSortOrder = sortOrder;
        }

        @Override
        public int compare(ScanDataInfo lhs, ScanDataInfo rhs) {
            if (mSortType == SORT_TYPE_FILENAME) {
                return lhs.getTitle().compareTo(rhs.getTitle()) * mSortOrder;
            }

            if (mSortOrder == SORT_ORDER_ASC) {
                return Long.compare(lhs.getTimeStamp(), rhs.getTimeStamp());
            }

            return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
        }
    }

    /**
     * Recursively empties dir. Each subdirectory is emptied before its own delete, since a
     * directory must be empty to be removed. listFiles returns null for a missing path, which does
     * nothing, and dir itself is not deleted.
     */
    private void fileDelete(final File dir) {
        File[] files = dir.listFiles();
        if (null != files) {
            for(File file : files) {
                if (file.isDirectory()) {
                    fileDelete(file);
                }
                file.delete();
            }
        }
    }
}
