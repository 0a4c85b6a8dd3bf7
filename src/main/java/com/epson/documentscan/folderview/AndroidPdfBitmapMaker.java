/*
 * Reads a PDF document's page count once in init and renders a thumbnail of it on request,
 * delegating both jobs to AndroidPdfRenderer. init must run first, because getBitmap renders from
 * the Uri that init stores.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

class AndroidPdfBitmapMaker implements ThumbnailBitmapMaker {
    private Uri uri;
    private int mPageSize = 0;

    public boolean init(Context context, DocumentFile documentFile) {
        // The Uri is stored before the page count is read, so it is kept even when counting fails
        // and init returns false.
        uri = documentFile.getUri();
        AndroidPdfRenderer androidPdfRenderer = new AndroidPdfRenderer();

        try {
            // Stays 0 when the renderer reports a SecurityException; an IOException makes init
            // return false.
            mPageSize = androidPdfRenderer.getPageSize(context, uri);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public Bitmap getBitmap(Context context, int width, int height) {
        AndroidPdfRenderer androidPdfRenderer = new AndroidPdfRenderer();
        return androidPdfRenderer.createBitmap(context, uri, width, height);
    }

    public int getPageSize() {
        return mPageSize;
    }
}
