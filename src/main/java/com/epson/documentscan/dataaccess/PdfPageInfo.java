/*
 * Plain holder of eight public int fields, set and read directly by callers and carried as a
 * Parcelable.
 */
package com.epson.documentscan.dataaccess;

import android.os.Parcel;
import android.os.Parcelable;

public class PdfPageInfo implements Parcelable
{
    public int mOffset;
    public int mSize;
    public int mHeight;
    public int mWidth;
    public int mBitsPerComponent;
    public int mDatamStart;
    public int mDatamEnd;
    public int mLengthOffset;

    /**
     * Leaves every field 0 until callers assign them.
     */
    public PdfPageInfo()
    {
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // mLengthOffset is written second, not in declaration order; the Parcel constructor must
        // read the fields in exactly this order.
        parcel.writeInt(mOffset);
        parcel.writeInt(mLengthOffset);
        parcel.writeInt(mSize);
        parcel.writeInt(mHeight);
        parcel.writeInt(mWidth);
        parcel.writeInt(mBitsPerComponent);
        parcel.writeInt(mDatamStart);
        parcel.writeInt(mDatamEnd);
    }

    public static final Creator<PdfPageInfo> CREATOR = new Creator<PdfPageInfo>() {
        public PdfPageInfo createFromParcel(Parcel in) {
            return new PdfPageInfo(in);
        }

        public PdfPageInfo[] newArray(int size) {
            return new PdfPageInfo[size];
        }
    };

    private PdfPageInfo(Parcel in) {
        mOffset = in.readInt();
        mLengthOffset = in.readInt();
        mSize = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mBitsPerComponent = in.readInt();
        mDatamStart = in.readInt();
        mDatamEnd = in.readInt();
    }
}
