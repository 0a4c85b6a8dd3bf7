/*
 * Feeds a GridView with scanned documents, showing each cell's title, file-type badge, page count
 * and cover thumbnail. Thumbnails come from a byte-sized LRU cache. On a miss, getView starts a
 * background task (at most eight at once) that reads the cover into the cache, then refreshes the
 * grid so a later getView finds it. A per-position flag array and a task list stop a position from
 * being loaded twice and let cancelTask drop pending loads. Thumbnail taps set the highlighted
 * selection and are passed to an optional callback.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.documentscan.dataaccess.ScanDataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class ScanFileGridViewAdapter extends ArrayAdapter<ScanDataInfo> {
    /**
     * Upper bound on entries in mTaskList, checked by checkTaskMax before each new load is
     * started.
     */
    private static final int THREAD_SIZE = 8;
    LayoutInflater mLayoutInflater;
    private ImageLruCache mImageCache;
    private Context mContext;
    /**
     * -1 means nothing is selected, because no grid position equals it.
     */
    private int mPosition;

    public interface ItemTapEventCallback {
        void notifyItemTapEvent(int item_position, int tap_count);
    }
    private ItemTapEventCallback mItemTapEventCallback;
    public void setOnItemTapEventCallback(ItemTapEventCallback notify) {
        mItemTapEventCallback = notify;
    }

    /**
     * Installed on every cell, so a tap first moves the highlight (setPosition redraws through
     * notifyDataSetChanged) and only then reaches the outside callback.
     */
    ThumbnailView.TapEventCallback mThumbnailViewTapEventCallback = new ThumbnailView.TapEventCallback() {
        @Override
        public void notifyTapEvent(int position, int tap_count) {
            setPosition(position);
            if(null != mItemTapEventCallback) {
                mItemTapEventCallback.notifyItemTapEvent(position, tap_count);
            }
        }
    };


    public ScanFileGridViewAdapter(Activity context, int layoutResourceId, List<ScanDataInfo> items, int maxSize) {
        super(context, layoutResourceId, items);

        mImageCache = new ImageLruCache(maxSize);
        mPosition = -1;
        mContext = context;
        // One "load in progress" flag per item, indexed by position and sized from the item count
        // at construction.
        mTaskCheckList = new boolean[getCount()];
        mTaskList = new ArrayList<LoadThumbnailImage>();
        
        Resources res = context.getResources();
        // Decoded once and shared by all cells; if either decode yields null, getView falls back
        // to numeric type codes instead of badge images.
        mThumbJpeg = BitmapFactory.decodeResource(res, R.drawable.thumb_jpeg);
        mThumbPdf = BitmapFactory.decodeResource(res, R.drawable.thumb_pdf);

        mLayoutInflater = context.getLayoutInflater();
    }

    private class ImageLruCache extends LruCache<Integer, Bitmap> {
        public ImageLruCache(final int size) {
            super(size);
        }

        @Override
        protected int sizeOf(final Integer key, final Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    /**
     * View holder kept in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class TagGridView {
        private View layoutView;
        private ThumbnailView imgView;
        private TextView txtView;
        private ProgressBar progressBar;

        TagGridView(View v) {
            layoutView = v.findViewById(R.id.grid_item_contain);
            imgView = v.findViewById(R.id.grid_item_thumbnailView);
            txtView = v.findViewById(R.id.grid_item_textView);
            progressBar = v.findViewById(R.id.grid_item_progress);
            imgView.setMode(ThumbnailView.MODE_GRID);
        }

        public void setOnTapEventCallback(ThumbnailView.TapEventCallback notify) {
            imgView.setOnTapEventCallback(notify);
        }
        public void setPosition(int position) {
            imgView.setPos(position);
        }
        public void setBitmap(Bitmap bitmap) {
            imgView.setBitmap(bitmap);
        }
        public void setCount(int count) {
            imgView.setFileCount(count);
        }
        public void setFileType(int document_type) { imgView.setFileType(document_type); }
        public void setFileTypeImage(Bitmap bitmap) {
            imgView.setFileTypeImage(bitmap);
        }
        public void setText(String text) {
            txtView.setText(text);
        }
        public void setNotification(int pos, Handler hd, int msg_single, int msg_double) {
            imgView.setPos(pos);
            imgView.setMode(ThumbnailView.MODE_GRID);
            imgView.setNotificationEvent_SingleTap(hd, msg_single);
            imgView.setNotificationEvent_DoubleTap(hd, msg_double);
        }
        public void releaseBitmap(){
            imgView.setImageDrawable(null);
        }
    }

    private Bitmap mThumbJpeg;
    private Bitmap mThumbPdf;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        TagGridView holder = null;

        // Rows are built only when the parent's class is exactly GridView; for any other parent,
        // including a GridView subclass, null is returned.
        if (parent.getClass() == GridView.class) {
            row = convertView;
            if (row == null) {
                row = mLayoutInflater.inflate(R.layout.scan_fileindex_grid_item, parent, false);

                holder = new TagGridView(row);
                row.setTag(holder);
            } else {
                holder = (TagGridView) row.getTag();
                // Clears the recycled row's old picture so it is not shown against the new item
                // while that item's thumbnail loads.
                holder.releaseBitmap();
            }

            holder.setPosition(position);
            holder.setOnTapEventCallback(mThumbnailViewTapEventCallback);

            ScanDataInfo item = getItem(position);
            holder.setText(item.getTitle());

            if (null != mThumbJpeg && null != mThumbPdf)
            {
                // With badge images available, anything that is not JPEG gets the PDF badge.
                holder.setFileTypeImage(item.isJpeg() ? mThumbJpeg : mThumbPdf);
            }
            else
            {
                // 1: PDF or G4, 0: JPEG, -1: unknown
                int doc_type = -1;
                // Checked in order PDF, JPEG, G4, so the first matching format decides the code.
                if (item.isPdf())
                {
                    doc_type = 1;
                }
                else if (item.isJpeg())
                {
                    doc_type = 0;
                }
                else if (item.isG4())
                {
                    doc_type = 1;
                }
                holder.setFileType(doc_type);
            }
            holder.setCount(item.getCount());

            // Gives the cached bitmap, or null while a background load may have been started; null
            // leaves the progress bar showing.
            Bitmap bitmap = getThumbnailMultiThread(item, position);

            holder.setBitmap(bitmap);

            if (null != bitmap) {
                holder.progressBar.setVisibility(View.GONE);
            }else{
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            if (mPosition == position) {
                holder.layoutView.setBackgroundColor(0xFF8888FF);
            }
            else{
                holder.layoutView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return row;
    }

    public void setPosition(int position) {
        setPosition(position, true);
    }

    /**
     * Passing false changes the selection without a redraw, for callers that refresh the grid
     * themselves.
     */
    public void setPosition(int position, boolean is_notify) {
        mPosition = position;
        if (is_notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Every item whose title matches uuid, ignoring case, loses its cover and cache entry so the
     * next getView reloads it; no redraw is triggered here.
     */
    public void reset(String uuid) {
        for (int i = 0; i < getCount(); i++)
        {
            ScanDataInfo item = getItem(i);
            if (null != item && item.getTitle().equalsIgnoreCase(uuid) )
            {
                item.resetCoverThumbnail();
                if (mImageCache != null) {
                    mImageCache.remove(item.getKey());
                }
            }
        }
    }

    /**
     * Once the cache is null, thumbnail lookups read covers directly in the calling thread instead
     * of starting background tasks.
     */
    public void release() {
        if (mImageCache != null) {
            mImageCache.evictAll();
            mImageCache = null;
        }
    }

    public void resetCover(int position) {
        ScanDataInfo item = getItem(position);
        if (item != null) {
            if (mImageCache != null) {
                mImageCache.remove(item.getKey());
            }
            item.resetCoverThumbnail();
        }
    }

    private int initCacheThumbnail(int key, Bitmap bitmap) {
        mImageCache.put(key, bitmap);
        // evictionCount is cumulative over the cache's life, not just for this put.
        return mImageCache.evictionCount();
    }

    /**
     * Read-through lookup on the calling thread: cache first, then the item's cover, which is
     * stored for next time.
     */
    private Bitmap getThumbnail(ScanDataInfo item) {
        Bitmap bitmap = null;

        if (mImageCache != null) {
            int key = item.getKey();

            bitmap = mImageCache.get(key);
            if (bitmap == null) {
                bitmap = item.getCoverThumbnail();
                if (bitmap != null) {
                    mImageCache.put(key, bitmap);
                }
            }
        }
        else {
            bitmap = item.getCoverThumbnail();
        }

        return bitmap;
    }

    /**
     * Both are read and changed from getView and onPostExecute, which run on the UI thread.
     */
    private volatile ArrayList<LoadThumbnailImage> mTaskList;
    private volatile boolean[] mTaskCheckList;

    private Bitmap getThumbnailMultiThread(ScanDataInfo item, int position) {
        Bitmap bitmap = null;

        if (mImageCache != null) {
            int key = item.getKey();

            bitmap = mImageCache.get(key);
            // A load starts only on a cache miss, with no load already flagged for this position
            // and fewer than eight tasks outstanding; otherwise the cell keeps its spinner until a
            // later getView.
            if (bitmap == null && !getTaskState(position) && checkTaskMax()) {
                LoadThumbnailImage item_task = new LoadThumbnailImage(mContext, mImageCache, position);

                setTaskState(position, true);
                addTaskList(item_task);

                try {
                    // The item and its cache key are passed as params[0] and params[1], the order
                    // doInBackground casts them in.
                    item_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item, key);
                }catch(RejectedExecutionException e){
                }
            }
        }
        else {
            bitmap = item.getCoverThumbnail();
        }

        return bitmap;
    }

    private void addTaskList(LoadThumbnailImage task) {
        mTaskList.add(task);
    }

    private void removeTaskList(LoadThumbnailImage task) {
        mTaskList.remove(task);
    }

    private boolean checkTaskMax() {
        return mTaskList.size() < THREAD_SIZE;
    }

    /**
     * cancel(false) lets a running read finish, but a cancelled AsyncTask skips onPostExecute, so
     * flags are cleared and the list emptied here instead.
     */
    public void cancelTask() {
        for (LoadThumbnailImage item : mTaskList) {
            item.cancelTask();
            setTaskState(item._position, false);
        }
        mTaskList.clear();
    }

    private boolean getTaskState(int position) {
        return mTaskCheckList[position];
    }

    private void setTaskState(int position, boolean state) {
        mTaskCheckList[position] = state;
    }

    private class LoadThumbnailImage extends AsyncTask<Object, Void, Bitmap> {
        private Context _context;
        private ImageLruCache _memoryCache;
        private int _position;

        LoadThumbnailImage(Context context, ImageLruCache memoryCache, int position){
            _context = context;
            _memoryCache = memoryCache;
            _position = position;
        }

        public void cancelTask() {
            cancel(false);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            ScanDataInfo item = (ScanDataInfo) params[0];
            int key = (Integer) params[1];

            // Cancellation is checked only once, before the read; a task cancelled mid-read still
            // puts its bitmap into the cache.
            if (!isCancelled()) {
                bitmap = item.getCoverThumbnail();


                if (bitmap != null) {
                    _memoryCache.put(key, bitmap);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // Runs on the UI thread. A redraw happens only when a bitmap was obtained, while the
            // flag and list entry are cleared either way so a failed position can be retried.
            if (bmp != null) {
                notifyDataSetChanged();
            }
            setTaskState(_position, false);
            removeTaskList(this);
        }
    }

}
