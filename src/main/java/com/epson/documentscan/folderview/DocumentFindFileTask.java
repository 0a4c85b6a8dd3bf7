/*
 * Lists the children of the saved destination folder on a background thread and builds a
 * DocumentInfo for each child whose init succeeds. It sorts them newest first by last-modified
 * time and hands the list to the callback on the UI thread. When no destination folder is set, the
 * callback gets an empty list.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.EpApp;
import com.epson.documentscan.dataaccess.SaveUriRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class DocumentFindFileTask extends AsyncTask<Object, Integer, ArrayList<DocumentInfo>> {

    interface FindFilesTaskCallback {
        void notifyFindFilesTask(ArrayList<DocumentInfo> findFileAdapter);
    }

    private FindFilesTaskCallback mCallback;
    private int mSortType;
    private int mSortOrder;

    public DocumentFindFileTask(final FindFilesTaskCallback callback) {
        mCallback = callback;
        mSortType = 0;
        mSortOrder = -1;
    }

    @Override
    protected ArrayList<DocumentInfo> doInBackground(Object... params) {
        return searchDir();
    }

    /*
     * 全てのファイルを検索
     *
     * ファイルをリストに追加
     */
    private ArrayList<DocumentInfo> searchDir() {
        // The index goes up for every child, including ones that init rejects, so kept items can
        // have gaps; if the second child fails, the kept indices are 0 and 2.
        int Index = 0;
        ArrayList<DocumentInfo> findDirArray = new ArrayList<DocumentInfo>();

        Context context = EpApp.getAppContext();
        SaveUriRepository saveUriRepository = new SaveUriRepository();
        DocumentFile rootDocFile = saveUriRepository.getDestinationDocument(context);
        if(rootDocFile == null)
            return findDirArray;

        // Only direct children are read; nothing below them is searched here.
        for (DocumentFile file : rootDocFile.listFiles()) {
            DocumentInfo newDocInfo = new DocumentInfo(Index);
            Index++;
            boolean isSuccess = newDocInfo.init(context, file);
            if(isSuccess) {
                findDirArray.add(newDocInfo);
            }
        }

        Collections.sort(findDirArray, new DocumentModifyDateComparator());

        return findDirArray;
    }

    @Override
    protected void onPostExecute(final ArrayList<DocumentInfo> result) {
        /*
         * ファイルの検索終了
         */
        if(result != null) {
            // The callback is invoked without a null check, so the constructor must be given a
            // non-null callback.
            mCallback.notifyFindFilesTask(result);
        }else {
            mCallback.notifyFindFilesTask(new ArrayList<DocumentInfo>());   // result=nullの場合は空配列を返す
        }
    }

    /**
     * Orders by descending modification time: with times 100 and 200, diff is 100, so the result
     * is 1 and the item with 200 sorts first.
     */
    static class DocumentModifyDateComparator implements Comparator<DocumentInfo> {
        public int compare(DocumentInfo object, DocumentInfo object2) {
            int result = 0;
            long diff = object2.getLastModifiedTime() - object.getLastModifiedTime();
            if (diff < 0) {result = -1;}
            else if (diff == 0) {result = 0;}
            else {result = 1;}
            return result;
        }
    }

}
