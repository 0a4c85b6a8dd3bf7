/*
 * Carries save settings between activities as a Parcelable: the format, the PDF and JPEG quality
 * values, the path type, and the file and folder strings. writeToParcel and the private Parcel
 * constructor must keep the same field order, because values are read back by position; any new
 * field has to be added at the same place in both.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 保存設定用のBundleと他Activityとのやりとり。
 * Activity間の受け渡しのためにBundleでくるみたいので、Parcelable。
 */
class ScanFilesaveParam implements Parcelable {
    public int mSaveFormat = 0;
    public int mSaveQualityPdf = 0;
    public int mSaveQualityJpeg = 0;
    public int mPathType = 0;
    public String mFileName = "";
    public String mLocalFolder = "";
    public String mUserFolder = "";
    @Deprecated
    public String mSaveFolder = "";
    public String mSavePath = "";

    ScanFilesaveParam(){
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSaveFormat);
        dest.writeInt(mSaveQualityPdf);
        dest.writeInt(mSaveQualityJpeg);
        dest.writeInt(mPathType);
        dest.writeString(mFileName);
        dest.writeString(mLocalFolder);
        dest.writeString(mUserFolder);
        dest.writeString(mSaveFolder);
        dest.writeString(mSavePath);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: four ints, then five
     * strings.
     */
    private ScanFilesaveParam(Parcel parcel) {
        mSaveFormat = parcel.readInt();
        mSaveQualityPdf = parcel.readInt();
        mSaveQualityJpeg = parcel.readInt();
        mPathType = parcel.readInt();
        mFileName = parcel.readString();
        mLocalFolder = parcel.readString();
        mUserFolder = parcel.readString();
        mSaveFolder = parcel.readString();
        mSavePath = parcel.readString();
    }

    /**
     * Needed for Parcel and Bundle to rebuild instances on the receiving side.
     */
    public static final Creator<ScanFilesaveParam> CREATOR = new Creator<ScanFilesaveParam>() {
        @Override
        public ScanFilesaveParam createFromParcel(Parcel source) {
            return new ScanFilesaveParam(source);
        }

        @Override
        public ScanFilesaveParam[] newArray(int size) {
            return new ScanFilesaveParam[size];
        }
    };
}
