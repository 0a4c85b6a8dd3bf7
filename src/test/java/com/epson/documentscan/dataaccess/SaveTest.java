/*
 * Drives the scan result screen through Done and Save under Robolectric, then checks what lands in
 * the save folder. It checks PDF page counts, page sizes and colour spaces read straight from the
 * PDF bytes, JPEG folders and their numbered names, the write-error path, and the result handed
 * back when another app asked for the scan. Settings go into shared preferences before a scan.
 * scanAndSave runs one whole scan-and-save round and returns the screen started afterwards, and
 * saved() lists the folder sorted so checks do not depend on directory order. The latest result
 * screen's controller is kept in mResult so each new round, and tearDown, end its lifecycle first.
 */
package com.epson.documentscan.dataaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.epson.documentscan.R;
import com.epson.documentscan.ScanActivity;
import com.epson.documentscan.ScanResultActivity;
import com.epson.documentscan.TestApp;
import com.epson.documentscan.folderview.DocumentIndexActivity;
import com.epson.documentscan.folderview.SaveLocationActivity;
import com.epson.documentscan.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * Application context used for preferences, string resources and the saved-URI store.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Controller of the last result screen; it stays null until a test scans, so tearDown only
     * ends one that exists.
     */
    private ActivityController<ScanResultActivity> mResult;

    @Before
    public void setUp() {
        TestApp.useStandInScanner();
    }

    @After
    public void tearDown() {
        if (mResult != null) {
            // Drives the last result screen through pause, stop and destroy so it does not stay
            // resumed after the test.
            mResult.pause().stop().destroy();
        }
    }

    private void setting(String key, int value) {
        // Writes one int with commit(), which writes synchronously, so the value is in place
        // before the test goes on; mode 0 is Context.MODE_PRIVATE.
        mContext.getSharedPreferences("DS-570W_0011223344AA", 0).edit().putInt(key, value).commit();
    }

    /** Scans, presses Done and Save, and waits for the saved message; returns the started screen. */
    private Intent scanAndSave(int sheets) {
        if (mResult != null) {
            // Ends the earlier result screen when a test saves twice, so only one is alive during
            // the new round.
            mResult.pause().stop().destroy();
        }
        mResult = TestApp.scan(sheets, 100);
        ScanResultActivity result = mResult.get();
        // Done is pressed before Save, the same order saveToUnwritableFolder uses.
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_complete);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_save);
        // Keeps only the text before the first '%' of the save message format, so the match works
        // whatever folder name is filled in; a format such as "Saved to %s" gives "Saved to ".
        String saved = mContext.getString(R.string.scanpage_mes_save).split("%")[0];
        // The dialog showing now is remembered, so a saved message left from an earlier round in
        // the same test cannot end the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(saved));
        // Dismissing the saved message lets the screen finish, and the next wait holds until it
        // does.
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(result::isFinishing);
        // Returns the intent the finished result screen started, for example DocumentIndexActivity
        // in saveAsPdf.
        return TestApp.nextStarted(result);
    }

    /**
     * Counts pages by asking ScanPdfInfo for page 0, 1, 2 and so on until it returns null; a
     * three-page PDF gives null at index 3 and returns 3.
     */
    private static int pdfPages(File pdf) {
        ScanPdfInfo info = new ScanPdfInfo(pdf.getPath());
        int pages = 0;
        while (info.getPageInfo(pages) != null) {
            pages++;
        }
        return pages;
    }

    private String[] saved() {
        String[] names = TestApp.savedFolder().list();
        // Sorted so assertArrayEquals compares names independent of the order the file system
        // lists them.
        Arrays.sort(names);
        return names;
    }

    /** With no folder the message shows; the folder the user picks is kept and the screen goes on. */
    @Test
    public void chooseSaveFolder() {
        // Clears the stored destination so the documents entry finds no folder.
        new SaveUriRepository().saveDestinationUri(mContext, null);
        SaveLocationActivity check = TestApp.openFromHome(R.string.home_menu_documents, SaveLocationActivity.class).get();
        TextView message = check.findViewById(R.id.messageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith(mContext.getString(R.string.scan_save_folder_not_selected_title)));

        // Tapping the location starts the system folder picker for a result.
        check.findViewById(R.id.save_location).performClick();
        ShadowActivity.IntentForResult pick = TestApp.nextStartedForResult(check);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        Uri tree = TestApp.serveDocuments();
        // The picker's answer carries the tree URI with read, write and persistable grants.
        shadowOf(check).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The picked tree must be what SaveUriRepository now reads back.
        assertEquals(tree, new SaveUriRepository().loadDestinationUri(mContext));
        // With a folder chosen, the check screen goes on to the document index.
        Intent next = TestApp.nextStartedForResult(check).intent;
        assertEquals(DocumentIndexActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The PDF's text: its dictionaries are written uncompressed. */
    private static String pdfText(File pdf) throws IOException {
        // ISO-8859-1 maps every byte to one char, so binary streams survive the conversion and
        // dictionary keys can be searched as text.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Each page's width and height in points, rounded, as "WxH". */
    private static List<String> pageSizes(File pdf) throws IOException {
        // Matches each MediaBox whose origin is 0 0 and captures its width and height, which may
        // have decimals.
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 ([\\d.]+) ([\\d.]+)").matcher(pdfText(pdf));
        List<String> sizes = new ArrayList<>();
        while (box.find()) {
            // Rounds each side to whole points; a box of 595.3 by 841.9 gives "595x842".
            sizes.add(Math.round(Double.parseDouble(box.group(1))) + "x" + Math.round(Double.parseDouble(box.group(2))));
        }
        return sizes;
    }

    /**
     * Pages saved as PDF give one PDF of those pages, at the paper's size whatever the
     * resolution, grey pages in grey; a second save keeps the first.
     */
    @Test
    public void saveAsPdf() throws IOException {
        // These paper size and image type values stay in place for the second save as well.
        setting("SCAN_DOCUMENT_SIZE", 204);
        setting("SCAN_IMAGE_TYPEE", 200);
        Intent next = scanAndSave(3);
        assertArrayEquals(new String[]{"Scan.pdf"}, saved());
        File pdf = new File(TestApp.savedFolder(), "Scan.pdf");
        // Three sheets give three PDF pages.
        assertEquals(3, pdfPages(pdf));
        assertEquals(Arrays.asList("595x842", "595x842", "595x842"), pageSizes(pdf));
        // No /DeviceRGB anywhere in the PDF text means no page was written with an RGB colour
        // space.
        assertFalse(pdfText(pdf).contains("/DeviceRGB"));
        assertEquals(DocumentIndexActivity.class.getName(), next.getComponent().getClassName());

        // Only the resolution changes before the second save, yet the page size asserted below is
        // the same.
        setting("SCAN_RESOLUTION_VALUE", 300);
        scanAndSave(1);
        // The second PDF takes the _01 suffix and the first is left in place.
        assertArrayEquals(new String[]{"Scan.pdf", "Scan_01.pdf"}, saved());
        assertEquals(Arrays.asList("595x842"), pageSizes(new File(TestApp.savedFolder(), "Scan_01.pdf")));
    }

    /** Waits for the result screen's message box to show the text. */
    private static void waitForMessage(String text) {
        // Compares the whole message, not a prefix, and allows for no dialog having shown yet.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** A save folder that cannot take the PDF gives the write error and keeps the pages for the next Save. */
    @Test
    public void saveToUnwritableFolder() throws IOException {
        // Scans by hand instead of through scanAndSave, because the folder must be broken between
        // Done and Save.
        mResult = TestApp.scan(2, 100);
        ScanResultActivity result = mResult.get();
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_complete);
        File folder = TestApp.savedFolder();
        // Replaces the folder with a plain file of the same name, so no PDF can be created inside
        // it; either step failing fails the test at once.
        assertTrue(folder.delete() && folder.createNewFile());
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_save);
        waitForMessage(mContext.getString(R.string.scan_progress_file_write_error_message));
        // Closes the error; the result screen stays open with its pages.
        TestApp.answer(AlertDialog.BUTTON_POSITIVE);

        // Makes the folder a directory again before the second Save.
        assertTrue(folder.delete() && folder.mkdir());
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_save);
        // The success message has the folder's display name filled in by String.format.
        waitForMessage(String.format(mContext.getString(R.string.scanpage_mes_save),
                new SaveUriRepository().getSaveFolderDisplayName(mContext)));
        // Both pages from the failed attempt are in the PDF.
        assertEquals(2, pdfPages(new File(folder, "Scan.pdf")));
    }

    /** JPEG pages go to a folder of numbered pages, a single page to one JPEG; located grey pages stay grey. */
    @Test
    public void saveAsJpeg() {
        // The .jpg names asserted below show which format this setting selects.
        setting("FILESAVE_SAVE_FORMAT", 1);
        setting("SCAN_IMAGE_TYPEE", 200);
        scanAndSave(3);
        // Three pages make a folder named after the document, holding three-digit numbered pages.
        assertArrayEquals(new String[]{"Scan"}, saved());
        String[] pages = new File(TestApp.savedFolder(), "Scan").list();
        Arrays.sort(pages);
        assertArrayEquals(new String[]{"Scan_001.jpg", "Scan_002.jpg", "Scan_003.jpg"}, pages);
        // The whole resolution array Utils reads from the first page is compared; its bits per
        // pixel of 1 is the value ProcessImageTest gets for a grey page.
        assertArrayEquals(new int[]{1, 200, 200}, Utils.getJpegResolution(new File(TestApp.savedFolder(), "Scan/Scan_001.jpg")));
        assertEquals(1, Utils.getJpegBitsPerPixel(new File(TestApp.savedFolder(), "Scan/Scan_001.jpg")));

        setting("SCAN_RESOLUTION_VALUE", 200);
        scanAndSave(1);
        // A one-page scan is saved as a lone JPEG next to the folder, with the _01 suffix.
        assertArrayEquals(new String[]{"Scan", "Scan_01.jpg"}, saved());
        File single = new File(TestApp.savedFolder(), "Scan_01.jpg");
        assertArrayEquals(new int[]{1, 300, 300}, Utils.getJpegResolution(single));
        assertEquals(1, Utils.getJpegBitsPerPixel(single));
    }

    /** Black and white pages are saved as CCITT G4 pages through the black-and-white writer. */
    @Test
    public void saveBlackAndWhite() throws Exception {
        // The CCITT filter checked below is what shows the pages went through the black-and-white
        // writer.
        setting("SCAN_IMAGE_TYPEE", 300);
        scanAndSave(2);
        File pdf = new File(TestApp.savedFolder(), "Scan.pdf");
        assertEquals(2, pdfPages(pdf));
        // /CCITTFaxDecode is the PDF filter name for CCITT fax-encoded image data.
        assertTrue(pdfText(pdf).contains("/CCITTFaxDecode"));
    }

    /** Scanning for another app, once the licence is agreed, returns the saved pages' paths to it. */
    @Test
    public void scanForAnotherApp() {
        // The escani2.sheets property is set to "2", and two files are expected back.
        System.setProperty("escani2.sheets", "2");
        // The share-mode extra marks the scan as requested by another app.
        Intent request = new Intent(mContext, ScanActivity.class)
                .putExtra(ScanResultActivity.PARAM_EXTERNAL_INTENT_SHARE_MODED, 1);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        // The first screen ScanActivity opens is answered RESULT_OK before scanning can start.
        shadowOf(scan).receiveResult(TestApp.nextStarted(scan), Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult start = TestApp.pressScan(scan);
        // The result screen is built from the scan intent after TestApp.marshalled, and its
        // progress is then run to the end.
        mResult = Robolectric.buildActivity(ScanResultActivity.class, TestApp.marshalled(start.intent)).setup();
        ScanResultActivity result = mResult.get();
        TestApp.runProgress(result);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_complete);
        shadowOf(result).clickMenuItem(R.id.actionbar_menuid_scanresult_save);
        // Here Save finishes the screen without a saved message to confirm.
        TestApp.waitFor(result::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // Hands the result screen's result intent back to ScanActivity, which must in turn finish
        // with RESULT_OK.
        shadowOf(scan).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The paths come back in the FILE_NAME string-list extra.
        ArrayList<String> files = shadowOf(scan).getResultIntent().getStringArrayListExtra("FILE_NAME");
        assertNotNull(files);
        assertEquals(2, files.size());
        for (String file : files) {
            assertTrue(file, new File(file).isFile() && file.endsWith(".jpg"));
        }
        // Nothing is written to the save folder in this mode.
        assertEquals(0, TestApp.savedFolder().list().length);
    }
}
