/*
 * Holds one scanned page, taken either from an image File or from a ScanPageInfo, and turns it
 * into a small thumbnail and a larger cached preview bitmap for a list cell. SetImageFile picks
 * the source and must come first. MakeThumbnail then fills mImageThumbnail, which DrawItem hands
 * to the cell's ScannedPageImageView together with the user rotation angle. GetPreview looks in
 * the shared BitmapCache and decodes the image only on a miss. For a file source with EXIF use on,
 * MakeThumbnail reads the EXIF orientation into mMatrix, and later file decodes apply it, so
 * MakeThumbnail must run before GetPreview for the preview to come out oriented.
 */
package com.epson.documentscan.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.epson.documentscan.R;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.util.BitmapCache;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ScanResultCellData {
    /**
     * With USE, MakeThumbnail tries the embedded EXIF thumbnail and orientation first; with NOUSE
     * the file is decoded directly and no orientation matrix is applied.
     */
    static final int EXIFMODE_NOUSE = 0;
    static final int EXIFMODE_USE = 1;
    /**
     * With NOMEMORY, SetThumbnailBitmap recycles the thumbnail before drawing, so GetThumbnail
     * then returns null; ONMEMORY keeps it.
     */
    static final int BITMAPIMAGE_ONMEMORY = 0;
    static final int BITMAPIMAGE_NOMEMORY = 1;
    /**
     * Size of the cell's image box: width is mRequestLvSize times 0.9 and height is that width
     * times 1.3, e.g. 200 gives 180 by 234.
     */
    static final float THUMBNAIL_HEIGHT_RATE = 1.3f;
    static final float THUMBNAIL_WIDTH_RATE = 0.9f;
    static final int BACKGROUNDCOLOR_UNSELECTED = 0xFF2C2C2C;
    static final int BACKGROUNDCOLOR_SELECTED = 0xFF77C5E1;

    // スキャンファイル情報
    private File mFile;
    private ScanPageInfo mFileInfo;
    /**
     * User rotation in degrees, kept in [0, 360) by the Rotate methods and applied by the view
     * rather than to the bitmap.
     */
    private float mDegrees;
    /**
     * Last EXIF data read for the file, passed on to the preview view; stays null until
     * GetExifThumbnail runs.
     */
    private ExifInterface mExif;
    /**
     * Orientation transform built from EXIF; null for normal or undefined orientation.
     */
    private Matrix mMatrix;

    // サムネイル情報
    private Bitmap mImageThumbnail;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    /**
     * Size of mImageThumbnail in bytes, or 0 when there is none.
     */
    private int mThumbnailByteCount;
    private int mImageMode;
    private ScannedPageImageView mThumbnailImageView;

    // スキャン結果共通情報
    private BitmapCache mImageCache;
    private boolean mSelectState;
    private int mExifMode;
    private float mThumbnailBaseWidth;
    private float mThumbnailBaseHeight;
    /**
     * Maximum decode size for thumbnails (Lv) and for previews (Pi).
     */
    private int mRequestLvSize;
    private int mRequestPiSize;
    /**
     * コンストラクタ
     */
    public ScanResultCellData(int requestLvSize,int requestPiSize ){

        // 内部変数初期化
        mFile = null;
        mFileInfo = null;
        mImageThumbnail = null;
        mThumbnailWidth = 0;
        mThumbnailHeight = 0;
        mThumbnailByteCount = 0;
        mImageMode = BITMAPIMAGE_ONMEMORY;

        mThumbnailImageView = null;
        mSelectState = false;
        mDegrees = 0.0f;
        mExif = null;
        mMatrix = null;

        mFileInfo = null;
        mImageCache = null;

        mRequestLvSize=requestLvSize;
        mRequestPiSize=requestPiSize;
        // EXIF use is on by default, so SetExifMode must be called before MakeThumbnail to turn it
        // off.
        mExifMode=EXIFMODE_USE;
        mThumbnailBaseWidth=mRequestLvSize*THUMBNAIL_WIDTH_RATE;
        mThumbnailBaseHeight=mThumbnailBaseWidth*THUMBNAIL_HEIGHT_RATE;
    }

    /**
     * サムネイル作成
     * @return byte数
     */
    public int MakeThumbnail(){
        // A file source tries the EXIF thumbnail first and falls back to a full decode at
        // mRequestLvSize; if neither source is set, any earlier bitmap is kept and measured again.
        if(mFile != null) {
            mImageThumbnail = GetExifThumbnail();
            if (mImageThumbnail == null) {
                mImageThumbnail = decodeBitmap(mFile, mRequestLvSize, mRequestLvSize, null);
            }
        }else if(mFileInfo != null){
            mImageThumbnail = mFileInfo.getImage(mRequestLvSize,mRequestLvSize);
        }
        // The size fields are reset to 0 when nothing could be made, so the return value is 0 for
        // "no thumbnail".
        if( mImageThumbnail != null ) {
            mThumbnailWidth = mImageThumbnail.getWidth();
            mThumbnailHeight = mImageThumbnail.getHeight();
            mThumbnailByteCount = mImageThumbnail.getByteCount();
        }
        else{
            mThumbnailWidth=0;
            mThumbnailHeight=0;
            mThumbnailByteCount=0;
        }
        return mThumbnailByteCount;
    }

    /**
     * Needs mFile to be non-null. Returns null when EXIF use is off, the file has no embedded
     * thumbnail or reading fails, and stores the EXIF data and orientation matrix as side effects.
     */
    public Bitmap GetExifThumbnail(){
        Bitmap thumb=null;
        //Exif情報を使ってよければ使う
        if (mExifMode == EXIFMODE_USE) {
            try {

                ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
                mExif = exif;
                mMatrix = GetMatrix(mExif);
                byte[] thumbdata = exif.getThumbnail();
                if (thumbdata != null) {
                    thumb = BitmapFactory.decodeByteArray(thumbdata, 0, thumbdata.length);
                    if (thumb != null) {
                        float thumbWidth = (float) thumb.getWidth();
                        float thumbHeight = (float) thumb.getHeight();
                        float exifWidt = (float) exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                        float exifLength = (float) exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

                        //なぜかExifから取れる解像度と実際のサムネイル画像サイズが違う場合がある
                        //この場合サムネイル画像が引き伸ばされることがある
                        //縦横比を維持しつつ、ほぼ中央切り出しをして対応
                        int resizeWidth = (int) thumbWidth;
                        // Height that the thumbnail would have at the full image's aspect ratio: a
                        // 160x120 thumbnail of a 3000x2000 image gives 160/3000*2000 = 106.
                        int resizeHeight = (int) (thumbWidth / exifWidt * exifLength);
                        // Also runs when there is an orientation matrix, so the rotation is
                        // applied even if no crop is needed; the height is then capped at the real
                        // thumbnail height.
                        if (thumbHeight > (float) resizeHeight || mMatrix != null) {
                            resizeHeight = Math.min(resizeHeight, (int) thumbHeight);
                            // Centres the crop and skips one extra row; with the height minus 2,
                            // this trims one more row at each end. In the 160x120 example, top is
                            // (14/2+0.5)+1 = 8 and 104 rows are kept.
                            int top = (int)(((thumbHeight - (float) resizeHeight) / 2.0f + 0.5f ) + 1.0f);
                            Bitmap result = Bitmap.createBitmap(thumb, 0, top, resizeWidth, resizeHeight - 2 /*引きしろ*/,mMatrix, true);
                            if (result != null) {
                                // The source is recycled only when a new bitmap replaced it;
                                // otherwise the uncropped thumbnail is returned.
                                thumb.recycle();
                                return result;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return thumb;
    }


    /**
     * Frees the thumbnail memory; a later DrawItem shows nothing until MakeThumbnail runs again.
     */
    public void ResetImage(){
        if(mImageThumbnail!=null) {
            mImageThumbnail.recycle();
            mImageThumbnail=null;
        }

    }

    /**
     * プレビュー画像生成
     * 生成後キャッシュ追加する
     * @return Bitmap
     */
    public Bitmap GetPreview() {
        Bitmap bitmap = null;
        String key=null;
        // No preview is made without a cache; the key is the file's bare name or the page info's
        // key.
        if (mImageCache != null) {
            if(mFile != null) {
                key = mFile.getName();
            }else if(mFileInfo!=null){
                key = mFileInfo.getKey();
            }
            if( key != null ) {
                bitmap = mImageCache.getBitmap(key);
                if (bitmap == null) {
                    if(mFile != null) {
                        // The cache is passed in so that an out-of-memory error while decoding can
                        // evict it and retry.
                        bitmap=decodeBitmap(mFile, mRequestPiSize,mRequestPiSize, mImageCache);
                    }else if(mFileInfo!=null){
                        bitmap = mFileInfo.getImage(mRequestPiSize,mRequestPiSize);
                    }
                    if (bitmap != null) {
                        mImageCache.putBitmap(key, bitmap);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * アイテム描画
     * ScanResultCellDataAdapter.getView から呼び出される
     * @param position int
     * @param convertView View
     * @param parent ViewGroup
     */
    public void DrawItem(int position, View convertView, ViewGroup parent) {

        // 選択状態に応じたカラーを設定
        SetBackgroundColor(convertView);

        // The size, mode and image are set on every call because the cell view may have been used
        // before for another page.
        mThumbnailImageView = convertView.findViewById(R.id.cell_image);
        mThumbnailImageView.getLayoutParams().width = (int)mThumbnailBaseWidth;
        mThumbnailImageView.getLayoutParams().height = (int)mThumbnailBaseHeight;
        mThumbnailImageView.requestLayout();
        // 表示モード 1
        mThumbnailImageView.SetViewMode(ScannedPageImageView.VIEW_MODE_THUMBNAIL);

        // サムネイル画像をセット
        SetThumbnailBitmap( mThumbnailImageView );

        TextView ifld = convertView.findViewById(R.id.cell_text);
        if (ifld != null) {
            // Shows a 1-based page number; Locale.US keeps the digits ASCII.
            String s = String.format(Locale.US,"%d",position + 1);
            ifld.setText(s);
        }
    }

    private void SetThumbnailBitmap( ScannedPageImageView thumbnailImageView ){
        Bitmap bmp;

        if(mImageMode==BITMAPIMAGE_NOMEMORY){
            ReleaseThumbnail();
        }

        bmp = GetThumbnail();

        thumbnailImageView.SetImageBitmap(bmp);
        thumbnailImageView.SetRotate(mDegrees);
    }


    /**
     * When no preview can be made, the view is left unchanged. mExif is null unless a thumbnail
     * was made from EXIF data.
     */
    public void SetPreviewBitmap( ScannedPageImageView imageView ) {
        if (imageView != null) {
            Bitmap bmp = GetPreview();
            if (bmp != null) {
                imageView.SetImageBitmap(bmp);
                imageView.SetRotate(mDegrees);
                imageView.SetExif(mExif);
                // 表示モード 2
                imageView.SetViewMode(ScannedPageImageView.VIEW_MODE_PREVIEW);
            }
        }
    }


    /**
     * 背景色設定
     * 選択状態で色を切り替える
     * @param convertView View ListViewの子View
     */
    private void SetBackgroundColor(View convertView) {
        convertView.setBackgroundColor(mSelectState ? (int)BACKGROUNDCOLOR_SELECTED : (int)BACKGROUNDCOLOR_UNSELECTED);
    }

    public void RotateBitmap90(){
        // The modulo wraps the angle: 270 + 90 gives 0, and 270 + 180 gives 90.
        mDegrees = (mDegrees + 90.0f)%360.0f;
    }

    public void RotateBitmap180(){
        mDegrees = (mDegrees + 180.0f)%360.0f;
    }

    /**
     * ビットマップ取得
     * @return Bitmap
     */
    public Bitmap GetThumbnail() {
        return mImageThumbnail;
    }

    public void MakePreview(){
    }

    /**
     * ビットマップ解放
     */
    private void ReleaseThumbnail() {
        if( mImageThumbnail != null ) {
            mImageThumbnail.recycle();
            mImageThumbnail = null;
        }
    }

    /**
     * 対象ファイルからビットマップ作成
     * @param bitmapFile 対象ファイル
     * @return ビットマップ
     */
    private Bitmap decodeBitmap(File bitmapFile,int w,int h,BitmapCache cache) {

        // Decodes in two passes: bounds only, then pixels at a computed sample size.
        String name;
        Bitmap bitmap = null;

        if(bitmapFile != null) {
            name = bitmapFile.getAbsolutePath();

            // サイズチェックのみ
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeFile(name, options);

            // 全体表示用に画像を小さくする比率を取得
            int inSampleSize = calculateInSampleSize(options,w,h );

            boolean isAlloc = true;
            // OOMが発生した時にキャッシュをクリアするためにOOMの情報を保持
            boolean isOOM = false;
            // inJustDecodeBounds = false 設定して画像をデコード
            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // There are 5 counted attempts. The first out-of-memory error with a cache empties the
            // cache and retries at the same size without using up an attempt; each later one
            // doubles the sample size, e.g. 2, 4, 8, 16. If every attempt fails, null is returned.
            for (int i = 0; isAlloc && i < 5; i++) {
                try {
                    options.inSampleSize = inSampleSize;
                    bitmap = BitmapFactory.decodeFile(name, options);
                    // ビットマップを作成できたのでループを抜ける
                    isAlloc = false;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();

                    if (cache != null && !isOOM) {
                        // OOM は一回オンメモリのキャッシュを開放して再挑戦
                        cache.evictAll();
                        isOOM = true;
                        i--;
                    } else {
                        // OOM が発生したため ビットマップが読み取れる値まで inSampleSize を増やす
                        inSampleSize *= 2;
                    }
                }
            }
        }

        // Applies the EXIF orientation found earlier by GetExifThumbnail; a file decoded before
        // that stays unrotated.
        if( mExifMode==EXIFMODE_USE && bitmap!=null) {
            if (mMatrix != null) {
                Bitmap rotededBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
                if (rotededBmp != null) {
                    bitmap.recycle();
                    bitmap = rotededBmp;
                }
            }
        }

        return bitmap;
    }

    /**
     * オプションと最大幅・高さから縮小率を計算。
     * @param options
     * @param reqWidth 最大幅
     * @param reqHeight 最大高さ
     * @return 縮小率
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // 画像サイズを取得
        final int h = options.outHeight;
        final int w = options.outWidth;

        int inSampleSize = 1;

        // The shorter side decides the ratio, so the longer side may still be larger than
        // requested. 4000x3000 with a request of 200 gives round(3000/200) = 15, which the decoder
        // lowers to 8. 1000x50 gives 0, which the decoder treats as 1. A failed bounds decode
        // leaves -1 sizes and gives 1.
        if (h > reqHeight || w > reqWidth) {

            if (w > h) {
                // 横長画像 0度回転時高さ優先
                inSampleSize = Math.round((float) h / reqHeight);
            } else {
                // 縦長画像 0度回転時横幅優先
                inSampleSize = Math.round((float) w / reqWidth);
            }
        }

        return inSampleSize;
    }


    private Matrix GetMatrix(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();
        // Orientation values outside these cases leave an identity matrix, which is non-null and
        // so still triggers the crop path in GetExifThumbnail.
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                matrix = null;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(-90);
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
        }
        return matrix;
    }

    /**
     * 対象ファイル設定
     * @param imageFile File
     * @param imageCache BitmapCache
     */
    public void SetImageFile(File imageFile, BitmapCache imageCache) {
        // Setting one source clears the other, and that decides which branch MakeThumbnail and
        // GetPreview take.
        mFile = imageFile;
        mImageCache = imageCache;
        mFileInfo = null;
    }

    public void SetImageFile(ScanPageInfo imageFileInfo, BitmapCache imageCache) {
        mFile = null;
        mImageCache = imageCache;
        mFileInfo = imageFileInfo;
    }

    /**
     * 選択状態設定
     * @param state boolean
     */
    public void SetSelected(boolean state) {
        // The new colour shows only on the next DrawItem.
        if (mSelectState != state) {
            mSelectState = state;
        }
    }

    /**
     * 画像ファイルの取得
     * @return File
     */
    public File GetImageFile() {
        // Returns null when the page came from a ScanPageInfo.
        return mFile;
    }

    /**
     * 回転した角度の取得
     * @return 角度
     */
    public float GetAngle() {
        return mDegrees;
    }

    public void SetExifMode(int exifMode) {
        mExifMode=exifMode;
    }
}
