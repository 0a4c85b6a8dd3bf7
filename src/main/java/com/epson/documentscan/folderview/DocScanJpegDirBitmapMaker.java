/*
 * Collects the URIs of the JPEG pages in one scan directory and makes the cover thumbnail from the
 * first of them. init must run first: until then the URI list is null, getPageSize returns 0 and
 * getBitmap returns null.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.dataaccess.DocScanJpegDir;

import java.util.ArrayList;

/**
 * Docスキャン(JPEG)ディレクトリからサムネイル用のビットマップを取得するクラス
 */
class DocScanJpegDirBitmapMaker implements ThumbnailBitmapMaker {

    private ArrayList<Uri> mJpegUriList;
    public int getPageSize() {
        if(mJpegUriList == null) {
            return 0;
        }else {
            return mJpegUriList.size();
        }
    }

    /**
     * コンストラクタ
     */
    DocScanJpegDirBitmapMaker() {
    }

    @Override
    public Bitmap getBitmap(Context context, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        ArrayList<Uri> jpegUriList = getJpegUriList();
        if(jpegUriList != null && jpegUriList.size() > 0) {
            Uri uri = jpegUriList.get(0);
            UriStreamReader uriStreamReader = new UriStreamReader(context, uri);
            bitmap = uriStreamReader.loadJpegImage(0L, maxWidth, maxHeight);
        }
        return bitmap;
    }

    /**
     * Replaces any earlier list with the URIs of the JPEGs that DocScanJpegDir finds in the
     * directory, keeping its order.
     */
    void init(DocumentFile docScanJpegDirDocFile){
        DocScanJpegDir docScanJpegDir = new DocScanJpegDir();
        ArrayList<DocumentFile> jpegArray = docScanJpegDir.getDocumentScanJpegInDirectory(docScanJpegDirDocFile);
        ArrayList<Uri> uriList = new ArrayList<>(jpegArray.size());
        for(DocumentFile documentFile : jpegArray) {
            uriList.add(documentFile.getUri());
        }
        setJpegUriList(uriList);
    }

    public ArrayList<Uri> getJpegUriList() {
        return mJpegUriList;
    }

    public void setJpegUriList(ArrayList<Uri> jpegUriList) {
        mJpegUriList = jpegUriList;
    }
}
