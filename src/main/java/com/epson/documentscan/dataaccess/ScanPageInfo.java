/*
 * Models one stored scan page or folder entry and everything derived from it. It builds file paths
 * in the data, cache and temp directories from the prefix, folder name, title, suffix and
 * extension, and renames or deletes those files. For PDF-backed pages it extracts the page image
 * through ScanPdfInfo, then converts it with LibSTiff when bit 0x4000000 of the file type is set,
 * or otherwise uses the extracted JPEG directly or through libHaru. It also decodes downsampled
 * bitmaps, keeping thumbnails in a temp-file cache. The title, folder name, suffix and page number
 * can change, and every path is recomputed from their current values, so renameTemporary must run
 * before restoreName moves a page back or renumbers it.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.documentscan.util.LibSTiff;
import com.epson.documentscan.util.libHaru;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parcelable so it can be passed between Android components; writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
public class ScanPageInfo implements Parcelable {

    // 拡張子
    private final static String mExtensionRawData = ".rd";
    /**
     * Cache files of one page share the base name from getCacheFile and differ only by these
     * suffixes, which lets restoreNameJpeg delete every cached variant of an old page index.
     */
    private final static String mExtensionPdfData = ".pdf";
    private final static String mExtensionThumbnailData = ".td";
    private final static String mExtensionJpgData = ".jd";
    private final static String mExtensionImgData = ".id";

    // 区切り記号
    private final static String mKeySeparator = "_";
    private final static String mPathSeparator = "/";
    private final static String mFileSeparator = ".";

    // プレフィックス
    private final static String mWorkNamePrefix = "___";
    /**
     * The work prefix marks a page moved aside by renameTemporary and the temp PDF extracts; the
     * edit prefix marks per-page edit JPEGs in the temp directory.
     */
    private final static String mWEditNamePrefix = "__-";

    // ユニーク制御用
    private final int mKeyNo;           // キー番号 (生成時に作成)

    // ファイル情報
    private final String mPath;         // 保存場所
    private final String mFilePrefix;   // プレフィックス名
    private String mFolderName;         // フォルダ名
    private String mFileName;           // タイトル名
    private String mFileSuffix;         // サフィックス名
    /**
     * An empty extension marks a folder entry; when the suffix is also empty, getFullPath,
     * getWorkPath and getName then leave out the separator and extension.
     */
    private final String mFileExtension;// 拡張子 (フォルダの場合は""=フォルダ判定)

    /**
     * Used as a bit set; within this class only bit 0x1000000 (delete target) and bit 0x4000000
     * (raw/TIFF conversion branch) are tested.
     */
    private final int mFileType;        // ファイルタイプ
    /**
     * Zero-based: generated names use mPageNo + 1 with three digits, so index 0 becomes "_001".
     */
    private int mPageNo;                // 現ページ番号
    private final boolean mFolder;      // フォルダ判定

    // PDF情報/CACHE
    private final PdfPageInfo mPdfPageInfo;
    private final File mCachePath;
    private final File mTempPath;

    /**
     * コンストラクタ
     * @param path 保存場所
     * @param prefix プレフィックス名
     * @param folderName フォルダ名
     * @param suffix サフィックス名
     * @param extension 拡張子(フォルダの場合は""=フォルダ判定)
     * @param fileType ファイルタイプ
     * @param pageNo 現ページ番号
     * @param cache キャッシュ格納場所
     * @param temp テンポラリー
     * @param pdfPageInfo PDF情報
     */
    public ScanPageInfo(String path, String prefix, String folderName, String suffix, String extension,
                        int fileType, int pageNo, File cache, File temp, PdfPageInfo pdfPageInfo){
        mPath = path;
        mFilePrefix = prefix;
        mFolderName = folderName;
        // The title starts out equal to the folder name; the two diverge only through setTitle,
        // changeTitle, changeFolder or the restore methods.
        mFileName = folderName;
        mFileSuffix = suffix;
        mFileExtension = extension;

        mFileType = fileType;
        mPageNo = pageNo;
        mFolder = extension.length() == 0;

        mCachePath = cache;
        mTempPath = temp;

        mPdfPageInfo = pdfPageInfo;

        // The low 32 bits of the current time in milliseconds, so the value may be negative;
        // getKey combines it with title, suffix and page number.
        mKeyNo = (int)System.currentTimeMillis();
    }

    /**
     * フルパスの取得
     */
    public String getFullPath(){
        // Example: path "/d", prefix "p", title "A". With an empty suffix and extension "pdf" the
        // result is "/d/pA.pdf", and with both empty it is the folder "/d/pA". With suffix "_002",
        // folder "F" and extension "jpg" it is "/d/pF/A_002.jpg".
        String path;
        if (mFileSuffix.isEmpty()) {
            if (mFileExtension.isEmpty()) {
                path = mPath + mPathSeparator + mFilePrefix + mFileName;
            } else {
                path = mPath + mPathSeparator + mFilePrefix + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
            }
        } else {
            path = mPath + mPathSeparator + mFilePrefix + mFolderName + mPathSeparator + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
        }
        return path;
    }

    /**
     * フルパスの取得 (削除用)
     */
    public String getDeletePath(){
        // With bit 0x1000000 set, the target is always the in-folder form of the page file,
        // whatever the suffix. Otherwise the target is the temp JPEG that pdfToTempJpeg extracts.
        if ((mFileType & 0x1000000) != 0) {
            return mPath + mPathSeparator + mFilePrefix + mFolderName + mPathSeparator + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
        } else {
            return getPdfTempFileJpg();
        }
    }

    /**
     * フルパスの取得 (一時ファイル用)
     */
    public String getDataFilePath() {
        // A null folder name makes the overload build the path from the current title.
        return getDataFilePath(null);
    }

    /**
     * フルパスの取得 (一時ファイル用)
     * @param folderName フォルダ名 (指定時単独ページ専用)
     */
    public String getDataFilePath(String folderName) {
        String path;
        // The prefix is never used here. With an empty suffix the result is title plus extension,
        // for example "/d/A.pdf"; with a suffix it is the bare title "/d/A". A given folderName
        // replaces the title in the same two shapes.
        if (folderName == null) {
            if (mFileSuffix.isEmpty()) {
                path = mPath + mPathSeparator + mFileName + mFileSeparator + mFileExtension;
            } else {
                path = mPath + mPathSeparator + mFileName;
            }
        } else {
            if (mFileSuffix.isEmpty()) {
                path = mPath + mPathSeparator + folderName + mFileSeparator + mFileExtension;
            } else {
                path = mPath + mPathSeparator + folderName;
            }
        }
        return path;
    }

    /**
     * ワークフルパスの取得
     */
    public String getWorkPath(){
        // Same three shapes as getFullPath, with "___" inserted just before the title, so
        // renameTemporary moves the file aside within the same directory, for example
        // "/d/pF/___A_002.jpg".
        String path;
        if (mFileSuffix.isEmpty()) {
            if (mFileExtension.isEmpty()) {
                path = mPath + mPathSeparator + mFilePrefix + mWorkNamePrefix + mFileName;
            } else {
                path = mPath + mPathSeparator + mFilePrefix + mWorkNamePrefix + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
            }
        } else {
            path = mPath + mPathSeparator + mFilePrefix + mFolderName + mPathSeparator + mWorkNamePrefix + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
        }
        return path;
    }

    /**
     * キャッシュファイルの作成
     */
    private String getCacheFile(){
        // Base name shared by the cache files. Cache "/c", title "A" and mPageNo 1 give
        // "/c/A_002". It reads the current title and page index, so restoreNameJpeg captures it
        // before restoreNamePath changes them.
        return mCachePath.getPath() + mPathSeparator + mFileName + mKeySeparator + String.format(Locale.US,"%03d", mPageNo + 1);
    }

    /**
     * キャッシュファイルの取得(RAW)
     */
    public String getCacheRawPath(){
        return getCacheFile() + mExtensionRawData;
    }

    /**
     * キャッシュファイルの取得(IMG)
     */
    public String getCacheImgPath(){
        return getCacheFile() + mExtensionImgData;
    }

    /**
     * キャッシュファイルの取得(JPG)
     */
    public String getCacheJpgPath(){
        return getCacheFile() + mExtensionJpgData;
    }

    /**
     * キャッシュファイルの取得(PDF)
     */
    public String getCachePdfPath(){
        return getCacheFile() + mExtensionPdfData;
    }

    /**
     * PDFテンポラリーファイルの作成
     */
    private String getPdfTempFile(){
        // Temp directory "/t", title "A" and mPageNo 1 give "/t/___A_002".
        return mTempPath.getPath() + mPathSeparator + mWorkNamePrefix + mFileName + mKeySeparator + String.format(Locale.US,"%03d", mPageNo + 1);
    }

    /**
     * PDFテンポラリーファイルの作成(RAW)
     */
    public String getPdfTempFileRaw(){
        return getPdfTempFile() + ".raw";
    }

    /**
     * PDFテンポラリーファイルの取得(TIF)
     */
    public String getPdfTempFileTif(){
        return getPdfTempFile() + ".tif";
    }

    /**
     * PDFテンポラリーファイルの取得(JPG)
     */
    public String getPdfTempFileJpg(){
        return getPdfTempFile() + ".jpg";
    }

    /**
     * PDF編集ファイルの作成
     * @param pageNo 編集ページ番号
     */
    private String getPdfEditFile(int pageNo){
        // Unlike the other names, this uses pageNo as passed, without adding 1. restoreNamePdf
        // passes a one-based page, so page 2 gives "/t/__-A_002.jpg".
        return mTempPath.getPath() + mPathSeparator + mWEditNamePrefix + mFileName + mKeySeparator + String.format(Locale.US,"%03d", pageNo);
    }

    /**
     * PDF編集ファイルの取得(JPG)
     * @param pageNo 編集ページ番号
     */
    public String getPdfEditFileJpg(int pageNo){
        return getPdfEditFile(pageNo) + ".jpg";
    }

    /**
     * サムネイルファイルの作成(テンポラリー)
     */
    public String getTempThumbnailPath(){
        // The extension is part of the name, so "/t/A_002_pdf.td" keeps thumbnails of same-titled
        // pages with different extensions apart.
        return mTempPath.getPath() + mPathSeparator + mFileName + mKeySeparator +
                String.format(Locale.US,"%03d", mPageNo + 1) + mKeySeparator + mFileExtension + mExtensionThumbnailData;
    }

    /**
     * FolderList用の一意なキーを取得
     * タイトル名+キー番号+ページNo
     */
    public String getKey(){
        // Title "A", suffix "_002", key 123 and page index 1 give "A_002_123_1".
        return mFileName + mFileSuffix + mKeySeparator + mKeyNo + mKeySeparator + mPageNo;
    }

    /**
     * ファイルの実パスを取得
     */
    public String getKeyFilePath(){
        return getFullPath();
    }

    /**
     * フォルダの実パスを取得
     */
    public String getKeyFolder(){
        // Path of the folder entry itself; changeFolder renames exactly this path.
        return mPath + mPathSeparator + mFilePrefix + mFolderName;
    }

    /**
     * ディレクトリ名+ファイル名を取得
     * @return ディレクトリ名+ファイル名
     */
    public String getName() {
        // Same shapes as getFullPath, but relative to the data directory.
        String path;
        if (mFileSuffix.isEmpty()) {
            if (mFileExtension.isEmpty()) {
                path = mFilePrefix + mFileName;
            } else {
                path = mFilePrefix + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
            }
        } else {
            path = mFilePrefix + mFolderName + mPathSeparator + mFileName + mFileSuffix + mFileSeparator + mFileExtension;
        }
        return path;
    }

    public String getTitleName(){
        // For a page inside a folder, the displayed title is the folder entry name, not the page
        // title.
        String path;
        if (mFileSuffix.isEmpty()) {
            path = mFilePrefix + mFileName;
        } else {
            path = mFilePrefix + mFolderName;
        }
        return path;
    }

    public String getTitleExtension(){
        // Empty for pages inside a folder. Otherwise it is "." plus the extension, which is just
        // "." when the extension is empty.
        String path = "";
        if (mFileSuffix.isEmpty()) {
            path = mFileSeparator + mFileExtension;
        }
        return path;
    }

    /**
     * Hashmap用サムネイルパスの取得
     */
    public String getCacheImagePath(){
        // Carries no page number, so every page with the same title and extension maps to the same
        // path.
        return mCachePath.getPath() + mPathSeparator + mFileName + mKeySeparator + mFileExtension + mExtensionThumbnailData;
    }

    /**
     * Cacheディレクトパスの取得
     */
    public String getCachePath(){
        return mCachePath.getPath();
    }

    /**
     * 名前を変更する
     * @param title タイトル (フォルダ・ページ共)
     * @param edit フォルダ名の変更 (true=変更,false=変更しない)
     */
    public boolean changeTitle(String title, boolean edit){
        // When edit is true the folder name is replaced before oldPage is computed, so both paths
        // already use the new folder name and only the title part differs between them.
        if (edit){
            mFolderName = title;
        }

        String oldPage = getKeyFilePath();
        mFileName = title;
        String newPage = getKeyFilePath();
        File oldFile = new File(oldPage);
        File newFile = new File(newPage);
        // The fields keep their new values even when renameTo returns false.
        return oldFile.renameTo(newFile);
    }

    /**
     * フォルダの変更
     */
    public boolean changeFolder(String title){
        // Renames only the folder path; the title and page file names inside it are left
        // untouched.
        String oldPage = getKeyFolder();
        mFolderName = title;
        String newPage = getKeyFolder();
        File oldFile = new File(oldPage);
        File newFile = new File(newPage);
        return oldFile.renameTo(newFile);
    }

    /**
     * JPG データ開始位置
     */
    public int getSoi() {
        // Byte offset where the image data starts inside the PDF file; it is 0 without PDF info.
        // getImage treats a negative offset as no image.
        int ret;
        if (mPdfPageInfo != null) {
            ret = mPdfPageInfo.mDatamStart;
        } else {
            ret = 0;
        }
        return ret;
    }

    //-----------------------------------------------------
    // PDF変換
    //-----------------------------------------------------
    // PDF変換
    public String convertPdfFile(){
        // The page data is extracted first. With bit 0x4000000 set, the raw data goes through
        // rawToPdf and the PDF path is returned without a result check. Otherwise initPDF, addPDF
        // and endPDF must each return 0, or null is returned.
        String pdfFile = getCachePdfPath();
        String rawFile = splitPdfFile();

        String filepath = null;
        if ((mFileType & 0x4000000) != 0) {
            rawToPdf(rawFile, pdfFile);
            filepath = pdfFile;
        } else {
            libHaru haru = new libHaru();
            if (haru.initPDF() == 0 &&
                haru.addPDF(rawFile)== 0 &&
                haru.endPDF(pdfFile)== 0) {
                filepath = pdfFile;
            }
        }
        return filepath;
    }

    // PDF変換
    public boolean savePdfFile(ArrayList<String> source, String saveFile){
        // With bit 0x4000000 set, every JPEG is merged into a TIFF named after the first file's
        // parent directory (for example "/t/x/a.jpg" gives "/t/x.tiff") and then turned into the
        // PDF. That branch returns true without inspecting the library results, even for an empty
        // list.
        boolean bReturn = false;
        if ((mFileType & 0x4000000) != 0) {
            if (source.size() > 0) {
                LibSTiff libSTiff = new LibSTiff();
                String pathSrcJPEG[] = new String[source.size()];       // 入力画像(JPEG)ファイルの配列
                for (int ii = 0; ii < source.size(); ii++) {
                    pathSrcJPEG[ii] = source.get(ii);
                }
                File file = new File(pathSrcJPEG[0]);
                // The first element of source decides where the intermediate TIFF file is placed.
                String tiffFile = file.getParent() + ".tiff";
                libSTiff.jpeg2tiff(pathSrcJPEG, tiffFile, 0);

                libSTiff.tiff2pdf(tiffFile, saveFile);
            }
            bReturn = true;
        } else {
            libHaru haru = new libHaru();
            if (haru.createPDF(source, saveFile, true) == 0) {
                bReturn = true;
            } else {
                bReturn = false;
            }
        }
        return bReturn;
    }

    /**
     * PDFファイルから画像データの切り出し
     * G4の場合は、RAWデータファイル
     * JPGの場合は、JPGデータファイル
     * @return ファイル名(null=失敗)
     */
    public String splitPdfFile(){
        // An existing extract in the cache is reused instead of splitting the PDF again. Null
        // comes back only when there is no PDF page info; otherwise the cache path is returned
        // whether or not the split produced a file.
        String fileName = null;
        if (mPdfPageInfo != null) {
            if ((mFileType & 0x4000000) != 0) {
                fileName = getCacheRawPath();
            } else {
                fileName = getCacheJpgPath();
            }

            File file = new File(fileName);
            if (!file.exists()) {
                String path = getFullPath();
                ScanPdfInfo scanPdfInfo = new ScanPdfInfo();
                scanPdfInfo.splitPdfFile(path, fileName, mPdfPageInfo);
            }
        }
        return fileName;
    }

    /**
     * PDFからJPEGデータを切り出す
     * G4の場合は、JPEGに変換
     * @return ファイル名(null=失敗)
     */
    public String pdfToTempJpeg(){
        // Unlike splitPdfFile, this always extracts again into the temp directory, deleting any
        // earlier output first.
        String fileName = null;
        if (mPdfPageInfo != null) {
            if ((mFileType & 0x4000000) != 0) {
                fileName = getPdfTempFileRaw();
            } else {
                fileName = getPdfTempFileJpg();
            }
            deleteFile(fileName);

            String path = getFullPath();
            ScanPdfInfo scanPdfInfo = new ScanPdfInfo();
            scanPdfInfo.splitPdfFile(path, fileName, mPdfPageInfo);

            // The raw branch converts raw data to TIFF and then to JPEG, deletes both
            // intermediates, and returns the temp JPEG path.
            if ((mFileType & 0x4000000) != 0) {
                String rawFile = fileName;
                String tiffFile = getPdfTempFileTif();
                String jpegFile = getPdfTempFileJpg();
                deleteFile(tiffFile);
                deleteFile(jpegFile);

                scanPdfInfo.rawToJpeg(rawFile, tiffFile, jpegFile, mPdfPageInfo.mWidth, mPdfPageInfo.mHeight, mPdfPageInfo.mSize);
                deleteFile(rawFile);
                deleteFile(tiffFile);
                fileName = jpegFile;
            }
        }
        return fileName;
    }

    /**
     * Missing files are skipped, and a failed delete is ignored.
     */
    private void deleteFile(String fileName){
        File file = new File(fileName);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * RAWファイルからTIFFファイルに変換
     */
    private void rawToTiff(String rawFile, String imgFile){
        // The raw input is removed afterwards, so a later splitPdfFile extracts it again; the JPEG
        // cache written by loadG4Image is what persists.
        LibSTiff lib = new LibSTiff();
        lib.raw2tiff(rawFile, mPdfPageInfo.mWidth, mPdfPageInfo.mHeight, mPdfPageInfo.mSize, imgFile);
        File delFile = new File(rawFile);
        delFile.delete();
    }

    /**
     * RAWファイルからPDFファイルに変換
     */
    private void rawToPdf(String rawFile, String pdfFile){
        LibSTiff lib = new LibSTiff();
        // The intermediate TIFF goes to the cache image path. Both the raw and TIFF files are
        // deleted, leaving only the PDF.
        String imgFile = getCacheImgPath();
        lib.raw2tiff(rawFile, mPdfPageInfo.mWidth, mPdfPageInfo.mHeight, mPdfPageInfo.mSize, imgFile);
        lib.tiff2pdf(imgFile, pdfFile);
        File delFile = new File(rawFile);
        delFile.delete();
        delFile = new File(imgFile);
        delFile.delete();
    }

    /**
     * TIFFからJPGファイルに変換
     */
    private void tiffToJpeg(String imgFile, String jpgFile){
        LibSTiff lib = new LibSTiff();
        // The TIFF input is deleted after conversion.
        lib.tiff2jpeg(imgFile, jpgFile, 0, 1);
        File delFile = new File(imgFile);
        delFile.delete();
    }

    /**
     * PDF編集ファイルの削除
     */
    public void deleteEditFile(int pageNo){
        // pageNo is one-based, matching what restoreNamePdf used to create the file.
        String fileName = getPdfEditFileJpg(pageNo);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * ファイル削除
     */
    public void deleteFile(){
        // Deletes whichever file getDeletePath selects from the file type flags.
        String path = getDeletePath();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * サムネイルデータの削除
     */
    public void deleteThumbnail(){
        String path = getTempThumbnailPath();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    //-----------------------------------------------------
    // Bitmap取得
    //-----------------------------------------------------
    /**
     * サムネイル取得
     * サムネイルがない場合は、作成する
     */
    public Bitmap getThumbnail(int width, int height) {
        // An existing thumbnail is returned as stored, so width and height only matter when the
        // thumbnail is first created. A failed decode is not written to the cache.
        Bitmap bitmap;
        String fileName = getTempThumbnailPath();
        File file = new File(fileName);
        if (file.exists()) {
            bitmap = ImageReadFileCache(fileName);
        } else {
            bitmap = getImage(width, height);
            if (bitmap != null) {
                ImageWriteFileCache(fileName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * JPG画像の取得
     */
    public Bitmap getImage(int width, int height) {
        // A negative start offset yields null without opening the file.
        String fileName = getFullPath();
        Bitmap bitmap;
        if ((mFileType & 0x4000000) != 0) {
            bitmap = loadG4Image(width, height);
        } else {
            int soi = getSoi();
            if (soi > -1) {
                bitmap = loadJpegImage(fileName, soi, width, height);
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * G4画像の取得
     */
    private Bitmap loadG4Image(int width, int height) {
        // キャッシュから取得
        String cacheFile = getCacheJpgPath();
        // The cached JPEG is built only once: extract the raw data, convert it to TIFF, then to
        // JPEG. If extraction gives no path, the missing file makes loadJpegImage return null.
        File file = new File(cacheFile);
        if (!file.exists()) {
            // 1. データ切り出し
            String path = splitPdfFile();
            if (path != null) {
                // 2. ライブラリでjpegに変換
                String imgFile = getCacheImgPath();
                rawToTiff(path, imgFile);
                tiffToJpeg(imgFile, cacheFile);
            }
        }

        // 3. BITMAP作成
        Bitmap bitmap = loadJpegImage(cacheFile, 0, width, height);

        return bitmap;
    }

    /**
     * JPEG画像の取得
     */
    private Bitmap loadJpegImage(String fileName, int soi, int width, int height) {
        // Decoding runs in two passes over separate streams. The first reads only the dimensions,
        // and the second decodes with the computed sample size.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options reqOptions = new BitmapFactory.Options();
            FileInputStream inputStream1 = new FileInputStream(fileName);
            // Skips to the image start, for example to the JPEG data embedded in a PDF.
            inputStream1.skip(soi);
            reqOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream1, null, reqOptions);
            inputStream1.close();
            reqOptions.inSampleSize = 1;
            // The sample size comes from the shorter side. A 4000x3000 image with a 400x400
            // request gives round(3000/400) = round(7.5) = 8.
            if (reqOptions.outHeight > height || reqOptions.outWidth > width) {
                if (reqOptions.outWidth > reqOptions.outHeight) {
                    reqOptions.inSampleSize = Math.round((float) reqOptions.outHeight / (float) height);
                } else {
                    reqOptions.inSampleSize = Math.round((float) reqOptions.outWidth / (float) width);
                }
            }
            // The sample size never drops below 2, so even small images decode at half size or
            // less.
            if (reqOptions.inSampleSize < 2) {
                reqOptions.inSampleSize = 2;
            }

            FileInputStream inputStream2 = new FileInputStream(fileName);
            inputStream2.skip(soi);
            reqOptions.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, lowering memory use for the decoded bitmap.
            reqOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(inputStream2, null, reqOptions);
            inputStream2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * インメモリ画像をファイルに保存
     */
    private void ImageWriteFileCache(String fileName, Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Thumbnails are stored as JPEG at quality 70.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] data = baos.toByteArray();
        try {
            baos.close();
            DataWriteFileCache(fileName, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ファイルからインメモリ画像を取得
     */
    private Bitmap ImageReadFileCache(String fileName) {
        // A null buffer, from a read failure, gives a null bitmap.
        byte[] data = DataReadFileCache(fileName);
        Bitmap bitmap;
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * インメモリ画像ファイルをファイルに保存
     */
    private void DataWriteFileCache(String fileName, byte[] data) {
        File file = new File(fileName);
        // try-with-resources closes the stream even when the write fails.
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画像ファイルをインメモリ画像に取得
     */
    private byte[] DataReadFileCache(String fileName) {
        byte[] data = null;
        try {
            InputStream is = new FileInputStream(fileName);
            try {
                // The buffer is sized from available() and filled by a single read call.
                int size = is.available();
                data = new byte[size];
                is.read(data);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return data;
    }

    //-----------------------------------------------------
    // ファイル名変更
    //-----------------------------------------------------
    /**
     * テンポラリーにファイル名を変更する
     */
    public void renameTemporary() {
        // Moves the page file to its "___" work name in the same directory; restoreName later
        // moves it back or renumbers it.
        String oldFile = getFullPath();
        String newFile = getWorkPath();
        rename(oldFile, newFile);
    }

    /**
     * パスの取得 (ファイル名の変更)
     */
    public String restoreNamePath(int pageNo) {
        // pageNo is one-based. For in-folder pages the suffix is rewritten, so pageNo 3 gives
        // "_003" and mPageNo 2. Pages without a suffix keep their name and only change index.
        if (!mFileSuffix.isEmpty()) {
            mFileSuffix = String.format(Locale.US, "_%03d", pageNo);
        }
        mPageNo = pageNo - 1;
        return getFullPath();
    }

    /**
     * テンポラリーのファイル名を元に戻す
     */
    public void restoreName(int pageNo, boolean isEdit) {
        // isEdit selects the renamed page file in the data directory; otherwise the temp PDF
        // extract is used.
        if (isEdit) {
            restoreNameJpeg(pageNo);
        } else {
            restoreNamePdf(pageNo);
        }
    }

    /**
     * テンポラリーのファイル名を元に戻す
     */
    public void restoreNamePdf(int pageNo) {
        // Any existing edit file for the target page is removed first, so the rename has a free
        // target.
        String oldFile = getPdfTempFileJpg();
        String newFile = getPdfEditFileJpg(pageNo);
        // fileが存在する場合のみファイル名変更動作
        new File(newFile).delete();
        rename(oldFile, newFile);
        // When the page moved to a new index, any leftover under the old temp name is removed.
        if (mPageNo != pageNo -1) {
            new File(oldFile).delete();
        }
    }

    /**
     * テンポラリーのファイル名を元に戻す
     */
    public void restoreNameJpeg(int pageNo) {
        // ファイル名を変更
        String oldFile = getWorkPath();
        // At an unchanged index the work file just goes back to its full path. Otherwise the old
        // cache base is captured before restoreNamePath renumbers the page, and every cache file
        // of the old index is deleted so it is regenerated under the new one.
        if (mPageNo == pageNo -1) {
            // プレビュー無変更の場合
            String newFile = getFullPath();
            rename(oldFile, newFile);
        } else {
            String oldCache = getCacheFile();
            String newFile = restoreNamePath(pageNo);
            rename(oldFile, newFile);

            // キャッシュも変更
            new File(oldCache + mExtensionRawData).delete();
            new File(oldCache + mExtensionImgData).delete();
            new File(oldCache + mExtensionJpgData).delete();
            new File(oldCache + mExtensionPdfData).delete();
        }
    }

    /**
     * ファイル名の変更
     */
    public void rename(String oldPath, String newPath){
        // Missing sources are skipped, and the renameTo result is ignored.
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        // ファイル変更
        if (oldFile.exists()) {
            oldFile.renameTo(newFile);
        }
    }

    //-----------------------------------------------------
    // PARCELABLE インターフェース
    //-----------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor exactly; mFolder is written
        // as 1 or 0.
        dest.writeString(mPath);
        dest.writeString(mFilePrefix);
        dest.writeString(mFolderName);
        dest.writeString(mFileName);
        dest.writeString(mFileSuffix);
        dest.writeString(mFileExtension);
        dest.writeInt(mFileType);
        dest.writeInt(mPageNo);
        if (mFolder) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeParcelable(mPdfPageInfo, flags);
        dest.writeSerializable(mCachePath);
        dest.writeSerializable(mTempPath);
        dest.writeInt(mKeyNo);
    }

    private ScanPageInfo(Parcel source) {
        mPath = source.readString();
        mFilePrefix = source.readString();
        mFolderName = source.readString();
        mFileName = source.readString();
        mFileSuffix = source.readString();
        mFileExtension = source.readString();
        mFileType = source.readInt();
        mPageNo = source.readInt();
        mFolder = source.readInt() != 0;
        // The PdfPageInfo class loader is needed to recreate the nested Parcelable.
        mPdfPageInfo = source.readParcelable(PdfPageInfo.class.getClassLoader());
        mCachePath = (File) source.readSerializable();
        mTempPath = (File) source.readSerializable();
        // Restoring mKeyNo keeps getKey stable across parcelling.
        mKeyNo = source.readInt();
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ScanPageInfo> CREATOR = new Creator<ScanPageInfo>() {

        @Override
        public ScanPageInfo createFromParcel(Parcel source) {
            return new ScanPageInfo(source);
        }

        @Override
        public ScanPageInfo[] newArray(int size) {
            return new ScanPageInfo[size];
        }
    };

    //---------------------------------------------------------------------
    // getter setter
    //---------------------------------------------------------------------
    public void setTitle(String title){
        // Changes only the field; no file is renamed, unlike changeTitle.
        mFileName = title;
    }

    public String getTitle(){
        return mFileName;
    }

    public File getCacheDir(){
        return mCachePath;
    }

    public File getTempDir(){
        return mTempPath;
    }

    public String getDataDir(){
        return mPath;
    }

    /**
     * Zero-based index, one less than the page number used in file names.
     */
    public int getPageNo() {
        return mPageNo;
    }

}
