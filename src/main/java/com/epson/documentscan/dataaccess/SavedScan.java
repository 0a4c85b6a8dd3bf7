/*
 * Holds one saved scan: its folder of page images, the metadata serialized to the info plist file,
 * and the files exported from it. initWithSavedScanFolder loads an existing scan folder and
 * rejects incomplete or unreadable ones. initWithSavedFilesJobForSpecifiedFolder builds pages from
 * the files in a job folder and sets exportDirect, so each page's pageNumber holds a full file
 * path. The export type, "jpg" or "pdf" with case ignored, chooses the exported-file layout, the
 * thumbnail method and the write method. Progress goes to an optional receiver set with
 * setScanFileSaveAsyncTaskReceiver and is tagged with the phase given there.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.Utils;
import com.epson.documentscan.util.libHaru;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SavedScan implements SaveProgress {

    private static final String tag = "SavedScan";
    /**
     * Its parent folder is used as the scan data folder and its name as the folder name when page
     * image paths are built.
     */
    public String folderPath;
    public String exportedFolderPath; // See SavedFile.exportedFilepathForExportedFolder()
    public Date dateScanned;
    public String filenamePrefix;
    public float pageDPI;
    public String exportFileType;
    public int thumbnailSize;
    /**
     * Each pageNumber is a page id in normal mode and a full file path when exportDirect is set.
     */
    public ArrayList<SavedScanPage> pages;
    public ArrayList<SavedFile> exportedFiles;

    private SavedFilesJob.SavedFilesJobReceiver scanFileSaveAsyncTaskReceiver = null;
    /**
     * Phase value sent with every progress update from this object's own work.
     */
    private int progressPhase = 0;
    /**
     * When true, page entries are read as file paths, and JPEG writes leave exportedFiles and the
     * info plist untouched.
     */
    private boolean exportDirect = false;


    /**
     * Returns false on the incomplete marker, an unreadable plist, or missing fields. Fields
     * assigned before the failure stay set.
     */
    public boolean initWithSavedScanFolder(String folderPath, String exportedFolderPath, int thisThumbnailSize) {
        this.folderPath = folderPath;
        this.exportedFolderPath = exportedFolderPath;

        this.thumbnailSize = thisThumbnailSize;
        // The marker file alone is enough to reject the folder, before the plist is read.
        File markingFile = new File(this.folderPath + "/" + CommonDefine.SavedScanIncompleteMarkingFilename);
        if (markingFile.exists()) {
            EpLog.i(tag, "SavedScan is imcomplete. : " + this.folderPath);
            return false; // imcomplete SavedScan.
        }

        InfoPlist info = null;
        File infoPlistFile = new File(this.folderPath + "/" + CommonDefine.InfoPlistName);
        try (FileInputStream fis = new FileInputStream(infoPlistFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Java object deserialization. A cast failure or any I/O error falls into the catch
            // below and returns false.
            info = (InfoPlist) ois.readObject();
            ois.close();
        } catch(Exception e) {
            EpLog.w(tag, "Cannot read info.plist. : " + this.folderPath);
            e.printStackTrace();
            return false;
        }

        this.dateScanned = info.dateScanned;
        this.filenamePrefix = info.filenamePrefix;
        this.exportFileType = info.exportFileType;

        this.pageDPI = info.pageDPI;
        // A stored DPI of 0 or less is replaced with 300.
        if(this.pageDPI <= 0.0) {
            EpLog.w(tag, "Assume 300dpi for pageDPI.");
            this.pageDPI = 300.0f;
        }

        this.pages = new ArrayList<>();

        // Pages are stored as one comma-joined string: "001,002" gives two pages. An empty string
        // still splits into one empty entry.
        String[] pageNumbers = info.pages.split(",");
        for(String pageNumber : pageNumbers) {
            SavedScanPage page = new SavedScanPage();
            page.savedScan = this;
            page.pageNumber = pageNumber;
            this.pages.add(page);
        }

        // Depends on exportFileType, so it must run after the plist fields are copied. An
        // unsupported type yields null, which the check below rejects.
        this.exportedFiles = exportedFilesForPages(this.pages);

        if(this.dateScanned == null || this.filenamePrefix == null || this.exportFileType == null
                || this.pages == null || this.pages.size() == 0
                || this.exportedFiles == null || this.exportedFiles.size() == 0) {
            EpLog.w(tag, "Cannot initialize SavedScan from folder. : " + this.folderPath);
            return false;
        }

        return true;
    }


    /**
     * Prepares  for exporting jobs saved in jobData but use specified folder.
     * @param aJob
     * @param exportedFolderPath
     * @param jobData
     * @return Fixed CommonDefine.SAVED_SCAN_SUCCESS.
     */
    public int initWithSavedFilesJobForSpecifiedFolder(SavedFilesJob aJob, String exportedFolderPath, String jobData) {
        // folderPath comes from the job's data folder, while the page files are listed from the
        // separate jobData argument.
        this.folderPath = aJob.jobDataFolder();
        this.exportedFolderPath = exportedFolderPath;

        this.dateScanned = new Date();
        this.filenamePrefix = aJob.filenamePrefix;
        this.exportFileType = aJob.extension();
        this.exportedFiles = null;
        this.thumbnailSize = aJob.savedFilesManager.thumbnailSize;
        // DPI is fixed at 300 here instead of being read from a plist.
        this.pageDPI = 300.0f;

        File jobDataRoot = new File(jobData);
        this.pages = new ArrayList<>();


        File[] fileArray = jobDataRoot.listFiles();
        // Files are ordered by path name, so page order follows name order. For example "p10.jpg"
        // sorts before "p2.jpg" unless names are zero-padded.
        Arrays.sort(fileArray);

        for (File file : fileArray) {
            SavedScanPage page = new SavedScanPage();
            // The full path is stored where a page id would normally go, and savedScan is left
            // unset.
            page.pageNumber = file.getPath();
            this.pages.add(page);
        }

        exportDirect = true;

        return CommonDefine.SAVED_SCAN_SUCCESS;
    }

    /**
     * Does the reverse of the parsing in initWithSavedScanFolder and needs at least one page,
     * because the trailing-comma trim assumes a non-empty string.
     */
    public void saveInfoPlist() {
        InfoPlist info = new InfoPlist();
        info.dateScanned = this.dateScanned;
        info.filenamePrefix = this.filenamePrefix;
        info.exportFileType = this.exportFileType;

        info.pageDPI = this.pageDPI;

        String pagesStr = new String();
        for(SavedScanPage page : this.pages) {
            pagesStr += page.pageNumber + ",";
        }
        // For example "001,002," becomes "001,002".
        info.pages = pagesStr.substring(0, pagesStr.length() - 1); // remove last ","

        SavedScan.saveInfoPlist(info, this.folderPath);
    }

    /**
     * Creates missing parent folders. A write failure is only logged and is not reported to the
     * caller.
     */
    public static void saveInfoPlist(InfoPlist infoPlist, String path) {
        File file = new File(path + "/" + CommonDefine.InfoPlistName);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(infoPlist);
            oos.close();
        } catch(Exception e) {
            EpLog.w(tag, "Cannot write info.plist. : " + path);
            e.printStackTrace();
        }
    }
    // ----------------------------------------------------------------------------------------
    // Exported filenames
    // ----------------------------------------------------------------------------------------

    private ArrayList<SavedFile> exportedFilesForPages(ArrayList<SavedScanPage> pages) {
        if (this.exportFileType.compareToIgnoreCase("jpg") == 0) {
            return  exportedJPEGFilesForPages(pages);
        } else if(this.exportFileType.compareToIgnoreCase("pdf") == 0){
            return exportedPDFFilesForPages(pages);
        } else {
            EpLog.w(tag, "Unsupported export type on exportedFilesForPages() : " + this.exportFileType);
            return null;
        }
    }

    /**
     * Makes one SavedFile per page, named prefix_page.ext. For a lone page whose file
     * exportedFilepathForExportedFolder cannot locate, it retries with prefix.ext, the name
     * writeJPEGPagesToExportFolder uses for single pages. Pages whose initWithSavedScan fails are
     * left out.
     */
    private ArrayList<SavedFile> exportedJPEGFilesForPages(ArrayList<SavedScanPage> pages) {
        boolean exportedSinglePage = pages.size() == 1;

        ArrayList<SavedFile> ret = new ArrayList<>();
        for(SavedScanPage page : pages) {
            String filename = filenameForPageNumberString(page.pageNumber);
            SavedFile file = new SavedFile();
            ArrayList<SavedScanPage> subPages = new ArrayList<>();
            subPages.add(page);
            boolean bResult = file.initWithSavedScan(this, filename, subPages);
            if (exportedSinglePage && (file.exportedFilepathForExportedFolder(this.exportedFolderPath) == null)) {
                // old arrange.
                filename = filenameForSinglePage();
                bResult = file.initWithSavedScan(this, filename, subPages);
            }
            if (bResult) {
                ret.add(file);
            }
        }

        return ret;
    }


    /**
     * All pages go into one SavedFile named prefix.ext, and the result of initWithSavedScan is not
     * checked.
     */
    private ArrayList<SavedFile> exportedPDFFilesForPages(ArrayList<SavedScanPage> pages) {
        if(pages.size() == 0) return null;

        ArrayList<SavedFile> ret = new ArrayList<>();
        SavedFile file = new SavedFile();
        file.initWithSavedScan(this, filenameForSinglePage(), pages);

        ret.add(file);

        return ret;
    }


    // ----------------------------------------------------------------------------------------
    // Original page path
    // ----------------------------------------------------------------------------------------

    private String originalPathForPageNumber(String pageNumber) {
        // For example "/a/ScanData/scan1" gives scanDataFolder "/a/ScanData" and folderName
        // "scan1", so page "001" maps to "/a/ScanData/scan1/pages/001.jpg".
        File savedScanFolder = new File(this.folderPath);
        String scanDataFolder = savedScanFolder.getParent();
        String folderName = savedScanFolder.getName();

        return SavedFilesManager.originalPagePathWithScanDataFolder(scanDataFolder, folderName, pageNumber);
    }

    /**
     * Thumbnails live in a subfolder of this scan's folder and are named after the exported file,
     * so each SavedFile has one.
     */
    public String thumbnailPathForFile(SavedFile file) {
        return this.folderPath + File.separator + CommonDefine.ThumbnailsFolderName
                + File.separator + file.filename + "." + CommonDefine.ThumbnailsType;
    }

    /**
     Creates thumbnails for all exported files.
     */
    public int createThumbnails() {
        if (this.exportFileType.compareToIgnoreCase("jpg") == 0) {
            return createThumbnailsForJPEG();
        } else if(this.exportFileType.compareToIgnoreCase("pdf") == 0){
            return createThumbnailsForPDF();
        } else {
            EpLog.w(tag, "Unsupported export type on createThumbnails() : " + this.exportFileType);
            return CommonDefine.SAVED_SCAN_UNKNOW_EXPORT_TYPE;
        }
    }


    /**
     * Scales the first page of each exported file to fit a thumbnailSize square. progress counts
     * files handled, including ones whose write failed, and the method needs exportedFiles to be
     * non-null.
     */
    private int createThumbnailsForJPEG() {
        int maxPixel = this.thumbnailSize;

        int progress = 0;
        for(SavedFile file : this.exportedFiles) {
            if (file.pages.size() == 0) continue;

            String path = this.originalPathForPageNumber(file.pages.get(0).pageNumber);
            String thumbnailPath = this.thumbnailPathForFile(file);
            Bitmap thumb = Utils.createScaledBitmap(new File(path), maxPixel, maxPixel);

            File fileObj = new File(thumbnailPath);
            File fileDirObj = fileObj.getParentFile();
            if (!fileDirObj.exists()) {
                fileDirObj.mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(fileObj)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, CommonDefine.WriteBitmapQuality, fos);
                fos.close();
            } catch (Exception e) {
                EpLog.w(tag, "Cannot create thumbnail : " + thumbnailPath);
            }
            progress++;

            if (this.scanFileSaveAsyncTaskReceiver != null) {
                this.scanFileSaveAsyncTaskReceiver.onProgressUpdate(this.progressPhase, progress);
            }
        }


        return CommonDefine.SAVED_SCAN_SUCCESS;
    }

    /**
     * A PDF has a single SavedFile holding every page, so this produces one thumbnail taken from
     * its first page.
     */
    private int createThumbnailsForPDF() {
        // PDF temporary shows page 0 thumbnail.
        return createThumbnailsForJPEG();
    }

    // ----------------------------------------------------------------------------------------
    // Write pages to export folder
    // ----------------------------------------------------------------------------------------

    private String filenameForSinglePage() {
        // For example prefix "scan" with type "jpg" gives "scan.jpg".
        return this.filenamePrefix + "." + this.exportFileType;
    }

    private String filenameForPageNumberString(String pageNumber) {
        return this.filenamePrefix + "_" + pageNumber + "." + this.exportFileType;
    }

    private String filenameForPageIndex(int pageIndex) {
        // Index 7 gives "scan_007.jpg". Indices above 999 just get more digits.
        String pageNumber = String.format("%03d", pageIndex);
        return this.filenameForPageNumberString(pageNumber);
    }

    /**
     * @return One of CommonDefine.SAVED_SCAN_* constants
     */
    public int writePagesToExportFolder(Context context, String path, int pageDPI) {
        // Calls writeJPEGPagesToExportFolder() or writePDFPagesToExportFolder() depending on this.exportFileType.
        if (this.exportFileType.compareToIgnoreCase("jpg") == 0) {
            // The JPEG branch does not use pageDPI and always writes in non-designated mode with
            // no related-path list.
            return writeJPEGPagesToExportFolder(context, path, false, null);
        } else if(this.exportFileType.compareToIgnoreCase("pdf") == 0){
            return writePDFPagesToExportFolder(context, path, pageDPI);
        } else {
            EpLog.w(tag, "Unsupported export type on writePagesToExportFolder() : " + this.exportFileType);
            return CommonDefine.SAVED_SCAN_UNKNOW_EXPORT_TYPE;
        }
    }


    /**
     * @return One of CommonDefine.SAVED_SCAN_* constants
     */
    public int writeJPEGPagesToExportFolder(
            Context context, String path, boolean designatedDir, ArrayList<String> relatedPaths)
    {
        // designatedDir means path is a folder that must already exist, and the pages go straight
        // into it. Otherwise several pages go into a subfolder named after the prefix, and a
        // single page goes straight into path.
        boolean exportedSinglePage = this.pages.size() == 1;

        int progress = 0;

        // The subfolder is wiped first so pages from an earlier export with more pages do not
        // remain.
        if (!exportedSinglePage && !designatedDir) {
            // saving multiple image files in folder
            path = path + File.separator + this.filenamePrefix;
            File directory = new File(path);
            Utils.deletePath(directory); // delete old files
        }

        File file = new File(path);
        if (!file.exists()) {
            // A designated folder is never created here. Its absence fails right away.
            if(designatedDir) {
                return CommonDefine.SAVED_SCAN_CANNOT_CREATE_FOLDER;
            }
            if (!file.mkdirs()) {
                EpLog.w(tag, "failed to create folder : " + path);
                return CommonDefine.SAVED_SCAN_CANNOT_CREATE_FOLDER;
            }
        }

        ArrayList<SavedFile> outputFiles = new ArrayList<>();
        ArrayList<String> mediaFilePaths = new ArrayList<>();
        for(SavedScanPage savedScanPage : this.pages) {
            // progress is 1-based and serves both as the count reported and as the file index, so
            // the first page becomes "_001".
            progress++;

            String srcFileName;
            if (!exportDirect) {
                srcFileName = this.originalPathForPageNumber(savedScanPage.pageNumber);
            } else {
                srcFileName = savedScanPage.pageNumber;
            }

            File destFile;
            String destFileName;
            if(designatedDir) {
                // Locale.US keeps the digits ASCII whatever the device locale. The pages are JPEG
                // whatever the export type.
                destFile = new File(path, String.format(Locale.US, "%s_%03d.jpg", this.filenamePrefix, progress));
                destFileName = destFile.getAbsolutePath();
            }
            else {
                destFileName = path + File.separator;
                // The designatedDir test here is always true at this point. One page gives
                // "scan.jpg", and several give "scan_001.jpg", "scan_002.jpg" and so on.
                destFileName += exportedSinglePage && !designatedDir ? filenameForSinglePage() : filenameForPageIndex(progress);
                destFile = new File(destFileName);
            }
            destFile.delete(); // delete old file

            try {
                Utils.copyFile(new File(srcFileName), new File(destFileName));
                mediaFilePaths.add(destFileName);
            } catch (IOException e) {
                EpLog.e(tag, "failed to copy from " + srcFileName + " to " + destFileName);
                // Tries to delete the output folder or file and clears the media list, so pages
                // already copied are not media-scanned.
                file.delete();
                mediaFilePaths.clear();
                return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
            }
            if(relatedPaths != null) {
                relatedPaths.add(destFileName);
            }

            if (this.scanFileSaveAsyncTaskReceiver != null) {
                this.scanFileSaveAsyncTaskReceiver.onProgressUpdate(this.progressPhase, progress);
            }

            // Exported-file entries are named after the file actually written, so exportedFiles
            // matches what is on disk.
            if (!exportDirect) {
                SavedFile outputFile = new SavedFile();
                ArrayList<SavedScanPage> subPages = new ArrayList<>();
                subPages.add(savedScanPage);
                outputFile.initWithSavedScan(this, destFile.getName(), subPages);
                outputFiles.add(outputFile);
            }
        }
        mediaScan(context, mediaFilePaths);

        // Replaces exportedFiles and rewrites the plist only after every page has copied.
        if (!exportDirect) {
            this.exportedFiles = outputFiles;
            this.saveInfoPlist();
        }

        return CommonDefine.SAVED_SCAN_SUCCESS;
    }


    /**
     * @return One of CommonDefine.SAVED_SCAN_* constants
     */
    public int writePDFPagesToExportFolder(Context context, String path, int pageDPI) {

        // The whole scan becomes one file, path/prefix.ext.
        String outputFilename = path + File.separator + this.filenameForSinglePage();
        File file = new File(outputFilename);
        file.delete(); // delete old file
        File dir = file.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                EpLog.w(tag, "failed to create folder : " + dir.getPath());
                return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
            }
        }

        ArrayList<String> originalPagePaths = new ArrayList<>();
        for(SavedScanPage page : this.pages) {
            String path1 = exportDirect ? page.pageNumber : originalPathForPageNumber(page.pageNumber);
            originalPagePaths.add(path1);
        }

        // Any DPI other than 300 goes through libHaru, with this object as its progress receiver.
        // Exactly 300 uses the black-and-white writer, and its result is not checked.
        if (pageDPI != 300) {
            libHaru haru = new libHaru(this);
            if (haru.createPDF(originalPagePaths, outputFilename, true) != 0) {
                return CommonDefine.SAVED_SCAN_CANNOT_CREATE_PDF_FILE;
            }
        }
        else {
            // With no pages nothing is written, yet a media scan is still requested and success is
            // returned.
            if (originalPagePaths.size() > 0) {
                ImageFileHelper.writeBlackAndWhitePdf(outputFilename, originalPagePaths);
            }
        }

        // Add scanned file
        ArrayList<String> mediaFilePaths = new ArrayList<>();
        mediaFilePaths.add(outputFilename);

        mediaScan(context, mediaFilePaths);

        return CommonDefine.SAVED_SCAN_SUCCESS;
    }

    /**
     * The MIME type comes from the lowercased extension: "scan_001.JPG" becomes "jpg". A path with
     * no dot after its first character leaves its MIME entry null.
     */
    private void mediaScan(Context context, ArrayList<String> mediaFilePaths) {
        if(mediaFilePaths.size() > 0) {
            String[] paths = new String[mediaFilePaths.size()];
            String[] mimeTypes = new String[mediaFilePaths.size()];
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            for (int i = 0; i < mediaFilePaths.size(); i++) {
                paths[i] = mediaFilePaths.get(i);
                int lastDot = paths[i].lastIndexOf(".");
                if (lastDot > 0) {
                    mimeTypes[i] = mimeTypeMap.getMimeTypeFromExtension(paths[i].substring(lastDot+1).toLowerCase(Locale.US));
                }
            }
            MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        }
    }


    /**
     * Passes the caller's phase through unchanged, unlike updateProgress.
     */
    public void displayProgress(int phase, int progress)
    {
        if (this.scanFileSaveAsyncTaskReceiver != null) {
            this.scanFileSaveAsyncTaskReceiver.onProgressUpdate(phase, progress);
        }
    }


    @Override
    public void updateProgress(int phase, int progress) {
        if (this.scanFileSaveAsyncTaskReceiver != null) {
            this.scanFileSaveAsyncTaskReceiver.onProgressUpdate(this.progressPhase, phase);
        }
    }

    /**
     * Must be called before the write or thumbnail methods for their updates to be reported.
     * Passing null turns updates off.
     */
    public void setScanFileSaveAsyncTaskReceiver(SavedFilesJob.SavedFilesJobReceiver scanFileSaveAsyncTaskReceiver, int progressPhase) {
        this.scanFileSaveAsyncTaskReceiver = scanFileSaveAsyncTaskReceiver;
        this.progressPhase = progressPhase;
    }

}
