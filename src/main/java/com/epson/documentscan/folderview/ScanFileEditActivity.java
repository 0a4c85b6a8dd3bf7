/*
 * Edits the pages of one saved scan, with a column of thumbnails in a ListView beside a ViewPager
 * of larger previews, and both adapters read the same mScanEditList. onCreate sizes the views from
 * the display's shorter side and posts start messages to a static Handler, which forwards every
 * message to executeMessage on the activity last stored by onCreate. A background thread builds
 * one ScanEditInfo per page and posts each one back, so the list grows only on the Handler's
 * thread; when loading ends the pager gets its adapter and syncs after the next layout. Most menu
 * actions open a Yes/No box whose buttons post message codes through the same Handler, and
 * executeMessage then runs the rotate, reverse, delete, rename and save steps. Saving runs
 * SaveEditFileTask and returns a result intent to the caller.
 */
package com.epson.documentscan.folderview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.DocumentScanStorage;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanEditInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.scan.ScannedPageImageView;
import com.epson.documentscan.util.FileNameFilter;
import com.epson.documentscan.util.ScanFileViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class ScanFileEditActivity extends BaseActivity{
    /**
     * Adapter for the thumbnail column, backed by the shared edit list. It keeps the selected flag
     * set on at most the one item it last selected, tracked in mSelectPosition, and holds
     * thumbnails in an LRU cache bounded by bytes.
     */
    private class ScanEditAdapter extends ArrayAdapter<ScanEditInfo>{
        private LayoutInflater mLayoutInflater;
        private int mThumbnailWidth;
        private int mThumbnailHeight;
        private int mSelectPosition;
        private ImageLruCache mImageCache;


        /**
         * The cache size is counted in bitmap bytes, so maxSize is a byte budget. Every entry that
         * leaves the cache, whether by eviction, remove, evictAll or replacement through put, is
         * recycled in entryRemoved, so a bitmap handed out by getThumbnail must not be drawn after
         * it has left the cache.
         */
        private class ImageLruCache extends LruCache<String, Bitmap> {
            public ImageLruCache(int maxSize) {
                super(maxSize);
            }
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measuring entries in bytes matches the byte_size budget the adapter constructor
                // passes in.
                return bitmap.getByteCount();
            }
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Bitmaps that are already recycled are skipped, so each one is recycled at most
                // once here.
                if( ! oldValue.isRecycled()){
                    oldValue.recycle();
                }
                oldValue = null;
            }
        }

        /**
         * byte_size is the thumbnail cache budget in bytes, and thumbnail_width and
         * thumbnail_height are the pixel sizes applied to every cell image and used to build
         * thumbnails; mSelectPosition -1 means nothing is selected yet.
         */
        public ScanEditAdapter(Context context, int textViewResourceId, List<ScanEditInfo> files , int byte_size , int thumbnail_width , int thumbnail_height){
            super( context, textViewResourceId , files );
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mThumbnailWidth = thumbnail_width;
            mThumbnailHeight = thumbnail_height;
            mSelectPosition = -1;
            mImageCache = new ImageLruCache(byte_size);
        }

        /**
         * Moves the highlight to position. The old item is cleared only while its index is still
         * inside the list, because the list may have shrunk after a page delete; for example, an
         * old index of 3 in a list of 3 items is skipped. getItem(position) needs a valid index.
         * notifyDataSetChanged redraws the cells so the new colors show.
         */
        public void setSelection(int position){
            if(mSelectPosition != position){
                if(mSelectPosition > -1 && mSelectPosition < this.getCount()){
                    getItem(mSelectPosition).setSelectedState(false);
                }
            }
            getItem(position).setSelectedState(true);
            mSelectPosition = position;
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cell views are reused, and a new cell is inflated only when the ListView
            // supplies none.
            if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.scan_result_page_listview_cell, null);
            }
            ScanEditInfo  scanEditInfo = getItem(position);
            if (scanEditInfo != null) {
                // The selected flag that setSelection and exec_page_reverse set on each
                // ScanEditInfo picks the cell color.
                if(scanEditInfo.getSelectedState()){
                    convertView.setBackgroundColor(BACKGROUNDCOLOR_SELECTED);
                }else{
                    convertView.setBackgroundColor(BACKGROUNDCOLOR_UNSELECTED);
                }

                ScannedPageImageView cellImage = convertView.findViewById(R.id.cell_image);
                // Every cell image is forced to the thumbnail size computed in onCreate, whatever
                // the layout file declares, so all rows have the same height; ListPositionSetLast
                // relies on that.
                cellImage.getLayoutParams().width = mThumbnailWidth;
                cellImage.getLayoutParams().height = mThumbnailHeight;
                cellImage.requestLayout();
                // view mode 1: fit the image into the cell
                cellImage.SetViewMode(ScannedPageImageView.VIEW_MODE_THUMBNAIL);
                // isPreload is false here, so a bitmap is returned whenever one can be built, even
                // after the cache has evicted entries.
                cellImage.SetImageBitmap(getThumbnail(scanEditInfo, false));
                // Rotation is applied when the cell is drawn, from the info's degree value, so
                // rotate actions only need notifyDataSetChanged to show.
                cellImage.SetRotate(scanEditInfo.getDdegrees());
                TextView cellText = convertView.findViewById(R.id.cell_text);
                if (cellText != null) {
                    // The label is the 1-based list position, so after a reorder or delete the
                    // numbers follow the current order.
                    cellText.setText(String.format(Locale.US, "%d", position + 1));
                }
            }
            return convertView;
        }

        /**
         * Looks the thumbnail up by the info's key. A recycled entry is dropped and rebuilt at the
         * requested size, and a new bitmap is cached. During preload, if the cache has evicted
         * anything since it was created, null is returned even though the new bitmap was stored;
         * evictionCount is cumulative, so after the first eviction every later preload miss
         * returns null and the loader stops preloading. After release has nulled the cache, each
         * call builds a fresh uncached bitmap.
         */
        private Bitmap getThumbnail(ScanEditInfo scanEditInfo, boolean isPreload){
            Bitmap thumb = null;
            if(mImageCache != null){
                String tkey = scanEditInfo.getKey();
                int tnumber = scanEditInfo.getPageNo();
                thumb = mImageCache.get(tkey);

                if (thumb != null){
                    if (thumb.isRecycled()){
                        mImageCache.remove(tkey);
                        thumb = null;
                    }
                }

                //キャッシュが無い場合...
                if(thumb == null){
                    thumb = scanEditInfo.getThumbnail(mThumbnailWidth, mThumbnailHeight);
                    if(thumb != null){
                        mImageCache.put(tkey, thumb);
                        if ( isPreload) {
                            if (mImageCache.evictionCount() != 0) {
                                //cacheが溢れたら、抜ける
                                return null;
                            }
                        }
                    }
                }

            }
            else{
                thumb = scanEditInfo.getThumbnail(mThumbnailWidth, mThumbnailHeight);
            }

            return thumb;
        }

        /**
         * evictAll runs entryRemoved for each entry, recycling every cached thumbnail; with the
         * cache nulled, later getThumbnail calls build bitmaps without caching. onDestroy calls
         * this after the loader threads have ended.
         */
        public void release(){
            if (mImageCache != null) {
                mImageCache.evictAll();
                mImageCache = null;
            }
        }
    }

    /**
     * Pager adapter that creates one ScannedPageImageView per page on demand and keeps previews in
     * its own byte-bounded LRU cache, separate from the thumbnail cache.
     */
    private class EditPagerAdapter extends PagerAdapter {
        private Context mContext;
        private Handler mHandler;
        private ArrayList<ScanEditInfo> mEditInfoArray;
        private int mScreenWidth;
        private int mScreenHeight;

        private class ImageLruCache extends LruCache<String, Bitmap> {
            public ImageLruCache(int maxSize) {
                super(maxSize);
            }
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Previews are measured in bytes, the same unit as the byte_size budget passed to
                // the adapter.
                return bitmap.getByteCount();
            }
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // removed previews are not recycled here
                oldValue.isRecycled();
            }
        }
        private ImageLruCache mImageCache;

        /**
         * screenWidth and screenHeight are the requested preview size; onCreate passes
         * mRequestPiSize for both, a square box. The list is the activity's own mScanEditList, so
         * edits made there reach the pager after notifyDataSetChanged.
         */
        EditPagerAdapter(Context context, Handler mHandler, ArrayList<ScanEditInfo> scanEditInfo, int screenWidth, int screenHeight, int byte_size){
            mContext = context;
            this.mHandler = mHandler;
            mEditInfoArray = scanEditInfo;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
            mImageCache = new ImageLruCache(byte_size);
        }
        @Override
        public int getCount() {
            // A null list gives zero pages.
            int getCount = 0;
            if(mEditInfoArray != null)  getCount = mEditInfoArray.size();
            return getCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so a view matches only the object returned for
            // it by instantiateItem.
            return view.equals((ScannedPageImageView)object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position){
            ScannedPageImageView scannedPageImageView = new ScannedPageImageView(mContext);
            scannedPageImageView.SetRotate(mEditInfoArray.get(position).getDdegrees());
            scannedPageImageView.setScannedPageImageViewCallback(mScannedPageImageViewCallback);
            scannedPageImageView.setPosition(position);
            Bitmap preview = getPreview(position, false);
            if(preview != null){
                scannedPageImageView.SetImageBitmap(preview);
                // view mode 3: base display of the preview
                scannedPageImageView.SetViewMode(ScannedPageImageView.VIEW_MODE_PREVIEW_BASE);
            }
            container.addView(scannedPageImageView);
            return scannedPageImageView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            ((ViewPager) container).removeView((ScannedPageImageView) object);
        }


        /**
         * Synchronized because the main thread (instantiateItem) and the preview preload thread
         * both call it and share the cache. It follows the same steps as getThumbnail: a recycled
         * entry is rebuilt, a miss is built at the screen size and cached, and in preload mode any
         * eviction so far makes it return null. With the cache released, each call builds an
         * uncached preview.
         */
        private synchronized Bitmap getPreview(int position, boolean idPreload){
            Bitmap preview = null;
            if (mEditInfoArray != null) {

                ScanEditInfo scanEditInfo = mEditInfoArray.get(position);
                String tkey = scanEditInfo.getKey();

                if (mImageCache != null) {
                    preview = mImageCache.get(tkey);
                    if (preview != null) {
                        if (preview.isRecycled()) {
                            mImageCache.remove(tkey);
                            preview = null;
                        }
                    }
                    if (preview == null) {
                        preview = scanEditInfo.getPreview(mScreenWidth, mScreenHeight);
                        if (preview != null) {
                            if (mImageCache != null) {
                                mImageCache.put(tkey, preview);

                                // while preloading, stop once the cache has overflowed
                                if (idPreload) {
                                    if (mImageCache.evictionCount() != 0) {
                                        return null;
                                    }
                                }


                            }
                        }
                    }
                } else {
                    preview = scanEditInfo.getPreview(mScreenWidth, mScreenHeight);
                }
            }

            return preview;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager destroy and recreate every page on
            // notifyDataSetChanged. That is how rotation, reordering and deletion reach pages
            // already shown, since instantiateItem reads the degrees and list order again.
            return POSITION_NONE;
        }

        /**
         * evictAll empties the cache without recycling previews, because this cache's entryRemoved
         * does not recycle; with the cache nulled, getPreview builds uncached bitmaps.
         */
        public void release(){
            if(mImageCache != null){
                mImageCache.evictAll();
                mImageCache = null;
            }
        }
    }
    /**
     * ARGB colors. The list background uses the unselected cell color, so unselected cells blend
     * into the column and only the selected one stands out.
     */
    static final int BACKGROUNDCOLOR_UNSELECTED = 0xff2c2c2c;
    static final int BACKGROUNDCOLOR_SELECTED = 0xff77c5e1;
    static final int BACKGROUNDCOLOR_LISTVIEW = BACKGROUNDCOLOR_UNSELECTED;
    /**
     * These ratios are applied to the display's shorter side in onCreate. For a shorter side of
     * 1080 px: list width 162, thumbnail width 145 (162 × 0.9 = 145.8), thumbnail height 189
     * (145.8 × 1.3 = 189.54, computed from the unrounded width) and preview box 756 (1080 × 0.7).
     */
    static final float LISTVIEW_WIDTH_RATIO = 0.15f;
    static final float THUMBNAIL_WIDTH_RATE = 0.9f;
    static final float THUMBNAIL_HEIGHT_RATE = 1.3f;
    static final float PREVIEWIMAGE_WIDTH_RATIO = 0.7f;
    static final float VIEWPAGER_MARGIN_RATIO = 0.05f;

    /**
     * Codes dispatched by executeMessage; message boxes post them as button actions, so each value
     * must be distinct and differ from MESSAGE_NO_ACTION.
     */
    private static final int MESSAGE_ASK_OTHERFILE = 1170;
    private static final int MESSAGE_ASK_OVERWRITE = 1160;

    private static final int MESSAGE_PAGE_REVERSE = 1150;
    private static final int MESSAGE_PAGE_ROTATEALL = 1140;

    private static final int MESSAGE_FILE_DELETE = 1132;
    private static final int MESSAGE_PAGE_DELETE = 1130;

    private static final int MESSAGE_MENU_ITEM_EDIT_ENABLE = 1100;
    private static final int MESSAGE_EDIT_RENAME = 1115;
    private static final int MESSAGE_EDIT_SAVE_NEWFILE = 1114;
    private static final int MESSAGE_EDIT_SAVE_OTHERFILE = 1113;
    private static final int MESSAGE_EDIT_SAVE_NEWNAME = 1112;
    private static final int MESSAGE_EDIT_SAVE_OVERWRITE = 1111;
    private static final int MESSAGE_EDIT_QUIT = 1116;

    /**
     * Box types choose which buttons MessageBox adds.
     */
    private static final int MESSAGE_BOX_TYPE_YES_NO = 1701;
    private static final int MESSAGE_BOX_TYPE_OK = 1702;
    private static final int MESSAGE_BOX_TYPE_CANCEL = 1703;
    private static final int MESSAGE_BOX_TYPE_SCAN_CONTINE = 1711;
    /**
     * -1 marks a box with no title, or a button with no action; such a button gets a null listener
     * and just closes the dialog.
     */
    private static final int MESSAGE_NO_TITLE = -1;
    private static final int MESSAGE_NO_ACTION = -1;

    /**
     * Start-up stages, posted in this order by the shown code: LOAD_START shows the progress
     * dialog, LOAD starts the thumbnail thread, LOADING arrives once per page and LOAD_END
     * finishes.
     */
    private static final int MESSAGE_INIT = 1010;
    private static final int MESSAGE_INIT_LOAD = 1011;
    private static final int MESSAGE_INIT_LOAD_START = 1012;
    private static final int MESSAGE_INIT_LOADING = 1013;
    private static final int MESSAGE_INIT_LOAD_END = 1014;
    private static final int MESSAGE_INIT_LOAD_PAGER = 1015;


    private MenuItem mMenuItemScanResultContinue = null;
    private MenuItem mMenuItemScanResultSave = null;
    private MenuItem mMenuItemScanResultRotate = null;
    private MenuItem mMenuItemScanResultUp = null;
    private MenuItem mMenuItemScanResultDown = null;
    private MenuItem mMenuItemScanResultDelete = null;
    private MenuItem mMenuItemScanResultRotateall = null;
    private MenuItem mMenuItemScanResultReverse = null;
    private MenuItem mMenuItemScanResultTrim = null;
    private MenuItem mMenuItemScanResultImport = null;
    /**
     * Actions of the most recently opened message box. Every MessageBox call overwrites them, and
     * the button listeners read these fields when clicked, not when built.
     */
    private int mMessagePositiveAction = 0;
    private int mMessageNegativeAction = 0;
    /**
     * When true, dragging the pager or picking another list item sets the stop flag for the
     * preview preload thread.
     */
    private boolean mFlag_init_load_pager = false;
    private boolean mInitial = true;

    /**
     * mMenuVisible stays false until loading ends, so the edit items stay hidden while the list is
     * incomplete; trim and import also need mFuncTrim or mFuncImport.
     */
    private boolean mMenuVisible = false;
    private boolean mFuncTrim = false;
    private boolean mFuncImport = false;

    /**
     * Static so the Handler can reach the activity. The Handler binds to the looper of the thread
     * that first initializes this class and forwards each message to the instance stored last by
     * onCreate; messages are dropped while none is stored.
     */
    private static WeakReference<Activity> mActivity = null;
    private static ScanFileEditActivity mScanFileEditActivity = null;
    private static Handler mHandler = new Handler(){
        @Override
        public void handleMessage( Message msg ){
            if(mScanFileEditActivity != null){
                mScanFileEditActivity.executeMessage(msg);
            }
        }
    };

    private ActionBar mActionBar;
    private ListView mListView;
    private ScanEditAdapter mListViewAdapter;
    /**
     * Pixel sizes from onCreate: the list column width and the side of the square preview box.
     */
    private int mRequestLvSize;
    private int mRequestPiSize;
    private EditPagerAdapter mEditPagerAdapter;
    private ScanFileViewPager mEditViewPager;
    private ScanDataInfo mScanDataInfo;
    /**
     * Index of the current page in mScanEditList, starting from the intent extra; changePage
     * updates it in its callback mode.
     */
    private int mPosition;
    private int mTthumbnailW;
    private int mTthumbnailH;
    private DisplayMetrics mMetrics;
    /**
     * The rename dialog's text field and the last accepted new title; the title is kept so that a
     * repeated rename dialog opens with it.
     */
    private EditText mEditText;
    private String mEditTitle;
    private File mCacheDir;
    private File mTempDir;
    /**
     * mScanEditList is the current page order shared by both adapters. Pages removed by
     * exec_page_delete move to mScanDeleteList, which is passed to SaveEditFileTask and by itself
     * makes checkEditState report an edit.
     */
    private ArrayList<ScanEditInfo> mScanEditList;
    private ArrayList<ScanEditInfo> mScanDeleteList;
    private ProgressDialog mProgress;
    private TextView mEditPageNo;

    /**
     * Each loader thread checks its break flag on every pass of its loop; the main thread sets the
     * flag to stop it.
     */
    private Thread mThread_init_load_listview;
    private boolean mBreak_init_load_listview;

    private Thread mThread_init_load_pager;
    private boolean mBreak_init_load_pager;

    /**
     * When the save task reports back, the activity finishes with the edited flag true and the
     * saved title as the path extra.
     */
    SaveEditFileTask.SaveEditFileTaskCallback mSaveEditFileTaskCallback = new SaveEditFileTask.SaveEditFileTaskCallback() {
        @Override
        public void notifySaveEditFileTask(String saveTitle) {
            exec_save_finish(true, saveTitle);
        }
    };

    /**
     * One-shot listener added by message_init_load_end. After the list lays out it syncs the
     * pager, page label and highlight to mPosition, then removes itself. For page 0 the pager is
     * already on item 0, so setCurrentItem would fire no onPageSelected and the sync is done
     * directly; for any other page, changePage moves the pager and onPageSelected finishes the
     * sync.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {
        @Override
        public void onGlobalLayout () {
            changePage(mPosition, (mPosition == 0));
            mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_filepedit);

        // The static references are set before any message is posted, so the queued start-up
        // messages reach this instance.
        mScanFileEditActivity = this;
        mActivity = new WeakReference<Activity>(mScanFileEditActivity);

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        mActionBar = actionbar;
        Display display = getWindowManager().getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        display.getMetrics(mMetrics);
        int minsize;
        android.graphics.Point disp_size = new android.graphics.Point();
        display.getSize(disp_size);
        // Sizes come from the shorter side, so portrait and landscape give the same values.
        if(disp_size.x > disp_size.y){
            minsize = disp_size.y;
        }else{
            minsize = disp_size.x;
        }
        mRequestLvSize = (int)(minsize * LISTVIEW_WIDTH_RATIO);
        mRequestPiSize = (int)(minsize * PREVIEWIMAGE_WIDTH_RATIO);
        float thumbnailWidth = mRequestLvSize * THUMBNAIL_WIDTH_RATE;
        mTthumbnailW = (int)thumbnailWidth;
        mTthumbnailH = (int)(thumbnailWidth * THUMBNAIL_HEIGHT_RATE);

        mListView = findViewById(R.id.scan_fileedit_thumbnail_list);
        mListView.getLayoutParams().width = mRequestLvSize;
        mListView.requestLayout();
        mListView.setBackgroundColor(BACKGROUNDCOLOR_LISTVIEW);
        mListView.setOnItemClickListener(mListViewOnItemClickListenerListener);
        mListView.setOnItemLongClickListener(mListViewOnItemLongClickListenerListener);
        mListView.setOnItemSelectedListener(mListViewOnItemSelectedListenerListener);

        mEditViewPager = findViewById(R.id.scan_fileedit_pager);
        mEditViewPager.setVisibility(View.VISIBLE);
        mEditViewPager.setEnabled(false);
        // 5 px gap between adjacent pages.
        mEditViewPager.setPageMargin(5);
        mEditViewPager.addOnPageChangeListener(mViewPagerSimpleOnPageChangeListener);

        mEditPageNo = findViewById(R.id.scan_fileedit_pageno);
        mEditPageNo.setVisibility(View.VISIBLE);

        // The progress dialog cannot be dismissed with back; its Cancel button sets the thumbnail
        // loader's stop flag.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setCancelable(false);
        mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel),mProgressClickListener);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The caller must supply the data info extra; getExtras returns null when the intent has
        // no extras, so a missing bundle fails here.
        mScanDataInfo = bundle.getParcelable("INTENT_PARAM_SCAN_DATA_INFO");
        mPosition = intent.getIntExtra("INTENT_PARAM_CURRENT_PAGE_NO",0);

        // Each cache gets a fifth of the large memory class, converted from MB to bytes. For a
        // class of 256 MB that is 51.2 MB, or 53,687,091 bytes, for the thumbnail cache and the
        // same again for the preview cache.
        ActivityManager manager = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
        int max_memmory = manager.getLargeMemoryClass();
        float thumbnail_area = max_memmory/5.0f;
        float thumbnail_bytes = (float)1024 * (float)1024 * thumbnail_area;
        File cacheDir = getCacheDir();
        String cachePath = cacheDir.getAbsolutePath() + "/filecache";
        mCacheDir = new File(cachePath);
        String tempDir = cacheDir.getAbsolutePath() + "/filetemp";
        mTempDir = new File(tempDir);

        mScanEditList = new  ArrayList<>();
        mScanDeleteList = new  ArrayList<>();
        // Both adapters get the same list object, so the thumbnails and pager pages always follow
        // one order.
        mListViewAdapter = new ScanEditAdapter(getApplicationContext(), android.R.layout.simple_list_item_1 , mScanEditList, (int)thumbnail_bytes, mTthumbnailW, mTthumbnailH);
        mListView.setAdapter(mListViewAdapter);
        mEditPagerAdapter = new EditPagerAdapter(this, mHandler, mScanEditList, mRequestPiSize,  mRequestPiSize,  (int)thumbnail_bytes);

        // LOAD_START is queued before LOAD, so the progress dialog is shown with its maximum set
        // to the page count before the loader thread starts.
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INIT_LOAD_START, 0, mScanDataInfo.getCount()));
        mHandler.sendEmptyMessage(MESSAGE_INIT_LOAD);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sets each stop flag and then waits for the thread to end before releasing the adapters,
        // so a loader never touches a released cache or a null list.
        if(mThread_init_load_listview != null){
            mBreak_init_load_listview = true;
            while (mThread_init_load_listview.isAlive()) {}
        }

        if(mThread_init_load_pager != null){
            mBreak_init_load_pager = true;
            while (mThread_init_load_pager.isAlive()) {}
        }

        if (mListViewAdapter != null){
            mListViewAdapter.release();
            mListViewAdapter = null;
        }

        if (mEditPagerAdapter != null) {
            mEditPagerAdapter.release();
            mEditPagerAdapter = null;
        }

        // Each page's thumbnail is deleted through its ScanEditInfo before the list reference is
        // dropped.
        if(mScanEditList != null){
            for (int i=0;i < mScanEditList.size(); i++) {
                ScanEditInfo scanEditInfo = mScanEditList.get(i);
                scanEditInfo.deleteThumbnail();
            }
            mScanEditList = null;
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the key-down of back is handled, and it runs the same unsaved-change check as the
        // Up button.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        actionbar_home();
                        result = true;
                        break;
                    default:
                        result = super.onKeyDown(keyCode, event);
                        break;
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scan_file_edit_menu, menu);

        mMenuItemScanResultSave =  menu.findItem(R.id.actionbar_menuid_edit_save);
        mMenuItemScanResultRotate =  menu.findItem(R.id.actionbar_menuid_edit_rotate);
        mMenuItemScanResultUp =  menu.findItem(R.id.actionbar_menuid_edit_up);
        mMenuItemScanResultDown =  menu.findItem(R.id.actionbar_menuid_edit_down);
        mMenuItemScanResultDelete =  menu.findItem(R.id.actionbar_menuid_edit_delete);
        mMenuItemScanResultRotateall =  menu.findItem(R.id.actionbar_menuid_edit_rotateall);
        mMenuItemScanResultReverse =  menu.findItem(R.id.actionbar_menuid_edit_reverse);
        mMenuItemScanResultTrim = menu.findItem(R.id.actionbar_menuid_edit_trim);
        mMenuItemScanResultImport = menu.findItem(R.id.actionbar_menuid_edit_import);

        // Menu items are looked up again on every creation; invalidateOptionsMenu in changePage
        // recreates the menu, so Up and Down are rechecked for each page.
        MenuEditItemScanResultEnable(true);

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Visibility comes from mMenuVisible and enablement from the argument. Up also needs a page
     * before the current one and Down one after it; for 5 pages with mPosition 4, Down is
     * disabled. Trim and import additionally need their feature flags. Null items, before the menu
     * exists, are skipped.
     */
    private void MenuEditItemScanResultEnable(boolean enable){
        if(mMenuItemScanResultSave != null){
            mMenuItemScanResultSave.setVisible(mMenuVisible);
            mMenuItemScanResultSave.setEnabled(enable);
        }
        if(mMenuItemScanResultRotate != null){
            mMenuItemScanResultRotate.setVisible(mMenuVisible);
            mMenuItemScanResultRotate.setEnabled(enable);
        }
        if(mMenuItemScanResultUp != null){
            mMenuItemScanResultUp.setVisible(mMenuVisible);
            mMenuItemScanResultUp.setEnabled(enable && (mPosition > 0));
        }
        if(mMenuItemScanResultDown != null){
            mMenuItemScanResultDown.setVisible(mMenuVisible);
            mMenuItemScanResultDown.setEnabled(enable && (mPosition < mScanEditList.size() -1));
        }
        if(mMenuItemScanResultDelete != null){

            //ページ削除、メニュー表示
            mMenuItemScanResultDelete.setVisible(mMenuVisible);
            mMenuItemScanResultDelete.setEnabled(enable);
        }
        if(mMenuItemScanResultRotateall != null){
            mMenuItemScanResultRotateall.setVisible(mMenuVisible);
            mMenuItemScanResultRotateall.setEnabled(enable);
        }
        if(mMenuItemScanResultReverse != null){
            mMenuItemScanResultReverse.setVisible(mMenuVisible);
            mMenuItemScanResultReverse.setEnabled(enable);
        }
        if(mMenuItemScanResultTrim != null){
            mMenuItemScanResultTrim.setVisible(mMenuVisible && mFuncTrim);
            mMenuItemScanResultTrim.setEnabled(enable && mFuncTrim);
        }
        if(mMenuItemScanResultImport != null){
            mMenuItemScanResultImport.setVisible(mMenuVisible && mFuncImport);
            mMenuItemScanResultImport.setEnabled(enable && mFuncImport);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handled items return true; anything else goes to the base class.
        switch(item.getItemId()){
            case android.R.id.home:
            {
                actionbar_home();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_save:
            {
                actionbar_save();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_delete:
            {
                actionbar_delete();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_rotate:
            {
                actionbar_rotate();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_rotateall:
            {
                actionbar_rotateall();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_reverse:
            {
                actionbar_reverse();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_up:
            {
                actionbar_up();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_down:
            {
                actionbar_down();
                result = true;
                break;
            }
            case R.id.actionbar_menuid_edit_import:
            {
                actionbar_import();
                result = true;
                break;
            }
            default:{
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Yes overwrites the current file by saving with a null name; No opens the rename dialog.
     */
    private void ask_overwrite(){
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, mScanDataInfo.getTitle(), R.string.edit_overwrite, MESSAGE_EDIT_SAVE_OVERWRITE, MESSAGE_EDIT_RENAME);
    }

    /**
     * Shown when the new title already names another file. Yes saves under mEditTitle anyway, and
     * No reopens the rename dialog.
     */
    private void ask_otherfile(){
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, mEditTitle, R.string.edit_save_same_title, MESSAGE_EDIT_SAVE_OTHERFILE, MESSAGE_EDIT_RENAME);
    }

    //----------------------
    // Action Bar Events

    private void actionbar_save(){
        //Title Saveボタン
        if(mMenuItemScanResultSave != null){
            // Save stays disabled while the confirm and rename dialogs are up; cancelling the
            // rename dialog enables the menu again.
            mMenuItemScanResultSave.setEnabled(false);
        }
        // Without edits the activity finishes with no result set; with edits it asks whether to
        // overwrite.
        if(checkEditState()){
            ask_overwrite();

        }else{
            //編集してないので終了
            finish();
        }
    }

    private void actionbar_rotate(){
        //回転メニュー
        mScanEditList.get(mPosition).setDdegrees(90.0f);
        mListViewAdapter.notifyDataSetChanged();
        mEditPagerAdapter.notifyDataSetChanged();
    }

    private void actionbar_up() {
        //アップメニュー
        actionbar_up_down(-1);
    }

    private void actionbar_down() {
        //ダウンメニュー
        actionbar_up_down(1);
    }

    /**
     * Swaps the current page with its neighbor in direction (-1 up, +1 down) and swaps their page
     * numbers. With mPosition 2 and direction -1, items 1 and 2 trade places and the pager moves
     * to 1. The caller depends on the menu's Up/Down enabling to keep the neighbor in range. The
     * thumbnail list redraws later, when onPageSelected reaches ListPositionAdjust.
     */
    private void actionbar_up_down(int direction) {
        //アップダウンメニュー
        ScanEditInfo cur = mScanEditList.get(mPosition);
        ScanEditInfo next = mScanEditList.get(mPosition + direction);
        cur.setPageNo(mPosition + direction);
        next.setPageNo(mPosition);
        mScanEditList.set(mPosition + direction, cur);
        mScanEditList.set(mPosition, next);
        mEditPagerAdapter.notifyDataSetChanged();
        changePage(mPosition + direction, false);
    }

    private void actionbar_delete(){

        //Page 削除

        if(mMenuItemScanResultDelete != null){
            mMenuItemScanResultDelete.setEnabled(false);
        }
        // Deleting the only page means deleting the whole file, so a different question and action
        // are used; No just enables the menu again.
        if(mScanEditList.size() == 1){
            MessageBox(MESSAGE_BOX_TYPE_YES_NO, MESSAGE_NO_TITLE, R.string.savedfile_delete_text, MESSAGE_FILE_DELETE, MESSAGE_MENU_ITEM_EDIT_ENABLE);
        }else{
            MessageBox(MESSAGE_BOX_TYPE_YES_NO, MESSAGE_NO_TITLE, R.string.scanpage_mes_delete, MESSAGE_PAGE_DELETE, MESSAGE_MENU_ITEM_EDIT_ENABLE);
        }
    }

    private void actionbar_rotateall() {
        //AllRoatateメニュー
        if(mMenuItemScanResultRotateall != null){
            mMenuItemScanResultRotateall.setEnabled(false);
        }
        // Rotation of all pages happens only after Yes; No enables the menu again.
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, MESSAGE_NO_TITLE, R.string.scanpage_mes_rotateall, MESSAGE_PAGE_ROTATEALL, MESSAGE_MENU_ITEM_EDIT_ENABLE);
    }

    private void actionbar_reverse() {
        //Reverseメニュー
        if(mMenuItemScanResultReverse != null){
            mMenuItemScanResultReverse.setEnabled(false);
        }
        // Reversal runs only after Yes, through exec_page_reverse.
        MessageBox(MESSAGE_BOX_TYPE_YES_NO, MESSAGE_NO_TITLE, R.string.scanpage_mes_reverse, MESSAGE_PAGE_REVERSE, MESSAGE_MENU_ITEM_EDIT_ENABLE);
    }

    private void actionbar_import(){
    }

    private void actionbar_home(){
        // a changed page count counts as an edit
        boolean check = true;
        if(mScanEditList.size() == mScanDataInfo.getCount()){
            check = false;
            for(ScanEditInfo scanEditInfo : mScanEditList){
                if(scanEditInfo.isEdited()){
                    check = true;
                    break;
                }
            }
        }
        // Yes quits without saving; No closes the box and leaves the edits in place.
        if(check){
            MessageBox(MESSAGE_BOX_TYPE_YES_NO, MESSAGE_NO_TITLE, R.string.edit_no_sane, MESSAGE_EDIT_QUIT, MESSAGE_NO_ACTION);
        }else{
            finish();
        }
    }

    //----------------------
    // Message  View

    private void MessageBox(int type, String title, int mes_id, int positive, int negative){
        // Overload for a title string and a message resource id.
        String message = getResources().getString(mes_id);
        MessageBox(type, title, message , positive, negative);
    }

    /**
     * Overload for a title resource id, or MESSAGE_NO_TITLE for none, with a message resource id.
     */
    private void MessageBox(int type, int title_id, int mes_id, int positive, int negative){
        String title = null;
        if(title_id != MESSAGE_NO_TITLE){
            title = getResources().getString(title_id);
        }
        String message = getResources().getString(mes_id);
        MessageBox(type, title, message , positive, negative);
    }

    /**
     * Overload for a title resource id with a ready message string.
     */
    private void MessageBox(int type, int title_id, String message_str, int positive, int negative){
        String title = null;
        if(title_id != MESSAGE_NO_TITLE){
            title = getResources().getString(title_id);
        }
        MessageBox(type, title, message_str , positive, negative);
    }

    /**
     * Stores the actions and builds a non-cancelable dialog. Each button posts its action code to
     * the Handler instead of acting directly, so every confirmed step runs from executeMessage.
     * Because the listeners read the fields at click time, a box opened later changes what an
     * earlier box's buttons post.
     */
    private void MessageBox(int type, String title, String message_str, int positive, int negative){
        mMessagePositiveAction = positive;
        mMessageNegativeAction = negative;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if(title != null){
            builder.setTitle(title);
        }
        if(message_str != null){
            builder.setMessage(message_str);
        }
        DialogInterface.OnClickListener positive_listener = null;
        if(mMessagePositiveAction != MESSAGE_NO_ACTION){
            positive_listener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(mMessagePositiveAction);
                }
            };
        }
        DialogInterface.OnClickListener negative_listener = null;
        if(mMessageNegativeAction != MESSAGE_NO_ACTION){
            negative_listener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(mMessageNegativeAction);
                }
            };
        }
        // The type picks the button set and labels; a button with no action still appears and just
        // closes the box.
        if(type == MESSAGE_BOX_TYPE_YES_NO){
            builder.setPositiveButton(R.string.yes, positive_listener);
            builder.setNegativeButton(R.string.no, negative_listener);
        }else if(type == MESSAGE_BOX_TYPE_OK){
            builder.setPositiveButton(R.string.ok, positive_listener);
        }else if(type == MESSAGE_BOX_TYPE_CANCEL){
            builder.setNegativeButton(R.string.cancel, negative_listener);
        }else if(type == MESSAGE_BOX_TYPE_SCAN_CONTINE){
            builder.setPositiveButton(R.string.scan_start, positive_listener);
            builder.setNegativeButton(R.string.cancel, negative_listener);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------------------
    // Handler Events

    private void executeMessage(Message msg){
        // Central dispatch for Handler messages; codes not listed are ignored.
        switch(msg.what){
            case MESSAGE_INIT_LOAD:
            {
                message_init_load_listview();
            }
            break;
            case MESSAGE_INIT_LOAD_START:
            {
                message_init_load_start(msg);
            }
            break;
            case MESSAGE_INIT_LOADING:
            {
                message_init_loading(msg);
            }
            break;
            case MESSAGE_INIT_LOAD_END:
            {
                message_init_load_end();
            }
            break;
            case MESSAGE_INIT_LOAD_PAGER:
            {
                message_init_load_pager();
            }
            break;
            case MESSAGE_MENU_ITEM_EDIT_ENABLE:
            {
                MenuEditItemScanResultEnable(true);
            }
            break;
            case MESSAGE_PAGE_DELETE:
            {
                exec_page_delete();
            }
            break;
            case MESSAGE_FILE_DELETE:
            {
                exec_file_delete();
            }
            break;
            case MESSAGE_PAGE_ROTATEALL:
            {
                exec_page_rotateall();
            }
            break;
            case MESSAGE_PAGE_REVERSE:
            {
                exec_page_reverse();
            }
            break;
            // Both save under the name chosen in the rename dialog; OVERWRITE below passes null
            // instead of a name.
            case MESSAGE_EDIT_SAVE_NEWNAME:
            case MESSAGE_EDIT_SAVE_OTHERFILE:
            {
                exec_save(mEditTitle);
            }
            break;
            case MESSAGE_EDIT_SAVE_NEWFILE:
            {
                exec_save_newfile();
            }
            break;
            case MESSAGE_EDIT_SAVE_OVERWRITE:
            {
                exec_save(null);
            }
            break;
            case MESSAGE_EDIT_RENAME:
            {
                exec_rename();
            }
            break;
            case MESSAGE_EDIT_QUIT:
            {
                finish();
            }
            break;
            case MESSAGE_ASK_OTHERFILE:
            {
                ask_otherfile();
            }
            break;
            case MESSAGE_ASK_OVERWRITE:
            {
                ask_overwrite();
            }
        }
    }

    //-----------------
    // Message Events

    private void message_init_load_listview(){
        // Starts the thumbnail loader. It builds a ScanEditInfo per page and preloads thumbnails
        // until getThumbnail first returns null, then posts the rest without preloading; each page
        // goes to the main thread with its 1-based index and the total. With 10 pages and the
        // cache first evicting at page 7, pages 8 to 10 get thumbnails only when getView draws
        // them. The finally block sends LOAD_END even after a stop request or an exception.
        mBreak_init_load_listview = false;
        mThread_init_load_listview  = new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    ScanPageInfo[] scanPageInfoArray = mScanDataInfo.getScanFileList();
                    if (scanPageInfoArray != null && scanPageInfoArray.length > 0) {
                        boolean preload = true;
                        // The stop flag is checked before each page, so Cancel or onDestroy ends
                        // the loop, and the pages not yet built are never added.
                        for (int i = 0; i < scanPageInfoArray.length && mBreak_init_load_listview == false; i++) {
                            ScanEditInfo scanEditInfo = new ScanEditInfo(scanPageInfoArray[i]);
                            Bitmap bitmap = preload ? mListViewAdapter.getThumbnail(scanEditInfo, true ) : null;

                            // stop preloading thumbnails once the thumbnail cache has overflowed
                            if ( bitmap == null){
                                preload = false;
                            }

                            Message msg = mHandler.obtainMessage(MESSAGE_INIT_LOADING, i + 1, scanPageInfoArray.length, scanEditInfo);
                            mHandler.sendMessage(msg);
                        }
                    }
                }finally{
                    mHandler.sendEmptyMessage(MESSAGE_INIT_LOAD_END);
                }

            }
        });
        mThread_init_load_listview.start();
    }

    /**
     * Preview preloader. It starts five pages before mPosition, or at 0 when that is out of range,
     * and walks to the last page until a preview comes back null or the stop flag is set. With
     * mPosition 12 it starts at 7; with mPosition 3 it starts at 0. The bound is the original page
     * count, so mScanEditList must hold that many entries while this runs.
     */
    private void message_init_load_pager(){
        mBreak_init_load_pager = false;
        mThread_init_load_pager = new Thread(new Runnable(){
            @Override
            public void run(){
                int min = mPosition - 5;
                if(min < 0 || min >= mScanDataInfo.getCount()){
                    min = 0;
                }
                for(int i = min; i < mScanDataInfo.getCount() && mBreak_init_load_pager == false; i++){
                    if(mScanEditList.get(i) != null){
                        Bitmap bitmap = mEditPagerAdapter.getPreview(i, true );

                        // a null preview means the cache has overflowed
                        if ( bitmap == null){
                            return;
                        }
                    }
                }
            }
        });
        mThread_init_load_pager.start();
    }

    /**
     * arg1 is the starting progress and arg2 the maximum, the page count sent by onCreate.
     */
    private void message_init_load_start(Message msg){
        mProgress.setProgress(msg.arg1);
        mProgress.setMax(msg.arg2);
        mProgress.show();
    }

    /**
     * Pages are added on this thread, in the order the loader posts them, and the list scrolls to
     * each new row so loading progress is visible.
     */
    private void message_init_loading(Message msg){
        ScanEditInfo scanEditInfo = (ScanEditInfo)(msg.obj);
        if (scanEditInfo != null){
            mScanEditList.add(scanEditInfo);
            mListViewAdapter.notifyDataSetChanged();
            mListView.setSelection(msg.arg1-1);
        }
        mProgress.setProgress(msg.arg1);
        mProgress.setMax(msg.arg2);
    }

    /**
     * A cancelled load finishes the activity with no result set.
     */
    private void message_init_load_end(){
        if(mProgress != null){
            if(mProgress.isShowing()){
                mProgress.dismiss();
            }
        }
        if(mBreak_init_load_listview){
            finish();
        }else{
            // The pager gets its adapter only now, once every page is in the list, so its page
            // count is final when first shown.
            mEditViewPager.setAdapter(mEditPagerAdapter);
            mMenuVisible = true;
            setTitle(mScanDataInfo.getTitle());

            // The list scrolls to the starting page now; the pager, label and highlight follow in
            // the layout listener.
            mListView.setSelection(mPosition);
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        }
    }

    //----------------------
    // saveExec
    private boolean checkEditState(){
        boolean result = false;
        for(int i = 0; i < mScanEditList.size(); i++){
            ScanEditInfo scanEditInfo  = mScanEditList .get(i);
            if (scanEditInfo != null) {
                result = scanEditInfo.isEdited();
                if (result) {
                    break;
                }
            }
        }
        if(result == false && mScanDeleteList.size() > 0){
            result = true;
        }
        return result;
    }

    /**
     * Checks for edits again and starts SaveEditFileTask on the shared thread pool; the callback
     * finishes the activity when the task reports back. If the executor rejects the task, nothing
     * further happens and the activity stays open. Without edits the activity finishes with the
     * edited flag false.
     */
    private void exec_save(String filename){
        if(checkEditState()){
            SaveEditFileTask saveEditFileTask = new SaveEditFileTask(this, mScanDataInfo,  mScanEditList, mScanDeleteList, filename, mSaveEditFileTaskCallback);
            try {
                saveEditFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch (RejectedExecutionException rejectedExecutionException){
                //指定したタスクの実行が拒絶された場合にスローされる例外
            }
        }else{
            exec_save_finish(false, null);
        }
    }

    /**
     * The result carries the edited flag, the saved path only when it is non-empty, and the
     * current page index; RESULT_OK is used even when nothing was edited.
     */
    private void exec_save_finish(boolean isEdit, String saveauth){
        Intent intent = new Intent();
        intent.putExtra("INTENT_PARAM_EDITED", isEdit);
        if ( saveauth != null && (! saveauth.isEmpty())){
            intent.putExtra("INTENT_PARAM_EDIT_PATH", saveauth);
        }

        intent.putExtra("INTENT_PARAM_CURRENT_PAGE_NO", mPosition);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Rename dialog. The field starts with the last chosen title, or a timestamp title the first
     * time, and is limited to the maximum file name length. Save cleans the text with
     * FileNameFilter and rejects an empty result, "." and ".."; a rejection shows an OK box whose
     * button reopens this dialog. A valid title goes on to MESSAGE_EDIT_SAVE_NEWFILE, and Cancel
     * enables the menu again.
     */
    private void exec_rename(){
        DialogInterface.OnClickListener posova=new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                String title = FileNameFilter.fileNameTextValidate(mEditText.getText().toString());
                if (title.isEmpty() || title.equals(".") || title.equals("..")) {
                    // The OK type adds no negative button, so the 0 passed as the negative action
                    // is never posted.
                    MessageBox(MESSAGE_BOX_TYPE_OK, MESSAGE_NO_TITLE, R.string.filesave_filename_edit_empty_message, MESSAGE_EDIT_RENAME, 0);
                } else {
                    mEditTitle = title;
                    mHandler.sendEmptyMessage(MESSAGE_EDIT_SAVE_NEWFILE);
                }
            }
        };

        DialogInterface.OnClickListener nega=new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                MenuEditItemScanResultEnable(true);
            }
        };

        InputFilter lengthfilter = new InputFilter.LengthFilter(CommonDefine.MAX_FILE_NAME_LENGTH);
        InputFilter[] fil = {lengthfilter};
        mEditText = new EditText(this);
        if(mEditTitle == null){
            mEditTitle = getDefaultTitle();
        }
        mEditText.setText(mEditTitle);
        mEditText.setFilters(fil);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.savedfile_rename_title);
        builder.setPositiveButton(R.string.scanpage_save,posova);
        builder.setNegativeButton(R.string.cancel,nega);
        builder.setView(mEditText);
        AlertDialog dialog = builder.create();
        dialog.show();
        return;
    }

    /**
     * Builds a local-time title in yyyyMMdd-HHmmss form; Time.month counts from 0, so 1 is added,
     * and a month value of 0 prints as 01.
     */
    private String getDefaultTitle(){
        Time time = new Time();
        time.setToNow();
        String title = String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
        return title;
    }

    /**
     * Picks the next question by the chosen title. If it matches the current title, ignoring case,
     * the overwrite question is asked; if storage already holds a file of that title, the
     * other-file question is asked; otherwise the save under the new name goes ahead.
     */
    private void exec_save_newfile(){
        String title = mEditTitle;
        String path;
        if(title.equalsIgnoreCase(mScanDataInfo.getTitle())){
            mHandler.sendEmptyMessage(MESSAGE_ASK_OVERWRITE);
        }else{
            path = mScanDataInfo.getDataFilePath(title);
            File file = new File(path);

            if (new DocumentScanStorage().exists(this, title)) {
                mHandler.sendEmptyMessage(MESSAGE_ASK_OTHERFILE);
            }else{
                mHandler.sendEmptyMessage(MESSAGE_EDIT_SAVE_NEWNAME);
            }
        }
    }

    /**
     * Moves the current page to the delete list and renumbers the pages after it. With 5 pages and
     * mPosition 2, the old pages 3 and 4 become indexes and page numbers 2 and 3. changePage then
     * syncs the same index, which now holds the following page. A single page is never removed
     * here; deleting it goes through exec_file_delete.
     */
    private void exec_page_delete(){
        if(mScanEditList.size() > 1){
            int position = mPosition;
            mScanDeleteList.add(mScanEditList.get(position));
            mScanEditList.remove(position);

            for(int idx = position; idx < mScanEditList.size(); idx++){
                mScanEditList.get(idx).setPageNo(idx);
            }

            mEditPagerAdapter.notifyDataSetChanged();
            changePage(position , true);
        }
        MenuEditItemScanResultEnable(true);
    }

    /**
     * Deletes the whole scan file and tells the caller through the DELETE_FILE extra.
     */
    private void exec_file_delete(){
        mScanDataInfo.deleteFile();
        Intent intent = new Intent();
        intent.putExtra("INTENT_PARAM_DELETE_FILE", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Passes 180 degrees to every page, then refreshes both views and enables the menu again.
     */
    private void exec_page_rotateall(){
        for(ScanEditInfo scanEditInfo : mScanEditList){
            scanEditInfo.setDdegrees(180.0f);
        }
        mListViewAdapter.notifyDataSetChanged();
        mEditPagerAdapter.notifyDataSetChanged();
        MenuEditItemScanResultEnable(true);
    }

    /**
     * Gives each page its mirrored number (size - 1 - index), reverses the list, and marks the
     * item at index pageword - 1 as selected. pageword holds the selected item's page number read
     * before renumbering, or 1 when no item is selected. With 4 pages and the selected item's page
     * number 3, index 2 is marked after the reversal.
     */
    private void exec_page_reverse(){
        int pageword = 1;
        for(int pageno = 0;pageno < mScanEditList.size();pageno++){
            ScanEditInfo scanEditInfo = mScanEditList.get(pageno);
            int next_pageno = mScanEditList.size() - 1 - pageno;
            if(scanEditInfo.getSelectedState()){
                pageword = scanEditInfo.getPageNo();
                scanEditInfo.setSelectedState(false);
            }
            scanEditInfo.setPageNo(next_pageno);
        }
        Collections.reverse(mScanEditList);
        mScanEditList.get(pageword - 1).setSelectedState(true);
        mListViewAdapter.notifyDataSetChanged();
        mEditPagerAdapter.notifyDataSetChanged();
        MenuEditItemScanResultEnable(true);
    }




    //----------------------
    // etc

    private void ListPositionAdjust( int jump_position ){
        if(mListView.getChildCount() > 0 && jump_position >= 0){
            mListViewAdapter.setSelection(jump_position);
            int first_position = mListView.getFirstVisiblePosition();
            int last_position = mListView.getLastVisiblePosition();

            int top = mListView.getChildAt(0).getTop();
            if(jump_position < first_position){
                ListPositionSetTop(jump_position);
            }else if(jump_position >= last_position){
                ListPositionSetLast(jump_position);
            }else{
                mListView.setSelectionFromTop(first_position, top);
            }
        }
    }

    /**
     * Puts the row at the top edge of the list.
     */
    private void ListPositionSetTop( int value ){
        if(mListView.getChildCount() > 0 && value >= 0){
            mListView.setSelectionFromTop(value, 0);
        }
    }

    /**
     * Puts the row at the bottom, using the first child's height as the row height: a list 1000 px
     * high with 200 px rows places the row's top at 800.
     */
    private void ListPositionSetLast( int value ){
        if(mListView.getChildCount() > 0 && value >= 0){
            int height = mListView.getChildAt(0).getHeight();
            int list = mListView.getHeight() - height;
            mListView.setSelectionFromTop(value, list);
        }
    }

    /**
     * Has two modes. With callback false it only animates the pager to newPage, and the pager's
     * onPageSelected then calls back with callback true. With callback true, after the pager has
     * moved, it updates mPosition, rebuilds the menu, sets the label (for example "3 / 10"), moves
     * the list highlight and allows swiping unless the shown page is zoomed. An index outside the
     * list returns false and changes nothing.
     */
    private boolean changePage( int newPage , boolean callback ){
        boolean ret;
        if (newPage > -1 && newPage < mScanEditList.size()) {
            if (callback) {
                //ViewPager Loop
                mPosition = newPage;
                invalidateOptionsMenu();

                mEditPageNo.setText(String.format(Locale.US, "%d / %d", newPage + 1, mScanEditList.size()));
                ListPositionAdjust(newPage);
                boolean mode = true;
                // Only the pager's current child views are searched; if none shows newPage,
                // swiping stays allowed.
                for (int i = 0; i < mEditViewPager.getChildCount(); i++) {
                    ScannedPageImageView scannedPageImageView = (ScannedPageImageView) mEditViewPager.getChildAt(i);
                    if (scannedPageImageView.getPosition() == newPage) {
                        mode = !scannedPageImageView.isScaled();
                        break;
                    }
                }
                mEditViewPager.setScrollMode(mode);
            } else {
                //ListView
                mEditViewPager.setCurrentItem(newPage, true);
            }
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    //----------------------
    // Event Listeners

    private DialogInterface.OnClickListener mProgressClickListener =new DialogInterface.OnClickListener(){
        // Stops the thumbnail loader; its LOAD_END message then finishes the activity.
        public void onClick(DialogInterface dialog, int which){
            mBreak_init_load_listview = true;
            dialog.cancel();
        }
    };

    private AdapterView.OnItemClickListener mListViewOnItemClickListenerListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Tapping the current page does nothing. Otherwise the pager preload may be stopped
            // first, and the pager then moves to the tapped page.
            if(mPosition != position) {

                if(mFlag_init_load_pager == true){
                    mBreak_init_load_pager = true;
                }
                changePage(position, false);
            }
        }
    };
    private AdapterView.OnItemLongClickListener mListViewOnItemLongClickListenerListener = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves long presses unconsumed, so the list's normal handling goes
            // on.
            return false;
        }
    };
    private AdapterView.OnItemSelectedListener mListViewOnItemSelectedListenerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    ViewPager.SimpleOnPageChangeListener  mViewPagerSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // A user drag stops the preview preload while the flag is set.
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                {
                    if(mFlag_init_load_pager == true){
                        mBreak_init_load_pager = true;
                    }
                } break;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Every page change, by swipe, tap or programmatic move, is synced here through
            // callback mode.
            changePage(position, true);
        }
    };

    /**
     * Swiping is disabled while a page is zoomed, so panning inside the image does not change
     * pages.
     */
    ScannedPageImageView.ScannedPageImageViewCallback mScannedPageImageViewCallback = new ScannedPageImageView.ScannedPageImageViewCallback(){
        @Override
        public void notifyScaleOnState(boolean on, float position) {
            if(mEditViewPager != null){
                mEditViewPager.setScrollMode(!on);
            }
        }
        @Override
        public void notifyTapEvent(int kind, int touchArea, int position) {
            // single tap: 0x1000 marks the left area, 0x4000 the right area
            if(kind == 1){
                // The move is relative to mPosition, not the tapped view's index, and changePage
                // ignores moves past either end.
                if((touchArea & 0x1000) != 0){
                    changePage(mPosition - 1 , false);
                }else if((touchArea & 0x4000) != 0){
                    changePage(mPosition + 1 , false);
                }
            }
        }
    };



    //----------------------
    // Debug

    private float LogMemory(String addMsgString){
        Runtime runtime = Runtime.getRuntime();
        float memAtCurrentlyAllocated_MB = runtime.totalMemory();
        float memPeekUsed_MB = runtime.maxMemory();
        float memCurrentlyAllocated_MB = runtime.totalMemory();
        float memFree_MB = runtime.freeMemory();
        float memUsed_MB = memAtCurrentlyAllocated_MB - memFree_MB;



        String message = String.format(Locale.US, "max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s", memPeekUsed_MB / (1024*1024), memCurrentlyAllocated_MB /(1024*1024), memFree_MB /(1024*1024), memUsed_MB/(1024*1024), addMsgString);
        Log.d("LogMemory", message);
        return memUsed_MB;
    }


    /**
     * Results from activities started by this one are ignored here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
