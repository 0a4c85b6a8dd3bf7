/*
 * Saves edited scan pages off the UI thread behind a horizontal, non-cancelable progress dialog,
 * then reports the resulting path through a callback. doInBackground picks one of three routes:
 * overwrite when no name is given, replace an existing target, or create a new one. Each route
 * then splits into a JPEG branch and a PDF branch. PDF routes expand the pages to temporary JPEGs,
 * delete and rotate pages, and rebuild one PDF in page order, while JPEG routes rotate or copy the
 * page files directly. All routes share _count for progress and record the output in _newPath,
 * which onPostExecute hands to the callback.
 */
package com.epson.documentscan.folderview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.epson.documentscan.EpApp;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanEditInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.util.ImageUtil;
import com.epson.documentscan.util.Utils;
import com.epson.lib.esdtr.LibESDTR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

class SaveEditFileTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Pages to keep, each with a target page number and a rotation; list order need not match page
     * order, because the save steps sort by page number.
     */
    private ArrayList<ScanEditInfo> _ScanEditList;
    /**
     * Pages removed by the edit; the overwrite and PDF routes delete their files, and the list is
     * also passed to the write-back step.
     */
    private ArrayList<ScanEditInfo> _ScanDeleteList;
    private ProgressDialog _ProgressDialog;
    private ImageUtil _ImageUtil;
    private ScanDataInfo _ScanDataInfo;
    private String _newName;
    /**
     * Path of the saved result, set only once a save gets far enough to record it; it stays null
     * otherwise, and the callback receives it as it is.
     */
    private String _newPath;
    private SaveEditFileTaskCallback _SaveEditFileTaskCallback;
    /**
     * Running count of processed entries, shared by every route and published as the progress
     * value.
     */
    private int _count; // 処理件数

    SaveEditFileTask(Context context, ScanDataInfo ScanDataInfo, ArrayList<ScanEditInfo> ScanEditList,
                     ArrayList<ScanEditInfo> ScanDeleteList, String newName, SaveEditFileTaskCallback SaveEditFileTaskCallback) {
        _ImageUtil = new ImageUtil(context);
        _ProgressDialog = new ProgressDialog(context);
        _ScanDataInfo = ScanDataInfo;
        _ScanEditList = ScanEditList;
        _ScanDeleteList = ScanDeleteList;
        _newName = newName;
        _SaveEditFileTaskCallback = SaveEditFileTaskCallback;
    }

    @Override
    protected void onPreExecute() {
        _count = 0;
        _ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _ProgressDialog.setIndeterminate(false);
        // One progress step per kept page plus one per deleted page, which matches the increments
        // made in the overwrite and PDF routes.
        _ProgressDialog.setMax(_ScanEditList.size() + _ScanDeleteList.size());
        _ProgressDialog.setCancelable(false);
        _ProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A null or empty name means the edits are written back onto the current document.
            if (_newName == null || _newName.isEmpty()) {
                // 上書き
                saveOverwrite();
            } else {
                // 別名保存 or 新規
                String file_path = _ScanDataInfo.getDataFilePath(_newName);
                File file = new File(file_path);
                // An existing path for the name is replaced through saveOtherFile; a path that
                // does not exist yet is created through saveNewName.
                if (file.exists()) {
                    // 別ファイル
                    saveOtherFile(_newName);
                } else {
                    // 新規
                    saveNewName(_newName);
                }
            }
        } catch (Exception e){
            // Any exception ends the task here, so the write-back below is skipped and _newPath
            // may still be null when the callback runs.
            e.printStackTrace();
            return null;
        }
        // Reached only after a save that did not throw; it gets the new name, the resulting path
        // and the deleted pages.
        DocFileInternalFileConverter internalFileConverter = new DocFileInternalFileConverter();
        internalFileConverter.writeBack(EpApp.getAppContext(),
                _ScanDataInfo,
                _newName,
                _newPath,
                _ScanDeleteList);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // 解除
        _ProgressDialog.dismiss();
        // The callback is optional; it receives null when no save recorded a path.
        if(_SaveEditFileTaskCallback != null) {
            _SaveEditFileTaskCallback.notifySaveEditFileTask(_newPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // 進捗状況
        _ProgressDialog.setProgress(values[0]);
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * 新規保存
     */
    private void saveNewName(String newName) {
        //　jpeg/pdf保存
        if (_ScanDataInfo.isJpeg()) {
            save_jpegNewName(newName);
        } else {
            // remove=false writes straight to the new name's path and does no temp-file handling.
            sav_pdf(newName, false);
        }
    }

    /**
     * 別ファイル保存
     */
    private void saveOtherFile(String newName) {
        if (_ScanDataInfo.isJpeg()) {
            save_jpegOtherFile(newName);
        } else {
            // With a name and remove=true, the original PDF is not renamed, and the rebuilt PDF is
            // written to the new name's path.
            sav_pdf(newName, true);
        }
    }

    /**
     * 上書き
     */
    private void saveOverwrite() {
        //　jpeg/pdf保存
        if (_ScanDataInfo.isJpeg()) {
            save_jpegOverwrite();
        } else {
            // A null name with remove=true moves the original PDF aside to its work path during
            // the rebuild.
            sav_pdf(null, true);
        }
    }

    /**
     * 削除・回転処理(pdf)
     */
    private boolean sav_pdf(String newFile, boolean remove){
        boolean ret = false;
        //　Jpeg展開
        _ScanDataInfo.pdfToTempJpeg();
        //　削除
        int page;
        // Deleted pages are removed from the expanded JPEGs before any rotation, and each one
        // counts as a progress step.
        for (page = 0; page < _ScanDeleteList.size(); page++) {
            ScanEditInfo ScanEditInfo = _ScanDeleteList.get(page);
            ScanEditInfo.deleteFile();
            _count++;
            publishProgress(_count);
        }
        // 回転
        for (page = 0; page < _ScanEditList.size(); page++) {
            ScanEditInfo scanEditInfo = _ScanEditList.get(page);
            if (scanEditInfo != null) {
                // A non-zero degree rotates the page's temp JPEG into the edit JPEG for its page
                // number and deletes the temp; unrotated pages go through restoreName(false)
                // instead.
                float degree = scanEditInfo.isRotating();
                if (degree != 0) {
                    int pageno = scanEditInfo.getPageNo();
                    String pdfFile = scanEditInfo.getPageInfo().getPdfTempFileJpg();
                    String rotFile = scanEditInfo.getPageInfo().getPdfEditFileJpg(pageno);
                    rotateImage(pdfFile, rotFile, (int)degree, true);
                } else {
                    scanEditInfo.restoreName(false);
                }
            }
            // Null entries also advance progress, so every list entry adds exactly one step.
            _count++;
            publishProgress(_count);
        }

        // ページ順にファイル名を集める
        ArrayList<String> fileList = new ArrayList<>();
        ArrayList<ScanPageInfo> pageList = new ArrayList<>();
        // Collects pages in the order 1..n, where n is the list size; for each number the first
        // entry with that page number is taken. Example: entries numbered 2,1,3 yield the files
        // for pages 1,2,3, and a page number outside 1..n is never picked. The cost is quadratic
        // in the list size.
        for (int cnt = 1; cnt <= _ScanEditList.size(); cnt++) {
            for (page = 0; page < _ScanEditList.size(); page++) {
                ScanEditInfo scanEditInfo = _ScanEditList.get(page);
                if (scanEditInfo != null) {
                    int pageno = scanEditInfo.getPageNo();
                    if (pageno == cnt) {
                        ScanPageInfo scanPageInfo = scanEditInfo.getPageInfo();
                        pageList.add(scanPageInfo);
                        String jpgfile = scanPageInfo.getPdfEditFileJpg(pageno);
                        fileList.add(jpgfile);
                        break;
                    }
                }
            }
        }
        // Pdf保存
        ScanPageInfo scanPageInfo = pageList.get(0);
        if (remove) {
            // 上書き保存
            String orgfile = scanPageInfo.getFullPath();
            String temp = scanPageInfo.getWorkPath();
            String newfile = orgfile;
            // A non-empty name targets that name's path and leaves the original in place;
            // otherwise the original moves to the work path so that the new PDF can take its name.
            if(newFile != null && !newFile.isEmpty()){
                // 新規保存
                newfile = _ScanDataInfo.getDataFilePath(newFile);
            } else {
                // 上書き保存
                // 元ファイルからtempに
                scanPageInfo.rename(orgfile, temp);
            }

            // On a runtime failure the work file is moved back to the original name before the
            // exception is rethrown.
            try {
                ret = scanPageInfo.savePdfFile(fileList, newfile);
            } catch (RuntimeException e) {
                // tempから元ファイルに
                scanPageInfo.rename(temp, orgfile);
                throw e;
            }
            if (ret) {
                // 新規ファイル
                _newPath = newfile;
                // Only the null-name overwrite deletes the work copy of the old PDF, and only
                // after the new one is saved.
                if (newFile == null) {
                    // 同じファイル上書きの場合、tempを削除
                    File file = new File(temp);
                    file.delete();
                }
            } else {
                // tempから元ファイルに
                scanPageInfo.rename(temp, orgfile);
            }
        } else {
            String newfile = _ScanDataInfo.getDataFilePath(newFile);
            ret = scanPageInfo.savePdfFile(fileList, newfile);
            if (ret) {
                // 新規ファイル
                _newPath = newfile;
            }
        }
        // 編集ファイル削除
        for (int i = 0; i < fileList.size(); i++) {
            String file = fileList.get(i);
            File jpgfile = new File(file);
            jpgfile.delete();
        }
        return ret;
    }

    /**
     * 新規保存(Jpeg)
     */
    private void save_jpegNewName(String newName) {
        String newPath;
        boolean isSingle = true;
        // A single document becomes one file in the data directory, e.g. name "scan2" gives
        // dataDir/scan2.jpg; a multi-page document gets a new folder at the data path for the
        // name.
        if (_ScanDataInfo.isSingle()) {
            newPath = _ScanDataInfo.getDataDir() + "/" + newName + ".jpg";
        } else {
            // 新規にフォルダ作成
            isSingle = false;
            newPath = _ScanDataInfo.getDataFilePath(newName);
            File dir = new File(newPath);
            dir.mkdirs();
        }

        int page;
        for (page = 0; page < _ScanEditList.size(); page++) {
            ScanEditInfo scanEditInfo = _ScanEditList.get(page);
            if (scanEditInfo != null) {
                ScanPageInfo scanPageInfo = scanEditInfo.getPageInfo();
                int pageno = scanEditInfo.getPageNo();
                String orgfile = scanPageInfo.getFullPath();
                String newfile;
                if (isSingle) {
                    newfile = newPath;
                } else {
                    // Example: name "scan2" and page number 7 give <folder>/scan2_007.jpg;
                    // Locale.US keeps the padded digits ASCII.
                    newfile = newPath + "/" + newName + String.format(Locale.US, "_%03d", pageno) + ".jpg";
                }
                float degree = scanEditInfo.isRotating();
                // Rotated pages are re-encoded into the new file and the source is kept; unrotated
                // pages are copied byte for byte, and the copy result is not checked.
                if (degree != 0) {
                    rotateImage(orgfile, newfile, (int)degree, false);
                } else {
                    copyFile(new File(orgfile), new File(newfile));
                }
            }
            _count++;
            publishProgress(_count);
        }
        // Records the file for a single document or the folder for a multi-page one.
        _newPath = newPath;
    }

    /**
     * 別ファイル保存(Jpeg)
     */
    private void save_jpegOtherFile(String newName) {
        // 別ファイル保存
        String file_path = _ScanDataInfo.getDataFilePath(newName);
        File file = new File(file_path);
        // The existing target is deleted first, and then the new-name route writes it from
        // scratch.
        _ScanDataInfo.deleteFile(file);
        //　新規処理
        save_jpegNewName(newName);
    }

    /**
     * 上書き保存(Jpeg)
     */
    private void save_jpegOverwrite() {
        //　削除
        int page;
        for (page = 0; page < _ScanDeleteList.size(); page++) {
            ScanEditInfo scanEditInfo = _ScanDeleteList.get(page);
            scanEditInfo.deleteFile();
            _count++;
            publishProgress(_count);
        }
        // すべてリネーム（tempに）
        for (page = 0; page < _ScanEditList.size(); page++) {
            // Every kept page is moved to its work path before any page is written back, so
            // writing a page under its page-number name does not collide with a file that is not
            // yet processed.
            ScanEditInfo scanEditInfo = _ScanEditList.get(page);
            scanEditInfo.renameTemporary();
        }
        // すべて回転とリネーム（orgに）
        for (page = 0; page < _ScanEditList.size(); page++) {
            ScanEditInfo scanEditInfo = _ScanEditList.get(page);
            if (scanEditInfo != null) {
                float degree = scanEditInfo.isRotating();
                // Rotated pages go from the work path to the name for their page number, and the
                // work file is deleted; unrotated pages are renamed back through
                // restoreName(true).
                if (degree != 0) {
                    int pageno = scanEditInfo.getPageNo();
                    String temp = scanEditInfo.getPageInfo().getWorkPath();
                    String orgfile = scanEditInfo.getPageInfo().restoreNamePath(pageno);
                    rotateImage(temp, orgfile, (int)degree, true);
                } else {
                    scanEditInfo.restoreName(true);
                }
            }
            _count++;
            publishProgress(_count);
        }

        // ページ順にファイル名を集める
        ArrayList<ScanPageInfo> fileList = new ArrayList<>();
        for (int cnt = 1; cnt <= _ScanEditList.size(); cnt++) {
            for (page = 0; page < _ScanEditList.size(); page++) {
                ScanEditInfo scanEditInfo = _ScanEditList.get(page);
                if (scanEditInfo != null) {
                    int pageno = scanEditInfo.getPageNo();
                    if (pageno == cnt) {
                        ScanPageInfo scanPageInfo = scanEditInfo.getPageInfo();
                        fileList.add(scanPageInfo);
                        break;
                    }
                }
            }
        }
        // すべて並び替え
        _ScanDataInfo.normalizeScanFileList(fileList);
        // An overwrite reports the document's existing path as the result.
        _newPath = _ScanDataInfo.getDataFilePath();
    }

    /**
     * 回転処理
     */
    private boolean rotateImage(String sourceFile, String destFile, float angle, boolean del) {
        boolean ret;

        // Bits per pixel of the source; 1 marks grayscale, which adds a conversion step after the
        // rotation.
        int jpegType = 0;   // 1:gray
        jpegType = Utils.getJpegBitsPerPixel(new File(sourceFile));
        String gray = null;

        File tempFile;
        File actualDestFile;
        if (1 != jpegType) {
            actualDestFile = new File(destFile);
            gray = "";
            tempFile = null;
        } else {
            // A grayscale source is first rotated into a sibling temp file, e.g. /x/p1.jpg gives
            // /x/p1_Gray.jpg, which is then converted into destFile; the source path needs a dot.
            int pos = sourceFile.lastIndexOf('.');
            gray = sourceFile.substring(0, pos) + "_Gray.jpg";
            tempFile = new File(gray);
            actualDestFile = tempFile;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate((float) angle);
        Bitmap bitmap = null;
        Bitmap bitmapRotated = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(sourceFile, option);
            if (bitmap != null && option.outWidth > 0 && option.outHeight > 0) {
                // Rotates using the decoded size; on success the original bitmap is recycled and
                // replaced by the rotated one.
                bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, option.outWidth, option.outHeight, matrix, false);
                if (bitmapRotated != null) {
                    bitmap.recycle();
                    bitmap = bitmapRotated;
                    bitmapRotated = null;
                }
            }
            ret = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            ret = false;
        }

        if (bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(actualDestFile);
                // The result is written as JPEG at quality 90; an I/O error here also triggers the
                // fallback.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
            bitmap.recycle();
            bitmap = null;
        }

        // Bitmapで回転できなかった場合
        if (!ret) {
            // 回転する
            ret = _ImageUtil.RotateImage(new File(sourceFile), actualDestFile, (int) angle);
        }

        // 白黒（8bit）に変換する
        if (ret && 1 == jpegType) {
            // A non-zero return counts as success here: the temp file is removed and destFile
            // becomes the file that later steps use; zero marks failure.
            if (LibESDTR.convertColor24bitTo8bitGrayscale(gray, destFile, 90) != 0) {
                if (tempFile != null)
                    tempFile.delete();
                actualDestFile = new File(destFile);
            } else {
                ret = false;
            }
        }

        // Exif対応
        if (ret) {
            boolean flip = false;
            // Quarter turns swap width and height, so flip is set for 90 and 270 when the
            // resolution is copied from the source; a non-zero result fails the rotation.
            if (angle == 90 || angle == 270)
                flip = true;
            if (Utils.setJpegResolutionFromJpegFile(new File(sourceFile), actualDestFile, flip) != 0) {
                ret = false;
            }
        }

        // 削除
        if (ret) {
            // The source is deleted only on full success and only when del is set; any failure
            // deletes the current output file.
            if (del) {
                File f = new File(sourceFile);
                f.delete();
            }
        } else {
            if (actualDestFile != null) {
                actualDestFile.delete();
                actualDestFile = null;
            }
        }
        return ret;

    }

    /**
     * Returns false on any I/O failure; the input stream is closed even when the copy fails.
     */
    private boolean copyFile(File in, File out) {
        try {
            InputStream input = new FileInputStream( in );
            try {
                return copyToFile( input, out );
            } finally {
                input.close();
            }
        } catch ( IOException e ) {
            return false;
        }
    }


    /**
     * Copies in 512 KiB chunks until read reports end of stream, and closes the output even on
     * error.
     */
    private boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024*512];
                int len;
                while ((len = inputStream.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * onPostExecute calls this on the UI thread with the saved path, or with null when no save
     * recorded one.
     */
    public interface SaveEditFileTaskCallback {
        /**
         * コールバック
         * @param file 保存先のパス
         */
        void notifySaveEditFileTask(String file);
    }
}
