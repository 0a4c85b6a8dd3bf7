/*
 * Fills a GridView with one numbered thumbnail cell per ScanPageInfo and loads each 256x256
 * thumbnail in the background on the AsyncTask thread pool. getView asks getThumbnailMultiThread
 * for a cached bitmap and shows a progress bar if there is none yet. On a cache miss, the position
 * is flagged in mTaskCheckList and a LoadThumbnailImage task is started. That task stores the
 * image in mImageCache and calls notifyDataSetChanged, so getView runs again and finds the bitmap.
 * Taps go through mThumbnailViewTapEventCallback, which records the selected position for
 * highlighting and then forwards the tap to the registered ItemTapEventCallback.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

import com.epson.documentscan.dataaccess.ScanPageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

class ScanPageGridViewAdapter extends ArrayAdapter<ScanPageInfo> {

    private Activity mActivity;
    /**
     * Sized in bytes by the override below. It is set to null by release, after which thumbnails
     * are decoded synchronously and are not cached.
     */
    private ImageLruCache mImageCache; // LruCache オブジェクト
    /**
     * Position of the highlighted cell. The initial -1 matches no position, so nothing is
     * highlighted until a tap or a setPosition call.
     */
    private int mPosition; // 表示用ポジション
    /**
     * One flag per item position, true while a load task is registered for that position. The
     * array is sized from getCount() in the constructor and indexed directly by position.
     */
    private volatile boolean[] mTaskCheckList;
    /**
     * Tasks that have started and have not finished or been cancelled. onPostExecute removes a
     * finished task, and cancelTask empties the list.
     */
    private volatile ArrayList<LoadThumbnailImage> mTaskList;
    private ItemTapEventCallback mItemTapEventCallback;
    /**
     * Replaces any earlier listener. With null, taps still update the selection but are not
     * forwarded.
     */
    public void setOnItemTapEventCallback(ItemTapEventCallback o){
        mItemTapEventCallback = o;
    }



    // サムネイルを読み込むタスクの最大同時処理数
    private static final int THREAD_SIZE = 32;


    // サムネイル画像のサイズ
    private static final int THUMBNAIL_DEFAULT_W = 256;
    private static final int THUMBNAIL_DEFAULT_H = 256;


    // コンストラクタ
    public ScanPageGridViewAdapter(Activity activity, int resourceId, List<ScanPageInfo> list, int maxSize) {
        super(activity, resourceId, list);

        // サイズと測定機能のオーバーライド
        mImageCache = new ImageLruCache(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting bytes makes maxSize a byte budget. If each thumbnail is 256x256 at 4
                // bytes per pixel (262,144 bytes), a maxSize of 8,388,608 keeps 32 thumbnails
                // before the least recently used one is evicted.
                return value.getByteCount();
            }
        };

        mPosition = -1;
        mActivity = activity;

        // Placed after super, so getCount() already reflects the list passed in.
        mTaskCheckList = new boolean[getCount()];
        mTaskList = new ArrayList<>();

    }


    /** GridView 用 ViewHolder */
    private class TagGridView {
        // member
        private View           layoutView;
        private ThumbnailView   imgView;
        private TextView       txtView;
        private ProgressBar progressBar;

        // コンストラクタ
        TagGridView(View view) {
            layoutView  =  view.findViewById(R.id.grid_item_contain);
            imgView     = view.findViewById(R.id.grid_item_thumbnailView);
            txtView     = (TextView)         view.findViewById(R.id.grid_item_textView);
            progressBar = view.findViewById(R.id.grid_item_progress);
            imgView.setMode(ThumbnailView.MODE_GRID);
        }

        public void setOnTapEventCallback(ThumbnailView.TapEventCallback o) {
            imgView.setOnTapEventCallback(o);
        }

        public void setPosition(int position){
            imgView.setPos(position);
        }

        public void setBitmap(Bitmap bitmap) {
            imgView.setBitmap(bitmap);
        }


        public void setCount(int count) {
            imgView.setFileCount(count);
        }

        public void setFileType(int page_type) {
            imgView.setFileType(page_type);
        }

        public void setText(String fileName) {
            txtView.setText(fileName);
        }

        public void setNotification(int pos , Handler h, int singleTap, int doubleTap) {
            imgView.setPos(pos);
            imgView.setMode(ThumbnailView.MODE_GRID);
            imgView.setNotificationEvent_SingleTap(h, singleTap);
            imgView.setNotificationEvent_DoubleTap(h, doubleTap);
        }

        public void releaseBitmap() {
            // Clears the previous page's image from a recycled cell, so it does not show while
            // this position's thumbnail is still loading.
            imgView.setImageDrawable(null);
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TagGridView holder;

        // The class must be exactly GridView; a subclass or any other parent makes getView return
        // null.
        if (parent.getClass() == GridView.class) {

            // VIEWの取得
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.scan_filelist_grid_item, parent,false);

                holder = new TagGridView(convertView);
                convertView.setTag(holder);
            } else {
                // A recycled cell reuses its holder, and its old bitmap is dropped before
                // rebinding.
                holder = (TagGridView) convertView.getTag();
                holder.releaseBitmap();
            }

            // 表示ポジションの指定
            holder.setPosition(position);

            // Every cell shares one callback object, so any tap ends in setPosition and the item
            // listener.
            holder.setOnTapEventCallback(mThumbnailViewTapEventCallback);

            // 情報取得
            final ScanPageInfo scanPageInfo = getItem(position);

            // ファイルナンバー
            final int pageNo = position + 1;
            // Labels are 1-based, so position 0 shows "1".
            holder.setText(String.valueOf(pageNo));

            // サムネイル(LruCache)
            Bitmap thumbnail = getThumbnailMultiThread(scanPageInfo, position);

            holder.setBitmap(thumbnail);
            // A null bitmap means a load is pending or failed. The spinner stays until a later
            // notifyDataSetChanged redraws the cell from the cache.
            if (thumbnail != null) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            // ポジションの判定・選択色を変更
            if (mPosition == position) {
                // The selected cell gets an opaque tint and every other cell is reset to fully
                // transparent. The reset matters because a recycled view keeps its last
                // background.
                holder.layoutView.setBackgroundColor(0xff8888ff);
            } else {
                holder.layoutView.setBackgroundColor(0x00000000);
            }

        } else {
            convertView = null;
        }
        return convertView;
    }

    ThumbnailView.TapEventCallback mThumbnailViewTapEventCallback = new ThumbnailView.TapEventCallback(){

        @Override
        public void notifyTapEvent(int position, int tapType) {

            // Runs first, so the redraw for the new selection is requested before the listener
            // hears of the tap.
            setPosition(position);

            if(mItemTapEventCallback != null){
                mItemTapEventCallback.notifyItemTapEvent(position, tapType);
            }
        }
    };

    public interface ItemTapEventCallback {
        void notifyItemTapEvent(int position, int tapType);
    }

    /**
     * Redraws every cell, so the old selection loses its tint and the new one gains it; -1 clears
     * the highlight.
     */
    public void setPosition (int position){
        mPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Bitmap を保持する LruCache
     */
    private class ImageLruCache extends LruCache<String, Bitmap> {

        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

    }



    /**
     * 画像をバックグラウンドで読み込む AsyncTask
     */
    private class LoadThumbnailImage extends AsyncTask<Object, Void, Bitmap> {

        private Context _context;
        private Handler _handler;
        private ImageLruCache _memoryCache;
        /**
         * Position whose mTaskCheckList flag is cleared when the task completes.
         */
        private int _position;
        private int _update_mes;



        /** コンストラクタ */
        LoadThumbnailImage(Context context, ImageLruCache memoryCache, int position) {
            _context     = context;
            _memoryCache = memoryCache; // サムネイルのキャッシュ
            _position    = position;
        }



        /**
         * cancel(false) does not interrupt a getImage call already under way. doInBackground
         * checks isCancelled only before starting the read, and a cancelled task gets onCancelled
         * instead of onPostExecute.
         */
        public void cancelTask() {
            cancel(false);  // 中断
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * サムネイル画像を読み込み、キャッシュに保存する
         * @param params [0] ScanPageInfo, [1] キャッシュの key
         * @return Bitmap image
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            // The argument order must match the executeOnExecutor call: page info first, then the
            // cache key.
            ScanPageInfo spi  = (ScanPageInfo) params[0];
            String       mKey = (String) params[1];
            Bitmap image = null;

            // 処理
            if (!isCancelled()) {
                image = spi.getImage(THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);

                if (image != null) {
                    // The image is stored from the worker thread, since LruCache synchronizes its
                    // own access. This is what lets the next getView find it.
                    _memoryCache.put(mKey, image);
                }
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Only a loaded image triggers a redraw. A null result still clears the flag below, so
            // a later getView starts a new attempt.
            if(image != null) {
                ScanPageGridViewAdapter.this.notifyDataSetChanged();
            }

            // Runs on the main thread and frees this position for a new task, then drops the task
            // from the active list.
            setTaskState(_position, false);
            removeTaskList(this);
        }
    }

    private void addTaskList(LoadThumbnailImage task){
        mTaskList.add(task);
    }

    private void removeTaskList(LoadThumbnailImage task){
        mTaskList.remove(task);
    }

    /**
     * True while fewer than THREAD_SIZE (32) tasks are registered.
     */
    private boolean checkTaskMax(){
        boolean result = false;
        if(mTaskList.size() < THREAD_SIZE){
            result = true;
        }
        return result;
    }

    /**
     * Cancels each registered task and clears its position flag, so a later getView starts a fresh
     * load. The list is cleared after the loop because removing items inside the for-each would
     * throw ConcurrentModificationException.
     */
    public void cancelTask() {

        for(LoadThumbnailImage task: mTaskList){
            task.cancelTask();
            setTaskState(task._position, false);
        }
        mTaskList.clear();
    }

    /**
     * Synchronous variant keyed by the bare page name. Its entries are separate from the
     * position-suffixed keys stored by getThumbnailMultiThread.
     */
    private  Bitmap getThumbnail(ScanPageInfo scanPageInfo) {

        Bitmap thumbnail;
        if (null != mImageCache) {
            // キャッシュ探す
            String key = scanPageInfo.getName();
            thumbnail = mImageCache.get(key);

            if (null == thumbnail) {
                // なければスキャンデータから読み込んで
                thumbnail = scanPageInfo.getImage(THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
                if (null != thumbnail) {
                    // キャッシュに保存
                    mImageCache.put(key, thumbnail);
                }
            }
        } else {
            // キャッシュ使わない(新しくオブジェクト作成)
            thumbnail = scanPageInfo.getImage( THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H );
        }
        return thumbnail;
    }



    /**
     * Never blocks on decoding while the cache exists: it returns a cached bitmap or null and
     * schedules at most one load per position.
     */
    private  Bitmap getThumbnailMultiThread(ScanPageInfo scanPageInfo, int position) {
        Bitmap thumbnail = null;
        if (null != mImageCache) {
            // キャッシュ探す
            String key = scanPageInfo.getName() +
                    String.format( Locale.US, "_%04d", position );
            // For example, a page named "p.jpg" at position 7 gets the key "p.jpg_0007", so pages
            // with the same name at different positions are cached apart.
            thumbnail = mImageCache.get(key);

            if (null == thumbnail) {
                // キャッシュ上にない
                if(!getTaskState(position)){
                    // 読み込みタスクが未登録
                    final LoadThumbnailImage task = new LoadThumbnailImage(mActivity, mImageCache, position);
                    // getTaskState has already set the flag, and the task is added to the list
                    // before it starts, so it is tracked even if it finishes at once.
                    addTaskList(task);
                    try {
                        // These become params[0] and params[1] in doInBackground.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scanPageInfo, key);
                    }catch (RejectedExecutionException e){
                        // The pool refused the task, so the list entry and the flag are both
                        // undone and the next getView for this position tries again.
                        removeTaskList(task);
                        setTaskState(position, false);
                    }
                }
            }
        } else {
            // キャッシュ使わない(新しくオブジェクト作成)
            thumbnail = scanPageInfo.getImage( THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H );
        }
        // Null tells getView to keep the progress bar showing.
        return thumbnail;
    }

    // 読み込みタスク登録済みかを返し、未登録なら登録済みにする
    private boolean getTaskState (int position){
        boolean retval;
        // Test and set in one call: the first call for a position returns false and leaves the
        // flag true, so later calls return true until the flag is cleared.
        retval = mTaskCheckList[position];
        if(!mTaskCheckList[position]) mTaskCheckList[position] = true;
        return retval;
    }
    private void setTaskState (int position, boolean state){
        mTaskCheckList[position] = state;
    }

    /** 破棄 */
    public void release(){

        // After this, getThumbnailMultiThread skips the cache and decodes on the calling thread
        // every time.
        if(mImageCache != null){
            mImageCache.evictAll();
            mImageCache = null;
        }
    }
}
