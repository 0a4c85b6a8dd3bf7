/*
 * Shows the pages of one scanned document that arrives by intent, either as a swipeable pager of
 * preview bitmaps or as a grid of thumbnails. changePage keeps the page counter, the seek bar and
 * the pager in step. Previews come through PagePagerAdapter, which caches bitmaps in an LRU cache
 * sized in bytes from the large memory class. The edit menu starts ScanFileEditActivity for a
 * result: an edit rebuilds the ScanDataInfo and the pager adapter, and a deletion finishes this
 * activity. When the user leaves, the edited flag and edit path go back to the caller.
 */
package com.epson.documentscan;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.logger.Analytics;
import com.epson.documentscan.provider.ScannedFileProvider;
import com.epson.documentscan.scan.ScannedPageImageView;
import com.epson.documentscan.util.ScanFileViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class ScanFilePageActivity extends BaseActivity {
    private static final int VIEW_MODE_VIEW = 0;
    private static final int VIEW_MODE_GRID = 1;
    private static final int VIEW_MODE_LIST = 2;

    private static final int MESSAGE_UPDATE_GRID_THUMBNAIL_VIEW = 1090;

    private boolean mFlag_init_load = false;
    private static final int MESSAGE_INIT = 1010;
    private static final int MESSAGE_INIT_LOAD = 1011;
    private static final int MESSAGE_INIT_LOAD_START = 1012;
    private static final int MESSAGE_INIT_LOADING = 1013;
    private static final int MESSAGE_INIT_LOAD_END = 1014;

    /**
     * onActivityResult handles only this request code, which actionbar_edit uses. The two share
     * codes below go to startActivityForResult, but the switch has no case for them, so their
     * results fall through.
     */
    private static final int REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY = 2002;
    private static final int REQ_INTENT_SHARE = 1;
    private static final int REQ_INTENT_SHARE_SPLIT_PDF = 2;

    private DisplayMetrics mMetrics;
    /**
     * Longer side of the display in pixels. It is passed as both preview width and preview height,
     * so the requested box is square and the same in portrait and landscape.
     */
    private int mPageBaseSize;

    private ScanDataInfo mScanDataInfo;

    private GridView mScanPageGridView;
    private ScanPageGridViewAdapter mScanPageGridViewAdapter;

    private FrameLayout mPageLayout = null;
    private PagePagerAdapter mPagePagerAdapter = null;
    private ScanFileViewPager mPageViewPager = null;
    private SeekBar mPageSeekBar = null;
    private TextView mPagePageNo = null;
    private FrameLayout mPageToolBar = null;
    private ImageView mPageFullScreen = null;

    private boolean mInitial = true;

    /**
     * Zero-based index of the page on screen. It is set by changePage in smooth mode and by grid
     * taps, and read by share, edit and tap paging.
     */
    private int mCurrentItemPosition;
    /**
     * Once any return from the edit screen reports an edit, this stays true and is sent back by
     * finishActivity as INTENT_PARAM_EDITED.
     */
    private boolean mEdit;
    private String  mEditPath;

    /**
     * Path of the split PDF handed to the last split-PDF share; it is only stored here.
     */
    private String mSharePdfSplitPath = null;
    private ActionBar mActionBar;
    private boolean mFullScreenMode = false;
    /**
     * Nothing in this class changes these switches. With grid mode off, onCreateOptionsMenu hides
     * both view-mode items. With mUseFullScreenMode false, the full-screen button is gone and
     * palletDelay never restarts the hide timer.
     */
    private boolean mUseGridMode = false;
    private boolean mUseToolBar = true;
    private boolean mUseFullScreenMode = false;
    private boolean mUsePageSeeker = true;
    private boolean mUsePageNo = true;
    /**
     * Holds VIEW_MODE_VIEW or VIEW_MODE_GRID; actionbar_viewmode flips between the two.
     */
    private int mViewMode;

    /**
     * Delay passed to TimerHandler. When it fires, mTimerHandlerCallback hides the toolbar.
     */
    private static final int TIMER_HANDLER_TIME = 3500;
    private TimerHandler mTimerHandler;
    /**
     * Preview cache budget in bytes: one twentieth of the large memory class in MB, times 1048576.
     * For example, 256 gives 12.8 MB, or 13421772.8, which is truncated to int when passed to the
     * adapters.
     */
    private float mCacheSize;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_scan_filepage.xml の読み込み =============================================================
        setContentView(R.layout.activity_scan_filepage);
        // Kept so that full screen before KitKat can hide and show the action bar.
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        //=============================================================
        mScanPageGridView = findViewById(R.id.scan_filepage_grid);
        mScanPageGridView.setScrollbarFadingEnabled(false);
        mScanPageGridView.setChoiceMode( GridView.CHOICE_MODE_SINGLE );

        //=============================================================
        mPageLayout = findViewById(R.id.scan_filepage_layout);
        mPageLayout.setVisibility(View.VISIBLE);

        mPageViewPager = findViewById(R.id.scan_filepage_pager);
        mPageViewPager.setVisibility( View.VISIBLE);
        mPageViewPager.setEnabled(false);
        mPageViewPager.setPageMargin(5);
        mPageViewPager.addOnPageChangeListener(mViewPagerSimpleOnPageChangeListener);
        mPagePageNo = findViewById(R.id.scan_filepage_pageno);
        mPagePageNo.setVisibility(View.VISIBLE);
        mPageSeekBar = findViewById(R.id.scan_filepage_seekbar);
        mPageSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mPageToolBar = findViewById(R.id.scan_filepage_toolbar);
        mPageFullScreen = findViewById(R.id.scan_filepage_fullscreen);
        mPageFullScreen.setOnClickListener(mOnZoomClickListener);
        mPageToolBar.setVisibility(mUseToolBar ? View.VISIBLE : View.INVISIBLE);
        mPageFullScreen.setVisibility(mUseFullScreenMode ? View.VISIBLE : View.GONE);
        mPageToolBar.setVisibility(mUsePageSeeker ? View.VISIBLE : View.INVISIBLE);
        mPagePageNo.setVisibility(mUsePageNo ? View.VISIBLE : View.INVISIBLE);

        //===============================================================
        Intent intent = getIntent();
        // The starting intent must carry extras holding a ScanDataInfo under this key. getExtras()
        // is null when there are none, and everything below needs mScanDataInfo to be non-null.
        ScanDataInfo tempInfo = intent.getExtras().getParcelable("INTENT_PARAM_SCAN_DATA_INFO");
        mScanDataInfo = tempInfo;

        mPageToolBar.setBackgroundColor(Color.argb(0xC0, 0x80, 0x80, 0xC0));
        // A range of 0..count-1 makes the progress equal the zero-based page index. One page gives
        // a max of 0.
        mPageSeekBar.setMax(mScanDataInfo.getCount() - 1);
        // mCurrentItemPosition is still 0 here; the real start page is applied by changePage at
        // the end of onCreate.
        mPageSeekBar.setProgress(mCurrentItemPosition);
         // With fewer than two pages the seek bar is removed, and the page counter is re-laid out
         // centred with its old width and height.
         if(mScanDataInfo.getCount() < 2){
             // mScanDataInfo.count = 0か1の時のみしか来ないはず
             //create new Params
             FrameLayout.LayoutParams lp =(FrameLayout.LayoutParams)mPagePageNo.getLayoutParams();
             int tempWidth = lp.width;
             int tempHeight = lp.height;
             int tempGravity = 17;  // center
             lp = new FrameLayout.LayoutParams(tempWidth,tempHeight,tempGravity);
             //set params
             mPagePageNo.setLayoutParams(lp);
             mPageSeekBar.setVisibility(View.GONE);
         }
        // プレビュー用LRUキャッシュのサイズ (バイト)
        mCacheSize = (((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLargeMemoryClass() / 20.0f) * (1024.0f * 1024.0f);
        //noinspection deprecation
        Display display = getWindowManager().getDefaultDisplay();  //deprecated メソッド
        mMetrics = new DisplayMetrics();
        display.getMetrics(mMetrics);        // 現在の解像度を取得

        Point size = new Point();
        display.getSize(size);

        // Larger of the display width and height; for example, 1080 x 1920 gives 1920.
        mPageBaseSize = (size.x > size.y) ? size.x : size.y;
        mPagePagerAdapter =
                new PagePagerAdapter(this, mScanDataInfo, mPageBaseSize, mPageBaseSize,(int)mCacheSize );
        mPageViewPager.setAdapter(mPagePagerAdapter);

        //===============================================================
        ArrayList<ScanPageInfo> files = mScanDataInfo.getScanPageInfoList();
        // The grid adapter gets the same byte budget, so two caches of this size can exist at the
        // same time.
        mScanPageGridViewAdapter = new ScanPageGridViewAdapter(this, android.R.layout.simple_list_item_1, files,(int)mCacheSize);
        mScanPageGridViewAdapter.setOnItemTapEventCallback(mItemTapEventCallback);
        mScanPageGridView.setAdapter(mScanPageGridViewAdapter);
        // Starts in VIEW_MODE_VIEW, which matches the visible pager layout.
        mViewMode = 0;

        mEdit = false;
        //
        mTimerHandler = new TimerHandler(TIMER_HANDLER_TIME, mTimerHandlerCallback);

        setTitle(mScanDataInfo.getTitle());
        int currentPosition = intent.getIntExtra("INTENT_PARAM_CURRENT_PAGE_NO", 0);
        // After setAdapter the pager is already on page 0, so page 0 updates the counter directly
        // (smooth true). Any other page uses setCurrentItem, and the pager's page-selected
        // callback then runs changePage(position, true) to update the counter and seek bar.
        changePage(currentPosition,currentPosition == 0);
    }

    @Override public void onRestart() {
        super.onRestart();
        // Reapplies the system UI for the current mFullScreenMode without toggling it, then shows
        // the toolbar again.
        changePreviewMode(mPageLayout);
    }
    @Override public void onStart() {super.onStart();}
    @Override protected void onResume() {super.onResume();}
    @Override public void onPause() {super.onPause();}
    @Override protected void onStop() {super.onStop();}
    /**
     * Stops grid loading and empties both caches before the base class tears down.
     */
    @Override protected void onDestroy() {
        if (mScanPageGridViewAdapter != null) {
            mScanPageGridViewAdapter.cancelTask();
            mScanPageGridViewAdapter.release();
        }
        if (mPagePagerAdapter != null) {
            mPagePagerAdapter.release();
        }
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {super.onWindowFocusChanged(hasFocus);}

    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = null;

        switch (requestCode) {
            case REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // ScanFileEditActivityで、ファイルの削除があった場合の処理
                    boolean deleted = (data.getExtras().getBoolean("INTENT_PARAM_DELETE_FILE"));
                    // A deletion also ends this screen, returning only the delete flag to the
                    // caller.
                    if (deleted) {
                        intent = new Intent();
                        intent.putExtra("INTENT_PARAM_DELETE_FILE", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        int currentPage = data.getIntExtra( "INTENT_PARAM_CURRENT_PAGE_NO", 0);
                        boolean edited = data.getExtras().getBoolean("INTENT_PARAM_EDITED");
                        // The OR keeps any earlier edit reported in this session.
                        mEdit |= edited;
                        if( edited){
                            // The pager is detached while the data object and adapter are
                            // replaced, then attached to the new adapter below.
                            mPageViewPager.setAdapter(null);
                            mEditPath = data.getExtras().getString("INTENT_PARAM_EDIT_PATH");
                            // Falls back to the current file's path when the edit screen returns
                            // no path.
                            if (mEditPath == null) {
                                mEditPath = mScanDataInfo.getDataFilePath();
                            }
                            String newTitle = new File(mEditPath).getName();
                            // The title is the file name without its last extension: "scan.2.pdf"
                            // becomes "scan.2". A name such as ".pdf" has iExt 0 and stays whole.
                            int iExt = newTitle.lastIndexOf('.');
                            if(iExt > 0) newTitle = newTitle.substring(0, iExt);
                            setTitle(newTitle);
                            // Empties the old adapter's bitmaps before that adapter is replaced.
                            mPagePagerAdapter.reset();
                            mScanDataInfo.resetFileCache( newTitle );
                            // Key, cache directory and temp directory carry over into a fresh
                            // ScanDataInfo built from the edited file, after its file cache has
                            // been reset under the new title.
                            int keyCode   = mScanDataInfo.getKey();
                            File cacheDir = mScanDataInfo.getCacheDir();
                            File tempDir = mScanDataInfo.getTempDir();
                            mScanDataInfo = new ScanDataInfo(mEditPath, cacheDir, tempDir, keyCode );
                            mPagePagerAdapter =
                                    new PagePagerAdapter(this, mScanDataInfo, mPageBaseSize, mPageBaseSize,(int)mCacheSize );
                            mPageViewPager.setAdapter(mPagePagerAdapter);
                            // Adapterをリセットしたからseekbarもリセット
                            mPageSeekBar.setMax(mScanDataInfo.getCount()-1);
                            mPageSeekBar.setProgress(currentPage);
                            mPageViewPager.setCurrentItem(currentPage, false);
                            changePage(currentPage, true);
                        }else {
                            // Without an edit, only the pager moves, to the page the edit screen
                            // returned.
                            changePage(currentPage, false);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, Back only leaves full screen and consumes the key.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
            // バックキーの制御
            if (mFullScreenMode) {
                changePreviewMode();                 //　ShowMode ⇔ FullscreenMode
                return true;
            }
            // インテントで呼び出し元に結果を返す  ナビゲーションバックキーに対応
            finishActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Limits total bytes rather than the number of entries, because sizeOf returns each bitmap's
     * byte count; maxSize must therefore be given in bytes.
     */
    private class ImageLruCache extends LruCache<Integer, Bitmap> {
        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Integer key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    /**
     * Creates one ScannedPageImageView per pager position and fills it with a preview bitmap from
     * getPreview. The view itself is the page object returned to the pager.
     */
    private class PagePagerAdapter extends PagerAdapter {
        private Context mContext = null;
        private ScanDataInfo mDataInfo = null;
        private int mScreenWidth = 0;
        private int mScreenHeight = 0;
        private ImageLruCache mImageCache;


        PagePagerAdapter( Context context, ScanDataInfo info, int width, int height, int cacheSize){
            super();
            mContext = context;
            mDataInfo = info;
            mScreenWidth = width;
            mScreenHeight = height;
            mImageCache = new ImageLruCache(cacheSize);
        }

        @Override
        public int getCount(){
            if(mDataInfo!=null)
                return mDataInfo.getCount();
            else
                return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The page object is the view itself, so a page matches only its own view.
            return (view.equals((ScannedPageImageView) object));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScannedPageImageView pageView = new ScannedPageImageView(mContext);
            pageView.setScannedPageImageViewCallback(mScannedPageImageViewCallback);
            pageView.setPosition(position);
            // ignoreFull false returns the bitmap even after the cache has evicted entries. A null
            // bitmap leaves the view empty but still added.
            Bitmap bitmap = getPreview(position, false);
            if(bitmap != null) {
                pageView.SetImageBitmap(bitmap);
                pageView.SetViewMode(ScannedPageImageView.VIEW_MODE_PREVIEW_BASE);
            }
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((ScannedPageImageView) object);
        }

        /**
         * Takes the bitmap from the cache, or decodes it through ScanDataInfo.getPreview at the
         * adapter's size and caches it. A recycled cached bitmap is dropped and reloaded. With
         * ignoreFull true, a newly loaded bitmap is still cached but returned as null once
         * evictionCount is non-zero; that count is cumulative over the cache's life. After
         * release() the cache is null, and every call decodes without caching.
         */
        private synchronized Bitmap getPreview(int index, boolean ignoreFull) {
            Bitmap bitmap = null;
            if(mDataInfo != null) {
                if (mImageCache != null) {
                    bitmap = mImageCache.get(index);
                    if (bitmap != null && bitmap.isRecycled() == true) {
                        mImageCache.remove(index);
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        bitmap = mDataInfo.getPreview(index, mScreenWidth, mScreenHeight);
                        if (bitmap != null) {
                            mImageCache.put(index, bitmap);
                            if (ignoreFull == true && (mImageCache.evictionCount() != 0)) {
                                // NOTE: キャッシュから追い出しが発生している場合は結果を返さない
                                bitmap = null;
                            }
                        }
                    }
                } else {
                    bitmap = mDataInfo.getPreview(index, mScreenWidth, mScreenHeight);
                }
            }
            return bitmap;
        }

        /**
         * reset empties the cache but keeps it usable. release also drops it, so later getPreview
         * calls decode directly.
         */
        public void reset() {
            if (mImageCache != null) {
                mImageCache.evictAll();
            }
        }

        public void release() {
            if (mImageCache != null) {
                mImageCache.evictAll();
                mImageCache = null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page view on each data-set change.
            return POSITION_NONE;
        }
    }

    /**
     * Any scroll, settle or selection restarts the toolbar hide timer through palletDelay.
     * Selection also syncs the counter, seek bar and scroll mode.
     */
    ViewPager.SimpleOnPageChangeListener mViewPagerSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            palletDelay();
        }

        @Override
        public void onPageSelected(int position) {
            palletDelay();
            changePage(position, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            palletDelay();
        }
    };

    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override //ドラグ終了で呼び出す
        public void onStopTrackingTouch(SeekBar seekBar) {
            int position = seekBar.getProgress();
            // Moves the pager once, when the drag ends, and only if the thumb lands on a different
            // page than the one shown.
            if(position > -1 && mCurrentItemPosition != position){
                changePage(position, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    View.OnClickListener mOnZoomClickListener = new View.OnClickListener() {  // フルスクリーン切り替え
        @Override
        public void onClick(View v) {
            changePreviewMode();                 //　ShowMode ⇔ FullscreenMode
        }
    };


    TimerHandler.TimerHandlerCallback mTimerHandlerCallback = new TimerHandler.TimerHandlerCallback() {
        @Override
        public void notifyTimerHandler() {
            palletHide();
        }
    };

    ScanPageGridViewAdapter.ItemTapEventCallback mItemTapEventCallback = new ScanPageGridViewAdapter.ItemTapEventCallback() {
        @Override
        public void notifyItemTapEvent(int index, int type) {
            // Records the tapped grid index. When type is 2 it also calls actionbar_viewmode,
            // which from grid mode shows the pager at that index.
            mCurrentItemPosition = index;
            if (type == 2) {
                actionbar_viewmode();
            }
        }
    };

    ScannedPageImageView.ScannedPageImageViewCallback mScannedPageImageViewCallback = new ScannedPageImageView.ScannedPageImageViewCallback() {
        @Override
        public void notifyScaleOnState(boolean isScaleOn, float scalePercent) {
            // スケーリング時の横閲覧許可・禁止制御
            if(mPageViewPager != null) {
                // Swiping between pages is disabled while a page is scaled, so panning a zoomed
                // page does not turn it.
                mPageViewPager.setScrollMode(!isScaleOn);
            }
        }

        @Override
        public void notifyTapEvent(int type, int x, int y) {
            // Type 0 toggles the toolbar (full screen only). Type 1 turns pages by bits in x:
            // 0x1000 goes back one page and 0x4000 goes forward one page, tested in that order.
            // changePage ignores a move past the first or last page.
            if (type == 0) {
                preview_tap();
            } else if(type == 1) {
                // タップ位置の左右領域でページ送り
                if((x & 0x1000) != 0) {
                    changePage(mCurrentItemPosition - 1, false);
                } else if((x & 0x4000) != 0) {
                    changePage(mCurrentItemPosition + 1, false);
                }

            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In full screen no menu is inflated, and returning false keeps the options menu from
        // showing.
        if (!mFullScreenMode) {

        getMenuInflater().inflate(R.menu.scan_file_preview_menu, menu);

        // Share and edit are always shown; delete and list mode are always hidden.
        menu.findItem(R.id.actionbar_menuid_scan_file_preview_share).setVisible(true);
        menu.findItem(R.id.actionbar_menuid_scan_file_preview_delete).setVisible(false);

        if(mUseGridMode){
            if (mViewMode == VIEW_MODE_GRID) {
                menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_view).setVisible(true);
                menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_grid).setVisible(false);
            } else {
                menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_view).setVisible(false);
                menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_grid).setVisible(true);
            }
        }else{
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_view).setVisible(false);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_grid).setVisible(false);
        }
        menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_list).setVisible(false);
        menu.findItem(R.id.actionbar_menuid_scan_file_preview_edit).setVisible(true);
        return super.onCreateOptionsMenu(menu);
        } else {
            return false;
        }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // アクションバーの戻るボタン押下
                finishActivity();
                finish();
                break;

            case R.id.actionbar_menuid_scan_file_preview_viewmode_view:
            case R.id.actionbar_menuid_scan_file_preview_viewmode_grid:
            case R.id.actionbar_menuid_scan_file_preview_viewmode_list:
                actionbar_viewmode();
                break;

            case R.id.actionbar_menuid_scan_file_preview_edit:
                actionbar_edit();
                break;

            case R.id.actionbar_menuid_scan_file_preview_share:
                actionbar_share();
                break;

            case R.id.actionbar_menuid_scan_file_preview_delete:
                actionbar_delete();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // アクションバーの共有ボタン押下
    private void actionbar_share() {
        Intent intent = new Intent();

        // ログ送信
        Analytics.sendSharedLog(this, mScanDataInfo.getCount(), mScanDataInfo.isJpeg());

        try {
            // JPEG data shares the image of the current page. A PDF with several pages shares the
            // current page's split PDF, and nothing happens if getSplitPdfPath returns null. A
            // single-page PDF shares the whole key file. A FileNotFoundException is only logged,
            // and no share starts.
            if (mScanDataInfo.isJpeg()) {
                File tmpFile = new File(mScanDataInfo.getFilePath(mCurrentItemPosition));
                intent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, tmpFile));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(CommonDefine.MIMETYPE_JPG);

                startActivityForResult(intent, REQ_INTENT_SHARE);
            } else {
                if (mScanDataInfo.getCount() > 1) {
                    String splitPdfPath = mScanDataInfo.getSplitPdfPath(mCurrentItemPosition);
                    if (splitPdfPath != null) {
                        File file = new File(splitPdfPath);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, file));
                        intent.setType(CommonDefine.MIMETYPE_PDF);

                        startActivityForResult(intent, REQ_INTENT_SHARE_SPLIT_PDF);
                        mSharePdfSplitPath = splitPdfPath;  // 分割PDFのパスを保持
                    }
                } else {
                    File file = new File(mScanDataInfo.getKeyFilePath());
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, ScannedFileProvider.getUriForFile(this, file));
                    intent.setType(CommonDefine.MIMETYPE_PDF);
                    startActivityForResult(intent, REQ_INTENT_SHARE);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    // アクションバーの削除ボタン押下
    private void actionbar_delete() {

    }

    // アクションバーのビューモードボタン押下
    private void actionbar_viewmode() {
        // Grid to view: shows the pager layout, then moves the pager and seek bar to
        // mCurrentItemPosition. View to grid: hides the pager layout, sets the adapter's position,
        // re-attaches the adapter so items rebind, and scrolls to the current item. The menu is
        // then rebuilt so the view-mode items follow mViewMode.
        if (mViewMode == VIEW_MODE_GRID) {
            mViewMode = VIEW_MODE_VIEW;
            mPageLayout.setVisibility(View.VISIBLE);
            mScanPageGridView.setVisibility(View.GONE);
            mPageViewPager.setCurrentItem(mCurrentItemPosition);
            mPageSeekBar.setProgress(mCurrentItemPosition);

        } else {
            mViewMode = VIEW_MODE_GRID;
            mPageLayout.setVisibility(View.GONE);
            mScanPageGridViewAdapter.setPosition(mCurrentItemPosition);
            mScanPageGridView.setAdapter(mScanPageGridViewAdapter);
            mScanPageGridView.setSelection(mCurrentItemPosition);
            mScanPageGridView.setVisibility(View.VISIBLE);
        }
        invalidateOptionsMenu();
    }

    // アクションバーの編集ボタン押下
    private void actionbar_edit() {
        // ScanFileEditActivityを表示するIntent作成
        Intent intent = new Intent(this, ScanFileEditActivity.class);

        // The result, whether an edit, a deletion or just a page change, comes back in
        // onActivityResult under REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY.
        intent.putExtra("INTENT_PARAM_SCAN_DATA_INFO", mScanDataInfo);
        intent.putExtra("INTENT_PARAM_CURRENT_PAGE_NO", mCurrentItemPosition);

        // Intent呼び出し
        startActivityForResult(intent, REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY);
    }

    // 自アクティビティ終了のための格好
    private void finishActivity() {
        // インテントで呼び出し元に結果を返す  ナビゲーションバックキーに対応
        Intent data = new Intent();
        // Always reports the edited flag; the edit path is added only when it is non-null and not
        // empty.
        data.putExtra("INTENT_PARAM_EDITED", mEdit);
        if(mEditPath != null && !mEditPath.isEmpty()) {
            data.putExtra("INTENT_PARAM_EDIT_PATH", mEditPath);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Taps on a page toggle the toolbar only in full screen.
     */
    private void preview_tap() {
        // NOTE : フルスクリーン以外の場合ツールバーは常に表示
        if (mFullScreenMode) {
            if (mPageToolBar.getVisibility() == View.VISIBLE) {
                palletHide();
            } else {
                palletShow();
            }
        }
    }
    
    /**
     * Shows the toolbar. In full screen it also restarts the timer that hides it again after
     * TIMER_HANDLER_TIME.
     */
    private void palletShow(){
        if(mFullScreenMode) {
            mPageToolBar.setVisibility(View.VISIBLE);
            mTimerHandler.resume();               // フルスクリーン時はToolBarは一定時間で非表示化
        }else{
            mPageToolBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Works only in full screen: it stops the timer first so a pending tick cannot run, then hides
     * the toolbar.
     */
    private void palletHide(){
        if(mFullScreenMode) {
            mTimerHandler.suspend();
            mPageToolBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Needs both flags set; with mUseFullScreenMode at its initial false, this does nothing.
     */
    private void palletDelay(){
        if(mFullScreenMode && mUseFullScreenMode){
            mTimerHandler.resume();
        }
    }
    private void palletBreak(){
        mTimerHandler.suspend();
    }

   /**
    * Returns false and changes nothing when position is out of range, such as -1 or count. Smooth
    * true means the pager already shows position: it stores it, writes the counter (position 2 of
    * 10 gives "3 / 10"), moves the seek bar, and sets scrolling from that page's zoom. Smooth
    * false only jumps the pager without animation; if that changes the pager's item,
    * onPageSelected calls back here with smooth true.
    */
   private boolean changePage(int position, boolean smooth) {
        if (position > -1 && position < mScanDataInfo.getCount()) {
            if (smooth) {
                mCurrentItemPosition = position;
                mPagePageNo.setText(String.format(Locale.US, "%d / %d", position + 1, mScanDataInfo.getCount()));
                mPageSeekBar.setProgress(position);
                boolean enableScroll = true;
                // Searches only the child views the pager currently holds. If none has this
                // position, scrolling stays enabled.
                for(int n = 0; n < mPageViewPager.getChildCount(); n++) {
                    ScannedPageImageView pageView = (ScannedPageImageView) mPageViewPager.getChildAt(n);
                    if (pageView.getPosition() == position) {
                        enableScroll = !pageView.isScaled();
                        break;
                    }
                }
                mPageViewPager.setScrollMode(enableScroll);
            } else {
                mPageViewPager.setCurrentItem(position, false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flips the mode, rebuilds the menu (empty in full screen), then applies the matching window
     * state.
     */
    private void changePreviewMode(){
        mFullScreenMode = !mFullScreenMode;
        invalidateOptionsMenu();
        changePreviewMode(mPageLayout);
    }

    /**
     * KitKat and later use immersive system UI flags on the view; older versions use window flags
     * and hide or show the action bar. Leaving full screen stops the hide timer first. The closing
     * palletShow leaves the toolbar visible after every switch, with the hide timer running in
     * full screen.
     */
    private void changePreviewMode(View view){
        // NOTE : フルスクリーンモードへの切り替え
        if (mFullScreenMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setFullScreen(view, true);
            }else{
                // フルスクリーン表示用のウィンドウフラグ
                getWindow().addFlags(67328);
                mActionBar.hide();
            }
        } else {
            palletBreak();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setFullScreen(view, false);
            } else {
                getWindow().clearFlags(67328);
                mActionBar.show();
            }
        }
        palletShow();
    }

    /**
     * Adds or clears the same set of system UI flags and leaves any other bits in the view's
     * visibility untouched.
     */
    private void setFullScreen(View v, boolean fullscreen) {
        int visibility = v.getSystemUiVisibility();
        if (fullscreen) {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            visibility &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        v.setSystemUiVisibility(visibility);
    }
    /**
     * Logs the max, total, free and used heap in MB (bytes divided by 1048576) with the message,
     * and returns the used bytes. For example, 64 MB total with 16 MB free logs used as 48.00 MB.
     */
    private float LogMemory(String message) {
                Runtime runtime = Runtime.getRuntime();
                final float m1024 = 1048576.0f;
                float max = runtime.maxMemory();
                float total = runtime.totalMemory();
                float free = runtime.freeMemory();
                float used = total - free;
                Log.d("LogMemory", String.format(Locale.US, "max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s", max / m1024, total / m1024, free / m1024, used / m1024, message));
                return used;
    }

}
