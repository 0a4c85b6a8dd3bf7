/*
 * Shows the scanned documents found in an export folder on external storage as a grid, and lets
 * the user pick one to share, rename, delete or preview. onCreate empties scratch folders,
 * prepares cache and temp folders and a thumbnail memory budget, then starts FindFilesTask, whose
 * callback passes the found list to initGridView to build the adapter. The field
 * mCurrentItemPosition is the selection that every action reads, and it is -1 when nothing is
 * selected. The menu is only filled while a selection exists, so code that moves the selection
 * away from -1 or back to it calls invalidateOptionsMenu. Rename and delete run behind
 * confirmation dialogs, and a result from the preview activity can either drop the deleted entry
 * or trigger a full rescan.
 */
package com.epson.documentscan;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.logger.Analytics;
import com.epson.documentscan.provider.ScannedFileProvider;
import com.epson.documentscan.util.FileNameFilter;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ScanFileIndexActivity extends BaseActivity
{
    /**
     * Intent extra keys: the item position is read from the launching intent, the info and page
     * number go to the preview activity, and the edited, delete and edit-path keys are read from
     * its result.
     */
    public static final String INTENT_PARAM_SCAN_DATA_INFO  = "INTENT_PARAM_SCAN_DATA_INFO";
    public static final String INTENT_PARAM_CURRENT_PAGE_NO = "INTENT_PARAM_CURRENT_PAGE_NO";
    public static final String INTENT_PARAM_CURRENT_ITEM_POSITION  = "INTENT_PARAM_CURRENT_ITEM_POSITION";
    public static final String INTENT_PARAM_EDIT_PATH = "INTENT_PARAM_EDIT_PATH";
    public static final String INTENT_PARAM_EDITED = "INTENT_PARAM_EDITED";
    public static final String INTENT_PARAM_DELETE_FILE = "INTENT_PARAM_DELETE_FILE";
    /**
     * Appended to the external storage root to form mScanFolder, the folder that FindFilesTask
     * searches.
     */
    private static final String mScanDefaultExportFolder = "/EpsonDocumentScan";

    /**
     * Button layouts understood by messageBox; a type outside these four adds no buttons to the
     * dialog.
     */
    private static final int MESSAGE_BOX_TYPE_YES_NO       = 701;
    private static final int MESSAGE_BOX_TYPE_OK           = 702;
    private static final int MESSAGE_BOX_TYPE_CANCEL       = 703;
    private static final int MESSAGE_BOX_TYPE_SCAN_CONTINE = 711;

    /**
     * Action codes handed to messageBox and dispatched by messageBoxAtion, which has a case only
     * for REINPUT.
     */
    private static final int MESSAGE_RENAME_EXECUTE                 = 3001;
    private static final int MESSAGE_RENAME_REINPUT                 = 3002;

    /**
     * Request code used by nextActivity; onActivityResult reacts only to results carrying this
     * code.
     */
    private static final int REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY = 9001;

    private static final int REQ_INTENT_SHARE = 1;

    /**
     * Index of the selected document in mScanDataInfoList, or -1 for none; it is changed by taps,
     * sorting, deletion and rescans.
     */
    private int mCurrentItemPosition;
    private ActionBar mActionBar;
    private EditText mEditText;

    private ArrayList<ScanDataInfo> mScanDataInfoList;

    /**
     * Last sort applied by actionbar_sort. Both start at 0, so a rename before any sort uses type
     * 0 (timestamp) and order 0, which ScanDataComparator treats as newest first.
     */
    private int mSortType;
    private int mSortOrder;

    private GridView mScanFileGridView;
    private ProgressBar mProgressBar;
    private ScanFileGridViewAdapter mScanFileGridViewAdapter;
    private File mTempDir;
    private File mCacheDir;
    /**
     * Thumbnail memory budget in bytes, handed to each new ScanFileGridViewAdapter.
     */
    private int mCacheSize;
    private String mScanFolder;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_scan_fileindex);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled (true);

        mProgressBar = (ProgressBar) findViewById (R.id.scan_fileview_progress);

        // The progress bar stays visible until initGridView hides it once the search has finished.
        mProgressBar.setVisibility (View.VISIBLE);

        mScanFileGridView = (GridView) findViewById (R.id.scan_fileview_grid);

        mScanFileGridView.setVisibility (View.VISIBLE);
        mScanFileGridView.setScrollbarFadingEnabled (false);
        mScanFileGridView.setChoiceMode (AbsListView.CHOICE_MODE_SINGLE);

        // The default of -1 means no selection, so the menu stays empty until the user taps an
        // item.
        mCurrentItemPosition = this.getIntent().getIntExtra (
                INTENT_PARAM_CURRENT_ITEM_POSITION, -1);

        File cdir = null;

        // Old ScanData and Temp contents are emptied in the external files folder when storage is
        // mounted, or else in the internal cache; fileDelete leaves the folders themselves in
        // place.
        if (android.os.Environment.getExternalStorageState().equals (
                android.os.Environment.MEDIA_MOUNTED)) {
            cdir = getExternalFilesDir (null);
        } else {
            cdir = getCacheDir();
        }

        fileDelete (new File (cdir.getAbsolutePath() + "/ScanData"));
        fileDelete (new File (cdir.getAbsolutePath() + "/Temp"));

        // The cache and temp folders always live in the internal cache, whatever the storage
        // state; mkdirs simply returns false if they already exist.
        cdir = getCacheDir();
        mCacheDir = new File (cdir.getAbsolutePath() + "/filecache");
        mCacheDir.mkdirs();

        mTempDir = new File (cdir.getAbsolutePath() + "/filetemp");
        mTempDir.mkdirs();

        ActivityManager am = (ActivityManager)getSystemService (Context.ACTIVITY_SERVICE);

        int memClass =  am.getLargeMemoryClass();

        // The large memory class is in megabytes, so a tenth of it is converted to bytes; for
        // example a class of 512 gives a budget of about 51.2 MB.
        mCacheSize = (int) ((1024 * 1024) * (memClass / 10.0f));

        mScanFolder = Environment.getExternalStorageDirectory().getPath() + mScanDefaultExportFolder;

        // The search runs on the thread pool, and its list comes back through
        // mFindFilesTaskFindFilesTaskCallback to initGridView.
        new FindFilesTask (this, mCacheDir ,mTempDir, mFindFilesTaskFindFilesTaskCallback)
                .executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, mScanFolder, 0, -1);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // With no selection nothing is inflated, so the share, rename, delete and preview actions
        // only appear after invalidateOptionsMenu runs with a valid position.
        if (mCurrentItemPosition > -1) {
            getMenuInflater().inflate (R.menu.scan_file_view_index_grid_menu,menu);

            menu.findItem (R.id.actionbar_menuid_scan_file_view_index_grid_share).setVisible (true);
            menu.findItem (R.id.actionbar_menuid_scan_file_view_index_grid_rename).setVisible (true);
            menu.findItem (R.id.actionbar_menuid_scan_file_view_index_grid_delete).setVisible (true);
            menu.findItem (R.id.actionbar_menuid_scan_file_view_index_grid_preview).setVisible (true);
        }

        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_scan_file_view_index_grid_share:
                    actionbar_share ();
                    return true;
            case R.id.actionbar_menuid_scan_file_view_index_grid_rename:
                    actionbar_rename ();
                    return true;
            case R.id.actionbar_menuid_scan_file_view_index_grid_delete:
                    actionbar_delete ();
                    return true;
            case R.id.actionbar_menuid_scan_file_view_index_grid_preview:
                    actionbar_preview ();
                    return true;

            case android.R.id.home:
                    this.finish();
                    return true;
            default:
                    return super.onOptionsItemSelected (item);
        }
    }

    /**
     * A multi-page JPEG is shared as one URI per page with SEND_MULTIPLE, while a single JPEG or a
     * PDF shares its key file with SEND. ScannedFileProvider supplies the URIs, and if any file
     * cannot be resolved the method returns without starting anything. The analytics entry is sent
     * before this, so it is logged even then.
     */
    private void actionbar_share() {
        Intent              intent = new Intent();
        ScanDataInfo        scanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        Analytics.sendSharedLog(this, scanDataInfo.getCount(), scanDataInfo.isJpeg());

        try {
            if (scanDataInfo.isJpeg()) {
                if (scanDataInfo.getCount() > 1) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();

                    // Pages are read by index from 0 to count minus 1; a count of 3 gives three
                    // URIs in page order.
                    for (int i = 0; i < scanDataInfo.getCount(); i++) {
                        Uri uri = ScannedFileProvider.getUriForFile(this, new File(scanDataInfo.getFilePath(i)));
                        uriList.add(uri);
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM,
                            ScannedFileProvider.getUriForFile(this, new File(scanDataInfo.getKeyFilePath())));
                    intent.setAction(Intent.ACTION_SEND);
                }
                intent.setType(CommonDefine.MIMETYPE_JPG);
            } else {
                File pdferaFile = new File(scanDataInfo.getKeyFilePath());

                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, pdferaFile));
                intent.setType(CommonDefine.MIMETYPE_PDF);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The result sent back for REQ_INTENT_SHARE is not handled in onActivityResult.
        startActivityForResult (intent, REQ_INTENT_SHARE);
    }

    /**
     * Opens a non-cancelable dialog whose text field starts with the current title and is limited
     * to MAX_FILE_NAME_LENGTH characters. OK runs actionbar_rename_execute and cancel only closes
     * the dialog. mEditText is a field so that the execute step can read the text, and each call
     * replaces it with a new field. messageBoxAtion also calls this method after a rejected name,
     * so the field starts again from the stored title.
     */
    private void actionbar_rename() {
        DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                actionbar_rename_execute ();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                return;
            }
        };

        InputFilter[] userNameFilterArray = new InputFilter[] {
                new InputFilter.LengthFilter(CommonDefine.MAX_FILE_NAME_LENGTH),        // FileName Max length
        };

        ScanDataInfo    wkScanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        mEditText = new EditText(this);
        mEditText.setText(wkScanDataInfo.getTitle());
        mEditText.setFilters (userNameFilterArray);

        AlertDialog.Builder builder = new AlertDialog.Builder (this);

        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.savedfile_rename_title);
        builder.setMessage(R.string.savedfile_rename_text);
        builder.setPositiveButton(R.string.ok,renameListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setView(mEditText);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Checks the entered name in order: it is cleaned by FileNameFilter, then rejected if it is
     * empty or a dot name, if it equals the old title, or if it clashes with another item. Each
     * rejection shows an OK box whose action reopens the rename dialog.
     */
    private void actionbar_rename_execute () {
        int									i;
        boolean                             isDuplication;
        ScanDataInfo                        scanDataInfo;
        String                              oldName;
        String                              newName;
        String                              wkFilename;

        scanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        oldName  = scanDataInfo.getTitle();
        newName  = mEditText.getText().toString();
        newName  = FileNameFilter.fileNameTextValidate (newName);

        // "." and ".." refer to folders, so they cannot serve as file names.
        if (newName.isEmpty() || newName.equals (".") || newName.equals ("..")) {
            messageBox (MESSAGE_BOX_TYPE_OK, 0,
                    R.string.filesave_filename_edit_empty_message, MESSAGE_RENAME_REINPUT, 0);
            return;
        }

        // This check is case-sensitive and the clash check below skips the selected item, so
        // changing "Scan" to "SCAN" passes both checks and reaches changeTitle.
        if (oldName.equals (newName)) {
            messageBox (MESSAGE_BOX_TYPE_OK, 0,
                    R.string.savedfile_rename_error_samename, MESSAGE_RENAME_REINPUT, 0);
            return;
        }

        // The clash check compares the full name with the selected item's extension. For example,
        // with ".pdf" the name "Report" clashes with another entry whose title name and extension
        // form "report.pdf", ignoring case.
        wkFilename = newName + scanDataInfo.getTitleExtension();

        isDuplication = false;

        for (i = 0; i < mScanDataInfoList.size(); i++) {
            if (mCurrentItemPosition == i) {
                continue;
            } else {
                scanDataInfo = this.mScanDataInfoList.get(i);

                if (wkFilename.equalsIgnoreCase (scanDataInfo.getTitleName() + scanDataInfo.getTitleExtension())) {
                    isDuplication = true;
                    break;
                }
            }
        }

        if (isDuplication) {
            messageBox (MESSAGE_BOX_TYPE_OK, 0,
                    R.string.savedfile_rename_error_redundance, MESSAGE_RENAME_REINPUT, 0);
            return;
        }

        // The loop reused scanDataInfo for other entries, so the selected item is fetched again
        // before it is renamed.
        scanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        // Only a successful rename re-sorts, using the last sort settings, because the new title
        // can move the item in filename order; a failed rename changes nothing and shows no
        // message.
        if (scanDataInfo.changeTitle (newName)) {
            actionbar_sort (mSortType, mSortOrder);
        }
    }

    /**
     * Sorts in place and sets the adapter again so the grid redraws in the new order, then scrolls
     * to the selection. With 0 or 1 items nothing happens, and the stored sort settings are not
     * updated either.
     */
    private void actionbar_sort(int sortType, int sortOrder) {
        if  (this.mScanDataInfoList.size() > 1) {
            // After sorting, a selected position is found again by looking up the same object.
            if (mCurrentItemPosition > -1) {
                ScanDataInfo scanDataInfo = mScanDataInfoList.get (mCurrentItemPosition);

                Collections.sort(mScanDataInfoList, new ScanDataComparator(sortType, sortOrder));

                mCurrentItemPosition = mScanDataInfoList.indexOf (scanDataInfo);
            } else {
                Collections.sort(mScanDataInfoList, new ScanDataComparator(sortType, sortOrder));
            }

            mScanFileGridView.setAdapter (mScanFileGridViewAdapter);
            mScanFileGridView.setSelection (mCurrentItemPosition);

            mSortType  = sortType;
            mSortOrder = sortOrder;
        }
    }

    /**
     * Asks for a yes or no in a non-cancelable dialog; only yes leads to actionbar_delete_execute.
     */
    private void actionbar_delete() {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                actionbar_delete_execute ();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                return;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.savedfile_delete_title);
        builder.setMessage(R.string.savedfile_delete_text);
        builder.setPositiveButton (R.string.yes,deleteListener);
        builder.setNegativeButton (R.string.no, cancelListener);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * The list and grid are only updated when deleteFile reports success, so an entry whose files
     * could not be removed stays in place.
     */
    private void actionbar_delete_execute() {
        ScanDataInfo        scanDataInfo;

        scanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        if (scanDataInfo.deleteFile()) {
            actionbar_delete_update();
        }
    }

// Set New position
// The old position (mCurrentItemPosition) is the last file,
// move to newer (ie: mCurrentItemPosition - 1)
    private void actionbar_delete_update() {
        mScanDataInfoList.remove (mCurrentItemPosition);

        // Worked cases: removing position 2 from three items leaves size 2, equal to the old
        // index, so the selection moves to 1. Removing position 0 keeps index 0, which now holds
        // the former second item. Removing the only item sets -1, and the menu rebuild then
        // empties the menu.
        if (mScanDataInfoList.size() > 0) {
            if (mScanDataInfoList.size() == mCurrentItemPosition) {
                // Set newer position
                mCurrentItemPosition -= 1;
                mScanFileGridViewAdapter.setPosition (mCurrentItemPosition, false);
            }
        } else {
            mCurrentItemPosition = -1;
        }
        mScanFileGridViewAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private void actionbar_preview() {
        nextActivity (ScanFilePageActivity.class);
    }

    /**
     * Does nothing before the list has loaded or while nothing is selected. Otherwise it sends the
     * selected ScanDataInfo with page 0, so the preview opens on the first page, and waits for a
     * result under REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY.
     */
    private void nextActivity(Class<?>activityClass) {
        if (this.mScanDataInfoList == null)  {
            return;
        }

        if (mCurrentItemPosition == -1) {
            return;
        }

        ScanDataInfo scanDataInfo = this.mScanDataInfoList.get (mCurrentItemPosition);

        Intent intent = new Intent (
                this,
                activityClass);

        intent.putExtra(INTENT_PARAM_SCAN_DATA_INFO, scanDataInfo);
        intent.putExtra(INTENT_PARAM_CURRENT_PAGE_NO, 0);

        startActivityForResult (intent, REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY);
    }

    /**
     * Builds a non-cancelable dialog, so it closes only through its buttons. A title or message id
     * of 0 leaves that part out. The buttons pass the caller's action codes to messageBoxAtion, so
     * callers choose the follow-up by code instead of by listener.
     */
    private void messageBox(final int type, int title, int message,
                            final int positiveaction, final int negativeaction) {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                messageBoxAtion (positiveaction);
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                messageBoxAtion (negativeaction);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder (this);

        builder.setCancelable (false);
        builder.setIcon (android.R.drawable.ic_dialog_info);

        if (title != 0) {
            builder.setTitle (title);
        }

        if (message != 0) {
            builder.setMessage (message);
        }

        if (type == MESSAGE_BOX_TYPE_YES_NO) {
            builder.setPositiveButton (R.string.yes, positiveListener);
            builder.setNegativeButton (R.string.no, negativeListener);
        }
        else if (type == MESSAGE_BOX_TYPE_OK) {
            builder.setPositiveButton (R.string.ok, positiveListener);
        }
        else if (type == MESSAGE_BOX_TYPE_CANCEL) {
            builder.setNegativeButton (R.string.cancel, negativeListener);
        }
        else if (type == MESSAGE_BOX_TYPE_SCAN_CONTINE) {
            builder.setPositiveButton (R.string.scan_start, positiveListener);
            builder.setNegativeButton (R.string.cancel, negativeListener);
        }

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Only MESSAGE_RENAME_REINPUT does anything, reopening the rename dialog so the user can
     * correct the name; any other code, such as the 0 passed as the negative action, is ignored.
     */
    private void messageBoxAtion(int action) {
        switch (action) {
            case MESSAGE_RENAME_REINPUT:
                actionbar_rename();

                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only after the first search result, so it may still be null here; if
        // present, its pending work is cancelled and its resources released before teardown.
        if (mScanFileGridViewAdapter != null) {
            mScanFileGridViewAdapter.cancelTask();
            mScanFileGridViewAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the preview is handled, and the returned intent is expected to
        // carry extras. The delete flag is checked first, so if both flags are set only the delete
        // path runs.
        if (requestCode == REQUEST_CODE_SCAN_FILE_LIST_ACTIVITY && resultCode == RESULT_OK) {
            if (data.getExtras().getBoolean(INTENT_PARAM_DELETE_FILE)){
                actionbar_delete_update();
            } else if (data.getExtras().getBoolean(INTENT_PARAM_EDITED)) {
                // After an edit the adapter is reset for the edited file's name, the selection is
                // set to 0 and the grid is hidden. A new search then rebuilds everything, and
                // initGridView shows the grid again and selects the first item.
                String editPath = data.getExtras().getString(INTENT_PARAM_EDIT_PATH);
                if (editPath != null) {
                    String fileName = new File(editPath).getName();
                    mScanFileGridViewAdapter.reset(fileName);
                }
                mCurrentItemPosition = 0;
                mScanFileGridView.setVisibility (View.INVISIBLE);
                new FindFilesTask(this, mCacheDir, mTempDir, mFindFilesTaskFindFilesTaskCallback)
                        .executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, mScanFolder, 0, -1);
            }
        }
    }

    /**
     * Receives the list from FindFilesTask and passes it on to initGridView.
     */
    FindFilesTask.FindFilesTaskCallback mFindFilesTaskFindFilesTaskCallback = new FindFilesTask.FindFilesTaskCallback() {
        @Override
        public void notifyFindFilesTask(ArrayList<ScanDataInfo> scanDataInfolist) {
            initGridView (scanDataInfolist);
        }
    };

    ScanFileGridViewAdapter.ItemTapEventCallback mScanFileGridViewAdapterItemTapEventCallback
            = new ScanFileGridViewAdapter.ItemTapEventCallback () {
        // The first tap after having no selection rebuilds the menu so the actions appear, and
        // later taps only move the index. A longTap value of 2 also opens the preview at once; any
        // other value only selects.
        @Override
        public void notifyItemTapEvent (int position, int longTap) {
            if (mCurrentItemPosition == -1) {
                mCurrentItemPosition = position;
                invalidateOptionsMenu ();
            }

            mCurrentItemPosition = position;

            if (longTap == 2) {
                actionbar_preview ();
            }
        }
    };

    /**
     * Every call builds a new adapter over the given list with the memory budget and rebinds the
     * grid. A null list keeps the previous list and adapter but still hides the progress bar. If a
     * selection exists, it is restored in the adapter and the menu is rebuilt.
     */
    void initGridView (ArrayList<ScanDataInfo> scanDataInfolList) {
        if (scanDataInfolList != null) {
            this.mScanDataInfoList = scanDataInfolList;
            mScanFileGridViewAdapter = new ScanFileGridViewAdapter
                    (this, android.R.layout.simple_list_item_1, scanDataInfolList, mCacheSize);
            mScanFileGridViewAdapter.setOnItemTapEventCallback (mScanFileGridViewAdapterItemTapEventCallback);
            mScanFileGridView.setAdapter (mScanFileGridViewAdapter);
            mScanFileGridView.setVisibility (View.VISIBLE);

            if (mCurrentItemPosition > -1) {
                invalidateOptionsMenu();
                mScanFileGridViewAdapter.setPosition (mCurrentItemPosition);
            }
        }
        mProgressBar.setVisibility (View.GONE);
    }

    /**
     * Compares path strings. In filename mode the result of String.compareTo is multiplied by the
     * order, so ASC (1) keeps it and DESC (-1) reverses it. In timestamp mode it compares
     * File.lastModified values, and equal times give 1.
     */
    private class FileSortComparator implements Comparator<String> {
        public static final int SORT_TYPE_TIMESTAMP = 0;
        public static final int SORT_TYPE_FILENAME = 1;

        public static final int SORT_ORDER_ASC  = 1;
        public static final int SORT_ORDER_DESC = -1;

        private int mSortType  = SORT_TYPE_TIMESTAMP;
        private int mSortOrder = SORT_ORDER_DESC;

        public FileSortComparator() {
            mSortType = SORT_TYPE_TIMESTAMP;
            mSortOrder = SORT_ORDER_DESC;
        }

        public FileSortComparator(int sortType, int sortOrder) {
            mSortType = sortType;
            mSortOrder = sortOrder;
        }

        @Override
        public int compare (String f1, String f2) {

            if (mSortType == SORT_TYPE_FILENAME) {
                return (f1.compareTo (f2) * mSortOrder);
            } else {
                File wkfile1 = new File (f1);
                File wkfile2 = new File (f2);

                if (mSortOrder == SORT_ORDER_ASC) {
                    return wkfile1.lastModified() < wkfile2.lastModified() ? -1 : 1;
                } else {
                    return wkfile1.lastModified() > wkfile2.lastModified() ? -1 : 1;
                }
            }
        }
    }

    /**
     * Orders ScanDataInfo entries for actionbar_sort. In filename mode, "a" against "b" gives a
     * negative result for ASC, and DESC flips the sign so "b" comes first; String.compareTo also
     * puts uppercase before lowercase. In timestamp mode the Long.compare arguments are swapped
     * for descending, so any order other than ASC, including 0, puts the newest first.
     */
    private class ScanDataComparator implements Comparator<ScanDataInfo> {
        public static final int SORT_TYPE_TIMESTAMP = 0;
        public static final int SORT_TYPE_FILENAME = 1;

        public static final int SORT_ORDER_ASC  = 1;
        public static final int SORT_ORDER_DESC = -1;

        private int mSortType  = SORT_TYPE_TIMESTAMP;
        private int mSortOrder = SORT_ORDER_DESC;

        public ScanDataComparator() {
            mSortType = SORT_TYPE_TIMESTAMP;
            mSortOrder = SORT_ORDER_DESC;
        }

        public ScanDataComparator(int sortType, int sortOrder) {
            mSortType = sortType;
            mSortOrder = sortOrder;
        }

        @Override
        public int compare (ScanDataInfo d1, ScanDataInfo d2) {

            if (mSortType == SORT_TYPE_FILENAME) {
                return (d1.getTitle().compareTo (d2.getTitle()) * mSortOrder);
            } else {

                if (mSortOrder == SORT_ORDER_ASC) {
                    return Long.compare(d1.getTimeStamp(), d2.getTimeStamp());
                } else {
                    return Long.compare(d2.getTimeStamp(), d1.getTimeStamp());
                }
            }
        }
    }

    /**
     * Deletes depth first, so each subfolder is emptied before its own delete call; the folder
     * passed in is kept. listFiles returns null for a missing path or a plain file, which ends the
     * call, and failed deletes are ignored.
     */
    private void fileDelete (File file) {
        File[] allFiles = file.listFiles();
        if (allFiles == null) return;
        for(File wkFile: allFiles) {
            if (wkFile.isDirectory()) {
                fileDelete (wkFile);
            }
            wkFile.delete();
        }
    }

    /**
     * Logs the heap's maximum, total, free and used sizes in megabytes with the given title, and
     * returns the used size in bytes. Locale.US keeps the decimal point a dot; for example, a
     * total of 64 MB with 16 MB free logs "used:48.00MB" and returns 50331648.
     */
    private float LogMemory(String title) {
        Runtime runtime = Runtime.getRuntime();
        float max = runtime.maxMemory();
        float total = runtime.totalMemory();
        float free = runtime.freeMemory();
        float used = total - free;
        EpLog.d("LogMemory", String.format(Locale.US,
                "max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s",
                max / (1024 * 1024),
                total / (1024 * 1024),
                free / (1024 * 1024),
                used / (1024 * 1024),
                title));
        return used;
    }
}
