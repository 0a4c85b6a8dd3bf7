/*
 * Stand-in for the maker's scanner protocol library (the scanner, a device, is not rebuilt). It
 * behaves as a sheet-fed scanner on this machine: a scanner address must be one of this machine's
 * own; each scan feeds the sheets that the system property escani2.sheets gives (default 1) and
 * writes every side as a JPEG page drawn at the requested paper size, resolution and colour mode.
 * escani2.error = "CODE" or "CODE@N" makes the scan fail with that status at once or when feeding
 * sheet N (0-based), after the sheets before it were written. The scanner's scan button is pressed
 * with pressButton(). The power timers are kept in memory.
 */
package com.epson.lib.escani2;

import com.epson.documentscan.device.ScannerInfo;
import com.epson.lib.esdtr.LibESDTR;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EscanI2Lib {
    public enum AutoCrop { TRUE, FALSE }
    public enum AutoSkew { TRUE, FALSE }
    public enum ColorMode { COLOR_24BIT, GRAYSCALE_8BIT }
    public enum Gamma { GAMMA_180 }
    public enum InputUnit { FLATBED, ADF }
    public enum ImageFormat { JPG }
    public enum DoubleFeedLevel { LEVEL_NONE, LEVEL_1 }

    /** Paper sizes with their width and height in millimetres. */
    public enum PaperSize {
        AUTO(210, 297), A4(210, 297), A5(148, 210), A6(105, 148), A8(52, 74), B5(182, 257), B6(128, 182),
        LETTER(215.9, 279.4), LEGAL(215.9, 355.6), PCARD(100, 148), PCARDP(148, 100), MEISHI(55, 91);

        final double width;
        final double height;

        PaperSize(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Receives the number of pages written so far on a side (0: A, 1: B). */
    public interface Observer {
        void update(int pageIndex, int currentPage);
    }

    public static final int ERROR_COMMUNICATION = -214;
    public static final int ERROR_PAPER_EMPTY = -210;
    public static final int CANCELED = 1;
    public static final int WAIT_TIMEOUT = -1114;

    private static final double AUTO_MARGIN_MM = 6;
    private static EscanI2Lib sInstance;
    private static boolean sButtonPressed;
    /** Sleep, power-off and second power-off timers, in minutes. */
    private static final int[] sTimers = {15, 240, 240};

    private String mAddress;
    private Observer mObserver;
    private PaperSize mPaperSize = PaperSize.A4;
    private int mResolutionMain = 300;
    private int mResolutionSub = 300;
    private ColorMode mColorMode = ColorMode.COLOR_24BIT;
    private int mMaxScanSheets;
    private int mMaxWriteSheets;
    private boolean mDuplex;
    private boolean mOverScan;
    private int mQuality = 80;
    private final int[] mPages = new int[2];
    private volatile boolean mCancel;
    private boolean mWaiting;

    public static synchronized EscanI2Lib getInstance() {
        if (sInstance == null) {
            sInstance = new EscanI2Lib();
        }
        return sInstance;
    }

    /** Presses the scanner's scan button: a waitStartRequest returns 0. */
    public static void pressButton() {
        synchronized (EscanI2Lib.class) {
            sButtonPressed = true;
            EscanI2Lib.class.notifyAll();
        }
    }

    public int initializeLibrary() {
        return 0;
    }

    public void releaseLibrary() {
    }

    public int setScanner(String address, ScannerInfo scannerInfo) {
        return setScanner(address);
    }

    /** Connects to the scanner at the address; only this machine's addresses answer. */
    public int setScanner(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);
            if (address != null && !address.isEmpty()
                    && (inet.isLoopbackAddress() || NetworkInterface.getByInetAddress(inet) != null)) {
                mAddress = address;
                return 0;
            }
        } catch (IOException e) {
            // not an address of this machine
        }
        mAddress = null;
        return ERROR_COMMUNICATION;
    }

    public int releaseScanner() {
        mAddress = null;
        return 0;
    }

    public void setObserver(Observer observer) {
        mObserver = observer;
    }

    public int setPaperSize(InputUnit inputUnit, PaperSize paperSize, int resolutionMain, int resolutionSub) {
        mPaperSize = paperSize;
        mResolutionMain = resolutionMain;
        mResolutionSub = resolutionSub;
        return mAddress == null ? ERROR_COMMUNICATION : 0;
    }

    public int startScan(AutoCrop autoCrop, AutoSkew autoSkew, ColorMode colorMode, Gamma gamma, int lookupTableNo,
                         InputUnit inputUnit, int maxScanSheets, int maxWriteSheets, boolean duplex, boolean overScan,
                         ImageFormat imageFormat, int quality, int smoothness, DoubleFeedLevel doubleFeedLevel) {
        if (mAddress == null) {
            return ERROR_COMMUNICATION;
        }
        mColorMode = colorMode;
        mMaxScanSheets = maxScanSheets;
        mMaxWriteSheets = maxWriteSheets;
        mDuplex = duplex;
        mOverScan = overScan || (paperSizeIsAuto() && autoCrop == AutoCrop.FALSE);
        mQuality = quality;
        mCancel = false;
        mPages[0] = 0;
        mPages[1] = 0;
        return 0;
    }

    private boolean paperSizeIsAuto() {
        return mPaperSize == PaperSize.AUTO;
    }

    /**
     * Feeds the sheets and writes side A to String.format(fileA, sheet) and, for a duplex scan,
     * side B to String.format(fileB, sheet). Returns 0, CANCELED or the scanner's error status.
     */
    public int writeScanImage(int index, String fileA, String fileB) {
        int sheets = mMaxScanSheets == 1 ? 1 : Integer.getInteger("escani2.sheets", 1);
        String error = System.getProperty("escani2.error", "");
        int errorCode = 0;
        int errorSheet = 0;
        if (!error.isEmpty()) {
            String[] parts = error.split("@");
            errorCode = Integer.parseInt(parts[0]);
            errorSheet = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        }
        if (sheets <= 0) {
            return ERROR_PAPER_EMPTY;
        }
        int perSheet = mDuplex && fileB != null ? 2 : 1;
        for (int sheet = 0; sheet < sheets; sheet++) {
            if (mCancel) {
                return CANCELED;
            }
            if (errorCode != 0 && sheet == errorSheet) {
                return errorCode;
            }
            if (mMaxWriteSheets > 0 && mPages[0] + mPages[1] + perSheet > mMaxWriteSheets) {
                break;
            }
            try {
                writePage(String.format(Locale.US, fileA, sheet), sheet, 0);
                report(0);
                if (perSheet == 2) {
                    writePage(String.format(Locale.US, fileB, sheet), sheet, 1);
                    report(1);
                }
            } catch (IOException e) {
                return -202;
            }
        }
        return 0;
    }

    private void report(int side) {
        mPages[side]++;
        if (mObserver != null) {
            mObserver.update(side, mPages[side]);
        }
    }

    /** Draws one side of a sheet: a white page with dark text lines, on black where the scan area is larger. */
    private void writePage(String path, int sheet, int side) throws IOException {
        double margin = mOverScan ? AUTO_MARGIN_MM : 0;
        int width = pixels(mPaperSize.width + 2 * margin, mResolutionMain);
        int height = pixels(mPaperSize.height + 2 * margin, mResolutionSub);
        boolean gray = mColorMode == ColorMode.GRAYSCALE_8BIT;
        BufferedImage image = new BufferedImage(width, height, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        int left = pixels(margin, mResolutionMain);
        int top = pixels(margin, mResolutionSub);
        int pageWidth = width - 2 * left;
        int pageHeight = height - 2 * top;
        g.setColor(Color.WHITE);
        g.fillRect(left, top, pageWidth, pageHeight);
        g.setColor(new Color(0, 70, 160));
        g.fillRect(left + pageWidth / 10, top + pageHeight / 12, pageWidth * 8 / 10, pageHeight / 14);
        g.setColor(Color.DARK_GRAY);
        for (int line = 0; line < 12; line++) {
            int y = top + pageHeight / 4 + line * pageHeight / 20;
            g.fillRect(left + pageWidth / 10, y, pageWidth * (line % 3 == 2 ? 5 : 8) / 10, Math.max(1, pageHeight / 80));
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, pageHeight / 12)));
        g.drawString("Page " + (sheet + 1) + (side == 1 ? " back" : ""), left + pageWidth / 10, top + pageHeight * 9 / 10);
        g.dispose();

        LibESDTR.writeJpeg(image, new File(path), mQuality, mResolutionMain, mResolutionSub);
    }

    private static int pixels(double millimetres, int dpi) {
        return (int) Math.round(millimetres * dpi / 25.4);
    }

    /** Pages written on a side (0: A, 1: B) by the last scan. */
    public int getScanPages(int side) {
        return mPages[side];
    }

    public void cancelScan() {
        mCancel = true;
    }

    /**
     * Waits for the scanner's scan button: 0 when it is pressed, CANCELED after cancelWaiting,
     * WAIT_TIMEOUT after escani2.buttonTimeout milliseconds (default 60000).
     */
    public int waitStartRequest() {
        long end = System.currentTimeMillis() + Long.getLong("escani2.buttonTimeout", 60000L);
        synchronized (EscanI2Lib.class) {
            mWaiting = true;
            try {
                while (!sButtonPressed) {
                    long left = end - System.currentTimeMillis();
                    if (!mWaiting) {
                        return CANCELED;
                    }
                    if (left <= 0) {
                        return WAIT_TIMEOUT;
                    }
                    EscanI2Lib.class.wait(left);
                }
                sButtonPressed = false;
                return 0;
            } catch (InterruptedException e) {
                return CANCELED;
            } finally {
                mWaiting = false;
            }
        }
    }

    public void cancelWaiting() {
        synchronized (EscanI2Lib.class) {
            mWaiting = false;
            EscanI2Lib.class.notifyAll();
        }
    }

    /** Fills [low battery, card slot lever]: the stand-in runs on mains with the lever closed. */
    public int getStatusEx(ArrayList<Boolean> status) {
        status.add(false);
        status.add(false);
        return mAddress == null ? ERROR_COMMUNICATION : 0;
    }

    // Power timers

    private static final List<Integer> SLEEP_TIMES = Arrays.asList(1, 5, 10, 15, 30, 60, 120, 240);
    private static final List<Integer> POWER_OFF_TIMES = Arrays.asList(0, 30, 60, 120, 240, 480, 720);

    public int getMaintAppliedParameters(int[] applied) {
        return applied(applied, 2);
    }

    public int getMaintAppliedParameters2(int[] applied) {
        return applied(applied, 3);
    }

    private int applied(int[] applied, int count) {
        if (mAddress == null) {
            return ERROR_COMMUNICATION;
        }
        synchronized (sTimers) {
            System.arraycopy(sTimers, 0, applied, 0, count);
        }
        return 0;
    }

    public int getMaintCapability(ArrayList<Integer> sleep, ArrayList<Integer> powerOff) {
        return getMaintCapability2(sleep, powerOff, new ArrayList<>());
    }

    public int getMaintCapability2(ArrayList<Integer> sleep, ArrayList<Integer> powerOff, ArrayList<Integer> powerOff2) {
        if (mAddress == null) {
            return ERROR_COMMUNICATION;
        }
        sleep.addAll(SLEEP_TIMES);
        powerOff.addAll(POWER_OFF_TIMES);
        powerOff2.addAll(POWER_OFF_TIMES);
        return 0;
    }

    public int getMaintCapability3(ArrayList<Integer> sleep, ArrayList<Integer> powerOff) {
        return getMaintCapability(sleep, powerOff);
    }

    public int setPowerSaveTime(int minutes) {
        return setTimer(0, minutes, SLEEP_TIMES);
    }

    public int setPowerOffTime(int minutes) {
        return setTimer(1, minutes, POWER_OFF_TIMES);
    }

    public int setPowerOffTime2(int minutes) {
        return setTimer(2, minutes, POWER_OFF_TIMES);
    }

    private int setTimer(int index, int minutes, List<Integer> allowed) {
        if (mAddress == null) {
            return ERROR_COMMUNICATION;
        }
        if (!allowed.contains(minutes)) {
            return -1;
        }
        synchronized (sTimers) {
            sTimers[index] = minutes;
        }
        return 0;
    }
}
