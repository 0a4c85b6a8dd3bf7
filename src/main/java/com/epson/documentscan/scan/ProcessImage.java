package com.epson.documentscan.scan;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.util.Utils;
import com.epson.lib.esdtr.LibESDTR;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One image processing step on the pages of the current scan, the pages of the shared
 * SavedFilesJob that are not processed yet. Each page file is replaced in place. The task types
 * are the steps ScanProgressActivity chains:
 * 1010 reduce 300 to 200 dpi, 1020 auto location (crop), 1030 tone correction of the located
 * pages, 1090 half turn of the back sides, 1040 blank page skip, 1050 grey to black and white,
 * 1070 colour or grey detection, 1060 stitch the two sides of each sheet.
 */
public class ProcessImage extends AsyncTask<Void, Integer, Integer> {
    private static final String LOG_TAG = "ProcessImage";

    public static final int TASK_RESIZE = 1010;
    public static final int TASK_AUTO_LOCATION = 1020;
    public static final int TASK_TONE = 1030;
    public static final int TASK_HALF_TURN = 1090;
    public static final int TASK_SKIP_BLANK_PAGE = 1040;
    public static final int TASK_MONO = 1050;
    public static final int TASK_AUTO_COLOR = 1070;
    public static final int TASK_STITCH_SIDES = 1060;

    /** Failures as ScanProgressActivity reads them. */
    public static final int FAILED_FILE = -1000;
    public static final int FAILED_MEMORY = -1001;

    /** A page is blank when fewer than this share of its pixels are dark. */
    private static final double BLANK_DARK_SHARE = 0.002;
    private static final int DARK_LEVEL = 128;
    /** A page is colour when more than this share of its pixels is saturated. */
    private static final double COLOR_SHARE = 0.001;
    private static final int COLOR_LEVEL = 40;

    /** The step that runs, as the progress screen shows it. */
    public enum TaskState {
        NONE(false), RESIZE(false), AUTO_LOCATION(true), STRESS_MONO_CONTRAST(false), SKIP_BLANK_PAGE(true),
        STITCH_SIDES(false), AUTO_COLOR_CHANGE(false);

        private final boolean mCanSkip;

        TaskState(boolean canSkip) {
            mCanSkip = canSkip;
        }

        public boolean canSkip() {
            return mCanSkip;
        }
    }

    /** Which steps a scan needs; ScanManager fills them from the scan settings. */
    public static class ImageProcessParams {
        public boolean reduce300to200;
        public boolean autoLocation;
        public boolean lut;
        public boolean skipBlackPage;
        public boolean grayToPseudoMono2bit;
        public boolean colorGrayAutoDetection;
        public boolean stitchSides;
        public boolean HalfTurn;
        public long modelID;
    }

    public interface ProcessImageReceiver {
        void onProgressUpdate(int taskType, int page, int side);

        void onProcessImageEnd(int taskType);

        void onFailed(int failed);
    }

    private final int mTaskType;
    private final EscanI2Task.Params mParams;
    private final ImageProcessParams mImageProcessParams;
    private final ProcessImageReceiver mReceiver;
    private final File mWorkFolder;
    private volatile boolean mSkip;

    public ProcessImage(int taskType, AssetManager assets, EscanI2Task.Params params,
                        ImageProcessParams imageProcessParams, ProcessImageReceiver receiver, Context context) {
        mTaskType = taskType;
        mParams = params;
        mImageProcessParams = imageProcessParams;
        mReceiver = receiver;
        mWorkFolder = new File(context.getCacheDir(), "processImage");
    }

    /** Stops the running step after the current page, keeping the pages as they are. */
    public void skip(TaskState state) {
        if (state != null && state.canSkip()) {
            mSkip = true;
        }
    }

    @Override
    protected Integer doInBackground(Void... nulls) {
        SavedFilesJob job = SavedFilesJob.getInstance();
        List<String> pages = new ArrayList<>(job.originalPagePathsNotImageProcessed);
        mWorkFolder.mkdirs();
        try {
            switch (mTaskType) {
                case TASK_STITCH_SIDES:
                    for (int page = 0; page + 1 < pages.size(); page += 2) {
                        stitch(pages.get(page), pages.get(page + 1));
                        removePage(job, pages.get(page + 1));
                        publishProgress(page / 2 + 1, pages.size() / 2);
                    }
                    return 0;
                case TASK_SKIP_BLANK_PAGE:
                    for (int page = 0; page < pages.size() && !mSkip; page++) {
                        if (isBlank(pages.get(page))) {
                            removePage(job, pages.get(page));
                        }
                        publishProgress(page + 1, pages.size());
                    }
                    return 0;
                default:
                    for (int page = 0; page < pages.size() && !mSkip; page++) {
                        processPage(pages.get(page), page);
                        publishProgress(page + 1, pages.size());
                    }
                    return 0;
            }
        } catch (OutOfMemoryError e) {
            EpLog.e(LOG_TAG, "out of memory " + e);
            return FAILED_MEMORY;
        } catch (IOException e) {
            EpLog.e(LOG_TAG, "file error " + e);
            return FAILED_FILE;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mReceiver != null) {
            mReceiver.onProgressUpdate(mTaskType, progress[0], progress[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mReceiver == null) {
            return;
        }
        if (result == 0) {
            mReceiver.onProcessImageEnd(mTaskType);
        } else {
            mReceiver.onFailed(result);
        }
    }

    private void processPage(String path, int index) throws IOException {
        switch (mTaskType) {
            case TASK_RESIZE: {
                Bitmap page = decode(path);
                write(Bitmap.createScaledBitmap(page, page.getWidth() * 2 / 3, page.getHeight() * 2 / 3, true), path,
                        isGray(path), new int[]{1, 200, 200});
                break;
            }
            case TASK_AUTO_LOCATION: {
                ArrayList<String> located = new ArrayList<>();
                BandAutoLocation.autoLocation1page(new LibESDTR(), path, mWorkFolder.getPath(), located,
                        new ArrayList<>(), resolution(), mImageProcessParams.modelID);
                // A page whose document cannot be found is kept as scanned.
                if (!located.isEmpty()) {
                    File page = new File(located.get(0));
                    if (isGray(path)) {
                        // The located page comes out in colour; a grey page stays grey, and write
                        // keeps the scanned page's resolution.
                        write(decode(page.getPath()), path, true);
                        page.delete();
                    } else {
                        Utils.setJpegResolutionFromJpegFile(new File(path), page, false);
                        replace(page, path);
                    }
                }
                break;
            }
            case TASK_TONE:
                write(stretchTone(decode(path)), path, isGray(path));
                break;
            case TASK_HALF_TURN:
                // Pages alternate front and back; the back side comes out upside down.
                if (index % 2 == 1) {
                    Matrix turn = new Matrix();
                    turn.postRotate(180);
                    Bitmap page = decode(path);
                    write(Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), turn, true), path, isGray(path));
                }
                break;
            case TASK_MONO:
                write(toMono(decode(path)), path, true);
                break;
            case TASK_AUTO_COLOR:
                if (!isGray(path) && !hasColor(decode(path))) {
                    write(decode(path), path, true);
                }
                break;
            default:
                break;
        }
    }

    /** The resolution of the pages: the scan's, or 200 dpi once reduced. */
    private int resolution() {
        return mImageProcessParams.reduce300to200 ? 200 : mParams.resolutionMain;
    }

    private static Bitmap decode(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot read " + path);
        }
        return bitmap;
    }

    private static boolean isGray(String path) {
        return Utils.getJpegBitsPerPixel(new File(path)) == 1;
    }

    /**
     * Writes the page over path as JPEG, as an 8-bit grey JPEG when gray. It keeps the resolution
     * that the old file's header gives, as the PDF page size rests on it.
     */
    private void write(Bitmap page, String path, boolean gray) throws IOException {
        write(page, path, gray, Utils.getJpegResolution(new File(path)));
    }

    /** Writes the page as write(page, path, gray) does, with the resolution {unit, x, y} in its header. */
    private void write(Bitmap page, String path, boolean gray, int[] resolution) throws IOException {
        File tmp = new File(mWorkFolder, new File(path).getName());
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!page.compress(Bitmap.CompressFormat.JPEG, quality(), out)) {
                throw new IOException("cannot write " + tmp);
            }
        }
        if (gray) {
            if (LibESDTR.convertColor24bitTo8bitGrayscale(tmp.getPath(), path, quality()) == 0) {
                throw new IOException("cannot write " + path);
            }
            tmp.delete();
        } else {
            replace(tmp, path);
        }
        Utils.setJpegResolution(new File(path), resolution);
    }

    private int quality() {
        return mParams.qualitySW > 0 ? mParams.qualitySW : 90;
    }

    private static void replace(File from, String path) throws IOException {
        File to = new File(path);
        to.delete();
        if (!from.renameTo(to)) {
            throw new IOException("cannot move " + from + " to " + path);
        }
    }

    private static void removePage(SavedFilesJob job, String path) {
        job.originalPagePaths.remove(path);
        job.originalPagePathsNotImageProcessed.remove(path);
        job.arrangedPathRefs.remove(path);
        new File(path).delete();
    }

    private static int[] pixels(Bitmap page) {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        return pixels;
    }

    private static int luminance(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    private static boolean isBlank(String path) throws IOException {
        int[] pixels = pixels(Utils.createScaledBitmap(new File(path), 4));
        int dark = 0;
        for (int pixel : pixels) {
            if (luminance(pixel) < DARK_LEVEL) {
                dark++;
            }
        }
        return dark < pixels.length * BLANK_DARK_SHARE;
    }

    private static boolean hasColor(Bitmap page) {
        int[] pixels = pixels(page);
        int colored = 0;
        for (int pixel : pixels) {
            int max = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
            int min = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
            if (max - min > COLOR_LEVEL) {
                colored++;
            }
        }
        return colored > pixels.length * COLOR_SHARE;
    }

    /** Black and white: each pixel black or white by its luminance. */
    private static Bitmap toMono(Bitmap page) {
        int[] pixels = pixels(page);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = luminance(pixels[i]) < DARK_LEVEL ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Stretches the page's luminance range to the full range. */
    private static Bitmap stretchTone(Bitmap page) {
        int[] pixels = pixels(page);
        int low = 255;
        int high = 0;
        for (int pixel : pixels) {
            int level = luminance(pixel);
            low = Math.min(low, level);
            high = Math.max(high, level);
        }
        if (high - low < 255 && high > low) {
            int[] table = new int[256];
            for (int level = 0; level < 256; level++) {
                table[level] = Math.max(0, Math.min(255, (level - low) * 255 / (high - low)));
            }
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                pixels[i] = Color.rgb(table[Color.red(pixel)], table[Color.green(pixel)], table[Color.blue(pixel)]);
            }
        }
        return Bitmap.createBitmap(pixels, page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Puts the back side to the right of the front side, in the front side's file. */
    private void stitch(String front, String back) throws IOException {
        Bitmap a = decode(front);
        Bitmap b = decode(back);
        Bitmap both = Bitmap.createBitmap(a.getWidth() + b.getWidth(), Math.max(a.getHeight(), b.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(both);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(a, 0, 0, null);
        canvas.drawBitmap(b, a.getWidth(), 0, null);
        write(both, front, isGray(front) && isGray(back));
    }
}
