/*
 * Lists a folder's JPEG and PDF files and its subfolders on an AsyncTask background thread, sorts
 * their paths by name or by modification time, and wraps each path in a ScanDataInfo backed by the
 * cache and temp folders given at construction. execute must receive the folder path as a String,
 * then the sort type and the sort order as Integers, because doInBackground casts them in that
 * order. The result is handed to the callback on the UI thread in onPostExecute; it is null when
 * the folder is missing or has no matching entries.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.documentscan.dataaccess.ScanDataInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FindFilesTask extends AsyncTask<Object, Integer, ArrayList<ScanDataInfo>> {
    private Context mContext;
    private FindFilesTaskCallback mFindFilesTaskCallback;
    private File mDirectoryCache;
    private File mDirectoryTemp;
    private Void mFindFiles;
    private boolean mBreak_init_load;
    private ArrayList<ScanDataInfo> mScanDataInfoList;

    /**
     * Sort type and order values passed as the second and third execute arguments; the order also
     * serves as a sign multiplier in the name comparison.
     */
    public static final int SORT_TYPE_TIMESTAMP = 0;
    public static final int SORT_TYPE_FILENAME = 1;
    public static final int SORT_ORDER_ASC = 1;
    public static final int SORT_ORDER_DESC = -1;

    public interface FindFilesTaskCallback {
        public void notifyFindFilesTask(ArrayList<ScanDataInfo> scandata_info_list);
    }

    FindFilesTask( Context context, File cache_path, File temp_path, FindFilesTaskCallback FindFilesTaskCallback) {
        mContext = context;
        mDirectoryCache = cache_path;
        mDirectoryTemp = temp_path;
        mFindFilesTaskCallback = FindFilesTaskCallback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate( Integer... progress) {
    }

    @Override
    protected ArrayList<ScanDataInfo> doInBackground( Object... dir_select) {
        ArrayList<ScanDataInfo> scandata_info_list;

        // The casts unbox the Integers, so a missing or non-Integer argument fails here with an
        // exception.
        scandata_info_list = folder_search( (String)dir_select[0], (Integer)dir_select[1], (Integer)dir_select[2] );

        return scandata_info_list;
    }

    @Override
    protected void onPostExecute( ArrayList<ScanDataInfo> scanDataInfoList ) {
        // A null callback just drops the result.
        if( mFindFilesTaskCallback != null) {
            mFindFilesTaskCallback.notifyFindFilesTask(scanDataInfoList);
        }

        Log.i("ScanFileIndexActivity","onPostExecute()");
    }

    private ArrayList<ScanDataInfo> folder_search(String select_root, int sort_type, int sort_order) {
        File              select_file;
        String []         file_name_list;
        int               index;
        ArrayList<String> sort_file_name;
        ArrayList<ScanDataInfo> scanDataInfoList = null;

        select_file = new File( select_root );

        // Returns null rather than an empty list, both when the folder is absent and when nothing
        // matches.
        if( select_file.exists() ) {
            file_name_list = select_file.list( new ScanFileNameFilter() );
            if( file_name_list != null && file_name_list.length > 0 ) {
                sort_file_name = new ArrayList<String>();
                for( index = 0; index < file_name_list.length; index ++ ) {
                    // Full paths are built so the comparator can read each entry's modification
                    // time.
                    sort_file_name.add( select_root + File.separator + file_name_list[index] );
                }
                if( sort_file_name.size() > 1 ) {
                    Collections.sort( sort_file_name, new FileSortComparator( sort_type, sort_order ) );
                }
                if( sort_file_name.size() > 0 ) {
                    scanDataInfoList = new ArrayList<>();
                    // Only entries whose ScanDataInfo passes isValidity are kept, so the index
                    // given to each one is its position in the sorted list, and the kept entries
                    // may skip numbers.
                    for (index = 0; index < file_name_list.length && !mBreak_init_load; index++) {
                        ScanDataInfo scanDataInfo = new ScanDataInfo( sort_file_name.get( index ), mDirectoryCache, mDirectoryTemp, index );
                        if (scanDataInfo.isValidity()) {
                            scanDataInfoList.add(scanDataInfo);
                        }
                    }

                }

            }
        }

        return scanDataInfoList;
    }

    private class ScanFileNameFilter implements FilenameFilter {

        /**
         * Directories are accepted whatever their name; files only when the name ends in .jpg or
         * .pdf, compared case-insensitively under Locale.US, e.g. "SCAN.JPG" passes and
         * "scan.jpeg" does not.
         */
        public boolean accept( File dir, String filename ) {

            File entry = new File( dir, filename );
            if( entry.isDirectory() ){
                return true;
            } else if( entry.isFile() ) {
                if( filename.toLowerCase( Locale.US ).endsWith( ".jpg" ) ) {
                    return true;
                } else if( filename.toLowerCase( Locale.US ).endsWith( ".pdf" ) ) {
                    return true;
                }
            }

            return false;
        }
    }

    private class FileSortComparator implements Comparator<String> {
        private int mSortType;
        private int mSortOrder;

        /**
         * Defaults to newest first by timestamp.
         */
        public FileSortComparator() {
            mSortType = SORT_TYPE_TIMESTAMP;
            mSortOrder = SORT_ORDER_DESC;
        }

        public FileSortComparator( int type, int order ) {
            mSortType = type;
            mSortOrder = order;
        }

        public int compare(String file1, String file2) {
            // Name order compares the full path strings; multiplying by the order flips the sign,
            // so -1 gives descending order.
            if( mSortType == SORT_TYPE_FILENAME ) {
                // FileNameSort
                return file1.compareTo(file2) * mSortOrder;
            } else {
                // TimestampSort
                File f1 = new File(file1);
                File f2 = new File(file2);
                // File.lastModified returns 0 for a file it cannot read, so such entries sort as
                // the oldest.
                long t1 = f1.lastModified();
                long t2 = f2.lastModified();
                // 同じ更新日時は等しいものとして扱う
                if( t1 == t2 ) {
                    return 0;
                }
                // Equal timestamps return 0, and Collections.sort is stable, so ties keep the
                // order File.list gave. Any order other than ascending sorts newest first, e.g.
                // t1=5 and t2=9 return 1, which puts file2 ahead.
                if( mSortOrder == SORT_ORDER_ASC ) {
                    // 昇順
                    return (t1 < t2 ? -1 : 1);
                } else {
                    // 降順
                    return (t1 > t2 ? -1 : 1);
                }
            }
        }
    }
    /**
     * cancel(false) lets a running search finish, but AsyncTask then calls onCancelled instead of
     * onPostExecute, so the callback is not notified.
     */
    public void cancelTask() {
        cancel(false);    }
}
