/*
 * Supplies thumbnails for a PDF at a document URI. init opens the PDF with UriPdfOperator and
 * keeps the first page's PdfPageInfo and the page count. getBitmap then goes through
 * LocalBAndWPdfBitmapCreator when that page has one bit per component; otherwise it reads JPEG
 * data straight from the URI, starting at the page's mDatamStart. Until init returns true,
 * getBitmap returns null.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.dataaccess.PdfPageInfo;

class LocalPdfRendererBitmapMaker implements ThumbnailBitmapMaker {

    private PdfPageInfo mPdfPageInfo;
    private UriPdfOperator uriPdfOperator;
    private Uri uri;
    private int pageSize = 0;

    private Bitmap createBAndWPdfThumbnail(Context context, int w, int h) {
        return LocalBAndWPdfBitmapCreator.getThumbnailTmp(context, uri,getPdfPageInfo(), w, h);
    }

    @Override
    public Bitmap getBitmap(Context cont, int w, int h){
        Bitmap bm;
        PdfPageInfo info = getPdfPageInfo();
        if( info == null ){
            return null;
        }
        if(info.mBitsPerComponent == 1) {
            //白黒Pdfのサムネイル作成処理
            bm = createBAndWPdfThumbnail(cont, w, h);
        }else{
            UriStreamReader uriStreamReader = new UriStreamReader(cont,uri);
            bm = uriStreamReader.loadJpegImage(info.mDatamStart, w, h);
        }
        return bm;
    }

    /**
     * Fails for an invalid PDF, for one with no pages, or when the first page's info is missing;
     * uri is set even when init fails.
     */
    boolean init( Context context, DocumentFile docFile ) {
        uri = docFile.getUri();
        UriPdfOperator uriPdfcount = new UriPdfOperator(context,uri);
        // The name uriPdfcount is kept as the operator only after the page info is read, so a
        // failed init leaves uriPdfOperator and pageSize unchanged.
        if( uriPdfcount.isValidity()  && uriPdfcount.getCount() >= 1){
            PdfPageInfo info = uriPdfcount.getPageInfo(0);
            if( info == null ) {
                return false;
            }
            setPdfPageInfo(info);
            uriPdfOperator = uriPdfcount;
            pageSize = uriPdfcount.getCount();
            return true;
        }

        return false;
    }

    public int getPageSize() {
        return pageSize;
    }

    public PdfPageInfo getPdfPageInfo() {
        return mPdfPageInfo;
    }

    public void setPdfPageInfo(PdfPageInfo mPdfPageInfo) {
        this.mPdfPageInfo = mPdfPageInfo;
    }
}
