/*
 * Tracks edits to one scanned page while pages are being edited. It holds the page's ScanPageInfo
 * and two EditParam snapshots, original and edited, which both start at the page's 0-based number
 * plus one with zero rotation. Rotating, renumbering and deleting change only the edited snapshot,
 * and isEdited and isRotating compare it with the original. File work is passed straight to the
 * ScanPageInfo, and a random UUID gives each instance its key.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Bitmap;

import java.util.UUID;

public class ScanEditInfo {
    private String mkey;
    private EditParam mEditParamOriginal;
    private EditParam mEditParamEdit;
    private ScanPageInfo mScanPageInfo;
    private boolean mSelected;

    public Bitmap getThumbnail(int imageWidth, int imageHeight){
        return mScanPageInfo.getThumbnail(imageWidth, imageHeight);
    }

    public void deleteThumbnail(){
        mScanPageInfo.deleteThumbnail();
    }

    public Bitmap getPreview(int imageWidth, int imageHeight){
        return mScanPageInfo.getImage(imageWidth, imageHeight);
    }

    public float getDdegrees(){
        return mEditParamEdit.mDegrees;
    }

    public void setDdegrees(float degrees){
        // Adds to the current angle, and % keeps the result within (-360, 360) with the sign of
        // the sum. For example, 270 + 180 = 450 becomes 90, and 0 - 90 stays -90.
        mEditParamEdit.mDegrees = (mEditParamEdit.mDegrees + degrees) % 360;
    }

    public int getOriginalPageNo(){
        return mEditParamOriginal.mPageNo;
    }

    public void setPageNo(int pageNo){
        // Stored 1-based so that 0 can mean deleted.
        mEditParamEdit.mPageNo = pageNo + 1;
    }

    public void deletePage(){
        // Page number 0 marks the page as removed.
        mEditParamEdit.mPageNo = 0;
    }

    //ページを重複して組み込むとき、ファイル削除できないようにする
    public void deleteEditFile(int ingnorePageNo){
        mScanPageInfo.deleteEditFile(ingnorePageNo);
    }

    public void deleteFile(){
        mScanPageInfo.deleteFile();
        // The file is deleted first, and then the entry is marked as removed.
        deletePage();
    }

    public void renameTemporary(){
        mScanPageInfo.renameTemporary();
    }

    public void restoreName(boolean isMulti){
        // Passes the edited page number, which is 1-based.
        int pageNo = getPageNo();
        mScanPageInfo.restoreName( pageNo, isMulti );
    }

    public int getPageNo(){
        return mEditParamEdit.mPageNo;
    }

    public boolean isEdited(){
        if( mEditParamOriginal.mPageNo != mEditParamEdit.mPageNo ){
            return true;
        }
        return mEditParamOriginal.mDegrees != mEditParamEdit.mDegrees;
    }

    public float isRotating(){
        float val = 0;
        if( mEditParamOriginal.mDegrees != mEditParamEdit.mDegrees ){
            // Moves a negative difference into [0, 360). For example, original 0 and edited -90
            // give -90 + 360 = 270.
            val = mEditParamEdit.mDegrees - mEditParamOriginal.mDegrees;
            if( val < 0 ){
                val += 360;
            }
        }
        return val;
    }

    public String getKey(){
        return mkey;
    }

    public ScanPageInfo getPageInfo(){
        return mScanPageInfo;
    }

    public boolean getSelectedState(){
        return mSelected;
    }

    public void setSelectedState(boolean state){
        mSelected = state;
    }

    public ScanEditInfo(final ScanPageInfo pageInfo){
        mScanPageInfo =  pageInfo;
        // Both snapshots start with the same values, so isEdited is false until a setter changes
        // the edited one.
        mEditParamOriginal = new EditParam( mScanPageInfo.getPageNo() + 1, 0);
        mEditParamEdit = new EditParam( mScanPageInfo.getPageNo() + 1, 0);
        mSelected = false;
        mkey = UUID.randomUUID().toString();
    }

    class EditParam {
        public float mDegrees;
        public int mPageNo;
        EditParam(int pagN, float degrees){
            mPageNo = pagN;
            mDegrees = degrees;
        }
    }

}
