/*
 * Makes a thumbnail for a PDF page whose PdfPageInfo has one bit per component. The URI's content
 * is copied into a "thumb-conv" cache folder, ScanPdfInfo extracts the page's raw data, LibSTiff
 * turns that data into a TIFF and then a JPEG, and the JPEG is decoded into a reduced Bitmap. The
 * raw and TIFF files are deleted by the steps that consume them, and the JPEG and the source copy
 * are deleted in finally blocks. All paths derive from the source file name, and getThumbnailTmp
 * is synchronized on the class, so only one conversion uses these shared paths at a time.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.epson.documentscan.dataaccess.PdfPageInfo;
import com.epson.documentscan.dataaccess.ScanPdfInfo;
import com.epson.documentscan.dataaccess.UriUtils;
import com.epson.documentscan.util.AppWorkDir;
import com.epson.documentscan.util.LibSTiff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class LocalBAndWPdfBitmapCreator {
    private static final String mExtensionRawData = ".rd";
    private static final String mExtensionImgData = ".id";
    private static final String mExtensionJpgData = ".jd";
    private static final String mPathSeparator = "/";
    private final String mFileName;
    private final File originalFile;
    private final File mCachePath;
    private final PdfPageInfo mPdfPageInfo;

    private LocalBAndWPdfBitmapCreator(File src, String fileName, File cache, PdfPageInfo pageInfo){
        this.originalFile = src; // 原本ファイル
        this.mFileName = fileName;
        this.mCachePath = cache;
        this.mPdfPageInfo = pageInfo;
    }

    /**
     * Returns null when the URI has no name or cannot be copied; the copy is named after the
     * source, so an existing cache file with that name is overwritten.
     */
    synchronized static Bitmap getThumbnailTmp(Context context, Uri src, PdfPageInfo pageInfo, int w, int h) {
        String fileName;
        File cache = AppWorkDir.getExternalPreferredCacheDir(context, "thumb-conv", false);
        fileName = UriUtils.getName(context, src);
        if (fileName == null) {
            return null;
        }
        File originalFile = new File(cache, fileName);
        try {
            UriUtils.copyFromUriToFile(context, originalFile, src);
        } catch (IOException e) {
            return null;
        }
        LocalBAndWPdfBitmapCreator bitmapCreator = new LocalBAndWPdfBitmapCreator(originalFile, fileName, cache, pageInfo);
        try {
            return bitmapCreator.getThumbnail(w, h);
        }finally {
            if(originalFile.exists()) {
                originalFile.delete();
            }
        }
    }

    private String getOriginalFilePath(){
        return originalFile.getPath();
    }

    /**
     * Cache ファイル名（page 無し）
     */
    private String getCacheFile() {
        // The fixed "_001" suffix gives every intermediate file for one source the same stem, e.g.
        // cache /c and name doc.pdf give /c/doc.pdf_001.rd, .id and .jd.
        return mCachePath.getPath() + mPathSeparator + mFileName + "_001";
    }

    private String getCacheRawPath() {
        return getCacheFile() + mExtensionRawData;
    }

    private String getCacheImgPath() {
        return getCacheFile() + mExtensionImgData;
    }

    private String getCacheJpgPath() {
        return getCacheFile() + mExtensionJpgData;
    }

    /**
     * Writes the page data described by mPdfPageInfo to the .rd path and returns that path for
     * rawToTiff.
     */
    private String splitPdfFile() {
        String cacheRawPath = getCacheRawPath();

        String originalFilePath = getOriginalFilePath();
        new ScanPdfInfo().splitPdfFile( originalFilePath, cacheRawPath, mPdfPageInfo );
        return cacheRawPath;
    }

    private void rawToTiff(String srcRawPath, String destImgPath) {
        // The raw file is interpreted using the width, height and size from the page info.
        new LibSTiff().raw2tiff(srcRawPath,
                mPdfPageInfo.mWidth, mPdfPageInfo.mHeight, mPdfPageInfo.mSize,
                destImgPath);

        // 変換元の raw ファイルを削除する
        File file = new File(srcRawPath);
        file.delete();
    }

    private void tiffToJpeg(final String srcImgPath, final String destJpgPath) {
        new LibSTiff().tiff2jpeg(srcImgPath,
                destJpgPath,
                0,
                1
        );

        // 変換元の Tiff ファイルを削除する
        File file = new File(srcImgPath);
        file.delete();
    }

    /**
     * Runs the split, raw-to-TIFF and TIFF-to-JPEG steps in that order because each step reads the
     * previous step's output; the finally removes the JPEG even when decoding fails.
     */
    private Bitmap getThumbnail(int w, int h) {
        String cacheJpgPath = getCacheJpgPath();
        String cacheRawPath = splitPdfFile();
        String cacheImgPath = getCacheImgPath();
        try {
            // raw → Tiff → Jpeg の順に変換する
            rawToTiff(cacheRawPath, cacheImgPath);
            tiffToJpeg(cacheImgPath, cacheJpgPath);
            return loadJpegImage(cacheJpgPath,w,h);
        } finally {
            // 作成したファイルを削除する
            File file = new File(cacheJpgPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private Bitmap loadJpegImage(String path, int pixelsX, int pixelsY) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 画像サイズを取得
            FileInputStream is = new FileInputStream(path);
            is.skip(0);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            // 取得したサイズから適切な取得サイズを設定
            options.inSampleSize = 1;
            // The scale is taken from the shorter side: for a 2000x1000 JPEG and a 200x200 target,
            // width is larger, so inSampleSize = round(1000/200) = 5.
            if (options.outHeight > pixelsY || options.outWidth > pixelsX) {
                if (options.outWidth > options.outHeight) {
                    options.inSampleSize = Math.round((float)options.outHeight / pixelsY);
                } else {
                    options.inSampleSize = Math.round((float)options.outWidth / pixelsX);
                }
            }
            // 縮小率は最低でも 2 にする
            if(options.inSampleSize < 2){
                options.inSampleSize = 2;
            }
            // 画像Bitmap取得
            is = new FileInputStream(path);
            is.skip(0);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null if the file could not be opened or decoded.
        return bitmap;
    }

}
