/*
 * Opens streams on a content Uri through the ContentResolver and decodes a JPEG that starts at a
 * byte offset into a downscaled Bitmap. Each call to getInputStream opens a new stream positioned
 * at offset zero.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class UriStreamReader {
    private Uri uri;
    private Context context;

    UriStreamReader(final Context context, final Uri uri){
        this.context = context;
        this.uri = uri;
    }
    /**
     * Throws FileNotFoundException when the resolver cannot open the Uri.
     */
    InputStream getInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    // 画像の読み込み
    // 全ての画像を表示することはできないため、サイズを２分の１まで縮小する

    /**
     * 与えられたサイズに収まるようにbitmapを読み込む
     *
     * @param offset 読み込み開始位置
     * @param dstWidth 目的の幅
     * @param dstHeight 目的の高さ
     * @return 読み込んだbitmap。失敗時はnull
     */
    Bitmap loadJpegImage(final long offset, final int dstWidth, final int dstHeight) {
        Bitmap image = null;
        // アスペクト比はここでは考慮せず、リサイズ後のサイズに収まれば良い
        // 2の累乗以外も取り得る
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int inSampleSize = 0;
            // 画像サイズの取得
            try(InputStream inputStream = getInputStream()) {
                inputStream.skip(offset);
                options.inJustDecodeBounds = true;
                // The bounds-only decode fills outWidth and outHeight without pixels; it consumes
                // the stream, so a second one is opened below.
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (options.outHeight <= dstHeight && options.outWidth <= dstWidth) {
                // リサイズの必要無し
                options.inSampleSize = 1;
            } else {
                // リサイズが必要
                if (options.outWidth > options.outHeight) {
                    // 高さ基準
                    inSampleSize = Math.round((float) options.outHeight / dstHeight);
                } else {
                    // 幅基準
                    inSampleSize = Math.round((float) options.outWidth / dstWidth);
                }
            }
            // When no resize is needed this overwrites the 1 with 0, and the check below then
            // raises it to 2, so every decode is at least halved.
            options.inSampleSize = inSampleSize;
            // 最低でも2分の1に縮小する
            if (options.inSampleSize < 2) {
                options.inSampleSize = 2;
            }
            try(InputStream inputStream = getInputStream()) {
                inputStream.skip(offset);
                // 画像読み込み
                options.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                image = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (IOException e) {
            // 失敗時はnullを返す
        }
        return image;
    }

}
