/*
 * Adapts a list of ScanDataInfo items into grid cells, each showing a title, a file-type marker, a
 * count and a cover thumbnail. getView fills new or recycled cells through a TagGridView holder.
 * When a thumbnail is not in the byte-sized LRU cache, getView starts a background
 * LoadThumbnailImage task, allowing at most eight at once and one per position, tracked by a
 * per-position flag array and a task list. A task that stores a bitmap calls notifyDataSetChanged,
 * so getView runs again and finds the image in the cache. Tapping a thumbnail sets the highlighted
 * position and forwards the tap to an optional callback.
 */
package com.epson.documentscan.folderview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.documentscan.R;
import com.epson.documentscan.ThumbnailView;
import com.epson.documentscan.dataaccess.ScanDataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class ScanFileGridViewAdapter extends ArrayAdapter<ScanDataInfo> {
    /**
     * Compared against the size of mTaskList in checkTaskMax; cells beyond this limit get no task
     * until one finishes and a later getView call tries again.
     */
    private static final int THREAD_SIZE = 8;       //マルチスレッドの最大同時動作数

    public interface ItemTapEventCallback {
        public void notifyItemTapEvent(int position, int event);
    }

    private ImageLruCache mImageCache;
    /**
     * Indexed by list position and sized from the item count at construction, so every position
     * passed to getView must be below that count.
     */
    private final boolean[] mTaskCheckList;     // true:実行中 false:それ以外
    private final ArrayList<LoadThumbnailImage> mTaskList;

    /**
     * Position drawn highlighted; -1 matches no item, so nothing is highlighted.
     */
    private int mPosition;
    private final LayoutInflater mLayoutInflater;
    private final Bitmap mThumbJpeg;
    private final Bitmap mThumbPdf;

    private ItemTapEventCallback mItemTapEventCallback;


    public ScanFileGridViewAdapter(Activity activity, int textViewResourceId, List<ScanDataInfo> objects, int cacheSize) {
        super(activity, textViewResourceId, objects);
        // cacheSize is counted in bytes because sizeOf returns getByteCount; for example, a
        // 100x100 ARGB_8888 bitmap uses 40000 of it.
        mImageCache = new ImageLruCache(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // We measure cache size in bytes, bitmap.getByteCount()
                return bitmap.getByteCount();
            }
        };
        mPosition = -1;

        mTaskCheckList = new boolean[getCount()];
        mTaskList = new ArrayList<>();

        //pre load bitmap
        final Resources res = activity.getResources();
        mThumbJpeg = BitmapFactory.decodeResource(res, R.drawable.thumb_jpeg);
        mThumbPdf = BitmapFactory.decodeResource(res, R.drawable.thumb_pdf);

        mLayoutInflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // getClass is compared exactly, so a GridView subclass as parent also gets a null view.
        if (parent.getClass() == GridView.class) {
            TagGridView tag;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.scan_fileindex_grid_item, parent, false);
                tag = new TagGridView(convertView);
                convertView.setTag(tag);
            } else {
                tag = (TagGridView) convertView.getTag();
                // A recycled cell drops its previous drawable so the old thumbnail is not shown
                // while the new one loads.
                tag.releaseBitmap();
            }
            tag.setPosition(position);
            tag.setOnTapEventCallback(mThumbnailViewTapEventCallback);

            final ScanDataInfo di = this.getItem(position);
            tag.setText(di.getTitle());


            // With both icons decoded, JPEG items get the JPEG icon and every other item gets the
            // PDF icon.
            if (mThumbJpeg != null && mThumbPdf != null) {
                Bitmap bitmp = null;
                if (di.isJpeg()) {
                    bitmp = mThumbJpeg;
                } else {
                    bitmp = mThumbPdf;
                }

                tag.setFileTypeImage(bitmp);
            } else {
                // 画像が無い場合はファイル種別を指定する (0:JPEG 1:PDF/G4 -1:不明)
                boolean isFileTypePdf = di.isPdf();
                // PDF is tested first: PDF gives 1, JPEG gives 0, G4 gives 1, and any other type
                // stays at -1.
                int fileType = -1;
                if (isFileTypePdf) {
                    fileType = 1;
                } else {
                    if (di.isJpeg()) {
                        fileType = 0;
                    } else if(di.isG4()){
                        fileType = 1;
                    }
                }
                tag.setFileType(fileType);
            }
            tag.setCount(di.getCount());


            // サムネイルBitmapをセット
            final Bitmap thbmp = getThumbnailMultiThread(di, position);
            tag.setBitmap(thbmp);
            if(thbmp != null) {
                tag.progressBar.setVisibility(View.GONE);
            } else {
                tag.progressBar.setVisibility(View.VISIBLE);
            }

            // The selected cell gets an opaque light blue background; 0x0 has zero alpha, so other
            // cells are transparent.
            if (mPosition == position) {
                tag.layoutView.setBackgroundColor(0xff8888ff);
            } else {
                tag.layoutView.setBackgroundColor(0x0);
            }
        } else {
            convertView = null;
        }

        return convertView;
    }

    public void setPosition(int position) {
        setPosition(position, true);
    }

    /**
     * Passing false updates the selection without redrawing the grid.
     */
    public void setPosition(final int position, boolean isNotifyDataSetChanged) {
        mPosition = position;
        if (isNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    //画像のあるファイル名を指定してリセットする
    public void reset(String fileName) {
        // Every item whose title matches, ignoring case, is reset and its cache entry removed, so
        // the next getView loads it again.
        for (int lll = 0; lll < getCount(); lll++) {
            ScanDataInfo scan = getItem(lll);
            if (scan != null) {
                if (scan.getTitle().equalsIgnoreCase(fileName)) {
                    scan.resetCoverThumbnail();
                    mImageCache.remove(scan.getKey());
                }
            }
        }
    }

    /**
     * Once the cache is null, getThumbnailMultiThread reads each cover thumbnail directly on the
     * calling thread. Tasks already running still write to the cache reference they were given.
     */
    public void release() {
        if (mImageCache != null) {
            mImageCache.evictAll();
            mImageCache = null;
        }
    }

    /**
     * Selecting the tapped position redraws the grid before the external callback is notified.
     */
    final ThumbnailView.TapEventCallback mThumbnailViewTapEventCallback = new ThumbnailView.TapEventCallback() {
        @Override
        public void notifyTapEvent(int pos, int tapEvent) {
            setPosition(pos);
            if (mItemTapEventCallback != null) {
                mItemTapEventCallback.notifyItemTapEvent(pos, tapEvent);
            }
        }
    };

    // マルチスレッドでのサムネイルの取得
    // cacheがnullの場合は、毎回直接取得する
    private Bitmap getThumbnailMultiThread(final ScanDataInfo di, final int pos) {
        Bitmap thbmp = null;
        if (mImageCache != null) {
            final int key = di.getKey();
            thbmp = mImageCache.get(key);
            if (thbmp == null) {
                // No task starts if this position already has one running or eight are listed; the
                // cell keeps its spinner until a later call.
                if (!getTaskState(pos) && checkTaskMax()) {
                    final LoadThumbnailImage task = new LoadThumbnailImage(mImageCache, pos);
                    // The flag and list entry are set before execute, so a redraw during the load
                    // does not start a second task for this position.
                    setTaskState(pos, true);
                    addTaskList(task);
                    // load thumbnail in background using AsyncTask
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, di, key);
                    } catch (RejectedExecutionException e) {

                    }
                }
            }
        } else {
            thbmp = di.getCoverThumbnail();
        }
        return thbmp;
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
     * cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute. For that reason the flags are cleared and the list emptied here,
     * so later getView calls can start new tasks.
     */
    public void cancelTask() {
        for (LoadThumbnailImage task : mTaskList) {
            task.cancelTask();
            setTaskState(task._position, false);
        }
        mTaskList.clear();
    }

    private boolean getTaskState(int pos) {
        return mTaskCheckList[pos];
    }

    private void setTaskState(int pos, boolean state) {
        mTaskCheckList[pos] = state;
    }

    private static class ImageLruCache extends LruCache<Integer, Bitmap> {

        public ImageLruCache(int cacheSize) {
            super(cacheSize);
        }

    }


    private class LoadThumbnailImage extends AsyncTask<Object, Void, Bitmap> {
        private final ImageLruCache _memoryCache;
        private final int _position;


        LoadThumbnailImage(ImageLruCache memoryCache, final int position) {
            _memoryCache = memoryCache;
            _position = position;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Object... obj) {
            // Parameters arrive in the order given to executeOnExecutor: the item first, then its
            // Integer cache key.
            ScanDataInfo data = (ScanDataInfo) obj[0];
            int key = (Integer) obj[1];
            Bitmap bitmap = null;
            // Cancellation is checked only before loading, so a load that has started runs to the
            // end and still fills the cache.
            if (!isCancelled()) {
                bitmap = data.getCoverThumbnail();
                if (bitmap != null) {
                    // 次回以降メモリキャッシュから使うので保管する
                    _memoryCache.put(key, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only a found bitmap triggers a redraw; the flag and list entry are cleared either
            // way, so a later getView can retry a missing cover.
            if (bitmap != null) {
                notifyDataSetChanged();
            }
            setTaskState(_position, false);
            removeTaskList(LoadThumbnailImage.this);
        }


        public void cancelTask() {
            cancel(false);
        }

    }

    public void setOnItemTapEventCallback(ItemTapEventCallback callback) {
        mItemTapEventCallback = callback;
    }


    /**
     * View holder kept in each cell's tag, so recycled cells skip the findViewById lookups.
     */
    private static class TagGridView {
        private final View layoutView;
        private final ThumbnailView imgView;
        private final TextView txtView;
        private final ProgressBar progressBar;

        TagGridView(View vw) {
            layoutView = vw.findViewById(R.id.grid_item_contain);

            imgView = vw.findViewById(R.id.grid_item_thumbnailView);
            txtView = vw.findViewById(R.id.grid_item_textView);

            progressBar = vw.findViewById(R.id.grid_item_progress);

            // Grid mode is set once here because a cell is only ever reused inside this grid.
            imgView.setMode(ThumbnailView.MODE_GRID);
        }

        public void setOnTapEventCallback(ThumbnailView.TapEventCallback callback) {
            imgView.setOnTapEventCallback(callback);
        }

        public void setPosition(final int pos) {
            imgView.setPos(pos);
        }

        public void setBitmap(final Bitmap thbmp) {
            imgView.setBitmap(thbmp);
        }


        public void setCount(int count) {
            imgView.setFileCount(count);
        }

        public void setFileType(int fileType) {
            imgView.setFileType(fileType);
        }

        public void setFileTypeImage(Bitmap bitmap) {
            imgView.setFileTypeImage(bitmap);
        }

        public void setText(final String title) {

            txtView.setText(title);
        }

        /**
         * Called only on recycled cells, before the new item's bitmap is set.
         */
        public void releaseBitmap() {
            imgView.setImageDrawable(null);
        }


    }

}
