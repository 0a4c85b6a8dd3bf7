/*
 * Supplies grid cells for a list of scanned pages, each showing its 1-based page number and a
 * thumbnail. Thumbnails are looked up in a byte-limited LRU memory cache. On a miss, a background
 * task decodes the image, stores it in the cache and calls notifyDataSetChanged, so the next
 * getView call finds it in the cache. A per-position flag array stops a second task from starting
 * for a position while its flag is set, and a task list lets cancelTask stop pending loads. Taps
 * on a thumbnail move the highlighted position and are forwarded to an optional callback; after
 * release, thumbnails are decoded synchronously instead.
 */
package com.epson.documentscan.folderview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.documentscan.R;
import com.epson.documentscan.ThumbnailView;
import com.epson.documentscan.dataaccess.ScanPageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

class ScanPageGridViewAdapter extends ArrayAdapter<ScanPageInfo>
{

    /**
     * Background loader for one position: params[0] is the ScanPageInfo and params[1] the cache
     * key, and it keeps its own reference to the cache, so it still works after release has
     * cleared the adapter's field.
     */
    private class LoadThumbnailImage extends AsyncTask<Object, Void, Bitmap>
    {
        private final ImageLruCache _memoryCache;
        private final int _position;


        LoadThumbnailImage(ImageLruCache memoryCache, int position)
        {
            super();
            _memoryCache = memoryCache;
            _position = position;
        }

        public void cancelTask()
        {
            cancel(false);
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            final ScanPageInfo scanPageInfo = (ScanPageInfo) params[0];
            final String cacheKey = (String) params[1];
            Bitmap bitmap = null;
            // A task cancelled before it starts skips decoding and returns null.
            if (!isCancelled())
            {
                bitmap = scanPageInfo.getImage(THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
                if (bitmap != null)
                {
                    // Runs on the worker thread; LruCache methods are synchronized, so putting
                    // here while the UI thread reads is allowed.
                    _memoryCache.put(cacheKey, bitmap);
                }
            }
            return bitmap;
        }

        /**
         * Only reached when the task was not cancelled; cancelled tasks get onCancelled instead,
         * which is why cancelTask clears their flags itself.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (bitmap != null)
            {
                // A null result does not trigger a redraw, but the flag is still cleared below, so
                // a later getView for this position tries again.
                notifyDataSetChanged();
            }

            setTaskState(_position);
            removeTaskList(this);
        }
    }


    /**
     * Counts entries by default; the constructor overrides sizeOf so the limit is in bytes.
     */
    private static class ImageLruCache extends LruCache<String, Bitmap>
    {
        public ImageLruCache(int maxSize)
        {
            super(maxSize);
        }
    }

    /**
     * タップ処理用コールバック
     */
    public interface ItemTapEventCallback
    {
        /**
         * アイテムのプレビューがタップされた時呼び出される
         */
        void notifyItemTapEvent(final int index, final int action);
    }

    private static final int THUMBNAIL_DEFAULT_W = 256;//サムネイルデフォルトサイズ
    private static final int THUMBNAIL_DEFAULT_H = 256;//サムネイルデフォルトサイズ

    private final Activity                    mActivity; //利用元のアクティビティ
    private       ImageLruCache               mImageCache;//Thumbnail用のmemory cache
    private       ItemTapEventCallback        mItemTapEventCallback;//タップ処理用コールバック
    /**
     * One flag per item present at construction, indexed by position; true while a load for that
     * position is outstanding.
     */
    private final boolean[]                   mTaskCheckList;//position毎の非同期処理中フラグ
    private final ArrayList<LoadThumbnailImage> mTaskList;//非同期処理のタスクリスト
    /**
     * -1 means no cell is highlighted.
     */
    private       int                         mPosition;//現在選択中のpositionの値

    public ScanPageGridViewAdapter(
            final Activity activity,
            final int textViewResourceId,
            final List<ScanPageInfo> dataset,
            int maxSizeBytes)
    {
        super(activity, textViewResourceId, dataset);
        // With sizeOf returning getByteCount, a 256x256 ARGB_8888 thumbnail costs 262,144 bytes,
        // so a 4,194,304-byte limit holds 16 of them before the least recently used is evicted.
        mImageCache = new ImageLruCache(maxSizeBytes)
        {
            @Override
            protected int sizeOf(final String key, final Bitmap value)
            {
                return value.getByteCount();
            }
        };
        mPosition     = -1;
        this.mActivity = activity;

        mTaskCheckList = new boolean[getCount()];
        mTaskList      = new ArrayList<>();
    }

    /**
     * タップ処理用コールバックを定義
     */
    final ThumbnailView.TapEventCallback mThumbnailViewTapEventCallback = new ThumbnailView.TapEventCallback() {
        // Updates the highlight first, which redraws the grid, then hands the tap to the outside
        // listener if one is set.
        @Override
        public void notifyTapEvent(int index, int action) {
            setPosition(index);
            if (mItemTapEventCallback != null){
                mItemTapEventCallback.notifyItemTapEvent(index, action);
            }
        }
    };

    /**
     * タップ処理用コールバックをセットする
     */
    public void setOnItemTapEventCallback(final ItemTapEventCallback callback){
        mItemTapEventCallback = callback;
    }

    /**
     * グリッド形式でのViewの参照用クラス
     */
    private static class TagGridView
    {
        private final View          layoutView;
        private final ThumbnailView imgView;
        private final TextView      txtView;
        private final ProgressBar   progressBar;

        TagGridView(final View view)
        {
            layoutView = view.findViewById(R.id.grid_item_contain);
            imgView = view.findViewById(R.id.grid_item_thumbnailView);
            txtView = view.findViewById(R.id.grid_item_textView);
            progressBar   = view.findViewById(R.id.grid_item_progress);
            imgView.setMode(ThumbnailView.MODE_GRID);
        }

        public void setOnTapEventCallback(ThumbnailView.TapEventCallback callback){
            imgView.setOnTapEventCallback(callback);
        }

        public void setPosition(int position){
            imgView.setPos(position);
        }

        public void setBitmap(Bitmap bitmap)
        {
            imgView.setBitmap(bitmap);
        }

        public void setText(String text)
        {
            txtView.setText(text);
        }

        /**
         * Clears the old drawable on a recycled cell so it does not show another page's thumbnail
         * while the new one loads.
         */
        public void releaseBitmap()
        {
            imgView.setImageDrawable(null);
        }
    }

    /**
     * GridView用のアイテムViewを作成する。GridView以外ではnullを返す
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        TagGridView tagView;
        View view = null;
        // Compares the exact class, so a subclass of GridView also gets null.
        if (parent.getClass() == GridView.class)
        {
            if (convertView == null)
            {
                view = mActivity.getLayoutInflater().inflate(R.layout.scan_filelist_grid_item, parent, false);
                tagView = new TagGridView(view);
                view.setTag(tagView);
            }
            else
            {
                view = convertView;
                tagView = (TagGridView) view.getTag();
                tagView.releaseBitmap();
            }

            tagView.setPosition(position);
            tagView.setOnTapEventCallback(mThumbnailViewTapEventCallback);
            ScanPageInfo spInfo = this.getItem(position);
            // Position 0 is shown as page "1".
            String strPageNumber = String.valueOf(position+1);

            tagView.setText(strPageNumber);
            // Null while a background load is pending, which shows the progress bar instead.
            Bitmap bitmap = getThumbnailMultiThread(spInfo, position);
            tagView.setBitmap(bitmap);
            //Loading
            if(bitmap != null){
                tagView.progressBar.setVisibility(View.GONE);
            }
            else{
                tagView.progressBar.setVisibility(View.VISIBLE);
            }
            if (mPosition == position)
            {
                // Opaque tint for the selected cell; every other cell is set fully transparent so
                // recycled views lose an old highlight.
                tagView.layoutView.setBackgroundColor(0xff8888ff);
            }
            else
            {
                tagView.layoutView.setBackgroundColor(0x00000000);
            }
        }

        return view;
    }

    /**
     * 選択中のpositionを設定し、再描画を通知する
     */
    public void setPosition(int position)
    {
        mPosition = position;
        // Redraws so the highlight moves to the new cell.
        notifyDataSetChanged();
    }

    /**
     * Later getView calls fall back to synchronous decoding because the cache field is null.
     */
    public void release()
    {
        if (mImageCache != null)
        {
            mImageCache.evictAll();
            mImageCache = null;
        }
    }


    /**
     * 非同期処理を行う
     */
    private Bitmap getThumbnailMultiThread(ScanPageInfo scanPageInfo, int position)
    {
        Bitmap bitmap = null;
        if (mImageCache != null)
        {
            // Page name plus a 4-digit position: name "page" at position 7 gives "page_0007";
            // Locale.US keeps the digits ASCII.
            final String cacheKey = scanPageInfo.getName() + String.format(Locale.US, "_%04d", position);
            Bitmap bm = mImageCache.get(cacheKey);
            // getTaskState is only called on a miss, because of short-circuit evaluation, and it
            // sets the flag as it tests it, so a cache hit never marks a position busy.
            if (bm == null && getTaskState(position) == false)
            {
                LoadThumbnailImage thumbnailImage = new LoadThumbnailImage(mImageCache, position);
                addTaskList(thumbnailImage);
                try
                {
                    // The thread pool lets several thumbnails decode in parallel.
                    thumbnailImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scanPageInfo, cacheKey);
                }
                catch(RejectedExecutionException e){
                    // The pool refused the task, so its flag and list entry are undone and a later
                    // getView can retry.
                    bitmap = null;
                    setTaskState(position);
                    removeTaskList(thumbnailImage);
                }
            }
            else
            {
                // Either the cached bitmap or, when a load is already in flight, null.
                bitmap = bm;
            }
        }
        else
        {
            // Decodes on the calling thread, typically the UI thread, once the cache is gone.
            bitmap = scanPageInfo.getImage(THUMBNAIL_DEFAULT_W, THUMBNAIL_DEFAULT_H);
        }
        return bitmap;
    }


    /**
     * 非同期処理のタスクリストの追加
     */
    private void addTaskList(LoadThumbnailImage thumbnailImage)
    {
        mTaskList.add(thumbnailImage);
    }

    /**
     * 非同期処理のタスクリストの削除
     */
    private void removeTaskList(LoadThumbnailImage thumbnailImage)
    {
        mTaskList.remove(thumbnailImage);
    }

    /**
     * 非同期処理のタスクリストのリセット
     */
    public void cancelTask()
    {
        // cancel(false) does not interrupt a decode already running; its flag is cleared here
        // because a cancelled task never reaches onPostExecute.
        for (LoadThumbnailImage image : mTaskList)
        {
            image.cancelTask();
            setTaskState(image._position);
        }
        mTaskList.clear();
    }


    /**
     * 非同期処理状態のチェック
     */
    private boolean getTaskState(int position)
    {
        // Test-and-set: a false return means the caller now owns this position and the flag is
        // already true.
        boolean ret = mTaskCheckList[position];
        if (ret == false)
        {
            mTaskCheckList[position] = true;
        }
        return ret;
    }


    /**
     * 非同期処理状態のチェック解除
     */
    private void setTaskState(int position)
    {
        mTaskCheckList[position] = false;
    }
}
