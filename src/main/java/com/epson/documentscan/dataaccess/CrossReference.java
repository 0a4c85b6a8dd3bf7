/*
 * Parses a cross-reference table, given as one string per line, into subsections that map object
 * numbers to entries, and answers where an object's data starts and how long it is. analyzesXref
 * must run before the lookups, which ask the subsections in parse order and stop at the first hit.
 * The int given to the constructor is handed to every subsection as the end of an object with no
 * following entry. The whole structure can travel through a Parcel.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CrossReference implements Parcelable
{

    private ArrayList<CrossReferenceSubsection> mCrossReferenceSubsectionList;
    private int mXref;

    public CrossReference(int xref)
    {
        mXref = xref;
    }

    // xrefデータを解析する
    public boolean analyzesXref(String[] data, int objectNum)
    {
        // Stays true unless the loop ends without throwing, so false means the table parsed and
        // true means a line was malformed or the data ran out.
        boolean ret = true;

        // Each call discards any earlier result.
        mCrossReferenceSubsectionList = new ArrayList<>();

        CrossReferenceSubsection crossReferenceSubsection;

        // data[0] is never read; o counts entries over all subsections so parsing stops after
        // objectNum of them.
        int i = 1;
        int o = 0;

        try {

            do {            // サブセクションのループ
                // A line whose first space is at index 10 is skipped instead of being read as a
                // header.
                if (data[i].indexOf(" ") == 10) {
                    i++;
                    continue;
                }
                // Header "5 3" gives objects 5, 6 and 7 with endObjectNum 8, exclusive; any text
                // after a second space is ignored.
                int startObjectNum = Integer.parseInt(data[i].substring(0, data[i].indexOf(" ")));
                int endObjectNum = startObjectNum;
                if (data[i].indexOf(" ", data[i].indexOf(" ") + 1) == -1) {
                    endObjectNum += Integer.parseInt(data[i].substring(data[i].indexOf(" ") + 1));
                } else {
                    endObjectNum += Integer.parseInt(data[i].substring(data[i].indexOf(" ") + 1, data[i].indexOf(" ", data[i].indexOf(" ") + 1)));
                }

                crossReferenceSubsection = new CrossReferenceSubsection(
                        startObjectNum,
                        endObjectNum - startObjectNum, mXref);
                i++;
                // Entry "0000000017 00000 n" gives offset 17, generation 0 and flag "n" for object
                // j; a line without a second space throws and ends parsing.
                for (int j = startObjectNum; j < endObjectNum; j++) {          // 相互参照テーブルのループ
                    int mDatam = data[i].indexOf(" ");
                    int offset = Integer.parseInt(data[i].substring(0, mDatam));
                    int mDatam2 = data[i].indexOf(" ", mDatam + 1);
                    int status = Integer.parseInt(data[i].substring(mDatam + 1, mDatam2));
                    String flag = data[i].substring(mDatam2 + 1, mDatam2 + 2);
                    crossReferenceSubsection.addEntry(j, offset, status, flag);
                    i++;
                    o++;
                }
                mCrossReferenceSubsectionList.add(crossReferenceSubsection);
            } while (i < data.length && o < objectNum);
            ret = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    // オブジェクトのアドレスを返す
    public int getAddress(int inObjectNumber)
    {
        // Stays -1 before analyzesXref has run or when no subsection holds the object.
        int address = -1;
        if (mCrossReferenceSubsectionList != null) {
            for (int i = 0; i < mCrossReferenceSubsectionList.size(); i++) {
                address = mCrossReferenceSubsectionList.get(i).getAddress(inObjectNumber);
                if (address != -1) {
                    break;
                }
            }
        }

        return address;
    }

    // オブジェクトのオフセットとデータ長を返す
    public Point getOffset(int inObjectNumber)
    {
        Point offset = null;
        if (mCrossReferenceSubsectionList != null) {
            for (int i = 0; i < mCrossReferenceSubsectionList.size(); i++) {
                offset = mCrossReferenceSubsectionList.get(i).getOffset(inObjectNumber);
                if (offset != null) {
                    break;
                }
            }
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
        // Needs the list built by analyzesXref or the Parcel constructor; the order count,
        // subsections, int must match what that constructor reads.
        parcel.writeInt(mCrossReferenceSubsectionList.size());
        for (CrossReferenceSubsection crossReferenceSubsection : mCrossReferenceSubsectionList) {
            parcel.writeParcelable(crossReferenceSubsection, i);
        }
        parcel.writeInt(mXref);
    }

    public static final Parcelable.Creator<CrossReference> CREATOR = new Parcelable.Creator<CrossReference>() {
        public CrossReference createFromParcel(Parcel in) {
            return new CrossReference(in);
        }

        public CrossReference[] newArray(int size) {
            return new CrossReference[size];
        }
    };

    private CrossReference(Parcel in) {
        mCrossReferenceSubsectionList = new ArrayList<>();
        CrossReferenceSubsection crossReferenceSubsection;

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            crossReferenceSubsection = in.readParcelable(CrossReferenceSubsection.class.getClassLoader());
            mCrossReferenceSubsectionList.add(crossReferenceSubsection);
        }
        mXref = in.readInt();
    }
}
