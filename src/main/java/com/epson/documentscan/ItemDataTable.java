/*
 * Holds one setting item: an ElementTable of choice names, the current ItemValue, a resource id, a
 * capability table, a message, and a guidance image with its position. GetItemText maps a key
 * through the element table to a long or short name. The object can travel in a Parcel, with write
 * and read orders matching field by field.
 */
package com.epson.documentscan;

import android.os.Parcel;
import android.os.Parcelable;

class ItemDataTable implements Parcelable
{
	static final int	REQUEST_AUTO 		= 0;
	static final int	REQUEST_LONG 	= 1;
	static final int	REQUEST_SHORT  = 2;

	ElementTable mElement = null ;
	ItemValue mItemValue = null;
	int mResourceId = 0;
	int[] mCapabilityTable = null;
	String mMessage = null;
	int mGuidanceBitmapId = -1;
	int mGuidancePosition = 0;
	
	/**
	 * Always creates an empty ItemValue, so mItemValue is non-null after construction; mElement
	 * stays null until SetElement is called.
	 */
	ItemDataTable(int resourceId)
	{
		mItemValue = new ItemValue();
		mResourceId = resourceId;
	}

	public void SetElement(ElementTable element)
	{
		mElement = element;
	}

	public String GetItemText(int key)
	{
		return GetItemText(key,REQUEST_AUTO);
	}
	
    /**
     * Returns null when no element table is set or the key has no index. REQUEST_LONG and
     * REQUEST_SHORT use the requested array when it exists; otherwise, and for REQUEST_AUTO, the
     * short name is preferred over the long one. For example, REQUEST_LONG with only short names
     * present reaches the last branch and returns the short name.
     */
    public String GetItemText( int key, int iLength )
    {
    	String text = null;
    	
    	if( null != mElement )
    	{
	    	int index = mElement.GetIndex(key);
	    	if( 0 <= index )
	    	{
	    		if( REQUEST_LONG == iLength 
	    			&& null != mElement.mElementLongName )
	    		{
	    			text = mElement.mElementLongName[index];
	    		}
	    		else if( REQUEST_SHORT == iLength
	    			&& null != mElement.mElementShortName )
	    		{
	    			text = mElement.mElementShortName[index];
	    		}
	    		else
	    		{
		    		if(null != mElement.mElementShortName)
		    		{
						text = mElement.mElementShortName[index];
		    		}
		    		else if(null != mElement.mElementLongName)
		    		{
						text = mElement.mElementLongName[index];
		    		}
	    		}
	    	}
    	}
    	
    	return text;
    }

    public void SetMessage(String message)
    {
    	// Null or empty messages are ignored, so an earlier message is kept rather than cleared.
    	if( null != message )
    	{
    		if( 0 < message.length() )
    		{
    			mMessage = new String(message);
    		}
    	}
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		// Fields are written in exactly the order the Parcel constructor reads them; a new field
		// must be added at the same position in both.
		arg0.writeParcelable(mElement, arg1);
		arg0.writeParcelable(mItemValue, arg1);
		arg0.writeInt(mResourceId);
		arg0.writeIntArray(mCapabilityTable);
		arg0.writeString(mMessage);
		arg0.writeInt(mGuidanceBitmapId);
		arg0.writeInt(mGuidancePosition);
	}

	// CREATOR
	public static final Parcelable.Creator<ItemDataTable> CREATOR
	  = new Parcelable.Creator<ItemDataTable>() {
		public ItemDataTable createFromParcel(Parcel in) {
		  return new ItemDataTable(in);
		}
		
		public ItemDataTable[] newArray(int size) {
		  return new ItemDataTable[size];
		}
	};
	
	private ItemDataTable(Parcel in) {
		mElement = in.readParcelable(ElementTable.class.getClassLoader());
		mItemValue = in.readParcelable(ItemValue.class.getClassLoader());
		mResourceId = in.readInt();
		mCapabilityTable = in.createIntArray();
		mMessage = in.readString();
		mGuidanceBitmapId = in.readInt();
		mGuidancePosition = in.readInt();
	}
	
	public void SetGuidance(int resId, int position)
	{
		mGuidanceBitmapId = resId;
		mGuidancePosition = position;
	}
};
