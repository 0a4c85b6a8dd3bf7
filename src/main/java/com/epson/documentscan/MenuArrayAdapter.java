/*
 * Feeds AppMenuItem entries to a list view, drawing each row as an icon with a text label. getView
 * reuses a recycled row when the list passes one in, inflates a new row otherwise, and fills both
 * views from the item's resource IDs.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MenuArrayAdapter extends ArrayAdapter<AppMenuItem> {
//----------------------------------------------------------------------------------------------
// コンストラクタ
//----------------------------------------------------------------------------------------------

    Activity mActivity;
    /**
     * コンストラクタ
     *
     * @param context 　コンテキスト
     * @param values   項目の配列
     */
    public MenuArrayAdapter(Activity context, int layoutResourceId, int iconResourceId, AppMenuItem[] values) {
        // The base adapter is always given the menu row layout and its text view ID.
        super(context, R.layout.home_menulist_row, R.id.item_name_text, values);
        mActivity = context;
    }


//----------------------------------------------------------------------------------------------
// View のオーバライド
//----------------------------------------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflating with parent but without attaching lets the list add the row itself.
        if (convertView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.home_menulist_row, parent,false);
        }
        AppMenuItem menuItem = getItem(position);

        ImageView iconImage = rowView.findViewById(R.id.icon_image);
        // Both the icon and the label are set from resource IDs, so items hold IDs rather than
        // strings or images.
        iconImage.setImageResource(menuItem.getIconId());

        TextView itemName = rowView.findViewById(R.id.item_name_text);
        itemName.setText(menuItem.getTextId());

        return rowView;
    }
}
