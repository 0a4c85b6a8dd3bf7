/*
 * Feeds a list of ScanResultCellData to a ListView, creating or reusing each row's view and
 * letting the item draw itself into it.
 */
package com.epson.documentscan.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epson.documentscan.R;

import java.util.List;

/**
 * ListView アダプタークラス
 * ScanResultCellData 用
 */
public class ScanResultCellDataAdapter extends ArrayAdapter<ScanResultCellData> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * コンストラクタ
     * @param context
     * @param layoutResourceId
     * @param objects
     */
    public ScanResultCellDataAdapter(Context context, int layoutResourceId, List<ScanResultCellData> objects) {
        super(context, layoutResourceId, objects);
        this.mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // layout xmlからViewを作成
        if (convertView == null) {
            // A new row is inflated only when the ListView has no view to reuse; it is inflated
            // without a parent.
            convertView = mLayoutInflater.inflate(R.layout.scan_result_page_listview_cell, null);
        }

        ScanResultCellData data = getItem(position);

        if( data != null ){
            // Null items leave the view unchanged, so a reused view keeps its previous contents.
            data.DrawItem(position, convertView, parent);
        }

        return convertView;
    }

}
