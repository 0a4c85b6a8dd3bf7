/*
 * Builds thumbnails for a single JPEG document: init records the file's Uri, and getBitmap decodes
 * it from offset 0 at the requested size, returning null until init has run.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * Singleかつjpegのビットマップ作成有効クラス
 */
class SingleJpegFileBitmapMaker implements ThumbnailBitmapMaker
{
    private Uri uri;

    public void init(final DocumentFile documentFile)
    {
        uri = documentFile.getUri();
    }

    @Override
    public Bitmap getBitmap(Context context, int reqWidth, int reqHeight)
    {
        if (uri == null)
        {
            return null;
        }
        UriStreamReader usr = new UriStreamReader(context, uri);
        return usr.loadJpegImage(0L, reqWidth, reqHeight);
    }
}
