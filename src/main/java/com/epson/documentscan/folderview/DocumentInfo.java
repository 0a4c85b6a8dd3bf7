package com.epson.documentscan.folderview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.dataaccess.DocFileUtil;
import com.epson.documentscan.dataaccess.DocScanJpegDir;
import com.epson.documentscan.dataaccess.LocalIoUtils;
import com.epson.documentscan.dataaccess.SaveUriRepository;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One list entry: a PDF file, a single JPEG file, or a directory of JPEG pages. Fields are filled
 * by init, and a false result can leave them partly set.
 */
public class DocumentInfo {
    private static final int SCAN_TYPE_UNKNOWN =0;
    private static final int SCAN_TYPE_JPEG =1;
    private static final int SCAN_TYPE_PDF =2;

    private static final int THUMBNAIL_DEFAULT_H = 256;
    private static final int THUMBNAIL_DEFAULT_W = 256;

    private final int mIntId;
    private String mDocumentName;
    private Uri mUri; // For file operation
    private long lastModified;
    /**
     * Page count. It stays 0 until an init path sets it, and the activity treats 0 as unsupported.
     */
    private int mPageSize;
    private boolean mJpegDir;
    /**
     * Stays UNKNOWN when init fails before a type is chosen. Then isJpeg and isPdf are false and
     * getTypeExtension returns "".
     */
    private int mImageType = SCAN_TYPE_UNKNOWN;
    private ThumbnailBitmapMaker mThumbnailBitmapMaker;

    public DocumentInfo(int documentId) {
        mIntId = documentId;
    }

    /**
     * Initialize the DocumentFile information.
     * This method contains IO access to obtain DocumentFile information.
     * Should be called from Background thread.
     * @param context Android Context
     * @param documentFile DocumentFile for single PDF file or JPEG directory.
     * @return true if success, false fail
     */
    public boolean init(Context context, DocumentFile documentFile) {
        // Returns before mUri is assigned, so an unreadable entry keeps a null URI and
        // getShareIntent returns null.
        if (!documentFile.canRead()) {
            return false;
        }
        mUri = documentFile.getUri();

        // Cleared before the type check so an entry re-initialised from a file does not keep the
        // directory flag.
        mJpegDir=false;

        if (documentFile.isDirectory()) {
            mJpegDir =true;
            return initJpegDirectory(documentFile);
        }
        return initNonJpegDirectory(context, documentFile);
    }

    /**
     * Initialize the non JPEG directory
     * @param context Android context
     * @param documentFile DocumentFile corresponding the PDF or JPEG file
     * @return true if success.
     */
    private boolean initNonJpegDirectory(Context context, DocumentFile documentFile) {
        if (!documentFile.isFile()) {
            return false;
        }

        mDocumentName = documentFile.getName();
        if (mDocumentName == null) {
            return false;
        }
        lastModified = documentFile.lastModified();

        //Get MimeType
        String mimetype = documentFile.getType();
        if (mimetype == null) {
            return false;
        }
        // Locale.US avoids locale-specific case mapping, so "APPLICATION/PDF" still matches on any
        // device locale.
        mimetype = mimetype.toLowerCase(Locale.US);

        switch (mimetype) {
            case "application/pdf":
                if (isAndroidPdfRenderer()) {
                    return initPdfAndroid5(context, documentFile);
                } else {
                    return initPdf(context, documentFile);
                }
            // Both spellings of the JPEG MIME type are accepted.
            case "image/jpeg":
            case "image/jpg":
                return initJpegSingle(context, documentFile);
            default:
                return false;
        }
    }

    /**
     * Initialize the JPEG directory.
     * @param documentFile DocumentFile corresponding the JPEG directory.
     * @return true if success.
     */
    private boolean initJpegDirectory(DocumentFile documentFile) {
        // A directory with no pages is rejected. Name and time are set only after this check, so a
        // rejected directory has no name.
        DocScanJpegDirBitmapMaker jpegDirBitmapMaker = new DocScanJpegDirBitmapMaker();
        jpegDirBitmapMaker.init(documentFile);
        mPageSize = jpegDirBitmapMaker.getPageSize();
        if (mPageSize <= 0) {
            return false;
        }

        mDocumentName = documentFile.getName();
        lastModified = documentFile.lastModified();
        mImageType = SCAN_TYPE_JPEG;

        mThumbnailBitmapMaker = jpegDirBitmapMaker;
        return true;
    }

    /**
     * Initialize the JPEG Single file.
     * @param context  Android context
     * @param documentFile  DocumentFile corresponding JPEG file.
     * @return true if success.
     */
    private boolean initJpegSingle(Context context, DocumentFile documentFile) {
        // Always one page. The name and time were already set by initNonJpegDirectory.
        SingleJpegFileBitmapMaker bitmapMaker = new SingleJpegFileBitmapMaker();
        bitmapMaker.init(documentFile);
        mImageType = SCAN_TYPE_JPEG;
        mPageSize = 1;

        mThumbnailBitmapMaker = bitmapMaker;
        return true;
    }

    /**
     * Initialize the PDF file. This is Android 5 before implementation.
     * @param context Android context
     * @param documentFile DocumentFile corresponding the PDF file.
     * @return true if success
     */
    private boolean initPdf(Context context, DocumentFile documentFile) {
        LocalPdfRendererBitmapMaker bitmapMaker = new LocalPdfRendererBitmapMaker();
        if (!bitmapMaker.init(context, documentFile)) {
            return false;
        }
        mPageSize = bitmapMaker.getPageSize();

        mImageType = SCAN_TYPE_PDF;

        mThumbnailBitmapMaker = bitmapMaker;
        return true;
    }

    /**
     * Initialize the PDF file. This is Android 5 and later implementation.
     * @param context Android context
     * @param documentFile DocumentFile corresponding the PDF file.
     * @return true if success
     */
    private boolean initPdfAndroid5(Context context, DocumentFile documentFile) {
        AndroidPdfBitmapMaker bitmapMaker = new AndroidPdfBitmapMaker();
        if (!bitmapMaker.init(context, documentFile)) {
            return false;
        }
        mPageSize = bitmapMaker.getPageSize();

        mImageType = SCAN_TYPE_PDF;

        mThumbnailBitmapMaker = bitmapMaker;
        return true;
    }
    // ----------------------------------------------------------------------------

    /**
     * Get File Title. For single file this is extracted from the document name.
     * When JPEG directory, then it is directly file name.
     * @return display Title
     */
    public String getTitle() {
        // A JPEG folder's name is its title as-is. For single files, rename pairs this stripped
        // title with getTypeExtension to rebuild the full name.
        if (mDocumentName == null) {
            return null;
        }
        if (isJpegFolder()) {
            return mDocumentName;
        }
        return LocalIoUtils.extractFileNameBody(mDocumentName);

    }

    /**
     * Get File extension
     * @return The extension of the file document.
     */
    public String getTypeExtension() {
        // A single JPEG always gets ".jpg" whatever its current extension, so renaming it sets
        // that extension.
        if (isPdf()) {
            return ".pdf";
        }
        if (isJpeg() && !isJpegFolder()){
            return ".jpg";
        }
        return "";
    }

    /**
     * Retrieve Icon thumbnail bitmap for document.
     * This method contains data file access so must be called from background thread.
     * @param context Android Context
     * @return Thumbnail Icon bitmap
     */
    public Bitmap getCoverThumbnail(Context context) {
        // No maker when init failed or never ran. The thumbnail is always requested at 256 by 256.
        if (mThumbnailBitmapMaker == null) {
            return null;
        }
        return mThumbnailBitmapMaker.getBitmap(context, THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
    }

    /**
     * Reset internal cache of Cover.
     * For the present implementation, no cache exists.
     */
    public void resetCoverThumbnail() {
        // PDFはcoverをキャッシュしていない
    }

    /**
     * Delete DocumentFile.
     * @param context Android context
     * @return true if success
     */
    public boolean deleteFile(Context context) {
        return DocFileUtil.delete(context, mUri);

    }

    /**
     * Do rename operation of files.
     * The document name will also be updated.
     * @param context Android context.
     * @param newName New Name
     * @return true if success
     */
    public boolean rename(Context context, String newName) {
        // Needs a stored destination URI, since the rename looks the entry up by its current name
        // under that parent. mDocumentName changes only on success.
        if (mDocumentName == null) {
            return false;
        }
        SaveUriRepository repository = new SaveUriRepository();
        Uri parentUri = repository.loadDestinationUri(context);
        if (parentUri == null) {
            return false;
        }
        boolean isSuccess = DocFileUtil.rename(context, parentUri, mDocumentName, newName);
        if (isSuccess) {
            if (isJpegFolder()) {
                // The new name goes first as the folder to search, which already carries it. The
                // old name is the page prefix to replace. This must run before mDocumentName is
                // overwritten.
                renameFilesInDir(context, newName, mDocumentName);
            }
            mDocumentName = newName;
        }
        return isSuccess;
    }

    /**
     * Do rename files in jpeg directory.
     * @param context Android context
     * @param srcDirName Current (already renamed) folder name.
     * @param dstDirName Old file prefix name to be replaced.
     * @return true if success
     */
    private boolean renameFilesInDir(Context context, String srcDirName, String dstDirName) {
        // Pages with no name, or that getNewName rejects, are skipped. Returns true once the
        // folder is found, whatever the single renames do.
        SaveUriRepository saveUriRepository = new SaveUriRepository();

        DocumentFile docFile = saveUriRepository.getDestinationDocument(context);
        if(docFile==null){
            return false;
        }
        DocumentFile scanJpegDir = docFile.findFile(srcDirName);
        if (scanJpegDir == null) {
            return false;
        }
        DocScanJpegDir jpegDir = new DocScanJpegDir();
        ArrayList<DocumentFile> list = jpegDir.getDocumentScanJpegInDirectory(scanJpegDir, dstDirName);
        if (list.size() > 0) {
            for (DocumentFile df : list) {
                String oldName = df.getName();
                if (oldName == null) { 
                    // Do not execute. If not exists the DocumentFile name.
                    continue;
                }
                String newName = DocScanJpegDir.getNewName(oldName, dstDirName, srcDirName);
                if (newName == null) { 
                    // Illegal File case.
                    continue;
                }
                // A file already holding the target name is moved aside first by adding ".bak", so
                // "p.jpg" becomes "p.jpg.bak".
                DocumentFile collisionDf = scanJpegDir.findFile(newName);
                if (collisionDf != null) {
                    collisionDf.renameTo (newName + ".bak");
                }
                df.renameTo(newName);
            }
        }
        return true;
    }

    /**
     * Retrieve Share Intent for the DocumentFile.
     * Should be called from background thread because file IO.
     * @param context Android ccontext
     * @return Intent to be used to share.
     */
    public Intent getShareIntent(Context context) {
        if (mUri == null){
            return null;
        }
        FileShareConverter copy = new FileShareConverter();
        copy.initDir(context, true);

        // Single files are shared by their URI. A JPEG folder goes through getJpegFilesShareIntent
        // to cover its pages.
        if (!isJpegFolder()) {
            return copy.getShareFileIntent(context, mUri);
        }
        return copy.getJpegFilesShareIntent(context, mUri);
    }


    private boolean isAndroidPdfRenderer(){
        return true;
    }

    private boolean isJpegFolder() {
        return mJpegDir;
    }

    public int getCount() {
        return mPageSize;
    }

    public String getDocumentName() {
        return mDocumentName;
    }

    public int getKey() {
        return mIntId;
    }

    public long getLastModifiedTime() {
        return lastModified;
    }

    public boolean isJpeg() {
        return (mImageType ==SCAN_TYPE_JPEG);
    }

    public boolean isPdf() {
        return (mImageType ==SCAN_TYPE_PDF);
    }
}
