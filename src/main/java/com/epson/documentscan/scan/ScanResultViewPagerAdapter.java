/*
 * Feeds a ViewPager one ScannedPageImageView per ScanResultCellData in a caller-supplied list,
 * with each cell's data filling its view's preview. SetObjectList and ResetObjectList swap that
 * list and refresh the pager.
 */
package com.epson.documentscan.scan;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ScanResultViewPagerAdapter extends PagerAdapter
{
    private Context mContext;
    private Handler mMessageHandler;

    private ArrayList<ScanResultCellData> mCellDataList = null;


    public ScanResultViewPagerAdapter(Context context, Handler messageHandler)
    {
        mContext = context;
        mMessageHandler = messageHandler;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager stays empty before SetObjectList and
        // after ResetObjectList.
        if (mCellDataList != null) {
            return mCellDataList.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The cast relies on instantiateItem returning the view itself as the page key.
        return view.equals((ScannedPageImageView) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Imageの設定（状態保持はCellDataクラスで行う）
        ScannedPageImageView imageView = new ScannedPageImageView(mContext);

        // The pager only asks for positions below getCount, so this index stays in bounds.
        ScanResultCellData data = mCellDataList.get(position);
        data.SetPreviewBitmap(imageView);

        container.addView(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ScannedPageImageView imageView = (ScannedPageImageView) object;
        ((ViewPager) container).removeView(imageView);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes each notifyDataSetChanged drop and rebuild every page, so a new list
        // never shows stale images.
        return POSITION_NONE;
    }


    public void SetObjectList(ArrayList<ScanResultCellData> cellDataList)
    {
        // The list is kept by reference, so later edits to it show only after another notify.
        mCellDataList = cellDataList;

        notifyDataSetChanged();
    }
    public void ResetObjectList()
    {
        mCellDataList = null;

        notifyDataSetChanged();
    }
}
