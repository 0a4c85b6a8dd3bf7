/*
 * Runs single ProcessImage steps on JPEG pages drawn in the test and checks both the files and the
 * page lists of the SavedFilesJob singleton. setPages loads the job's lists, run starts one step
 * on the thread-pool executor and blocks until its receiver reports, and the tests then read sizes
 * and colour depth back from the files. Steps in resizeStitchAndColorRules run in sequence on the
 * same two files, so each step sees the output of the one before.
 */
package com.epson.documentscan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.epson.documentscan.TestApp;
import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The image processing steps that ScanProgressActivity chains, on the pages of the scan job. */
@RunWith(RobolectricTestRunner.class)
public class ProcessImageTest {
    private final File mFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
    /**
     * The singleton is shared with the steps; setPages replaces its lists at the start of each
     * test, so lists from earlier tests do not carry over.
     */
    private final SavedFilesJob mJob = SavedFilesJob.getInstance();

    @Before
    public void setUp() {
        mFolder.mkdirs();
    }

    /** A 300x400 page: white, with a dark block and, when colored, a red one. */
    private String page(String name, boolean blank, boolean colored) throws IOException {
        // Drawn fresh on each call and written over any earlier file of the same name.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        if (!blank) {
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(30, 30, 270, 120, paint);
        }
        if (colored) {
            paint.setColor(Color.RED);
            canvas.drawRect(30, 200, 270, 300, paint);
        }
        File file = new File(mFolder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Makes the pages the scan's unprocessed pages. */
    private void setPages(String... pages) {
        List<String> list = Arrays.asList(pages);
        // Each list is its own ArrayList copy, so steps can add and remove entries, which the
        // fixed-size Arrays.asList list would refuse, and a change to one list does not show in
        // the others.
        mJob.originalPagePaths = new ArrayList<>(list);
        mJob.originalPagePathsNotImageProcessed = new ArrayList<>(list);
        mJob.arrangedPathRefs = new ArrayList<>(list);
    }

    private void run(int task, ProcessImage.ImageProcessParams params) {
        EscanI2Task.Params scan = new EscanI2Task.Params();
        // The scan parameters set only a main resolution of 300.
        scan.resolutionMain = 300;
        // A one-element array lets the callbacks store a result that the waiting thread reads.
        int[] ended = {0};
        ProcessImage step = new ProcessImage(task, null, scan, params, new ProcessImage.ProcessImageReceiver() {
            @Override
            public void onProgressUpdate(int taskType, int page, int side) {
            }

            @Override
            public void onProcessImageEnd(int taskType) {
                ended[0] = taskType;
            }

            @Override
            public void onFailed(int failed) {
                // A failure code is stored as well, so the wait ends and the assertion below
                // reports the mismatch.
                ended[0] = failed;
            }
        }, RuntimeEnvironment.getApplication());
        step.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestApp.waitFor(() -> ended[0] != 0);
        // Passes only when the end callback reported this same step.
        assertEquals(task, ended[0]);
    }

    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads width and height without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void blankPagesAreSkipped() throws IOException {
        String text = page("a.jpg", false, false);
        String blank = page("b.jpg", true, false);
        setPages(text, blank);
        run(ProcessImage.TASK_SKIP_BLANK_PAGE, new ProcessImage.ImageProcessParams());
        // Only the page with content remains in the arranged list, and the blank page's file is
        // deleted.
        assertEquals(Arrays.asList(text), mJob.arrangedPathRefs);
        assertFalse(new File(blank).exists());
    }

    @Test
    public void resizeStitchAndColorRules() throws IOException {
        String front = page("front.jpg", false, true);
        String back = page("back.jpg", false, false);
        setPages(front, back);

        run(ProcessImage.TASK_RESIZE, new ProcessImage.ImageProcessParams());
        // 200x266 is two thirds of 300x400 with the height's fraction dropped, since 266.67
        // becomes 266.
        assertTrue(Arrays.equals(new int[]{200, 266}, size(front)));

        // Colour detection keeps the coloured page in colour and makes the grey one 8-bit grey.
        run(ProcessImage.TASK_AUTO_COLOR, new ProcessImage.ImageProcessParams());
        assertEquals(3, Utils.getJpegBitsPerPixel(new File(front)));
        assertEquals(1, Utils.getJpegBitsPerPixel(new File(back)));

        // Black and white: grey JPEG of black and white pixels only.
        run(ProcessImage.TASK_MONO, new ProcessImage.ImageProcessParams());
        // After the mono step the coloured page also reads 1.
        assertEquals(1, Utils.getJpegBitsPerPixel(new File(front)));

        run(ProcessImage.TASK_STITCH_SIDES, new ProcessImage.ImageProcessParams());
        // Stitching leaves one arranged page, the front.
        assertEquals(Arrays.asList(front), mJob.arrangedPathRefs);
        // Width 400 is two 200-wide sides next to each other at the resized height of 266.
        assertTrue(Arrays.equals(new int[]{400, 266}, size(front)));
    }
}
