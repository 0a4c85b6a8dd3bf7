/*
 * Holds one cross-reference line for an object: its offset, its generation number and its
 * one-character flag, of which only the offset is read back, through getAddress.
 */
package com.epson.documentscan.dataaccess;

import android.os.Parcel;
import android.os.Parcelable;

public class CrossReferenceEntry implements Parcelable
{
    private int mOffset;
    private int mGeneration;
    private String mFlag;

    /**
     * Package-private; entries are made by CrossReferenceSubsection.addEntry.
     */
    CrossReferenceEntry(int inOffset, int inGeneration, String inFlag)
    {
        mOffset = inOffset;
        mGeneration = inGeneration;
        mFlag = inFlag;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Written as offset, generation, flag; the Parcel constructor reads in that same order.
        parcel.writeInt(mOffset);
        parcel.writeInt(mGeneration);
        parcel.writeString(mFlag);
    }

    public static final Creator<CrossReferenceEntry> CREATOR = new Creator<CrossReferenceEntry>() {
        public CrossReferenceEntry createFromParcel(Parcel in) {
            return new CrossReferenceEntry(in);
        }

        public CrossReferenceEntry[] newArray(int size) {
            return new CrossReferenceEntry[size];
        }
    };

    private CrossReferenceEntry(Parcel in) {
        mOffset = in.readInt();
        mGeneration = in.readInt();
        mFlag = in.readString();
    }

    public int getAddress()
    {
        return mOffset;
    }
}
