package com.epson.documentscan.folderview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.epson.documentscan.R;
import com.epson.documentscan.TestApp;
import com.epson.documentscan.util.libHaru;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private File mFolder;

    @Before
    public void setUp() throws IOException {
        TestApp.reset();
        mFolder = TestApp.useSaveFolder();
        File pages = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
        pages.mkdirs();
        ArrayList<String> pdfPages = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            pdfPages.add(jpeg(new File(pages, "p" + i + ".jpg")).getPath());
        }
        new libHaru().createPDF(pdfPages, new File(mFolder, "Report.pdf").getPath());
        touch(new File(mFolder, "Report.pdf"), 1000);
        File dir = new File(mFolder, "Pages");
        dir.mkdirs();
        jpeg(new File(dir, "Pages_001.jpg"));
        jpeg(new File(dir, "Pages_002.jpg"));
        touch(dir, 2000);
        touch(jpeg(new File(mFolder, "Photo.jpg")), 3000);
    }

    private static void touch(File file, long time) {
        file.setLastModified(1700000000000L + time);
    }

    private static File jpeg(File file) throws IOException {
        Bitmap page = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
        new Canvas(page).drawColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private DocumentIndexActivity openDocuments() {
        SaveLocationActivity check = TestApp.openFromHome(R.string.home_menu_documents, SaveLocationActivity.class).get();
        DocumentIndexActivity index = Robolectric.buildActivity(DocumentIndexActivity.class,
                TestApp.nextStarted(check)).setup().get();
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return index;
    }

    /** J16: the save folder's documents are listed newest first with their page counts. */
    @Test
    public void browseDocuments() {
        DocumentIndexActivity index = openDocuments();
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        assertEquals(3, grid.getAdapter().getCount());
        String[] titles = new String[3];
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            DocumentInfo info = (DocumentInfo) grid.getAdapter().getItem(i);
            titles[i] = info.getTitle();
            counts[i] = info.getCount();
        }
        assertEquals("[Photo, Pages, Report]", java.util.Arrays.toString(titles));
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(counts));
    }

    /** Double-taps the grid item, as the user does. */
    private static void doubleTap(GridView grid, int position) {
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.grid_item_thumbnailView);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            item.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            item.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        TestApp.idle(50);
    }

    /** Opens the page viewer for the grid item by a double tap. */
    private ScanFilePageActivity openPages(DocumentIndexActivity index, int position) {
        doubleTap(index.findViewById(R.id.scan_fileview_grid), position);
        Intent viewer = TestApp.nextStarted(index);
        assertEquals(ScanFilePageActivity.class.getName(), viewer.getComponent().getClassName());
        return Robolectric.buildActivity(ScanFilePageActivity.class, viewer).setup().get();
    }

    private static int pages(ScanFilePageActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.scan_filepage_pager);
        return pager.getAdapter().getCount();
    }

    /** J17: a double tap opens the document's pages. */
    @Test
    public void viewPages() {
        DocumentIndexActivity index = openDocuments();
        assertEquals(2, pages(openPages(index, 1)));
        assertEquals(3, pages(openPages(index, 2)));
    }
}
