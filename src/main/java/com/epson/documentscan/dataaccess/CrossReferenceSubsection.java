/*
 * Stores the entries of one subsection keyed by object number and derives from them where an
 * object starts and how long it is. CrossReference fills it through addEntry while parsing and
 * then queries it by object number. The end of the last object comes from an int shared by all
 * subsections of one table.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class CrossReferenceSubsection implements Parcelable
{
    private int mXref;
    private SparseArray<CrossReferenceEntry> mXRefEntry; // index is object number
    /**
     * Start object number and entry count from the subsection header line.
     */
    private int mIndex;
    private int mNumber;

    CrossReferenceSubsection(int index, int number, int xref)
    {
        mIndex = index;
        mNumber = number;
        mXref = xref;
        mXRefEntry = new SparseArray<>();
    }

    public void addEntry(int objectNumber, int offset, int generation, String flag)
    {
        CrossReferenceEntry crossReferenceEntry = new CrossReferenceEntry(offset, generation, flag);
        // A repeated object number replaces the earlier entry.
        mXRefEntry.put(objectNumber, crossReferenceEntry);
    }

    // オブジェクトのアドレスを返す
    public int getAddress(int objectNumber)
    {
        int address = -1;
        CrossReferenceEntry crossReferenceEntry;
        crossReferenceEntry = mXRefEntry.get(objectNumber);
        if (crossReferenceEntry != null) {
            address = crossReferenceEntry.getAddress();
        }
        return address;
    }

    // オブジェクトのオフセットとデータ長を返す
    public Point getOffset(int objectNumber)
    {
        CrossReferenceEntry crossReferenceEntry;
        Point offset = null;

        crossReferenceEntry = mXRefEntry.get(objectNumber);
        // The length is the gap to the next object number's offset, or to mXref when that object
        // is not in this subsection: with object 5 at 17, object 6 at 81 and mXref 200, object 5
        // gives (17, 64) and object 6 gives (81, 119).
        CrossReferenceEntry nextCrossReferenceEntry
                = mXRefEntry.get(objectNumber + 1);
        if (crossReferenceEntry != null) {
            offset = new Point();
            int startAddress = crossReferenceEntry.getAddress();
            int endAddress = mXref;
            if (nextCrossReferenceEntry != null) {
                endAddress = nextCrossReferenceEntry.getAddress();
            }
            offset.x = startAddress;
            offset.y = endAddress - startAddress;
        }
        return offset;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(mIndex);
        parcel.writeInt(mNumber);
        parcel.writeInt(mXref);
        // Writes index, number, the int, the entry count, then key and entry pairs; the Parcel
        // constructor reads the same order, and keyAt walks keys in ascending order.
        parcel.writeInt(mXRefEntry.size());
        for (int j = 0; j < mXRefEntry.size(); j++) {
            int key = mXRefEntry.keyAt(j);
            CrossReferenceEntry crossReferenceEntry = mXRefEntry.get(key);
            parcel.writeInt(key);
            parcel.writeParcelable(crossReferenceEntry, i);
        }
    }

    public static final Parcelable.Creator<CrossReferenceSubsection> CREATOR = new Parcelable.Creator<CrossReferenceSubsection>() {
        public CrossReferenceSubsection createFromParcel(Parcel in) {
            return new CrossReferenceSubsection(in);
        }

        public CrossReferenceSubsection[] newArray(int size) {
            return new CrossReferenceSubsection[size];
        }
    };

    private CrossReferenceSubsection(Parcel in) {
        mIndex = in.readInt();
        mNumber = in.readInt();
        mXref = in.readInt();
        mXRefEntry = new SparseArray<>();

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            CrossReferenceEntry crossReferenceEntry = in.readParcelable(CrossReferenceEntry.class.getClassLoader());
            mXRefEntry.put(key, crossReferenceEntry);
        }
    }
}
