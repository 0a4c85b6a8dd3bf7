/*
 * Parcelable pair of an integer value, -1 until set, and a file name, written and read back in the
 * same order: the int first, then the string.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

class ItemValue implements Parcelable
{
	public int mValue = -1;
	public String mFileName = null;
	
	ItemValue()
	{
	
	}

	// Parcel
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(mValue);
		arg0.writeString(mFileName);
	}

	// CREATOR
	public static final Parcelable.Creator<ItemValue> CREATOR
	  = new Parcelable.Creator<ItemValue>() {
		public ItemValue createFromParcel(Parcel in) {
		  return new ItemValue(in);
		}
		
		public ItemValue[] newArray(int size) {
		  return new ItemValue[size];
		}
	};
	
	private ItemValue(Parcel in) {
		mValue = in.readInt();
		mFileName = in.readString();
	}

};
