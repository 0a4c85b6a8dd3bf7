/*
 * Holds one row of a folder list: a non-null name draws a folder icon with that name, while a null
 * name draws the parent-folder icon with empty text.
 */
package com.epson.documentscan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class ItemData {

	String mFileName = null;
	
	ItemData(String FileName)
	{
		if(null != FileName)
		{
			mFileName = new String(FileName);
		}
	}

	public void DrawItem(int position , View convertView , ViewGroup parent )
	{
		ImageView image = convertView.findViewById(R.id.file_item_image);
		TextView text = convertView.findViewById(R.id.file_item_text);
		
		if( null != mFileName )
		{
			image.setImageResource(R.drawable.folder);
			text.setText(mFileName);
		}
		else
		{
			image.setImageResource(R.drawable.parent_folder);
			text.setText("");
		}
	}

}
