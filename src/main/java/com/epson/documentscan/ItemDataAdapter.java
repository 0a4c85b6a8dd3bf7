/*
 * Feeds ItemData rows to a list, inflating file_select_row only when no recycled view is given and
 * then letting each item draw its icon and text onto the row.
 */
package com.epson.documentscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class ItemDataAdapter extends ArrayAdapter<ItemData> {
	
	private LayoutInflater mLayoutInflater = null;
	private Context mContext = null;

	public ItemDataAdapter(Context context, int textViewResourceId, List<ItemData> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
	
		//もし再利用可能なView(convertView)が無い場合、Viewをinflateして作成
		if (null == view)
		{
			view = mLayoutInflater.inflate(R.layout.file_select_row, null);
		}
		
		ItemData item = (ItemData)getItem(position);
		
		// A null entry leaves the row untouched, so a recycled row keeps the icon and text it last
		// showed.
		if(null != item )
		{
			item.DrawItem(position,view,parent);
		}
		
		return view;
	}

}
