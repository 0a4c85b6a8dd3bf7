/*
 * Models one stored document scan: a single jpeg file, a folder of numbered jpeg pages, or a pdf.
 * It holds that scan as a list of per-page ScanPageInfo entries plus a bit mask that joins a
 * format flag with a single or multi page flag. The constructor looks at the path, and initFile
 * fills the page list and the mask. Most accessors then delegate to the first page entry, so they
 * need at least one page. The class also writes the cover thumbnail to a cache file on first use
 * and reads it back later, renames and deletes the data, notifies the media scanner, and
 * round-trips through a Parcel, where writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

//デバイスに格納済みのドキュメントスキャンデータの情報
public class ScanDataInfo implements Parcelable {

    /**
     * Format flags sit in the top byte and page-count flags in the next byte, and the two are ORed
     * together. For example, a two-page jpeg folder is 0x01000000 | 0x00020000 = 0x01020000.
     */
    public static final int SCAN_TYPE_JPEG = 0x01000000;    // jpegスキャン
    public static final int SCAN_TYPE_PDF = 0x02000000;     // pdfスキャン
    public static final int SCAN_TYPE_G4 = 0x04000000;      // g4スキャン
    public static final int SCAN_TYPE_COUNT_SINGLE  = 0x00010000; //1枚データ
    public static final int SCAN_TYPE_COUNT_MULTIE  = 0x00020000; //複数枚データ
    /**
     * Every bit is set here, so while the type is unknown each is* test below returns true;
     * callers should check isValidity first.
     */
    public static final int SCAN_TYPE_UNKNOWN = 0xFFFFFFFF;

    /**
     * Set from the constructor's pageNo argument, returned unchanged by getKey, and carried
     * through the Parcel.
     */
    final private int mKeyNo;
    private ArrayList<ScanPageInfo> mScanFileList;  //スキャンファイル名（mPageNo不要　index番号がこのmPageNoと同じ）
    private ScanPdfInfo mScanPdfInfo;
    /**
     * Starts at -1 from init; getImage substitutes it when asked for page -1, and while it is
     * still -1 that request returns null.
     */
    private int mUsePageNo;    //選択中の表示ファイルPageNo
    private int mScanSaveType;  //スキャンデータの状態 (タイプとページ数状態)
    private boolean mScanDataValidity;
    /**
     * A directory is read as a jpeg folder whose page count is found by probing. A file is split
     * at its last dot and treated as one page. A file with no dot, or a path that does not exist,
     * leaves the list empty and the type unknown. For example, "/scan/doc.pdf" gives dir "/scan",
     * name "doc" and extension "pdf".
     */
    public ScanDataInfo(String fullPath, final File cacheDir, final File tempDir, int pageNo )  {
        super();
        // Must run before initFile, which adds pages to the list that init creates.
        init();
        mKeyNo = pageNo;
        File targetFile = new File(fullPath);
        String  dir = targetFile.getParent();
        String title = targetFile.getName();
        if( targetFile.isDirectory() ){
            // For a folder, dir is its parent and title is the folder name, so pages are looked
            // for at parent/title/title_001.jpg and onward.
            initFile(dir, title, "jpg", -1, cacheDir, tempDir);
        }else if( targetFile.isFile() ){
            int index = title.lastIndexOf( '.' );
            if( index >= 0 ){
                String name = title.substring(0, index);
                String extension =title.substring( index +1 );
                initFile(dir, name, extension, 1, cacheDir, tempDir);
            }
        }
    }

    public boolean isJpeg(){
        return ( (mScanSaveType & SCAN_TYPE_JPEG) != 0);
    }

    public boolean isPdf(){
        return ( (mScanSaveType & SCAN_TYPE_PDF) != 0);
    }

    public boolean isG4(){
        return ( (mScanSaveType & SCAN_TYPE_G4) != 0);
    }

    public boolean isMultie(){
        return ( (mScanSaveType & SCAN_TYPE_COUNT_MULTIE) != 0);
    }

    public boolean isSingle(){
        return ( (mScanSaveType & SCAN_TYPE_COUNT_SINGLE) != 0);
    }

    //jpegまとめ（フォルダ内の複数jpeg）かどうか
    public boolean isJpegFolder(){
        // Both bits must be set, which matches isJpeg() && isMultie().
        return ( (mScanSaveType & (SCAN_TYPE_JPEG | SCAN_TYPE_COUNT_MULTIE)) == (SCAN_TYPE_JPEG | SCAN_TYPE_COUNT_MULTIE) );
    }

    /**
     * ppageCount selects the jpeg case: 1 means one file, 0 or less means probe the folder, and
     * above 1 trusts the given count without checking that files exist. Extensions other than jpg
     * or pdf add no pages.
     */
    private void initFile( String dir, String title, String extension, final int ppageCount, final File cacheDir, final File tempDir){
        mScanSaveType = SCAN_TYPE_UNKNOWN;
        mScanDataValidity = false;
        if( extension.equalsIgnoreCase("jpg") ) {
            //1ページの場合
            if (ppageCount == 1) {
                mScanSaveType = SCAN_TYPE_JPEG | SCAN_TYPE_COUNT_SINGLE;
                mScanFileList.add(new ScanPageInfo(dir, "", title, "", extension, mScanSaveType, 0, cacheDir, tempDir, null));
            }else
            if (ppageCount <= 0) {//ページ数不明（フォルダ内の連番ファイルを数える）
                int count = 0;
                String keyPath = dir + File.separator + title;
                File[] files = new File(keyPath).listFiles();
                // requireNonNull throws NullPointerException if the folder cannot be listed. The
                // number of folder entries bounds the probe, and the first missing number stops
                // it. For example, doc_001, doc_002 and doc_004 give 3 entries; 003 is missing, so
                // count is 2 and doc_004 is ignored.
                for (int i = 0; i < Objects.requireNonNull(files).length; i++) {
                    // Locale.US keeps the digits ASCII, and %03d pads to three places, so page 1
                    // becomes "_001" while page 1000 becomes "_1000".
                    File file = new File(String.format(Locale.US, "%s_%03d.%s", keyPath + File.separator + title, i + 1, extension));
                    if (file.exists()) {
                        count++;
                    } else {
                        break;
                    }
                }
                // If no numbered file is found, the type stays unknown and the list stays empty.
                if (count > 0) {
                    mScanSaveType = SCAN_TYPE_JPEG | SCAN_TYPE_COUNT_MULTIE;
                    for (int i = 0; i < count; i++) {
                        String file = String.format(Locale.US, "_%03d", i + 1);
                        mScanFileList.add(new ScanPageInfo(dir, "", title, file, extension, mScanSaveType, i, cacheDir, tempDir, null));
                    }
                }
            }else{
                mScanSaveType = SCAN_TYPE_JPEG | SCAN_TYPE_COUNT_MULTIE;
                for( int i = 0; i < ppageCount; i++ ){
                    String file = String.format(Locale.US, "_%03d", i +1);
                    mScanFileList.add( new ScanPageInfo( dir, "", title, file, extension, mScanSaveType, i, cacheDir, tempDir, null) );

                }
            }
        }else if( extension.equalsIgnoreCase("pdf") ) {
            String dataPath   = dir + File.separator + title + "." + extension;
            // The assignment happens inside the test, so mScanPdfInfo stays set even when the pdf
            // is judged invalid.
            if( (mScanPdfInfo = new ScanPdfInfo(dataPath)).isValidity() ) {
                int count = mScanPdfInfo.getCount();
                if( count >0 ){
                    PdfPageInfo info = mScanPdfInfo.getPageInfo(0);
                    if( info != null ) {
                        // Only the first page's bits per component decides the type for the whole
                        // document: 1 bit means G4, anything else means pdf.
                        if (info.mBitsPerComponent==1) {
                            mScanSaveType = SCAN_TYPE_G4;
                        } else {
                            mScanSaveType = SCAN_TYPE_PDF;
                        }
                        // For example, a 5-page G4 file gives 0x04000000 | 0x00020000 =
                        // 0x04020000.
                        mScanSaveType |= ((count==1) ?
                                SCAN_TYPE_COUNT_SINGLE:SCAN_TYPE_COUNT_MULTIE);
                        mScanFileList.add(new ScanPageInfo(dir, "", title, "", extension, mScanSaveType, 0, cacheDir, tempDir, info));
                        // Only page 0's info is null-checked; later pages are added with whatever
                        // getPageInfo returns.
                        for (int i = 1; i < count; i++) {
                            info = mScanPdfInfo.getPageInfo(i);
                            mScanFileList.add(new ScanPageInfo(dir, "", title, "", extension, mScanSaveType, i, cacheDir, tempDir, info));
                        }
                    }else{
                        // When page 0 has no info, no page is added, so the data ends up invalid.
                        mScanSaveType = SCAN_TYPE_UNKNOWN;
                    }
                }
            }
        }
        if( mScanFileList.size() > 0 ) {
            mScanDataValidity = true;
        }
    }

    /**
     * Once the count drops below 1 the flag is cleared, and no later call restores it.
     */
    public boolean isValidity(){
        if( getCount() < 1 ){
            mScanDataValidity = false;
        }
        return mScanDataValidity;
    }

    public long getTimeStamp(){
        File file = new File(getKeyFilePath());
        return  file.lastModified();   //最終更新日を調べる
    }

    //ファイルフルパス
    public String getKeyFilePath() {
        // This getter and the ones after it, except getTitle, throw IndexOutOfBoundsException when
        // the list is empty.
        return mScanFileList.get(0).getKeyFilePath();
    }

    public String getKeyFolder(){
        return mScanFileList.get(0).getKeyFolder();
    }

    //ファイルフルパス階層のみ
    public String getDataDir(){
        return mScanFileList.get(0).getDataDir();
    }

    public String getDataFilePath(){
        return mScanFileList.get(0).getDataFilePath();
    }

    public String getDataFilePath( String extension ){
        return mScanFileList.get(0).getDataFilePath( extension );
    }

    public String getTitle(){
        try {
            return mScanFileList.get(0).getTitle();
        }catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public String getTitleName(){
        return mScanFileList.get(0).getTitleName();
    }

    public String getTitleExtension(){
        return mScanFileList.get(0).getTitleExtension();
    }

    /**
     * For a jpeg folder, the folder is renamed first and then each page file. The loop stops
     * at the first failure, so earlier pages keep the new name. Any other case renames only the
     * first page's file.
     */
    public boolean changeTitle(  String title){
        // A jpeg folder holding a single page also takes the folder branch.
        if( isJpegFolder() ){
                if( mScanFileList.get(0).changeFolder(title) ){
                    for( int i = 0; i < mScanFileList.size(); i++ ) {
                        // Each page file is renamed after the folder itself has been renamed.
                        if( !mScanFileList.get(i).changeTitle(title, true) ){
                            return false;
                        }
                    }
                    return true;
                }
        }else{
            // For a pdf, every page entry shares one file, so renaming the first entry renames the
            // whole document.
            if( mScanFileList.get(0).changeTitle(title, false) ){
                //１ページ目のみファイル名称変更するので、以降のタイトルを変えておく。
                for( int i = 1; i < mScanFileList.size(); i++ ) {
                    mScanFileList.get(i).setTitle(title);
                }
                return true;
            }
        }
        // Reached when the folder rename or the first-page rename fails.
        return false;
    }

    public String getMimeType(){
        String mimeType = "";
        // Jpeg is tested first. The result is empty only when none of the three format bits is
        // set.
        if( isJpeg() ) {
            mimeType = "image/jpeg";
        }else if( isPdf()|| isG4() ){
            mimeType = "application/pdf";
        }
        return mimeType;
    }

    //-------------------------------------------------------------------------------
    //目的：キャッシュファイルとスキャンデータ（ファイルまたはフォルダ）を削除
    //戻値：boolean true:削除成功  false:削除失敗
    //-------------------------------------------------------------------------------
    public boolean deleteFile(){
        // The cover thumbnail cache is written only for page 0, through getCoverThumbnail, so only
        // page 0 deletes it. Every page also drops its temp thumbnail and cached jpg. These delete
        // results are ignored, so the return value reflects only removal of the scan data itself.
        if( mScanFileList != null && mScanFileList.size() > 0 ) {
            for (int i=0; i<mScanFileList.size(); i++) {
                ScanPageInfo page = mScanFileList.get(i);
                if( i == 0 ) {
                    File file = new File(page.getCacheImagePath());
                    if( file.exists() ){
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                File file = new File( page.getTempThumbnailPath() );
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                file = new File( page.getCacheJpgPath() );
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }

        String fullPath;
        // Uses the same jpeg folder test as changeTitle: a jpeg folder deletes its whole folder,
        // anything else deletes the single file.
        if(  isJpegFolder() ){
            fullPath = getKeyFolder();
        }else{
            fullPath = getKeyFilePath();
        }
        // A jpeg folder is removed with all its contents, through the recursive overload.
        return deleteFile( new File(fullPath));
    }

    /**
     * Children are deleted first because File.delete removes only empty directories. The first
     * child that fails stops the walk and returns false, leaving the remaining entries in place.
     */
    public boolean deleteFile(File file) {
        if (file.isDirectory()) {
            for (String fname : file.list()) {
                if (!deleteFile(new File(file, fname))) return false;
            }
        }
        return file.delete();
    }

    public ScanPageInfo[] getScanFileList(){
        // Returns null, not an empty array, when there are no pages. The array is new, but its
        // elements are the same ScanPageInfo objects held here.
        ScanPageInfo[] list = null;
        if(mScanFileList != null && mScanFileList.size() > 0 ){
            list = new ScanPageInfo[mScanFileList.size()];
            for( int i = 0; i < mScanFileList.size(); i++ ) {
                list[i]=mScanFileList.get(i);
            }
        }
        return list;
    }

    public int getCount(){
        return (mScanFileList != null ? mScanFileList.size() : 0);
    }

    public File getCacheDir(){
        return mScanFileList.get(0).getCacheDir();
    }  //キャッシュ保存フォルダ

    public File getTempDir(){
        return mScanFileList.get(0).getTempDir();
    }  //一時保存フォルダ

    public Bitmap getCoverThumbnail() {
        // Page 0's thumbnail at 256x256, taken from the cache file when it exists.
        return getImageCache(0);
    }

    public void resetCoverThumbnail(){

        ScanPageInfo scanPage = mScanFileList.get(0);
        // Deleting the cache file makes the next getCoverThumbnail rebuild it from the page image.
        File file = new File( scanPage.getCacheImagePath() );
        if( file.exists() ){
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
    }

    public Bitmap getPreview(int pageNo, int imageWidth, int imageHeight){
        // A width or height of 0 falls back to 1024. A pageNo of -1 selects mUsePageNo.
        imageWidth = (imageWidth == 0) ?  PREVIEW_DEFAULT_W : imageWidth;
        imageHeight = (imageHeight == 0) ?  PREVIEW_DEFAULT_H : imageHeight;
        return getImage( pageNo, imageWidth, imageHeight);
    }

    //-------------------------------------------------------------------------------
    //目的：キャッシュフォルダ内の、指定名で始まるファイルを削除
    //引数：nonExtension 拡張子なしのファイル名
    //-------------------------------------------------------------------------------
    public void resetFileCache(final String nonExtension) {
        ScanPageInfo scanPage = mScanFileList.get(0);
        // Only page 0's cache folder is searched. listFiles returns null when that folder is
        // missing, which the null check below handles.
        File cacheDir = new File( scanPage.getCachePath() );
        File[] cacheFile = cacheDir.listFiles(new CacheFileFilter(nonExtension));
        if( cacheFile != null ) {
            for (File file : cacheFile) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    //ファイル名の先頭が指定タイトルと一致するファイルを選ぶfilter
    private  static class CacheFileFilter implements FileFilter {
        final private String _title;
        CacheFileFilter( final String title ){
           _title = title;
        }
        /**
         * Matches case-insensitively on the leading characters only. For example, title "doc"
         * accepts "doc.jpg" and "DOC_001.png", but also "document.jpg".
         */
        public boolean accept(File pathname) {
            boolean answer = false;
            if( pathname.isFile() ){
                String name = pathname.getName();
                if(  name.length() >= _title.length() ) {
                    String nonExtension = name.substring(0, _title.length());
                    if (nonExtension.equalsIgnoreCase(_title)) {
                        answer = true;
                    }
                }
            }
            return answer;
        }
    }


    private static final int PREVIEW_DEFAULT_W = 1024;
    private static final int PREVIEW_DEFAULT_H = 1024;
    private static final int THUMBNAIL_DEFAULT_W = 256;  //サムネイルサイズ
    private static final int THUMBNAIL_DEFAULT_H = 256;  //サムネイルサイズ

    //-------------------------------------------------------------------------------
    //目的：指定ページのイメージを返す
    //引数：pageNo  ページ番号（-1の場合は選択中のページ）
    //    width,height 表示イメージの幅、高さ
    //戻値：BitMap 取得結果（ページなしの場合null）
    //-------------------------------------------------------------------------------
    private Bitmap getImage( int pageNo, int imageWidth, int imageHeight) {
        if( pageNo == -1 ){
            pageNo = mUsePageNo;
        }
        Bitmap bitmap = null;
        // Any other negative number gives null; a number past the last page throws
        // IndexOutOfBoundsException.
        if(  pageNo > -1 ){
            bitmap = mScanFileList.get(pageNo).getImage(imageWidth, imageHeight);
        }
        return bitmap;
    }

    private void init() {
        mScanSaveType = SCAN_TYPE_UNKNOWN;
        mScanFileList = new ArrayList<ScanPageInfo>();
        // Starts true; initFile sets it again from whether any page was added.
        mScanDataValidity = true;
        mUsePageNo = -1;
    }

    //--------------------------------------------------------------------------------------
    //目的：指定ページのサムネイルを返す（キャッシュファイルがあればそこから読み込む）
    //引数：pageNo  ページ番号（負の場合は0）
    //戻値：BitMap 取得結果が設定
    //--------------------------------------------------------------------------------------
    private Bitmap getImageCache(int pageNo) {
        Bitmap bitmap = null;
        // A negative page number is clamped to page 0.
        pageNo = Math.max(pageNo, 0);
        ScanPageInfo   scanPage = mScanFileList.get(pageNo);
        File cacheFile = new File( scanPage.getCacheImagePath() );
        // Whether the cache file exists decides the path. The first call returns the freshly
        // rendered bitmap, while later calls return the copy decoded from the saved jpeg at
        // quality 65. A null page image writes nothing and returns null.
        if( !cacheFile.exists() ){  //無いときのみ書き込みしてファイル生成
            bitmap = scanPage.getImage(THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
            if( bitmap != null ){
                ImageWriteFileCache( cacheFile.getPath(), bitmap );
            }
        }else{
            bitmap = ImageReadFileCache( cacheFile.getPath() );
       }
        return bitmap;
    }

    private void ImageWriteFileCache(String path , Bitmap data){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Compresses into memory first, so the file is written in a single call.
        data.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
        byte[] imageData = baos.toByteArray();
        try {
            baos.close();
            DataWriteFileCache( path, imageData );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap ImageReadFileCache( String path){
        byte[] data = DataReadFileCache(path);
        Bitmap b = null;
        if( data != null ){
            // decodeByteArray returns null when the bytes do not form an image.
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return b;
    }

    private void DataWriteFileCache(String path , byte[] data){
        File file = new File(path);
        // The stream closes through try-with-resources. Write errors are only printed, so the
        // caller cannot tell a cache write failed.
        try (OutputStream out = new FileOutputStream(file)) {
            // バイナリデータをファイルに書込み
            out.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] DataReadFileCache( String path){
        byte[] ret = null;
        try {
            InputStream in = new FileInputStream(path);
            try {
                // The buffer is sized by available() and filled with one read call.
                int fileSize = in.available();
                ret = new byte[fileSize];
                in.read(ret);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened.
        return ret;
    }

    //-------------------------------------------------------------------------------
    //目的：MediaScanner更新
    //引数：context MediaScannerConnectionに渡すcontext
    //    :path 対象ファイルのパス（jpegまとめの場合はフォルダのパス）
    //戻値：なし
    //-------------------------------------------------------------------------------
    public void upadteMediaScan( final Context context, final String path) {

        // Nothing is scanned when there are no pages.
        if(mScanFileList.size() > 0 ) {

            String[] scanPath;
            String[] scanType;
            String extension;
            int index;
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            //jpegまとめの場合はフォルダ内の全ファイルを対象とする
            if (isJpeg() && isMultie()) {
                // Here path is treated as the folder, and every entry in it is submitted with a
                // MIME type guessed from its extension. An entry without a dot keeps a null type.
                File[] files = new File(path).listFiles();
                if (files != null ) {
                    scanPath = new String[files.length];
                    scanType = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        scanPath[i] = files[i].getPath();
                        index = scanPath[i].lastIndexOf(".");
                        if (index > 0) {
                            extension = scanPath[i].substring(index + 1);
                            scanType[i] = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
                        }
                    }
                }else{
                    // If the folder cannot be listed, scanFile is skipped.
                    scanType = null;
                    scanPath = null;
                }
            }else{
                scanType = new String[1];
                scanPath = new String[] {path};
                index = scanPath[0].lastIndexOf(".");
                if (index > 0) {
                    extension = scanPath[0].substring(index + 1);
                    scanType[0] = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
                }
            }
            if( scanPath != null ) {
                // No completion callback is given, so the scan runs without reporting back.
                MediaScannerConnection.scanFile(context, scanPath, scanType, null);
            }
        }
    }

    //-------------------------------------------------------------------------------
    //Parcelable操作
    //-------------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: page count, the pages, mUsePageNo, mKeyNo, the type mask, validity as 1 or
        // 0, then the pdf info, which may be null. The Parcel constructor reads the same order.
        dest.writeInt(mScanFileList.size());
        for( int i = 0; i < mScanFileList.size(); i++ ){
            dest.writeParcelable(mScanFileList.get(i), flags);
        }
        dest.writeInt(mUsePageNo);
        dest.writeInt(mKeyNo);
        dest.writeInt(mScanSaveType);
        dest.writeInt(mScanDataValidity ? 1 : 0);
        dest.writeParcelable(mScanPdfInfo, flags);
    }

    public static final Creator<ScanDataInfo> CREATOR = new Creator<ScanDataInfo>() {
        public ScanDataInfo createFromParcel(Parcel source) {
            return new ScanDataInfo(source);
        }

        public ScanDataInfo[] newArray(int size) {
            return new ScanDataInfo[size];
        }
    };

    public ScanDataInfo(Parcel p){
        // Reads exactly in the order writeToParcel writes; a change on either side breaks the
        // other.
        mScanFileList = new ArrayList<ScanPageInfo>();
        int num = p.readInt();
        for( int i = 0; i < num; i++ ) {
            ScanPageInfo pageInfo = p.readParcelable(ScanPageInfo.class.getClassLoader());
            mScanFileList.add(pageInfo);
        }
        mUsePageNo = p.readInt();
        mKeyNo = p.readInt();
        mScanSaveType = p.readInt();
        mScanDataValidity = p.readInt() != 0;
        mScanPdfInfo = p.readParcelable(ScanPdfInfo.class.getClassLoader());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public int getKey(){
        return mKeyNo;
    }

    public ArrayList<ScanPageInfo> getScanPageInfoList(){
        // Returns the live list, not a copy, so changes made through it affect this object.
        return mScanFileList;
    }

    public void normalizeScanFileList(ArrayList<ScanPageInfo> paramList){
        // Keeps the caller's list by reference. The first-page accessors then read its first
        // entry, but the type mask and validity flag are not recomputed.
        mScanFileList = paramList;
    }

    //for pdf pdf->jpg変換
    public ArrayList<String> pdfToTempJpeg(){
        // Returns one path per page, in list order.
        ArrayList<String> fileList = new ArrayList<String>();
        for( int i = 0; i < mScanFileList.size(); i++ ) {
            fileList.add( mScanFileList.get(i).pdfToTempJpeg() );
        }
        return fileList;
    }

    //for pdf pdfからの１枚Pdfを生成
    public String getSplitPdfPath(int pageNo){
        // pageNo is a 0-based index into the page list.
        return mScanFileList.get(pageNo).convertPdfFile();
    }

    //指定ページのファイルパス
    public String getFilePath(final int pageNo){
        return mScanFileList.get(pageNo).getFullPath();
    }

    //jpegファイル圧縮保存時のjpg画質%(0-100)
    private static final int JPEG_QUALITY = 65;

}
