/*
 * Shows each DocumentInfo as a grid cell with its title, a JPEG or PDF badge, a count and a cover
 * thumbnail, and highlights the selected cell. getView looks the thumbnail up in a shared LRU
 * memory cache. On a miss it starts a background LoadThumbnailImageTask, at most eight at a time.
 * The task puts the decoded bitmap into the cache and calls notifyDataSetChanged, so getView runs
 * again and this time finds the bitmap. A per-position flag array and a task list, both used only
 * on the UI thread, keep one position from getting two loads at once. Taps set the selection and
 * are then passed to the registered ItemTapEventCallback.
 */
package com.epson.documentscan.folderview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.documentscan.EpApp;
import com.epson.documentscan.R;
import com.epson.documentscan.ThumbnailView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class DocGridViewAdapter extends ArrayAdapter<DocumentInfo> {

    /**
     * One flag per item position, true while a load task for that position is pending; sized from
     * the item count at construction.
     */
    private final boolean[] mTaskCheckList;
    /**
     * Pending load tasks; its size caps how many run at once and it lets cancelTask reach each of
     * them.
     */
    private final ArrayList<LoadThumbnailImageTask> mTaskList;

    private static final int THREAD_SIZE = 8;

    private final ImageLruCache mImageCache;
    /**
     * Selected position, or -1 for none; getView paints that cell's background.
     */
    private int mPosition;

    private final Bitmap mThumbJpeg;
    private final Bitmap mThumbPdf;
    private final LayoutInflater mLayoutInflater;


    public DocGridViewAdapter(final Activity activity,
                              int textViewResourceId,
                              List<DocumentInfo> objects,
                              final int memCacheSize) {
        super(activity, textViewResourceId, objects);

        // sizeOf returns each bitmap's byte count, so memCacheSize is a budget in bytes, and the
        // least recently used bitmaps are evicted once the total exceeds it.
        mImageCache = new ImageLruCache(memCacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };

        mPosition = -1;
        mTaskCheckList = new boolean[getCount()];
        mTaskList = new ArrayList<>();

        Resources res = activity.getResources();
        mThumbJpeg = BitmapFactory.decodeResource(res, R.drawable.thumb_jpeg);
        mThumbPdf = BitmapFactory.decodeResource(res, R.drawable.thumb_pdf);
        mLayoutInflater = activity.getLayoutInflater();
    }

    /*
    * タップ処理
    */
    public interface ItemTapEventCallback {
        void notifyItemTapEvent(int position, int TapType);
    }

    private ItemTapEventCallback mItemTapEventCallback;
    /*
     * タップ処理
     */
    final ThumbnailView.TapEventCallback mThumbnailViewTapEventCallback =
            new ThumbnailView.TapEventCallback() {
        @Override
        public void notifyTapEvent(int position, int tapType) {
            // The selection is stored and the grid redrawn before the outer callback runs, so the
            // listener sees the highlight already applied.
            setPosition(position);
            if(mItemTapEventCallback != null) {
                mItemTapEventCallback.notifyItemTapEvent(position, tapType);
            }
        }
    };

    public View getView(final int position, View convertView, ViewGroup parent) {
        TagGridView tagView;

        // Only a parent whose class is exactly GridView gets a cell; any other parent, including a
        // GridView subclass, gets null.
        if (parent.getClass() != GridView.class) {
            return null;
        }

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.scan_fileindex_grid_item, parent, false);
            tagView = new TagGridView(convertView);
            convertView.setTag(tagView);
        } else {
            tagView = (TagGridView) convertView.getTag();
            // A recycled cell still holds the image of the position it showed before, so it is
            // cleared to keep a stale thumbnail from appearing while the new one loads.
            tagView.releaseBitmap();
        }
        // ポジションセット
        tagView.setPosition(position);
        /*
        * タップ処理
        */
        tagView.setOnTapEventCallback(mThumbnailViewTapEventCallback);

        final DocumentInfo item = getItem(position);

        tagView.setText(item.getTitle());
        if(mThumbJpeg != null && mThumbPdf != null){
            // The badge is drawn only when both badge bitmaps decoded; otherwise the cell keeps
            // whatever badge it had.
            tagView.setFileTypeImage(item.isJpeg() ? mThumbJpeg : mThumbPdf);
        }
        tagView.setCount(item.getCount());

        // Null on a cache miss, and the spinner stays visible until a finished task triggers a
        // redraw that finds the bitmap in the cache.
        Bitmap thumbNail = getThumbnailMultiThread(item, position);
        tagView.setBitmap(thumbNail);
        if(thumbNail != null) {
            tagView.progressBar.setVisibility(View.GONE);
        } else {
            tagView.progressBar.setVisibility(View.VISIBLE);
        }

        if(mPosition == position) {
            tagView.layoutView.setBackgroundColor(0xFF8888FF);
        } else {
            tagView.layoutView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    public void setPosition(int position) {
        setPosition(position, true);
    }

    /**
     * With isNeedNotify false the selection changes without a redraw, so the highlight only
     * updates on the next getView.
     */
    public void setPosition(int position, boolean isNeedNotify) {
        mPosition = position;
        if(isNeedNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches items by comparing the title, ignoring case, with path. Each match has its cover
     * thumbnail and cache entry dropped, so its next getView schedules a fresh load. It does not
     * redraw.
     */
    public void reset(String path) {
        for (int i = 0; i < getCount(); i++) {
            DocumentInfo item = getItem(i);
            if (item != null) {
                if (item.getTitle().equalsIgnoreCase(path)) {
                    item.resetCoverThumbnail();
                    mImageCache.remove(item.getKey());
                }
            }
        }
    }

    public void release() {
        if(mImageCache != null) {
            mImageCache.evictAll();
        }
    }

    /**
     * A hit returns the cached bitmap. A miss starts a task only when no task is pending for this
     * position and fewer than eight are tracked. Otherwise it returns null and schedules nothing;
     * a later redraw, such as one a finishing task triggers, tries again.
     */
    private Bitmap getThumbnailMultiThread(DocumentInfo docInfo, int position) {

        Bitmap bitmap = null;

        int key = docInfo.getKey();
        bitmap = mImageCache.get(key);
        if (bitmap == null && getTaskState(position) == false) {
            if(checkTaskMax()) {
                LoadThumbnailImageTask task = new LoadThumbnailImageTask(mImageCache, position);
                setTaskState(position, true);
                addTaskList(task);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, docInfo, key);   //実行開始
                } catch (RejectedExecutionException unused) {
                    setTaskState(position, false);
                    removeTaskList(task);
                }
            }
        }
        return bitmap;
    }

    private void addTaskList(LoadThumbnailImageTask task) {
        mTaskList.add(task);
    }

    private void removeTaskList(LoadThumbnailImageTask task) {
        mTaskList.remove(task);
    }

    /**
     * Example: with eight tasks tracked, 8 < 8 is false and no new load starts until one finishes.
     */
    private boolean checkTaskMax() {
        return mTaskList.size() < THREAD_SIZE ? true : false;
    }

    /**
     * cancel(false) only asks each task to stop, without interrupting a decode already running;
     * clearing the list frees every slot for new tasks at once.
     */
    public void cancelTask() {
        for (LoadThumbnailImageTask ad : mTaskList) {
            ad.cancelTask();
        }
        mTaskList.clear();
    }

    private boolean getTaskState(int pos) {
        return mTaskCheckList[pos];        //true:すでにTASKが作成済み、false:未作成
    }

    private void setTaskState(int pos, boolean Status) {
        mTaskCheckList[pos] = Status;                //true:すでにTASKが作成済み、false:未作成
    }

    /**
     * Drops the bitmap cached under key pos and redraws, so that cell shows its spinner and
     * schedules a reload.
     */
    public void removeThumbnailCache(int pos) {
        if(mImageCache != null) {
            mImageCache.remove(pos);
            notifyDataSetChanged();
        }
    }

    public void setOnItemTapEventCallback(ItemTapEventCallback callback) {
        mItemTapEventCallback = callback;
    }

    /**
     * Params are the DocumentInfo followed by its Integer cache key; the result is the cover
     * bitmap or null.
     */
    private class LoadThumbnailImageTask extends AsyncTask<Object, Void, Bitmap> {

        private final ImageLruCache _memoryCache;
        private final int _position;

        LoadThumbnailImageTask(ImageLruCache memoryCache, int position) {
            _memoryCache = memoryCache;
            _position = position;
        }

        public void cancelTask() {
            cancel(false);
        }

        @Override
        protected  void onPreExecute() {
            ;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            DocumentInfo docInfo = (DocumentInfo) params[0];
            int key = (Integer)params[1];

            // Cancellation is checked only once, before the load, so a load already underway still
            // runs to the end.
            if(!isCancelled()) {
                // タスクがキャンセルされていなければ正常処理
                bitmap = docInfo.getCoverThumbnail(EpApp.getInstance());
                if (bitmap != null) {
                    // Writes straight into the shared cache, which is filled from background
                    // threads while getView reads it on the UI thread.
                    _memoryCache.put(key, bitmap);  //チェックを省いて新規にキャッシュに登録。メモリが足らないときは上書きされるので
                }
            }
            else {
                // タスクがキャンセルされていれば、なにもせずに終了処理(bitmap=nullのため)
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // Redraws only when a bitmap was produced; in every case the position flag and the
            // task slot are freed so loads can continue.
            if (result != null) {
                notifyDataSetChanged();
            }
            setTaskState(_position, false);
            removeTaskList(LoadThumbnailImageTask.this);
        }
    }

    /**
     * LRU cache of thumbnails, keyed by the DocumentInfo key.
     */
    private static class ImageLruCache extends LruCache<Integer, Bitmap> {
        public ImageLruCache(int size) {
            super(size);
        }
    }

    /**
     * View holder kept as the cell's tag, so each child view is looked up only once per inflated
     * cell.
     */
    private static class TagGridView {
        private final View layoutView;
        private final ThumbnailView imgView;
        private final TextView txtView;
        private final ProgressBar progressBar;

        TagGridView(View v) {
            layoutView = v.findViewById(R.id.grid_item_contain);
            imgView = v.findViewById(R.id.grid_item_thumbnailView);
            txtView = v.findViewById(R.id.grid_item_textView);
            progressBar = v.findViewById(R.id.grid_item_progress);
            // Grid mode is set once here because a recycled cell keeps its holder and is never
            // inflated again.
            imgView.setMode(ThumbnailView.MODE_GRID);
        }

        public void setOnTapEventCallback(final ThumbnailView.TapEventCallback callback) {
            imgView.setOnTapEventCallback(callback);
        }

        public void setPosition(int pos) {
            imgView.setPos(pos);
        }

        public void setBitmap(Bitmap bitmap) {
            imgView.setBitmap(bitmap);
        }

        public void setCount(int count) {
            imgView.setFileCount(count);
        }

        public void setFileType(int type) {
            imgView.setFileType(type);
        }

        public void setFileTypeImage(Bitmap bitmap) {
            imgView.setFileTypeImage(bitmap);
        }

        public void setText(String path) {
            txtView.setText(path);
        }

        public void releaseBitmap(){
            imgView.setImageDrawable(null);
        }
    }

}
