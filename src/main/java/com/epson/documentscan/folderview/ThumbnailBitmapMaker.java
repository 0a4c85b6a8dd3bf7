/*
 * Contract for objects that decode a thumbnail at a requested size.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;

interface ThumbnailBitmapMaker
{

    Bitmap getBitmap(Context context, int reqWidth, int reqHeight);

}
