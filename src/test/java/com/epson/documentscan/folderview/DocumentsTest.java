/*
 * Builds a save folder of four documents with known modification times: a three-page PDF, a
 * two-page JPEG folder and two single JPEGs. It then works the document index screen as a user
 * would, covering listing, the page viewer opened by double tap, sharing through the app's content
 * provider, renaming, deleting and editing. setUp's timestamps fix the grid order to Photo, Pages,
 * Report, Old, and the tests pick items by those positions, so changing a timestamp or adding a
 * document moves them. openDocuments starts every test; select, openPages and edit each add one
 * step on top of it, and TestApp supplies the waits and started intents.
 */
package com.epson.documentscan.folderview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The folder TestApp.useSaveFolder returns; every document is made in it.
     */
    private File mFolder;

    @Before
    public void setUp() throws IOException {
        TestApp.reset();
        mFolder = TestApp.useSaveFolder();
        // The PDF's page images are made in the cache, outside the save folder, so only the PDF
        // itself is listed.
        File pages = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
        pages.mkdirs();
        ArrayList<String> pdfPages = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            pdfPages.add(jpeg(new File(pages, "p" + i + ".jpg")).getPath());
        }
        // libHaru builds Report.pdf from the three page paths in list order.
        new libHaru().createPDF(pdfPages, new File(mFolder, "Report.pdf").getPath());
        // Offsets order the documents newest first: Photo +3000, Pages +2000, Report +1000, Old
        // +0, the order browseDocuments asserts.
        touch(new File(mFolder, "Report.pdf"), 1000);
        File dir = new File(mFolder, "Pages");
        dir.mkdirs();
        jpeg(new File(dir, "Pages_001.jpg"));
        jpeg(new File(dir, "Pages_002.jpg"));
        // The folder's time is set after its pages are written, since adding files to a directory
        // changes its modification time.
        touch(dir, 2000);
        touch(jpeg(new File(mFolder, "Photo.jpg")), 3000);
        touch(jpeg(new File(mFolder, "Old.jpg")), 0);
    }

    private static void touch(File file, long time) {
        // Adds the offset to a fixed base, so only the offsets decide the order; setLastModified's
        // boolean result is not checked.
        file.setLastModified(1700000000000L + time);
    }

    private static File jpeg(File file) throws IOException {
        // A plain white 210x297 image encoded at quality 90; the file is returned so calls can
        // nest inside touch or a path list.
        Bitmap page = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
        new Canvas(page).drawColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private DocumentIndexActivity openDocuments() {
        // The documents entry from home passes through the save location check, which starts the
        // index when a folder is set.
        SaveLocationActivity check = TestApp.openFromHome(R.string.home_menu_documents, SaveLocationActivity.class).get();
        DocumentIndexActivity index = Robolectric.buildActivity(DocumentIndexActivity.class,
                TestApp.nextStarted(check)).setup().get();
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        // The grid fills after setup, so this waits until its adapter exists and has rows before
        // any test reads it.
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return index;
    }

    /** The save folder's documents are listed newest first with their page counts. */
    @Test
    public void browseDocuments() {
        DocumentIndexActivity index = openDocuments();
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        // Four documents: the PDF, the JPEG folder counted as one, and two loose JPEGs.
        assertEquals(4, grid.getAdapter().getCount());
        String[] titles = new String[4];
        int[] counts = new int[4];
        for (int i = 0; i < 4; i++) {
            DocumentInfo info = (DocumentInfo) grid.getAdapter().getItem(i);
            titles[i] = info.getTitle();
            counts[i] = info.getCount();
        }
        assertEquals("[Photo, Pages, Report, Old]", java.util.Arrays.toString(titles));
        // Counts are pages: one per loose JPEG, one per file in Pages, three in the PDF.
        assertEquals("[1, 2, 3, 1]", java.util.Arrays.toString(counts));
    }

    /** Double-taps the grid item, as the user does. */
    private static void doubleTap(GridView grid, int position) {
        // Child views are indexed from the first visible row, so the position is shifted by
        // getFirstVisiblePosition; a position off screen has no child view.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.grid_item_thumbnailView);
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs 100 ms apart, each up 30 ms after its down, sent to the thumbnail
        // view.
        for (long at : new long[]{t, t + 100}) {
            item.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            item.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // A short idle lets the index react before the caller looks for the started screen.
        TestApp.idle(50);
    }

    /** Opens the page viewer for the grid item by a double tap. */
    private ScanFilePageActivity openPages(DocumentIndexActivity index, int position) {
        doubleTap(index.findViewById(R.id.scan_fileview_grid), position);
        Intent viewer = TestApp.nextStarted(index);
        // Checks the double tap started the page viewer before building it from that intent.
        assertEquals(ScanFilePageActivity.class.getName(), viewer.getComponent().getClassName());
        return Robolectric.buildActivity(ScanFilePageActivity.class, viewer).setup().get();
    }

    private static int pages(ScanFilePageActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.scan_filepage_pager);
        // The pager's page count is the number of pages the viewer holds.
        return pager.getAdapter().getCount();
    }

    /** A double tap opens the document's pages. */
    @Test
    public void viewPages() {
        DocumentIndexActivity index = openDocuments();
        // Position 1 is Pages with two JPEGs, and position 2 is Report with three PDF pages.
        assertEquals(2, pages(openPages(index, 1)));
        assertEquals(3, pages(openPages(index, 2)));
    }

    /** Taps the grid item once, which selects it. */
    private static void tap(GridView grid, int position) {
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.grid_item_thumbnailView);
        long t = SystemClock.uptimeMillis();
        // One down-up pair 30 ms apart, with no second tap.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        TestApp.idle(500);
    }

    private DocumentIndexActivity select(int position) {
        DocumentIndexActivity index = openDocuments();
        // The item stays selected for the menu action the caller clicks next.
        tap(index.findViewById(R.id.scan_fileview_grid), position);
        return index;
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String shownMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static long served(Uri uri) throws IOException {
        // The URI must belong to the app's provider rather than be a file path.
        assertEquals("com.epson.documentscan.provider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            long size = 0;
            // Reads byte by byte until -1 and counts, so the result compares with the file's
            // length.
            while (in.read() >= 0) {
                size++;
            }
            return size;
        }
    }

    /** A PDF is sent as one stream, a JPEG folder as its pages, each served by the app's provider. */
    @Test
    public void shareDocuments() throws IOException {
        // Position 2 is Report, so the PDF goes as a single stream.
        DocumentIndexActivity index = select(2);
        shadowOf(index).clickMenuItem(R.id.actionbar_menuid_scan_file_view_index_grid_share);
        Intent send = TestApp.nextStarted(index);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(new File(mFolder, "Report.pdf").length(), served(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Tapping position 1 selects Pages instead.
        tap(index.findViewById(R.id.scan_fileview_grid), 1);
        shadowOf(index).clickMenuItem(R.id.actionbar_menuid_scan_file_view_index_grid_share);
        Intent sendPages = TestApp.nextStarted(index);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendPages.getAction());
        ArrayList<Uri> pages = sendPages.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, pages.size());
        // The second URI serves the second page, so pages keep their order.
        assertEquals(new File(mFolder, "Pages/Pages_002.jpg").length(), served(pages.get(1)));
    }

    private void rename(DocumentIndexActivity index, String name) {
        shadowOf(index).clickMenuItem(R.id.actionbar_menuid_scan_file_view_index_grid_rename);
        // The rename dialog's view is the name field itself.
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        field.setText(name);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** A document is renamed; an empty, unchanged or existing name, of either type, is refused. */
    @Test
    public void renameDocument() {
        // Position 0 is Photo, a JPEG.
        DocumentIndexActivity index = select(0);
        // A name of spaces only counts as empty.
        rename(index, "  ");
        assertEquals(message(R.string.filesave_filename_edit_empty_message), shownMessage());
        // The current name is refused with its own message.
        rename(index, "Photo");
        assertEquals(message(R.string.savedfile_rename_error_samename), shownMessage());
        // Old is another JPEG and Report a PDF; both give the existing-name message, so the check
        // spans document types.
        rename(index, "Old");
        assertEquals(message(R.string.savedfile_rename_error_redundance), shownMessage());
        rename(index, "Report");
        assertEquals(message(R.string.savedfile_rename_error_redundance), shownMessage());
        rename(index, "Trip");
        // The document keeps its .jpg extension under the new name.
        TestApp.idle(500);
        assertTrue(new File(mFolder, "Trip.jpg").exists());
        assertFalse(new File(mFolder, "Photo.jpg").exists());
    }

    /** A document is deleted once the user confirms. */
    @Test
    public void deleteDocument() {
        DocumentIndexActivity index = select(1);
        shadowOf(index).clickMenuItem(R.id.actionbar_menuid_scan_file_view_index_grid_delete);
        // Cancelling leaves the folder in place.
        TestApp.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(mFolder, "Pages").exists());
        shadowOf(index).clickMenuItem(R.id.actionbar_menuid_scan_file_view_index_grid_delete);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(mFolder, "Pages").exists());
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        // The grid drops from four documents to three.
        assertEquals(3, grid.getAdapter().getCount());
    }

    /** The grid position of the document with the title. */
    private static int positionOf(DocumentIndexActivity index, String title) {
        GridView grid = index.findViewById(R.id.scan_fileview_grid);
        // Linear search by title; if nothing matches it throws AssertionError, so a missing
        // document fails the test.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((DocumentInfo) grid.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no document " + title);
    }

    /** Opens the editor from the page viewer of the document. */
    private ScanFileEditActivity edit(String title) {
        DocumentIndexActivity index = openDocuments();
        ScanFilePageActivity viewer = openPages(index, positionOf(index, title));
        shadowOf(viewer).clickMenuItem(R.id.actionbar_menuid_scan_file_preview_edit);
        ScanFileEditActivity editor = Robolectric.buildActivity(ScanFileEditActivity.class,
                TestApp.marshalled(TestApp.nextStarted(viewer))).setup().get();
        TestApp.idle(1000);
        return editor;
    }

    /** Pages edited and saved over the document, or under a new name, asked first when another document has it. */
    @Test
    public void editDocument() {
        ScanFileEditActivity editor = edit("Report");
        // Rotates a page of Report, then deletes one and confirms the delete.
        shadowOf(editor).clickMenuItem(R.id.actionbar_menuid_edit_rotate);
        shadowOf(editor).clickMenuItem(R.id.actionbar_menuid_edit_delete);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(editor).clickMenuItem(R.id.actionbar_menuid_edit_save);
        // Positive at the save question writes over the same document.
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(editor::isFinishing);
        DocumentIndexActivity index = openDocuments();
        // The three-page Report now has two pages.
        assertEquals(2, pages(openPages(index, positionOf(index, "Report"))));

        ScanFileEditActivity second = edit("Pages");
        shadowOf(second).clickMenuItem(R.id.actionbar_menuid_edit_delete);
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(second).clickMenuItem(R.id.actionbar_menuid_edit_save);
        // Negative at the save question asks for a new name instead.
        TestApp.answer(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Photo");
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        // Photo is taken by a JPEG, so the same-title message shows even though Pages is a folder.
        assertEquals(second.getString(R.string.edit_save_same_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Declining the message brings the name field back for another try.
        TestApp.answer(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Cover");
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(second::isFinishing);
        // Saving under a new name leaves Pages untouched; Cover holds the one page left, numbered
        // 001.
        assertTrue(new File(mFolder, "Pages").exists());
        assertEquals("[Cover_001.jpg]", java.util.Arrays.toString(new File(mFolder, "Cover").list()));
    }

    /** A document with more pages than the thumbnail cache holds comes into the editor whole. */
    @Test
    public void editDocumentLargerThanCache() throws IOException {
        // Lowers the heap size the system properties report before the editor is opened.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "1m");
        File dir = new File(mFolder, "Long");
        dir.mkdirs();
        // Fifty pages, Long_001.jpg to Long_050.jpg.
        for (int i = 1; i <= 50; i++) {
            jpeg(new File(dir, String.format("Long_%03d.jpg", i)));
        }
        ScanFileEditActivity editor = edit("Long");
        ListView list = editor.findViewById(R.id.scan_fileedit_thumbnail_list);
        // All 50 pages must reach the thumbnail list.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 50);
    }
}
