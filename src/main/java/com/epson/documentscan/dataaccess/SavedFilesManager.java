/*
 * Works out where saved scans live and counts the entries in the export folder against a fixed
 * limit. sharedInstance builds one shared instance the first time it gets a non-null activity. The
 * export folder comes from the storage root in TopPath. The scan-data and temp folders come from
 * the activity's external files directory, or its internal files directory when that is null.
 * TopPath is static and may be rewritten on every call, but the instance keeps the folders it got
 * when it was built.
 */
package com.epson.documentscan.dataaccess;

import android.app.Activity;
import android.os.Environment;

import com.epson.documentscan.common.CommonDefine;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.util.Objects;

public class SavedFilesManager {

    private static final String tag = "SavedFilesManager";

    /**
     * Upper bound used by hasReachedMaxSavedScans. Every instance copies it into maxFiles.
     */
    private static final int maxFileSize = CommonDefine.MAX_SIZE_SAVEDSCAN;

    private static final String DefaultExportFolder = "/EpsonDocumentScan";
    private static final String DefaultScanDataFolder = "/ScanData";
    private static final String DefaultTempDataFolder = "/Temp/ScanData";
    private final static String PagesFolderName = "pages";
    private static final String PagesType = ".jpg";
    private static final int thumbnailSizePhone = 50;
    private static final int thumbnailSizeTablet = 100;


    /**
     * Created on the first sharedInstance call with a non-null activity and returned unchanged
     * after that.
     */
    private static SavedFilesManager instance = null;
    /**
     * Starts as the external storage path. sharedInstance replaces it when that path is not a
     * directory.
     */
    private static String TopPath = Environment.getExternalStorageDirectory().getPath();

    public final String exportFolder;
    public final String scanDataFolder;
    public final String tmpDataFolder;
    /**
     * The constructor always sets this to thumbnailSizeTablet (100).
     */
    public final int thumbnailSize;
    private final int maxFiles;



    private SavedFilesManager(String exportFolder, String scanDataFolder, String tmpDataFolder) {
        this.exportFolder = exportFolder;
        this.scanDataFolder = scanDataFolder;
        this.tmpDataFolder = tmpDataFolder;
        this.thumbnailSize = thumbnailSizeTablet;
        this.maxFiles = maxFileSize;
    }


    public static SavedFilesManager sharedInstance(Activity activity) {
        if (activity == null) {
            EpLog.w(tag, "No activity is set.");
            return null;
        }

        // Fall back to the default directory when the external storage path is not a directory.
        if (!new File(TopPath).isDirectory()) {
            // Keeps only the part of DEFAULT_DIR after the last MOUNT_DIR occurrence and wraps it
            // in slashes. If MOUNT_DIR does not occur, it just makes sure the path ends with "/".
            String path = CommonDefine.DEFAULT_DIR;
            int idx = path.lastIndexOf(CommonDefine.MOUNT_DIR);
            if (idx != -1) {
                path = "/" + path.substring(idx + CommonDefine.MOUNT_DIR.length()) + "/";
            } else if (!path.endsWith("/")) {
                path = path + "/";
            }
            TopPath = path;
        }

        if (instance == null) {
            // Stays null when external storage is not mounted, and numberOfSavedScans then reports
            // 0.
            String exportFolder = null;
            if (Objects.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
                exportFolder = TopPath + DefaultExportFolder;
            }

            String scanDataFolder;
            String tmpDataFolder;
            // getExternalFilesDir can return null when shared storage is unavailable, so the
            // internal files directory is used instead.
            File filesDir = activity.getExternalFilesDir(null);
            if (filesDir != null) {
                scanDataFolder = filesDir + DefaultScanDataFolder;
                tmpDataFolder = filesDir + DefaultTempDataFolder;
            }
            else {
                filesDir = activity.getFilesDir();
                scanDataFolder = filesDir + DefaultScanDataFolder;
                tmpDataFolder = filesDir + DefaultTempDataFolder;
            }

            instance = new SavedFilesManager(exportFolder, scanDataFolder, tmpDataFolder);
        }
        return instance;
    }

    /**
     * Counts the entries in the export folder that are files or directories. For example, three
     * scan folders plus one PDF give 4.
     */
    public int numberOfSavedScans() {
        if (this.exportFolder == null) return 0;
        int onlyFilesCount = 0;
        File exportFolder = new File(this.exportFolder);
        File [] fileArr = exportFolder.listFiles();
        if (fileArr == null) {
            // In case of the path specifies to the file.
            EpLog.w(tag, "Following path is not the scan data folder: " + exportFolder.getPath());
            return 0;
        }
        for (File f : fileArr) {
            if (f.isFile() || f.isDirectory()) {
                onlyFilesCount++;
            }
        }
        EpLog.i(tag, "numberOfSavedScans(): " + onlyFilesCount);
        return onlyFilesCount;
    }

    public boolean hasReachedMaxSavedScans() {
        // Uses >=, so with a limit of N the check is already true once N entries exist.
        return (numberOfSavedScans() >= this.maxFiles);
    }


    /**
     * For example ("/x/ScanData", "scan1", "001") gives "/x/ScanData/scan1/pages/001.jpg".
     */
    public static String originalPagePathWithScanDataFolder(String scanDataFolder, String folderName, String pageNumber) {
        return scanDataFolder + "/" + folderName + "/" + PagesFolderName + "/" + pageNumber + PagesType;
    }


    public int getMaxSavedScans() {
        return this.maxFiles;
    }


}
