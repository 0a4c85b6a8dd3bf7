/*
 * Holds a fixed table of item values with long and short display names and a title. A reverse map
 * from each value to its table position lets callers turn a value back into an index. The
 * constructor copies its inputs and builds the map, GetIndex looks values up through that map, and
 * the Parcelable members carry every field across a Parcel. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

//****************************************************************************
// 項目名管理クラス
//****************************************************************************
class ElementTable implements Parcelable {

    // アイテムのタイトル（現物には表示しない。ダイアログ等のタイトル等に使用）
    String mElementTitle = null;

    // 項目テーブル
    int[] mElementTable = null;

    // 項目名のテーブル（後ろに“以外”等つけるやつ）
    String[] mElementLongName = null;

    // 項目名のテーブル（後ろに“以外”等つけない略称版。人間が見て判断するのはモニタ位なので、不要かも）
    String[] mElementShortName = null;

    // 現状、項目テーブルとMapの関係を密にしているが、値が増えてくるようだったら機能しないので
    // 工夫が必要。本来値を使って検索するのは回避したいところなのだがインデックスに変換ができない
    // のでこの方式をとっているが、Mapの基本性能を落とさないようにするなら2次元配列を使うという方法
    // があるかもしれない・・・
    HashMap<Integer, Integer> mElementTableMap = null;

    // 項目数を設定して確保し、固定とするメソッド
    ElementTable(String title, int[] table, String[] longName, String[] shortName){

        // Makes a new String copy. A null title stays null.
        mElementTitle = ( title != null ? new String(title) : null );
        mElementTable = ( table != null ? table.clone() : null );
        mElementLongName = CopyStringTable(longName);
        mElementShortName = CopyStringTable(shortName);
        // For a null or empty table the map stays null, and GetIndex then returns -1 for every
        // value.
        if(mElementTable!=null && mElementTable.length>0){
            mElementTableMap = new HashMap<>();
            for(int i=0;i<mElementTable.length;i++){
                // With duplicate values the later position wins. For example, the table {5,7,5}
                // maps 5 to 2 and 7 to 1.
                mElementTableMap.put(mElementTable[i], i);
            }
        }
    }

    /**
     * A null or empty input returns null, not an empty array. A null element inside the array
     * throws at new String.
     */
    private String[] CopyStringTable(String[] stringTable){
        String[] out = null;
        if(stringTable!=null && stringTable.length>0){
            out = new String[stringTable.length];
            for(int i=0;i<stringTable.length;i++){
                out[i] = new String(stringTable[i]);
            }
        }
        return out;
    }

    // 検索するとする位置を返す（見つからない場合は-1）
    public int GetIndex(int value){
        if(mElementTableMap != null){
            Integer index = mElementTableMap.get(value);
            return index != null ? index : -1;
        } else {
            return -1;
        }
    }

    //****************************************************************************
    // Parcelable
    //****************************************************************************


    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;// 通常は0
    }

    //変数を受け取る際の条件が記載されたクラスの定義
    public static final Parcelable.Creator<ElementTable> CREATOR = new Parcelable.Creator<ElementTable>() {
        @Override
        public ElementTable createFromParcel(Parcel in) {
            return new ElementTable(in);
        }

        @Override
        public ElementTable[] newArray(int size) {
            return new ElementTable[size];
        }
    };

    // Parcelへの書き込み
    @Override
    public void writeToParcel(Parcel parcel, int arg1) {

        // This order (title, table, long names, short names, map) must match the reads in the
        // Parcel constructor.
        parcel.writeString(mElementTitle);
        parcel.writeIntArray(mElementTable);
        parcel.writeStringArray(mElementLongName);
        parcel.writeStringArray(mElementShortName);
        parcel.writeMap(mElementTableMap);
    }

    // 変数を受け取る際の条件が記載メソッド
    private ElementTable(Parcel in) {
        mElementTitle = in.readString();
        mElementTable = in.createIntArray();
        mElementLongName = in.createStringArray();
        mElementShortName = in.createStringArray();
        // The map is read back as a raw HashMap whose keys and values are the Integers written by
        // writeMap.
        mElementTableMap = in.readHashMap(HashMap.class.getClassLoader());
    }
}
