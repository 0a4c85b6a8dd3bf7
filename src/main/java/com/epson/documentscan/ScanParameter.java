/*
 * Holds the scan settings and file-save settings the user chose, copies them out of item arrays by
 * fixed position, and works out the save folder and save path. Objects travel through an Android
 * Parcel, which writes the two groups in a fixed order that the private constructor reads back.
 * SetFolder should run before SetParameter so the path is built from the given folders.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

class ScanParameter implements Parcelable {
    /**
     * Used by Parcel to rebuild objects written by writeToParcel.
     */
    public static final Parcelable.Creator<ScanParameter> CREATOR = new Parcelable.Creator<ScanParameter>() {
        @Override
        public ScanParameter createFromParcel(Parcel in) {
            return new ScanParameter(in);
        }

        @Override
        public ScanParameter[] newArray(int size) {
            return new ScanParameter[size];
        }
    };

    // Parameters used while scanning
    ScanSettingsParam mScanSettings = new ScanSettingsParam();

    // Scanning file save destination and file type
    ScanFilesaveParam mScanFilesave = new ScanFilesaveParam();

    // Set local and user folders
    public void SetFolder(String folder, String userFolder) {
        // Only stores the folders; SetParameter later picks the save folder and path by path type.
        mScanFilesave.mLocalFolder = folder;
        mScanFilesave.mUserFolder = userFolder;
    }

    public void ChangeUserFolder(String userFolder) {
        // Switches to the user folder whatever the path type, reusing the file name stored by
        // SetParameter; for example, user folder "/docs" and file name "scan" give the save path
        // "/docs/scan".
        mScanFilesave.mUserFolder = userFolder;

        // save as Folder
        mScanFilesave.mSaveFolder = mScanFilesave.mUserFolder;

        // Save as path
        mScanFilesave.mSavePath = mScanFilesave.mUserFolder + "/" + mScanFilesave.mFileName;
    }

    //
    // Set scan parameter
    //
    public void SetParameter(ScanItem[] scanItems, ScanItem[] filesaveItems) {
        // Scan settings
        mScanSettings.mInputSource = scanItems[0].mItemData.mItemValue.mValue;
        // Positions are fixed, so the scan array needs at least seven items in this order, and
        // fewer throws ArrayIndexOutOfBoundsException.
        mScanSettings.mDocumentSize = scanItems[1].mItemData.mItemValue.mValue;
        mScanSettings.mImageType = scanItems[2].mItemData.mItemValue.mValue;
        mScanSettings.mResolutionValue = scanItems[3].mItemData.mItemValue.mValue;
        mScanSettings.mFaceMode = scanItems[4].mItemData.mItemValue.mValue;
        mScanSettings.mOverlapDetection = scanItems[5].mItemData.mItemValue.mValue;
        mScanSettings.mRemoveBlankpaper = scanItems[6].mItemData.mItemValue.mValue;

        // The item layout depends on the number of items
        if (filesaveItems.length == 3) {
            // Without quality items
            mScanFilesave.mSaveFormat = filesaveItems[0].mItemData.mItemValue.mValue;
            mScanFilesave.mPathType = filesaveItems[1].mItemData.mItemValue.mValue;
            // The file name is joined below with the local folder when path type is 0, or with the
            // user folder otherwise; for example, local folder "/scan" and name "a" give
            // "/scan/a".
            mScanFilesave.mFileName = filesaveItems[2].mItemData.mItemValue.mFileName;
        } else {
            // With quality items
            mScanFilesave.mSaveFormat = filesaveItems[0].mItemData.mItemValue.mValue;
            // Any length other than 3 takes this branch, so the array needs at least five items;
            // four would fail at index 4.
            mScanFilesave.mSaveQualityPdf = filesaveItems[1].mItemData.mItemValue.mValue;
            mScanFilesave.mSaveQualityJpeg = filesaveItems[2].mItemData.mItemValue.mValue;
            mScanFilesave.mPathType = filesaveItems[3].mItemData.mItemValue.mValue;
            mScanFilesave.mFileName = filesaveItems[4].mItemData.mItemValue.mFileName;
        }

        // Save to standard folder
        if (mScanFilesave.mPathType == 0) {
            // save as Folder
            mScanFilesave.mSaveFolder = mScanFilesave.mLocalFolder;

            // Save as path
            mScanFilesave.mSavePath = mScanFilesave.mLocalFolder + "/" + mScanFilesave.mFileName;
        }
        // Save to manual input folder
        else {
            // save as Folder
            mScanFilesave.mSaveFolder = mScanFilesave.mUserFolder;

            // Save as path
            mScanFilesave.mSavePath = mScanFilesave.mUserFolder + "/" + mScanFilesave.mFileName;
        }

        // Negative JPEG quality is clamped to 0
        if(mScanFilesave.mSaveQualityJpeg < 0){
            // Only JPEG quality is clamped; PDF quality is kept as read.
            mScanFilesave.mSaveQualityJpeg = 0;
        }
    }

    // コンストラクタ
    ScanParameter() {
    }

    //
    // Parcel
    //
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private constructor.
        dest.writeParcelable(mScanSettings, flags);
        dest.writeParcelable(mScanFilesave, flags);
    }

    @Override
    public int describeContents() {
        return (0);
    }

    // Get data from parcel
    private ScanParameter(Parcel in) {
        // Replaces the default-built groups with those read from the parcel, in the order
        // writeToParcel wrote them.
        mScanSettings = in.readParcelable(ScanSettingsParam.class.getClassLoader());
        mScanFilesave = in.readParcelable(ScanFilesaveParam.class.getClassLoader());
    }

}
