/*
 * Static helpers for the app's support URLs, file copy and delete, JPEG decode, encode and header
 * patching, whitespace trimming, network checks, app launching and locale checks. Most methods are
 * static; urlSupport and its helper getArdVer are instance methods reached through getInstance.
 * The JPEG header methods read or patch raw bytes from the start of the file. They act on a marker
 * only after an FFD8 start-of-image marker has been seen. setJpegResolutionFromJpegFile reads the
 * density fields with getJpegResolution and writes them into another file with setJpegResolution.
 */
package com.epson.documentscan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.epson.documentscan.common.CommonDefine;
import com.epson.sd.common.util.EpLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class Utils {

    private static final String LOG_TAG = "Utils";
    /**
     * Shared instance, created by the first getInstance call; the field is public and can be
     * reassigned from outside.
     */
    public static Utils mUtils = null;

    /**
     * Lazily creates the shared instance on first use so callers can reach the instance method
     * urlSupport.
     */
    public static Utils getInstance() {
        if (mUtils == null) {
            mUtils = new Utils();
        }
        return mUtils;
    }

    /**
     * Epson Support URL for iPrint App
     * @return URL string
     */
    public static String urliPrintSupport() {
        // Joins header, appinfo and iPrint segments with the SUPPORT_EPSON_SLASH constant, then
        // the default locale's language code (for example "en"); a trailing separator is appended
        // after the language too.
        StringBuilder url = new StringBuilder();

        url.append(CommonDefine.SUPPORT_EPSON_HEADER_URL);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(CommonDefine.SUPPORT_EPSON_APPINFO);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(CommonDefine.SUPPORT_EPSON_IPRINT);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(Locale.getDefault().getLanguage());
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);

        return url.toString();
    }

    /**
     * Epson Support URL for the Smart Panel guide
     * @return URL string
     */
    public static String urlEpsonSmartSupport() {
        // Same layout as urliPrintSupport, but uses the SSL header constant and adds the
        // SMARTPANEL and GUIDE segments before the language code.
        StringBuilder url = new StringBuilder();

        url.append(CommonDefine.SUPPORT_EPSON_HEADER_URL_SSL);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(CommonDefine.SUPPORT_EPSON_APPINFO);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(CommonDefine.SUPPORT_EPSON_SMARTPANEL);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(CommonDefine.SUPPORT_EPSON_GUIDE);
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);
        url.append(Locale.getDefault().getLanguage());
        url.append(CommonDefine.SUPPORT_EPSON_SLASH);

        return url.toString();
    }

    public String urlSupport(Context context, String type) {
        String strUrl = "";
        String country = Locale.getDefault().getCountry();
        // Locale and model are read on every call, so a locale change is picked up without a
        // restart; spaces in Build.MODEL are replaced by the UNDER_BAR constant, for example
        // "Pixel 7" becomes "Pixel_7" if those constants are a space and an underscore.
        strUrl = CommonDefine.headUrl + CommonDefine.LG2 + Locale.getDefault().getLanguage() + CommonDefine.CN2 + country
                + CommonDefine.CTC + type + CommonDefine.PRN + CommonDefine.APP + CommonDefine.OSC + CommonDefine.ARD
                + CommonDefine.OSV + getArdVer() + CommonDefine.OATR
                + Build.MODEL.replace(CommonDefine.SPACE, CommonDefine.UNDER_BAR);
        return strUrl;
    }

    private String getArdVer() {
        // Appends the numeric API level to the ARDAPI, UNDER_BAR and ARDAPINUM constants; on API
        // level 33 the result ends in "33".
        String ver = CommonDefine.ARDAPI + CommonDefine.UNDER_BAR + CommonDefine.ARDAPINUM
                + Build.VERSION.SDK_INT;
        return ver;
    }

    /**
     * Copies the whole source in one channel transfer starting at position 0 of the destination;
     * opening a FileOutputStream truncates an existing destination first.
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException {
        FileChannel inFc = null;
        FileChannel outFc = null;
        long beginSize = 0;
        long copySize = 0;

        if (dstFile.exists() == false) {
            dstFile.createNewFile();
        }

        try {
            inFc = new FileInputStream(srcFile).getChannel();
            outFc = new FileOutputStream(dstFile).getChannel();
            beginSize = inFc.size();
            // transferFrom may move fewer bytes than asked, so the count is kept for the check
            // below.
            copySize = outFc.transferFrom(inFc, 0, beginSize);
        } finally {
            if (inFc != null) {
                inFc.close();
            }
            if (outFc != null) {
                outFc.close();
            }
        }
        // Checked after the finally block so both channels are already closed; for example a
        // 1000-byte source with only 800 bytes transferred throws an IOException with no message.
        if (copySize != beginSize) {
            throw new IOException();
        }
    }

    /**
     * Returns false for null and true for a path that does not exist. A directory is emptied
     * recursively before its own delete, because File.delete fails on a non-empty directory. Child
     * results are ignored, so one undeletable child makes the parent delete fail and the call
     * return false.
     */
    public static boolean deletePath(File path) {
        if (path == null) {
            return false;
        }

        boolean del = false;
        if (path.exists() == false) {
            return true;
        }
        if (path.isFile() == true) {
            del = path.delete();
        } else {
            if (path.isDirectory() == true) {
                File[] paths;
                // listFiles gives null on an I/O error; the delete of the directory is still
                // attempted.
                if ((paths = path.listFiles()) != null) {
                    for (File file : paths) {
                        deletePath(file);
                    }
                }
                del = path.delete();
            } else {
                del = path.delete();
            }
        }

        if (del == true) {
            return true;
        }
        return false;
    }

    /**
     * Only names ending in ".jpg" are decoded; the check is case-sensitive, so ".JPG" or ".jpeg"
     * returns null. The first decode reads only the dimensions. If that fails, outWidth and
     * outHeight are -1, the ratios turn negative, and the plain decode below is tried.
     */
    public static Bitmap createScaledBitmap(File file, int maxW, int maxH) {
        boolean isJpeg = file.getName().endsWith(".jpg");
        Bitmap bitmap = null;

        if (isJpeg) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(file.getPath(), op);
            float wRatio = (float)op.outWidth / (float)maxW;
            float hRatio = (float)op.outHeight / (float)maxH;

            // Subsample when both dimensions exceed twice the target size.
            if (wRatio > 2 && hRatio > 2) {
                // A fresh Options object clears inJustDecodeBounds; reusing op would return only
                // the bounds again.
                op = new BitmapFactory.Options();
                // div is the floor of the smaller ratio, and the loop leaves inSampleSize at the
                // largest power of two below div. For a 4000x3000 image and 1000x500 limits, the
                // ratios are 4 and 6, div is 4 and inSampleSize is 2, giving 2000x1500. With
                // ratios of 9 and 10 it is 8. With a ratio of 2.5, div is 2, the loop never runs,
                // and the image decodes at full size.
                int div = wRatio > hRatio ? (int)Math.floor(hRatio) : (int)Math.floor(wRatio);

                for (int i = 2; i < div; i *= 2) {
                    op.inSampleSize = i;
                }
                bitmap = BitmapFactory.decodeFile(file.getPath(), op);
            } else {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }

        return bitmap;
    }

    /**
     * Passes the caller's sample size straight to the decoder, with the same case-sensitive ".jpg"
     * filter as the other overload.
     */
    public static Bitmap createScaledBitmap(File file, int inSampleSize) {
        boolean isJpeg = file.getName().endsWith(".jpg");
        Bitmap bitmap = null;

        if (isJpeg) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeFile(file.getPath(), op);
        }

        return bitmap;
    }

    /**
     * A null quality falls back to CommonDefine.WriteBitmapQuality, and missing parent directories
     * are created. Returns true only when compress reports success. FileNotFoundException and
     * IOException are logged and give false.
     */
    public static boolean writeBitmap(Bitmap bitmap, File file, Integer quality) {
        if (quality == null) {
            quality = CommonDefine.WriteBitmapQuality;
        }
        File dir = file.getParentFile();
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        FileOutputStream fos;
        boolean b = false;
        try {
            fos = new FileOutputStream(file);
            b = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            EpLog.e(LOG_TAG, "Failed writeBitmap: " + file.getPath());

            e.printStackTrace();
            return false;
        } catch (IOException e) {
            EpLog.e(LOG_TAG, "Failed writeBitmap: " + file.getPath());

            e.printStackTrace();
            return false;
        }

        if (b == true) {
            return true;
        }
        EpLog.w(LOG_TAG,
                ("[writeBitmap] Cannnot write a JPEG file. : " + file.getPath()));

        return false;
    }

    /**
     * Returns {density unit, X density, Y density} from the first APP0 segment after the
     * start-of-image marker within the first 1024 bytes. A first element of -1 means no APP0 was
     * found, the read failed, or the file was null. Example: FF E0 00 10 4A 46 49 46 00 01 01 01
     * 00 48 00 48 gives {1, 72, 72}.
     */
    public static int[] getJpegResolution(File jpgfile) {
        byte[] buffer = new byte[1024];
        int[] info = {-1, 0, 0};
        boolean sof0flg = false;
        FileInputStream fis = null;
        int i;

        if (jpgfile == null) {
            return info;
        }

        // Acquisition of dpi and resolution
                /*
                 * APP 0
                 * Marker              : 2byte (FFE0
                 * Data Size           : 2byte
                 * Identifier          : 5byte (4A 46 49 46 00)
                 * Vrsion              : 2byte (main version)(sub version)
                 * Density Unit        : 1byte (0:dot size,1:dpi,2:dpcm)
                 * Xdensity            : 2byte
                 * Ydensity            : 2byte
                 * X thumbnail Pixel   : 1byte
                 * Y thumbnail Pixel   : 1byte
                 * RGB data            : 768byte
                 *
                 * SOF 0
                 * Marker              : 2byte (FFC0
                 * Data Size           : 2byte
                 * Precision           : 1byte (=8)
                 * Horizontal Line     : 2byte
                 * Virtical Line       : 2byte
                 * Num of Component    : 1byte (gray 1comp, color 3comp)
                 * App         Tq      : 3byte (num 1byte, property 1byte, quant table 1byte))
                 * Same as Y,U,V,(4byte)
                 */
        try {
            fis = new FileInputStream(jpgfile);
            // A file shorter than the buffer leaves zero bytes in the rest, and those never match
            // 0xFF.
            fis.read(buffer);
        } catch (IOException e) {

            e.printStackTrace();
            return info;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                    e.printStackTrace();
                    return info;
                }
            }
        }

        // Stopping 15 bytes early keeps the reads at i+15 inside the buffer, so an APP0 marker
        // beyond offset 1008 is not seen.
        for (i = 0; i < 1024 - 15; i++) {
            if (buffer[i] == (byte)0xFF) {
                switch (buffer[i + 1]) {
                case (byte)0xD8:
                    sof0flg = true;
                    // Skips the D8 byte so it is not examined again as a marker start.
                    i++;
                    break;
                case (byte)0xD9:
                    if (sof0flg == true) {
                        // An end-of-image marker after the start marker ends the search with the
                        // unit still -1.
                        return info;
                    }
                    break;
                case (byte)0xE0:
                    if (sof0flg == true) {
                        // After the 2-byte marker, 2-byte size, 5-byte identifier and 2-byte
                        // version, the unit sits at offset 11, followed by the big-endian X
                        // density at 12–13 and Y density at 14–15.
                        info[0] = buffer[i + 11];
                        info[1] = (int)(((short)buffer[i + 12] & 0xFF) << 8)
                            | (int)((short)buffer[i + 13] & 0xFF);
                        info[2] = (int)(((short)buffer[i + 14] & 0xFF) << 8)
                            | (int)((short)buffer[i + 15] & 0xFF);
                        return info;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return info;
    }

    /**
     * Returns the byte at offset 9 of the first SOF segment after the start-of-image marker:
     * marker 2, length 2, precision 1, height 2 and width 2 come first, so this is the component
     * count (1 for gray, 3 for color per the layout below). Gives -1 for a null file or read
     * error, and 0 when no SOF appears before end-of-image or the end of the 4096-byte window.
     */
    public static int getJpegBitsPerPixel(File jpgfile) {
        byte[] buffer = new byte[4096];
        boolean f = false;
        FileInputStream fis = null;

        if (jpgfile == null) {
            return -1;
        }

        // 解像度、dpiの取得
                /*
                 * APP 0
                 * Marker              : 2byte (FFE0
                 * Data Size           : 2byte
                 * Identifier          : 5byte (4A 46 49 46 00)
                 * Vrsion              : 2byte (main version)(sub version)
                 * Density Unit        : 1byte (0:dot size,1:dpi,2:dpcm)
                 * Xdensity            : 2byte
                 * Ydensity            : 2byte
                 * X thumbnail Pixel   : 1byte
                 * Y thumbnail Pixel   : 1byte
                 * RGB data            : 768byte
                 *
                 * SOF 0
                 * Marker              : 2byte (FFC0
                 * Data Size           : 2byte
                 * Precision           : 1byte (=8)
                 * Horizontal Line     : 2byte
                 * Virtical Line       : 2byte
                 * Num of Component    : 1byte (gray 1comp, color 3comp)
                 * App         Tq      : 3byte (num 1byte, property 1byte, quant table 1byte))
                 */
        try {
            fis = new FileInputStream(jpgfile);
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }

        // The 4096 - 9 bound keeps buffer[i + 9] in range.
        for (int i = 0; i < 4096 - 9; i++) {
            if (buffer[i] == (byte)0xFF) {
                if (buffer[i + 1] == (byte)0xD8) {
                    f = true;
                    i++;
                } else if (f == true && buffer[i + 1] == (byte)0xD9) {
                    break;
                } else if (f == true && (buffer[i + 1] >= (byte)0xC0) // SOF Marker
                    && (buffer[i + 1] <= (byte)0xCF)
                    && (buffer[i + 1] != (byte)0xC4)
                    && (buffer[i + 1] != (byte)0xC8)
                    && (buffer[i + 1] != (byte)0xCC)) {
                    return (int)buffer[i + 9];
                }
            }
        }

        return 0;
    }

    /**
     * Patches the unit and densities of the first APP0 after the start-of-image marker, in place,
     * within the first 1024 bytes. Returns 1 for a null file or an array shorter than 3, and -1 on
     * end-of-image before APP0 or an I/O error. Returns 0 otherwise, including when no APP0 was
     * found, in which case the bytes are written back unchanged.
     */
    public static int setJpegResolution(File jpegfile, int[] resolution) {
        byte[] buffer = new byte[1024];
        RandomAccessFile fis = null;
        boolean f = false;

        if (jpegfile == null) {
            return 1;
        }
        if (resolution.length < 3) {
            return 1;
        }

        try {
            fis = new RandomAccessFile(jpegfile, "rw");

            fis.seek(0);
            int len = fis.read(buffer);

            // len is -1 for an empty file, so the loop does not run and the max below writes
            // nothing.
            for (int i = 0; i < len - 1; i++) {
                if (buffer[i] == (byte)0xFF) {
                    if (buffer[i + 1] == (byte)0xD8) {
                        f = true;
                        i++;
                    } else if (f == true && buffer[i + 1] == (byte)0xD9) {
                        return -1;
                    } else if (f == true && buffer[i + 1] == (byte)0xE0 && i + 15 < len) { // APP Marker
                        buffer[i + 11] = (byte)resolution[0];
                        // Only the low 16 bits are stored, big-endian; 300 (0x012C) becomes bytes
                        // 01 and 2C, and the unit is truncated to one byte.
                        buffer[i + 12] = (byte)((resolution[1] & 0xFF00) >> 8);
                        buffer[i + 13] = (byte)(resolution[1] & 0xFF);
                        buffer[i + 14] = (byte)((resolution[2] & 0xFF00) >> 8);
                        buffer[i + 15] = (byte)(resolution[2] & 0xFF);
                        break;
                    }
                }
            }

            fis.seek(0);
            // Writes back exactly the bytes read, so the file length does not change.
            fis.write(buffer, 0, Math.max(len, 0));

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                    e.printStackTrace();
                    return -1;
                }
            }
        }

        return 0;
    }

    /**
     * Copies the JFIF density from src to dst, swapping X and Y when flipWH is set. Returns 1 for
     * a null argument, -1 when the source unit reads as -1, and otherwise setJpegResolution's
     * result.
     */
    public static int setJpegResolutionFromJpegFile(File srcFile, File dstFile, boolean flipWH) {
        if (srcFile == null || dstFile == null) {
            return 1;
        }

        int[] resolution = Utils.getJpegResolution(srcFile);
        if (-1 == resolution[0]) {
            return -1;
        }

        if (flipWH) {
            int tmp = resolution[1];
            resolution[1] = resolution[2];
            resolution[2] = tmp;
        }
        return Utils.setJpegResolution(dstFile, resolution);
    }

    public static String trimSpace(String src) {
        if (src == null) {
            return null;
        }

        String returnStr = null;
        int length = src.length();
        char[] charsForTrim = src.toCharArray();
        int startIndex = 0;
        int endIndex;
        for (startIndex = 0; startIndex < length; startIndex++) {
            char c = charsForTrim[startIndex];
            if (c > 0x0020 && c != 0x3000) {
                break;
            }
        }
        for (endIndex = length; endIndex > startIndex; endIndex--) {
            char c = charsForTrim[endIndex - 1];
            if (c > 0x0020) {
                // The empty branch makes U+3000 keep the trailing scan going like any character at
                // or below 0x20.
                if (c == 0x3000) {
                } else {
                    break;
                }
            }
        }

        if (startIndex > 0 || endIndex < src.length()) {
            returnStr = src.substring(startIndex, endIndex);
        } else {
            returnStr = src;
        }

        return returnStr;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // null when there is no active network
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * True only when the Wi-Fi NetworkInfo exists, has the Wi-Fi type and reports connected.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null) {
            return (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected());
        }
        return false;
    }

    /**
     * Returns true when the path already exists, without checking that it is a directory;
     * otherwise returns whether mkdirs created it.
     */
    public static boolean existChkDir(File tempFolder) {
        if (!tempFolder.exists()) {
            if (tempFolder.mkdirs()) {
                EpLog.i("make TempFolder OK!");
                return true;
            }
            EpLog.i("make TempFolder NG!");
            return false;
        }
        return true;
    }

    private String getPrinterName(Context cont) {
        return null;
    }

    private String getPriunterLanguage(Context cont) {
        return null;
    }

    /**
     * Starts the package's launch intent when isAppInstalled finds it, and otherwise opens
     * URL_PLAYSTORE with the package name appended.
     */
    public static void launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Open the store page when the app is not installed
        if (isAppInstalled(pm, packageName)) {
            context.startActivity(pm.getLaunchIntentForPackage(packageName));
        } else {
            String url = CommonDefine.URL_PLAYSTORE + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Picks the lookup call by API level: the PackageInfoFlags overload from 33, the int-flag
     * overload from 30, getApplicationInfo below that. NameNotFoundException means not installed.
     */
    private static boolean isAppInstalled(PackageManager pm, String appPackageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(appPackageName, PackageManager.PackageInfoFlags.of(0));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getPackageInfo(appPackageName, 0);
            } else {
                pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status from Google Play services gives
     * false.
     */
    public static boolean hasGMS(Context context) {
        boolean ret = false;

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (ConnectionResult.SUCCESS == resultCode) {
            ret = true;
        }
        return ret;
    }

    public static boolean isLanguageInSimpleChinese() {
        boolean ret = false;

        // Both parts are lowercased before comparing, so zh_CN gives true while zh_TW, zh_HK or a
        // bare zh gives false.
        String locLanguage = Locale.getDefault().getLanguage().toLowerCase();
        String locCountry = Locale.getDefault().getCountry().toLowerCase();
        // Simple Chinese (Country : Language) = (cn : zh)
        if (locLanguage.equals("zh") && locCountry.equals("cn")) {
            ret = true;
        }
        return ret;
    }
}
