/*
 * Runs one scan-saving job as a process-wide singleton. The job moves scanned JPEGs into a
 * temporary job folder and records the user's page edits, then writes the final pages out.
 * startJob reserves a free filename prefix and creates the temporary and job data folders.
 * addJPEGFile or getScannedImages then fill three parallel path lists. Moves, removals and
 * quarter-turn rotation requests change only arrangedPathRefs and rotationRequests, never the
 * files. arrangeImages materialises those edits as numbered copies, which copyToAsf or
 * copyToFolderForSharedIntentMode export. endJob, cancelJob or dealloc then delete the temporary
 * data and reset the flags. savedFilesManager must be assigned before startJob, because every path
 * is built from it.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.ImageUtil;
import com.epson.documentscan.util.Utils;
import com.epson.lib.esdtr.LibESDTR;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SavedFilesJob {
    private static final String ProcessedImagesFolderName = "processedImages";
    private static final String ArrangedImagesFolderName = "arrangedImages";

    /**
     * Created lazily and unsynchronised by getInstance; callers share this one job state.
     */
    static private SavedFilesJob instance;

    private static final String tag = "SavedFilesJob";
    private int saveDataType = 0;
    private int saveDataFolder = 0;
    private String saveUserSpecifiedFolder = null;
    private int saveImageType = 100;
    private Context context = null;
    public String filenamePrefix;
    public String tempnamePrefix;
    public SavedFilesManager savedFilesManager;
    // contains file paths in the tmp job folder. i.e. tempnamePrefix_001.jpg, tempnamePrefix_002.jpg ....
    public ArrayList<String> originalPagePaths;
    // copy of originalPagePaths
    public ArrayList<String> originalPagePathsNotImageProcessed;
    // pages in their current order, after moves and removals
    public ArrayList<String> arrangedPathRefs;
    // contains file paths written by arrangeImages()
    public ArrayList<String> arrangedImagePaths;
    public final int quality = 90;
    /**
     * Set by startJob and cleared by initializeFields; a second startJob is refused while it is
     * set.
     */
    private boolean jobStarted;
    /**
     * Starts false and becomes true in initializeFields; once true, addJPEGFile, copyToAsf, endJob
     * and cleanupJobFolder do nothing.
     */
    private boolean jobFinished;
    /**
     * Counter behind nextTmpFilePath; reset by startJob and again at the start of arrangeImages,
     * so arranged copies are numbered from 001 in the current page order.
     */
    private int filenameIndex;
    /**
     * The prefix exactly as passed to startJob, kept before availablePrefixFolder may add a
     * numeric suffix.
     */
    private String mOrgFilenamePrefix = null;
    /**
     * Maps a page's path to its pending clockwise quarter turns (1 to 3); a page with no turns has
     * no entry.
     */
    private Map<String, Integer> rotationRequests;
    private SavedScan scan;
    private SavedFilesJobReceiver scanFileSaveAsyncTaskReceiver = null;

    private SavedFilesJob() {
    }

    static public SavedFilesJob getInstance() {
        if (instance == null) {
            instance = new SavedFilesJob();
        }
        return instance;
    }

    public void dealloc() {
        // After endJob or cancelJob the job folder is already handled, so only an unfinished job
        // has it deleted here.
        if (!jobFinished) {
            cleanupJobFolder();
        }
        cleanupTmpJobFolder();
        initializeFields();
    }

    /**
     * Returns false without side effects when a job is already running. It also returns false,
     * after jobStarted is set, when no free prefix or folder can be made.
     */
    public boolean startJob(final Context context,
                            int saveDataType,
                            final String filenamePrefix,
                            int saveDataFolder,
                            String saveUserSpecifiedFolder,
                            int saveImageType,
                            boolean isOverwrite) {
        if (jobStarted) {
            return false;
        }
        filenameIndex = 0;

        jobStarted = true;
        jobFinished = false;
        this.context = context;
        this.filenamePrefix = filenamePrefix;
        this.tempnamePrefix = filenamePrefix;
        this.mOrgFilenamePrefix = filenamePrefix;
        this.saveDataType = saveDataType;
        this.saveDataFolder = saveDataFolder;
        this.saveUserSpecifiedFolder = saveUserSpecifiedFolder;
        this.saveImageType = saveImageType;
        rotationRequests = new HashMap<String, Integer>();
        originalPagePaths = new ArrayList<String>();
        originalPagePathsNotImageProcessed = new ArrayList<String>();
        arrangedPathRefs = new ArrayList<String>();

        // With isOverwrite the requested prefix is reused as is; otherwise a free numbered variant
        // is searched for.
        String prefixStr = availablePrefixFolder(isOverwrite);
        if (prefixStr == null) {
            EpLog.e(tag, "Cannot find available folder name for: " + this.filenamePrefix);
            return false;
        }

        this.filenamePrefix = prefixStr;
        this.tempnamePrefix = prefixStr;

        // The shared tmp folder is created under a name ending in "_" and then renamed, so it
        // appears at its final path in one step.
        File dataFolder = new File(savedFilesManager.tmpDataFolder + "_");
        File destDataFolder = new File(savedFilesManager.tmpDataFolder);
        if (!destDataFolder.exists()) {
            dataFolder.mkdirs();
            boolean rename = dataFolder.renameTo(destDataFolder);
            if (!rename) {
                EpLog.e(tag, "create error " + savedFilesManager.tmpDataFolder);
                return false;
            }
        }
        File tmpFolder = new File(savedFilesManager.tmpDataFolder + File.separator + tempnamePrefix);
        // mkdirs returns false when the folder already exists, so a leftover tmp folder with this
        // prefix also fails the start.
        if (!tmpFolder.mkdirs()) {
            EpLog.e(tag, "Cannot create tmp folder: " + tmpFolder.getPath());
            return false;
        }

        new File(jobDataFolder()).mkdirs();
        // The marker in the job data folder shows the job has not ended; endJob removes it when
        // saving to the export folder.
        createIncompletedMarkingFile();

        return true;
    }

    public boolean startJobPrepareFile(String filenamePrefix) {

        // A null prefix leaves the current prefix and folders untouched and reports success.
        if (filenamePrefix != null) {
            this.filenamePrefix = filenamePrefix;
            File directory = new File(jobDataFolder());
            if (!directory.mkdirs()) {
                EpLog.e(tag, "Cannot create job data folder: " + directory.getPath());
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 1 when the job has finished, -1 when the move fails and 0 on success. The source
     * file is moved, not copied, and gets the next numbered tmp name.
     */
    public int addJPEGFile(String filePath) {
        if (jobFinished) {
            return 1;
        }

        String newFilePath = nextTmpFilePath();
        boolean movefile = (new File(filePath)).renameTo(new File(newFilePath));
        if (!movefile) {
            EpLog.e(tag, "Cannot copy a file from " + filePath + " to " + newFilePath);
            return -1;
        }

        // The same path goes into all three lists, so they stay the same length until pages are
        // edited.
        originalPagePaths.add(newFilePath);
        originalPagePathsNotImageProcessed.add(newFilePath);
        arrangedPathRefs.add(newFilePath);
        return 0;
    }

    public void removeLastFiles(int n) {

        // Drops up to n trailing pages from each list; for example with 5 pages and n=7, num is 5
        // and all three lists become empty. The image files stay on disk.
        int num = Math.min(n, originalPagePaths.size());
        int objectCount = originalPagePaths.size() - num;
        originalPagePaths = new ArrayList<String>(originalPagePaths.subList(0,objectCount));
        originalPagePathsNotImageProcessed = new ArrayList<String>(originalPagePathsNotImageProcessed.subList(0, objectCount));
        arrangedPathRefs = new ArrayList<String> (arrangedPathRefs.subList(0, objectCount));

    }

    public String processedImagesFolder() {
        return savedFilesManager.tmpDataFolder + File.separator + tempnamePrefix + File.separator + ProcessedImagesFolderName;
    }

    public String arrangedImagesFolder() {
        return savedFilesManager.tmpDataFolder + File.separator + tempnamePrefix + File.separator + ArrangedImagesFolderName;
    }

    // return CommonDefine.SAVED_SCAN_XXX. Negative number means error.
    public int arrangeImages() {
        // Any earlier arranged output is deleted first, so the folder holds only this run's pages.
        String directoryPath = arrangedImagesFolder();
        File directory = new File(directoryPath);

        Utils.deletePath(directory);
        if (!directory.mkdirs()) {
            EpLog.e(tag, "Cannot create a arranged images folder :" + directoryPath);
            return CommonDefine.SAVED_SCAN_CANNOT_CREATE_FOLDER;
        }

        this.arrangedImagePaths = new ArrayList<>();
        filenameIndex = 0;

        Iterator<String> iterator = arrangedPathRefs.iterator();
        int numOfEachFiles = 0;
        while (iterator.hasNext()) {
            String obj = iterator.next();
            ++numOfEachFiles;

            if (scanFileSaveAsyncTaskReceiver != null) {
                // for Progress View
                scanFileSaveAsyncTaskReceiver.onProgressUpdate(1, numOfEachFiles);
            }

            File nextFile = new File(nextTmpFilePath());
            // Only the generated file name is used; the copy goes to the arranged folder, for
            // example arrangedImages/scan_002.jpg for the second page in current order.
            String fpath = directoryPath + File.separator + nextFile.getName();
            if (rotationRequests.containsKey(obj)) {

                int rotation = rotationRequests.get(obj);
                boolean rotated = true;
                // Degrees handed to AddSaveFile; 0 for an unknown count.
                int rotate = 0;

                ImageUtil useAddSaveFile = new ImageUtil(context);

                switch (rotation) {
                    case 3:
                        // turn 90 degrees anti-clockwise
                        rotate = 270;
                        break;
                    case 1:
                        // turn 90 degrees clockwise
                        rotate = 90;
                        break;
                    case 2:
                        // turn 180 degrees
                        rotate = 180;
                        // rotated is true only for quarter turns (90 and 270), which swap width
                        // and height; it is later passed to setJpegResolutionFromJpegFile.
                        rotated = false;
                        break;
                    default:
                        // no rotation
                        rotated = false;
                        break;
                }

                File objFile = new File(obj);
                File fpathFile = new File(fpath);

                boolean result = false; // rotate image.

                // A source with one byte per pixel is rotated through a temporary file and then
                // converted back to 8-bit grayscale.
                if (1 == Utils.getJpegBitsPerPixel(objFile)) {
                    // grayscale source: rotate into a temporary file, then convert back to 8bit grayscale
                    File tmpFile = new File(fpath + System.currentTimeMillis());
                    result = useAddSaveFile.AddSaveFile(objFile,
                            rotate,
                            tmpFile);
                    if (result) {
                        int ret = LibESDTR.convertColor24bitTo8bitGrayscale(tmpFile.getPath(), fpathFile.getPath(), quality);
                        if (ret == 0) {
                            // conversion failed: the rotated colour page is kept
                            tmpFile.renameTo(fpathFile);
                        } else {
                            // After a successful conversion the temporary file is renamed to a
                            // timestamped name two levels up, outside the arranged folder, and
                            // then deleted.
                            File parentFile = new File(tmpFile.getParentFile().getParent() + File.separator + tmpFile.getName() + System.currentTimeMillis());

                            tmpFile.renameTo(parentFile);
                            parentFile.delete();
                        }
                    }

                } else {

                    result = useAddSaveFile.AddSaveFile(objFile,
                            rotate,
                            fpathFile);
                }

                if (!result) {
                    EpLog.w(tag, "Rotate image failed in arrangeImages. : " + obj + " to " + fpath);
                }

                if (result) {
                    boolean isRotated = false;

                    if (rotated) {
                        isRotated = true;
                    }

                    // Copies the source's resolution into the output; a failure here is only
                    // logged and the page still counts as written.
                    if (0 != Utils.setJpegResolutionFromJpegFile(objFile, fpathFile, isRotated)) {
                        EpLog.w(tag, "Cannot set resolution to arrangeImages. : " + fpath);
                    }
                }

                // Any failed rotation stops the whole run, leaving arrangedImagePaths with only
                // the pages done so far.
                if (!result) {
                    return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
                }

            } else {
                try {
                    // Pages without a rotation request are copied byte for byte.
                    Utils.copyFile(new File(obj), new File(fpath));
                } catch (IOException copyFileException) {
                    EpLog.w(tag, "copyFile failed in arrangeImages: " + obj + " to " + fpath);
                    return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
                }
            }

            this.arrangedImagePaths.add(fpath);
        }

        return CommonDefine.SAVED_SCAN_SUCCESS;
    }

    public int copyToFolderForSharedIntentMode(ArrayList<String> progressList) {

        int result = arrangeImages();
        if (result < 0) {
            // Failed
            return result;
        }

        this.scan = new SavedScan();
        String tmpPrefix = filenamePrefix;
        // Overwrite original prefix name for SharedIntent mode
        filenamePrefix = this.mOrgFilenamePrefix;

        result = scan.initWithSavedFilesJobForSpecifiedFolder(this, saveUserSpecifiedFolder, arrangedImagesFolder());

        filenamePrefix = tmpPrefix;
        if (CommonDefine.SAVED_SCAN_SUCCESS == result) {
            scan.setScanFileSaveAsyncTaskReceiver(scanFileSaveAsyncTaskReceiver, 2);
            ArrayList<String> failedList = new ArrayList<>();
            result = scan.writeJPEGPagesToExportFolder(context, saveUserSpecifiedFolder, true, progressList);
        }

        return result;
    }

    // return CommonDefine.SAVED_SCAN_XXX. Negative number means error.
    public int copyToAsf() {
        if (jobFinished) {
            return CommonDefine.SAVED_SCAN_ALREADY_FINISHED;
        }

        int result = arrangeImages();
        if (result < 0) {
            // Failed
            return result;
        }

        // The writer reads the arranged folder, so arrangeImages must succeed first. saveDataType
        // 1 selects JPEG output, matching extension().
        ScanResultWriteAdapter scansaver = new ScanResultWriteAdapter(scanFileSaveAsyncTaskReceiver, 2);

        result = scansaver.writePages(context, this.arrangedImagesFolder(), filenamePrefix,
                saveDataType == 1,
                saveImageType);

        return result;
    }

    public void endJob() {
        if (jobFinished) {
            return;
        }

        // When saving to the export folder, the job folder is kept and only the unfinished marker
        // is removed; in the other case the whole job folder is deleted.
        if (saveDataFolder == 0) {
            removeIncompletedMarkingFile();
        } else {
            cleanupJobFolder();
        }
        cleanupTmpJobFolder();
        initializeFields();
    }

    public void cancelJob() {
        cleanupJobFolder();
        cleanupTmpJobFolder();
        initializeFields();
    }

    private void cleanupTmpJobFolder() {

        File dataFolder = new File(savedFilesManager.tmpDataFolder + File.separator + tempnamePrefix);
        if (!dataFolder.exists()) {
            return;
        }
        // The folder is renamed to a timestamped sibling before deletion, freeing its path at
        // once; if the rename fails nothing is deleted.
        File file = new File(dataFolder.getPath() + System.currentTimeMillis());
        boolean rename = dataFolder.renameTo(file);
        if (rename) {
            Utils.deletePath(file);
        } else {
            EpLog.e("renameTo erroor");
        }
    }

    private void cleanupJobFolder() {
        if (jobFinished) {
            return;
        }
        File dataFolder = new File(jobDataFolder());
        File file = new File(dataFolder.getPath() + System.currentTimeMillis());
        dataFolder.renameTo(file);
        Utils.deletePath(file);
    }

    public String jobDataFolder() {
        return savedFilesManager.scanDataFolder + File.separator + filenamePrefix;
    }

    private String availablePrefixFolder(boolean isOverwrite) {
        String fname = this.filenamePrefix;
        // Returns the prefix to use, or null when no free name exists or saveDataFolder is neither
        // 0 nor 1.
        if (isOverwrite) {
            // reuse the given prefix as is
            return fname;
        }
        String exportFolder;

        int maxSaveScan = savedFilesManager.getMaxSavedScans();
        if (saveDataFolder == 0) {
            exportFolder = savedFilesManager.exportFolder;
            if (exportFolder == null) return null;
        } else if (1 == saveDataFolder) {
            exportFolder = saveUserSpecifiedFolder;
        } else  {
            return null;
        }

        // find a prefix that is used neither by a job folder nor by an exported file
        int i = 0;
        // Tries maxSaveScan names. For prefix "scan" and a limit of 3 it checks "scan", "scan_00"
        // and "scan_01", then returns null. A name is free only if no job folder, tmp folder,
        // .jpg, .pdf or folder of that name exists in the export location.
        do {
            File file = new File(savedFilesManager.scanDataFolder + File.separator + fname);
            File file_tmp = new File(savedFilesManager.tmpDataFolder + File.separator + fname);
            File exfile = new File(exportFolder + File.separator + fname + ".jpg");
            File exfile1 = new File(exportFolder + File.separator + fname + ".pdf");
            File exfile2 = new File(exportFolder + File.separator + fname);

            if (!file.exists() && !file_tmp.exists() && !exfile.exists() && !exfile1.exists() && !exfile2.exists()) {
                return fname;
            }
            fname = String.format("%s_%02d", this.filenamePrefix, i);
        } while (++i < maxSaveScan);
        return null;
    }


    private void createIncompletedMarkingFile() {
        File file = new File(jobDataFolder() + File.separator + CommonDefine.SavedScanIncompleteMarkingFilename);
        try {
            file.createNewFile();
        } catch (IOException e) {
            EpLog.w(tag, "Cannot create incompleted marking file. : " + file.getPath());
        }
    }

    private void removeIncompletedMarkingFile() {
        File file = new File(jobDataFolder() + File.separator + CommonDefine.SavedScanIncompleteMarkingFilename);
        file.delete();
    }

    public String nextTmpFilePath() {
        // Pre-increment, so the first path ends in _001.jpg; for prefix "scan" it is
        // tmpDataFolder/scan/scan_001.jpg.
        filenameIndex += 1;
        return savedFilesManager.tmpDataFolder + File.separator + tempnamePrefix + File.separator + String.format("%s_%03d.jpg", tempnamePrefix, filenameIndex);
    }

    public int numberOfPages() {
        // -1 means no job has been started, since the list is created in startJob.
        if (this.arrangedPathRefs == null) return -1;

        return this.arrangedPathRefs.size();
    }

    public String originalPageIdentifierAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return null;
        }

        File file = new File(arrangedPathRefs.get(pageIndex));
        return file.getName();
    }

    public String imagePathAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return null;
        }
        return arrangedPathRefs.get(pageIndex);
    }

    public Bitmap thumbnailImageAtIndex(int pageIndex, int imageSize) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return null;
        }

        Bitmap bitmap;
        File file = new File(arrangedPathRefs.get(pageIndex));

        bitmap = Utils.createScaledBitmap(file, imageSize);

        return bitmap;
    }

    public Bitmap imageAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return null;
        }

        return BitmapFactory.decodeFile(imagePathAtIndex(pageIndex));
    }

    public void rotateClockwisePageAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return;
        }

        String path = arrangedPathRefs.get(pageIndex);

        Integer n = rotationRequests.get(path);
        if (n == null) {
            n = 0;
        }

        int tmp = n+1;
        // The count cycles through 0 to 3; for example three turns then a fourth gives (3+1)%4 =
        // 0, which removes the entry.
        n = tmp % 4;

        // Keeping only non-zero counts lets arrangeImages copy unrotated pages instead of
        // re-encoding them.
        if (n > 0) {
            rotationRequests.put(path, n);
        } else {
            rotationRequests.remove(path);
        }
    }

    public int rotationAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return 0;
        }

        String path = arrangedPathRefs.get(pageIndex);
        Integer n = rotationRequests.get(path);
        if (n == null) {
            n = 0;
        }
        return n;
    }

    public void moveUpPageAtIndex(int pageIndex) {
        if ((pageIndex == 0) || (pageIndex >= arrangedPathRefs.size())) {
            return;
        }
        Collections.swap(arrangedPathRefs, pageIndex, pageIndex - 1);
    }

    public void moveDownPageAtIndex(int pageIndex) {
        // Also covers the last page and an empty list, where size-1 is -1.
        if (pageIndex >= arrangedPathRefs.size() - 1) {
            return;
        }
        Collections.swap(arrangedPathRefs, pageIndex, pageIndex +1);
    }

    public void removePageAtIndex(int pageIndex) {
        if (pageIndex >= arrangedPathRefs.size()) {
            return;
        }

        // Only the reference is dropped; the file and any rotation entry for its path remain.
        arrangedPathRefs.remove(pageIndex);
    }

    public void rotate180AllPages() {
        for (int i = 0; i < arrangedPathRefs.size(); i++) {
            // Two quarter turns per page add 180 degrees: a count of 1 becomes 3 and a count of 2
            // becomes 0.
            rotateClockwisePageAtIndex(i);
            rotateClockwisePageAtIndex(i);
        }
    }

    public void reversePageOrder() {
        Collections.reverse(arrangedPathRefs);
    }

    public void getScannedImages(String originalDataPath) {

        // Side A is added before side B for each sheet index, so duplex pages stay in sheet order;
        // missing sides are skipped.
        for (int index = 0; index < CommonDefine.MaxScanSheet; ++index) {
            File sideA = new File(originalDataPath + File.separator + String.format(CommonDefine.ScannedRawImageSideA, index));
            if (sideA.exists()) {
                addJPEGFile(sideA.getPath());
            }

            File sideB = new File(originalDataPath + File.separator + String.format(CommonDefine.ScannedRawImageSideB, index));
            if (sideB.exists()) {
                addJPEGFile(sideB.getPath());
            }
        }
    }

    public File[] listFiles() {
        ArrayList<File> resultList = new ArrayList<>();
        for (int page = 0; page < arrangedPathRefs.size(); page++) {
            File file = new File(arrangedPathRefs.get(page));
            if (file.exists()) {
                resultList.add(file);
            } else {
                EpLog.w(tag, "listFiles(): There is no file. : " + file.getPath());
            }
        }
        // The target array has one slot per referenced page. When files are missing, the returned
        // array keeps that length and ends with null entries.
        return (File[]) resultList.toArray(new File[arrangedPathRefs.size()]);
    }

    public int numberOfImageProcessingPhase() {
        return 5;
    }

    public int[] getTotalCopyToDestination() {
        int copyCount;
        if (saveDataFolder == 0) {
            copyCount = 3;
            if (1 == saveDataType) {
                copyCount = 4;
            }
        } else {
            copyCount = 2;
        }

        // The second value is the page count plus one; the first depends only on saveDataFolder
        // and saveDataType.
        return new int[]{copyCount, arrangedPathRefs.size() + 1};
    }

    private void initializeFields() {
        // Marks the job finished and clears the context and progress receiver. The path lists and
        // prefixes keep their values until the next startJob.
        jobFinished = true;
        filenameIndex = 0;

        jobStarted = false;
        context = null;
        scanFileSaveAsyncTaskReceiver = null;
    }

    public String extension() {
        String extension = "unknown";
        // saveDataType 0 gives "pdf" and 1 gives "jpg"; any other value gives "unknown".
        switch (saveDataType) {
            case 0:
                extension = "pdf";
                break;
            case 1:
                extension = "jpg";
                break;
            default:
                break;
        }
        return extension;
    }

    public void setScanFileSaveAsyncTaskReceiver(SavedFilesJobReceiver taskReceiver) {
        this.scanFileSaveAsyncTaskReceiver = taskReceiver;

    }

    /**
     * arrangeImages reports operation type 1 with the 1-based page number it is working on.
     */
    public interface SavedFilesJobReceiver {
        void onProgressUpdate(int operationType, int numOfEachFiles);
    }
}
