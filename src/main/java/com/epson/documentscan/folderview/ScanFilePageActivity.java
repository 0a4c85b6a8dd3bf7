/*
 * Shows the pages of one saved scanned document and lets the user page through it, share it, or
 * open it in the editor. The start intent supplies a document name, which setFieldFromStartIntent
 * turns into mScanDataInfo. That object feeds the swipeable PagePagerAdapter, which keeps preview
 * bitmaps in a byte-sized LRU cache, and the grid adapter. Pager swipes, seek bar releases, flicks
 * and edit results all go through changePage, which keeps the page counter, the seek bar,
 * mCurrentItemPosition and the pager's scroll mode in step. When the editor reports an edit, the
 * data info and pager adapter are rebuilt. Every exit runs through clearWorkingDirectoryAndFinish
 * with a result the caller can read.
 */
package com.epson.documentscan.folderview;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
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

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.dataaccess.DocFileUtil;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.logger.GAEventShare;
import com.epson.documentscan.scan.ScannedPageImageView;
import com.epson.documentscan.util.ScanFileViewPager;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ScanFilePageActivity extends BaseActivity {

    /**
     * Intent extra keys written by getStartIntent2 and read back by setFieldFromStartIntent.
     */
    private static final String PARAM_KEY_TARGET_NAME = "target-name";
    private static final String PARAM_KEY_READ_ONLY = "read-only";
    /**
     * Request code for the edit activity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY = 2002;

    /**
     * Delay in milliseconds given to TimerHandler, whose callback hides the toolbar palette while
     * in full screen.
     */
    private static final int TIMER_HANDLER_TIME = 3500;

    private static final int REQ_INTENT_SHARE = 1;
    private static final int REQ_INTENT_SHARE_SPLIT_PDF = 2;

    /**
     * Values of mViewMode, switched back and forth by actionbar_viewmode.
     */
    private static final int VIEW_MODE_VIEW = 0;
    private static final int VIEW_MODE_GRID = 1;

    private ActionBar mActionBar;
    private GridView mScanPageGridView;
    private FrameLayout mPageLayout = null;
    private PagePagerAdapter mPagePagerAdapter = null;
    private ScanFileViewPager mPageViewPager = null;
    private SeekBar mPageSeekBar = null;
    private TextView mPagePageNo = null;
    private FrameLayout mPageToolBar = null;
    private ScanPageGridViewAdapter mScanPageGridViewAdapter;

    /**
     * Set from the start intent in onCreate and replaced with a fresh instance after an edit;
     * onCreate finishes early if it cannot be built.
     */
    private ScanDataInfo mScanDataInfo = null;
    private String mDocumentName;

    /**
     * Zero-based index of the page on show, set by changePage when the pager has settled and by
     * grid taps.
     */
    private int mCurrentItemPosition;

    // 拡大表示/リスト表示
    private int mViewMode;
    /**
     * Flipped by changePreviewMode; while true, the options menu is empty, Back leaves full
     * screen, and the toolbar hides itself on a timer.
     */
    private boolean mFullScreenMode = false;
    private final boolean mUseFullScreenMode = false;
    /**
     * From the start intent; hides the edit menu item and forces a cancelled result on exit.
     */
    private boolean mReadOnly;
    /**
     * Becomes true once the editor reports an edit, so that finishActivity returns RESULT_OK.
     */
    private boolean mEdit;

    /**
     * Byte budget for each bitmap cache: the large memory class in MB divided by 20, in bytes. For
     * 512 MB: 512 / 20 = 25.6 MB = 26843545.6 bytes, cast to 26843545 where it is used.
     */
    private float mCacheSize;
    /**
     * Longer screen side, passed as both the width and the height limit for page previews.
     */
    private int mPageBaseSize;

    private TimerHandler mTimerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_filepage);
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mScanPageGridView = findViewById(R.id.scan_filepage_grid);
        mScanPageGridView.setScrollbarFadingEnabled(false);
        mScanPageGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        mPageLayout = findViewById(R.id.scan_filepage_layout);
        mPageLayout.setVisibility(View.VISIBLE);
        mPageViewPager = findViewById(R.id.scan_filepage_pager);
        mPageViewPager.setVisibility(View.VISIBLE);
        // Scrolling is further controlled through setScrollMode in changePage and in the zoom
        // callback.
        mPageViewPager.setEnabled(false);
        mPageViewPager.setPageMargin(5);
        mPageViewPager.addOnPageChangeListener(mViewPagerSimpleOnPageChangeListener);
        mPagePageNo = findViewById(R.id.scan_filepage_pageno);
        mPagePageNo.setVisibility(View.VISIBLE);
        mPageSeekBar = findViewById(R.id.scan_filepage_seekbar);
        mPageSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPageToolBar = findViewById(R.id.scan_filepage_toolbar);
        ImageView imageView = findViewById(R.id.scan_filepage_fullscreen);
        imageView.setOnClickListener(mOnZoomClickListener);
        mPageToolBar.setVisibility(View.VISIBLE);
        if (mUseFullScreenMode) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        mPageToolBar.setVisibility(View.VISIBLE);
        mPagePageNo.setVisibility(View.VISIBLE);

        // Must run before anything reads mScanDataInfo; returning right after finish() keeps the
        // rest of onCreate from using a null data info.
        if (!setFieldFromStartIntent(getIntent())) {
            finish();
            return;
        }

        mPageToolBar.setBackgroundColor(Color.argb(192, 128, 128, 192));
        // Seek bar progress maps one-to-one to page index, e.g. 5 pages give a range of 0..4.
        mPageSeekBar.setMax(mScanDataInfo.getCount() - 1);
        mPageSeekBar.setProgress(mCurrentItemPosition);

        // With a single page there is nothing to seek, so the bar is hidden and the counter is
        // recentred in its own layout params.
        if (mScanDataInfo.getCount() < 2) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPagePageNo.getLayoutParams();
            int width = layoutParams.width;
            int height = layoutParams.height;
            layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            mPagePageNo.setLayoutParams(layoutParams);
            mPageSeekBar.setVisibility(View.GONE);
        }


        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mCacheSize = am.getLargeMemoryClass() / 20.0f * 1024.0f * 1024.0f;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        display.getSize(size);
        // For example, a 1080x1920 display gives 1920, whatever the orientation.
        mPageBaseSize = Math.max(size.x, size.y);
        // The pager adapter and the grid adapter each get their own cache of the same size.
        mPagePagerAdapter = new PagePagerAdapter(this, mScanDataInfo, mPageBaseSize, mPageBaseSize, (int) mCacheSize);
        mPageViewPager.setAdapter(mPagePagerAdapter);
        ArrayList<ScanPageInfo> scanPageInfoList = mScanDataInfo.getScanPageInfoList();
        mScanPageGridViewAdapter = new ScanPageGridViewAdapter(this, android.R.layout.simple_list_item_1, scanPageInfoList, (int) mCacheSize);
        mScanPageGridViewAdapter.setOnItemTapEventCallback(mItemTapEventCallback);
        mScanPageGridView.setAdapter(mScanPageGridViewAdapter);

        mViewMode = VIEW_MODE_VIEW;

        mEdit = false;

        mTimerHandler = new TimerHandler(TIMER_HANDLER_TIME, mTimerHandlerCallback);

        String title = mScanDataInfo.getTitle();
        if (title != null) {
            setTitle(title);
        }

        // Initialises the counter to "1 / N", the seek bar to 0 and mCurrentItemPosition to 0,
        // without moving the pager.
        changePage(0, true);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reapplies the system UI flags for the current mode and shows the toolbar again when the
        // activity comes back to the foreground.
        changePreviewMode(mPageLayout);
    }

    @Override
    protected void onDestroy() {
        // Null checks cover the case where onCreate finished early, before the adapters were
        // built; the grid's pending work is cancelled before its resources are released.
        if (mScanPageGridViewAdapter != null) {
            mScanPageGridViewAdapter.cancelTask();
            mScanPageGridViewAdapter.release();
        }
        if (mPagePagerAdapter != null) {
            mPagePagerAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the edit activity is handled; cancelled results leave the
        // page and data as they were.
        if (requestCode == REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY && resultCode == RESULT_OK) {
            boolean deleteFile = data.getExtras().getBoolean("INTENT_PARAM_DELETE_FILE");
            // Deletion removes the saved document and passes the flag back to the caller, who
            // reads it with getDeleteValueFromReturnIntent.
            if (deleteFile) {
                if (mDocumentName != null) {
                    DocFileUtil.deleteInSaveLocation(getApplicationContext(), mDocumentName);
                }
                // 削除結果を返却する
                Intent intent = new Intent();
                intent.putExtra("INTENT_PARAM_DELETE_FILE", true);
                setResult(RESULT_OK, intent);
                // このActivityを終了
                clearWorkingDirectoryAndFinish();
            } else {
                // The editor reports the page it ended on, defaulting to the first page.
                int currentPageNo = data.getIntExtra("INTENT_PARAM_CURRENT_PAGE_NO", 0);
                boolean edit = data.getBooleanExtra("INTENT_PARAM_EDITED", false);
                if (edit) {
                    mEdit = true;
                    // The pager is detached first so it does not ask the old adapter for pages
                    // while the data info and cache are swapped out.
                    mPageViewPager.setAdapter(null);

                    String editedPath = data.getExtras().getString("INTENT_PARAM_EDIT_PATH");
                    if (editedPath == null) {
                        editedPath = mScanDataInfo.getDataFilePath();
                    }

                    // The title is the edited file name without its extension, e.g. "scan_01.pdf"
                    // becomes "scan_01"; with dot > 0, a name such as ".pdf" is kept whole.
                    String fileName = new File(editedPath).getName();
                    int dot = fileName.lastIndexOf('.');
                    if (dot > 0) {
                        fileName = fileName.substring(0, dot);
                    }
                    setTitle(fileName);

                    // Drops bitmaps decoded from the old file so stale pages are not shown.
                    mPagePagerAdapter.reset();

                    // The old info clears its file cache under the new name, then a new
                    // ScanDataInfo is built on the edited path, reusing the same key, cache
                    // directory and temp directory.
                    mScanDataInfo.resetFileCache(fileName);
                    int key = mScanDataInfo.getKey();
                    File cacheDir = mScanDataInfo.getCacheDir();
                    File tempDir = mScanDataInfo.getTempDir();
                    mScanDataInfo = new ScanDataInfo(editedPath, cacheDir, tempDir, key);
                    mPagePagerAdapter = new PagePagerAdapter(this, mScanDataInfo, mPageBaseSize, mPageBaseSize, (int) mCacheSize);
                    mPageViewPager.setAdapter(mPagePagerAdapter);
                    // The page count may have changed in the editor, so the seek bar range is
                    // recomputed before the page is restored.
                    mPageSeekBar.setMax(mScanDataInfo.getCount() - 1);
                    mPageSeekBar.setProgress(currentPageNo);
                    mPageViewPager.setCurrentItem(currentPageNo, false);
                    // Called with true because the pager has already been moved, so only the
                    // counter, seek bar and scroll mode need updating.
                    changePage(currentPageNo, true);
                } else {
                    // Moving the pager fires onPageSelected, which then updates the counter and
                    // seek bar if the page actually changed.
                    changePage(currentPageNo, false);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // In full screen, Back only restores the normal layout and consumes the key.
                    if (mFullScreenMode) {
                        changePreviewMode();
                        return true;
                    }
                    // Sets the result and finishes, then still passes the key on to the
                    // superclass.
                    finishActivity();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In full screen no menu is inflated, and returning false keeps the menu from showing.
        if (!mFullScreenMode) {
            getMenuInflater().inflate(R.menu.scan_file_preview_menu, menu);
            // Only Share and, when the document is not read-only, Edit are visible.
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_share).setVisible(true);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_delete).setVisible(false);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_view).setVisible(false);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_grid).setVisible(false);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_viewmode_list).setVisible(false);
            menu.findItem(R.id.actionbar_menuid_scan_file_preview_edit).setVisible(!mReadOnly);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionbar_menuid_scan_file_preview_share) {
            actionbar_share();

        } else if (id == R.id.actionbar_menuid_scan_file_preview_delete) {

        } else if (id == R.id.actionbar_menuid_scan_file_preview_viewmode_view
                || id == R.id.actionbar_menuid_scan_file_preview_viewmode_grid
                || id == R.id.actionbar_menuid_scan_file_preview_viewmode_list) {
            actionbar_viewmode();

        } else if (id == R.id.actionbar_menuid_scan_file_preview_edit) {
            // The read-only check is repeated here even though the item is hidden in that case.
            if (mReadOnly) {
                return true;
            }
            actionbar_edit();

        } else if (id == android.R.id.home) {
            finishActivity();

        } else {
            return super.onOptionsItemSelected(item);

        }

        return true;
    }

    private void actionbar_share() {
        // Share needs loaded data; reaching this with no data info is treated as a programming
        // error.
        if (mScanDataInfo == null) {
            throw new IllegalStateException("mScanDataInfo == null");
        }

        FileShareConverter fileShareConverter = new FileShareConverter();
        fileShareConverter.initDir(getApplicationContext(), true);
        Intent intent;
        // A JPEG folder is shared as its set of image files; anything else is shared as a single
        // file.
        if (mScanDataInfo.isJpegFolder()) {
            intent = fileShareConverter.getJpegFilesShareIntent(getApplicationContext(), mScanDataInfo);
        } else {
            intent = fileShareConverter.getShareFileIntent(getApplicationContext(), mScanDataInfo);
        }
        try {
            startActivityForResult(intent, REQ_INTENT_SHARE);
            // The share event is recorded only after the chooser has started and only when there
            // are pages. If no activity can handle the intent, the exception skips recording.
            if (mScanDataInfo.getCount() > 0) {
                // 画像種別: 1 = JPEG, 0 = PDF
                GAEventShare gaEventShare = new GAEventShare(
                        mScanDataInfo.getCount(),
                        mScanDataInfo.isJpeg() ? 1 : 0);
                gaEventShare.record();
            } else {
                EpLog.e("ScanFileIndexActivity", "Illegal eventId param");
            }
        } catch (ActivityNotFoundException e) {
        }
    }

    private void actionbar_viewmode() {

        // Switching back to the pager shows the page last picked in the grid, since grid taps
        // update mCurrentItemPosition.
        if (mViewMode == VIEW_MODE_GRID) {
            mViewMode = VIEW_MODE_VIEW;
            mPageLayout.setVisibility(View.VISIBLE);
            mScanPageGridView.setVisibility(View.GONE);
            mPageViewPager.setCurrentItem(mCurrentItemPosition);
            mPageSeekBar.setProgress(mCurrentItemPosition);

        } else {
            mViewMode = VIEW_MODE_GRID;
            mPageLayout.setVisibility(View.GONE);
            // The grid adapter is told the current page and re-attached so that page is marked and
            // scrolled into view.
            mScanPageGridViewAdapter.setPosition(mCurrentItemPosition);
            mScanPageGridView.setAdapter(mScanPageGridViewAdapter);
            mScanPageGridView.setSelection(mCurrentItemPosition);
            mScanPageGridView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu for the new mode.
        invalidateOptionsMenu();
    }

    private void actionbar_edit() {
        // Hands the editor the current data info and page; its result comes back through
        // onActivityResult with REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY.
        Intent intent = new Intent(this, ScanFileEditActivity.class);
        intent.putExtra("INTENT_PARAM_SCAN_DATA_INFO", mScanDataInfo);
        intent.putExtra("INTENT_PARAM_CURRENT_PAGE_NO", mCurrentItemPosition);
        startActivityForResult(intent, REQUEST_CODE_SCAN_FILE_PREVIEW_ACTIVITY);
    }

    private void finishActivity() {
        // RESULT_OK tells the caller the document changed; this holds only for an editable
        // document that was actually edited.
        if (mReadOnly || !mEdit) {
            setResult(RESULT_CANCELED);
            clearWorkingDirectoryAndFinish();
        } else {
            setResult(RESULT_OK);
            clearWorkingDirectoryAndFinish();
        }
    }

    /**
     * Every exit path in this activity goes through here, so the converter's working directory is
     * cleared before finishing.
     */
    private void clearWorkingDirectoryAndFinish() {
        DocFileInternalFileConverter converter = new DocFileInternalFileConverter();
        converter.clearWorkingDirectory(this);
        finish();
    }

    //
    //  プレビュー画像クリック
    //
    private void preview_tap() {
        // フルスクリーンモード処理
        if (mFullScreenMode) {
            // パレット表示
            if (mPageToolBar.getVisibility() == View.VISIBLE) {
                palletHide();
            } else {
                palletShow();
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // レイアウト制御
    //////////////////////////////////////////////////////////////////
    private void palletShow() {
        // In full screen, showing the toolbar also restarts the timer so it hides again after
        // TIMER_HANDLER_TIME; in normal mode it simply stays visible.
        if (mFullScreenMode) {
            mPageToolBar.setVisibility(View.VISIBLE);
            mTimerHandler.resume();
        } else {
            mPageToolBar.setVisibility(View.VISIBLE);
        }
    }

    private void palletHide() {
        // The timer is suspended before hiding so it cannot fire again while the toolbar is
        // already hidden.
        if (mFullScreenMode) {
            mTimerHandler.suspend();
            mPageToolBar.setVisibility(View.INVISIBLE);
        }
    }

    // 遅延動作止める
    private void palletBreak() {
        mTimerHandler.suspend();
    }

    private void palletDelay() {
    }

    /**
     * ページ変更
     */
    private void changePage(int position, boolean viewChanged) {
        // Out-of-range indexes are ignored, e.g. -1 from a flick on the first page or N from a
        // flick on the last.
        if (position > -1 && position < mScanDataInfo.getCount()) {
            // True means the pager already shows this page (from onPageSelected, onCreate or an
            // edit), so only the indicators change. False moves the pager, which calls back into
            // this method with true.
            if (viewChanged) {
                mCurrentItemPosition = position;
                // For example, position 2 of 5 pages shows "3 / 5".
                mPagePageNo.setText(String.format(Locale.US, "%d / %d", (position + 1), mScanDataInfo.getCount()));
                mPageSeekBar.setProgress(position);

                boolean enabled = true;
                // Looks through the live page views for this page; if it is zoomed in, pager
                // swiping stays off so drags pan the image instead of changing pages.
                final int pagerChildCount = mPageViewPager.getChildCount();
                for (int index = 0; index < pagerChildCount; index++) {
                    ScannedPageImageView pageImageView = (ScannedPageImageView) mPageViewPager.getChildAt(index);
                    if (pageImageView.getPosition() == position) {
                        enabled = !pageImageView.isScaled();
                        break;
                    }
                }
                mPageViewPager.setScrollMode(enabled);

            } else {
                mPageViewPager.setCurrentItem(position, false);
            }
        }
    }

    /**
     * Toggles the mode, refreshes the menu (empty in full screen), then applies the system UI
     * flags.
     */
    private void changePreviewMode() {
        mFullScreenMode = !mFullScreenMode;
        invalidateOptionsMenu();
        changePreviewMode(mPageLayout);
    }

    private void changePreviewMode(View targetView) {
        if (mFullScreenMode) {
            setFullScreen(targetView, true);
        } else {
            // When leaving full screen, the pending auto-hide is cancelled so the toolbar is not
            // hidden later in normal mode.
            palletBreak();
            setFullScreen(targetView, false);
        }
        // Both modes end with the toolbar visible; in full screen this also starts the hide timer.
        palletShow();
    }

    private void setFullScreen(View targetView, boolean b) {
        // Only the six immersive-related flags are set or cleared; any other flags already on the
        // view are kept.
        int oldSetting = targetView.getSystemUiVisibility();
        int newSetting;
        if (b) {
            newSetting = oldSetting |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            newSetting = oldSetting &
                    ~View.SYSTEM_UI_FLAG_LOW_PROFILE &
                    ~View.SYSTEM_UI_FLAG_FULLSCREEN &
                    ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE &
                    ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION &
                    ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION &
                    ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        targetView.setSystemUiVisibility(newSetting);
    }

    private boolean setFieldFromStartIntent(Intent intent) {
        // Returns false when there is no intent, no document name, or no data info could be built;
        // onCreate then finishes.
        if (intent == null) {
            return false;
        }
        // Read-only defaults to false when the extra is absent.
        mReadOnly = intent.getBooleanExtra(PARAM_KEY_READ_ONLY, false);
        String documentName = intent.getStringExtra(PARAM_KEY_TARGET_NAME);
        if (documentName == null) {
            return false;
        }
        mDocumentName = documentName;
        DocFileInternalFileConverter docFileConverter = new DocFileInternalFileConverter();
        mScanDataInfo = docFileConverter.createScanDataInfo(this, documentName);
        return mScanDataInfo != null;
    }

    /**
     * Builds the intent this activity expects: the document name plus the read-only flag.
     */
    public static Intent getStartIntent2(Context context, DocumentInfo documentInfo, boolean readOnly) {
        Intent intent = new Intent(context, ScanFilePageActivity.class);
        intent.putExtra(PARAM_KEY_TARGET_NAME, documentInfo.getDocumentName());
        intent.putExtra(PARAM_KEY_READ_ONLY, readOnly);
        return intent;
    }

    /**
     * Returns false when there is no result intent or the delete flag is missing.
     */
    public static boolean getDeleteValueFromReturnIntent(Intent returnIntent) {
        if (returnIntent == null) {
            return false;
        }
        return returnIntent.getBooleanExtra("INTENT_PARAM_DELETE_FILE", false);
    }


    /**
     * ページ拡大表示リスナ
     */
    final ViewPager.SimpleOnPageChangeListener mViewPagerSimpleOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                /**
                 * 新しいページが選択された時に呼び出されます。
                 */
                @Override
                public void onPageSelected(int position) {
                    palletDelay();
                    // Called once the pager settles on a page, so the indicators are updated
                    // without moving the pager again.
                    changePage(position, true);
                }

                /**
                 * 現在のページがスクロールされたときに呼び出されます。
                 */
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    palletDelay();
                }

                /**
                 * スクロールステータスが変化しているときに呼び出されます。
                 */
                @Override
                public void onPageScrollStateChanged(int state) {
                    palletDelay();
                }
            };

    /////////////////////////////////////////////////
    // ページ拡大表示シークバー
    /////////////////////////////////////////////////
    final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //トラッキング終了
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The page changes only when the thumb is released, and only if it differs from the
            // page on show; dragging alone does nothing.
            int pageNo = seekBar.getProgress();
            if (pageNo > -1 && mCurrentItemPosition != pageNo) {
                changePage(pageNo, false);
            }
        }
    };

    /**
     * 拡大表示クリックリスナ
     */
    final View.OnClickListener mOnZoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches between normal and full-screen preview.
            changePreviewMode();
        }
    };

    /**
     * スクリーンモード時のパレット表示時間
     */
    final TimerHandler.TimerHandlerCallback mTimerHandlerCallback =
            new TimerHandler.TimerHandlerCallback() {
                @Override
                public void notifyTimerHandler() {
                    // Fires TIMER_HANDLER_TIME after palletShow in full screen and hides the
                    // toolbar.
                    palletHide();
                }
            };

    final ScanPageGridViewAdapter.ItemTapEventCallback mItemTapEventCallback = new ScanPageGridViewAdapter.ItemTapEventCallback() {
        @Override
        public void notifyItemTapEvent(int position, int index) {
            // Every tap records the page; only an index of 2 also switches back to the pager
            // showing that page.
            mCurrentItemPosition = position;
            if (index == 2) {
                actionbar_viewmode();
            }
        }
    };

    /**
     * ImageViewタッチリスナ
     * タッチした時にパレットの表示/非表示を切り替え
     */
    final ScannedPageImageView.ScannedPageImageViewCallback mScannedPageImageViewCallback = new ScannedPageImageView.ScannedPageImageViewCallback() {
        @Override
        public void notifyScaleOnState(boolean scaleOnState, float scaleFactor) {
            if (mPageViewPager != null) {
                // Swiping is turned off while a page is zoomed so gestures pan within the page.
                mPageViewPager.setScrollMode(!scaleOnState);
            }
        }

        @Override
        public void notifyTapEvent(int eventType, int velocityX, int velocityY) {
            // 0: シングルタップ, 1: フリック (0x1000: 左→右, 0x4000: 右→左)
            if (eventType == 0) {
                preview_tap();
            } else if (eventType == 1) {
                // A left-to-right flick goes to the previous page and a right-to-left flick to the
                // next; changePage ignores flicks past either end.
                if ((velocityX & 0x1000) != 0) {
                    changePage(mCurrentItemPosition - 1, false);
                } else if ((velocityX & 0x4000) != 0) {
                    changePage(mCurrentItemPosition + 1, false);
                }
            }
        }
    };

    /**
     * Supplies one ScannedPageImageView per page, with previews loaded from mDataInfo and kept in
     * an LRU cache keyed by page index.
     */
    private class PagePagerAdapter extends PagerAdapter {

        private class ImageLruCache extends LruCache<Integer, Bitmap> {
            public ImageLruCache(int maxSize) {
                super(maxSize);
            }
        }

        private final Context mContext;
        private final ScanDataInfo mDataInfo;
        private final int mScreenWidth;
        private final int mScreenHeight;
        private ImageLruCache mImageCache;

        PagePagerAdapter(Context context, ScanDataInfo dataInfo, int screenWidth, int screenHeight, int cacheSize) {
            mContext = context;
            mDataInfo = dataInfo;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
            // Cache size is measured in bitmap bytes, so cacheSize is a byte budget rather than an
            // entry count.
            mImageCache = new ImageLruCache(cacheSize) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        @Override
        public int getCount() {
            if (mDataInfo != null) {
                return mDataInfo.getCount();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page object, so identity is a direct
            // comparison.
            return view.equals((ScannedPageImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScannedPageImageView imageView = new ScannedPageImageView(mContext);
            imageView.setScannedPageImageViewCallback(mScannedPageImageViewCallback);
            imageView.setPosition(position);
            // If no preview can be loaded, the page view is still added but left without an image.
            Bitmap bitmap = getPreview(position);
            if (bitmap != null) {
                imageView.SetImageBitmap(bitmap);
                imageView.SetViewMode(ScannedPageImageView.VIEW_MODE_PREVIEW_BASE);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            ScannedPageImageView imageView = (ScannedPageImageView) object;
            pager.removeView(imageView);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set changes,
            // rather than reusing views.
            return POSITION_NONE;
        }

        /**
         * Synchronized so cache lookups and inserts are not interleaved. A cached bitmap that has
         * since been recycled is evicted and decoded again. After release() the cache is null, so
         * previews are loaded without caching.
         */
        private synchronized Bitmap getPreview(int position) {
            Bitmap bitmap = null;
            if (mDataInfo != null) {
                if (mImageCache != null) {
                    bitmap = mImageCache.get(position);
                    if (bitmap != null) {
                        if (bitmap.isRecycled()) {
                            mImageCache.remove(position);
                            bitmap = null;
                        }
                    }
                    if (bitmap == null) {
                        bitmap = mDataInfo.getPreview(position, mScreenWidth, mScreenHeight);
                        if (bitmap != null) {
                            mImageCache.put(position, bitmap);
                        }
                    }
                } else {
                    bitmap = mDataInfo.getPreview(position, mScreenWidth, mScreenHeight);
                }
            }

            return bitmap;
        }

        /**
         * Empties the cache but keeps it usable, unlike release, which also drops it.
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
    }
}
