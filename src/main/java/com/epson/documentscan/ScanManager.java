/*
 * Turns the user's saved scan settings into two parameter sets: one for the scanner driver task
 * and one for the image processing that follows. The constructor fixes the page budget once, from
 * the number of pages already saved, and that budget later becomes the ADF write limit. Skip and
 * stop work through shared state: a weakly held processing task, its task state, and a scan-end
 * flag that callers set. Face mode, resolution, document size and image type codes act in both
 * builders, so the two must be kept in step when either changes.
 */
package com.epson.documentscan;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.dataaccess.SavedFilesJob;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.scan.EscanI2Task;
import com.epson.documentscan.scan.ProcessImage;
import com.epson.lib.escani2.EscanI2Lib;

import java.lang.ref.WeakReference;

class ScanManager {
    private static final String LOG_TAG = "ScanManager";

    // Const limits
    private static final int MAX_SCAN_PAGES = CommonDefine.MaxScanSheet;

    // Set scan parameter
    private ScanParameter mScanParameter;

    // Calculate Max scan sheet
    private int mMaxScanPages;

    // Set image process task
    public void setImageProcessTask(ProcessImage task) {
        // Held weakly so the manager does not keep the processing task alive; once the task is
        // collected, skip quietly does nothing.
        mProcessImage = new WeakReference<>(task);
    }

    // Ask can skip or not
    public boolean canSkip() {
        // Only the task state is checked here, while skip also needs the task given to
        // setImageProcessTask, so canSkip can return true and skip still do nothing if that task
        // was never set or has been collected.
        if (mImageProcessTask == null) {
            return false;
        }

        return mImageProcessTask.canSkip();
    }

    // skip
    public void skip() {
        if (mProcessImage == null) {
            return;
        }

        ProcessImage task = mProcessImage.get();
        if (task == null) {
            return;
        }

        // The stored task state is handed back to the task, which decides what is skipped; a null
        // state is passed on unchanged when only the task has been set.
        task.skip(mImageProcessTask);
    }

    // Ask can stop or not
    public boolean canStop() {
        // True until setScanEnd is called; nothing here clears the flag, so one manager serves a
        // single scan run.
        return !mScanEnd;
    }

    // Set scan end
    public void setScanEnd() {
        mScanEnd = true;
    }

    // Get max scan pages
    public int getMaxScanPages() {
        return mMaxScanPages;
    }

    // Get modelID
    public long getModelID() {
        return mModelID;
    }

    // Get scan parameter
    public ScanParameter getScanParameter() {
        return mScanParameter;
    }

    // Set ImageProcessTask status
    public void setImageProcessTaskState(ProcessImage.TaskState task) {
        mImageProcessTask = task;
    }

    // Set ModelID
    public void setModelID(long modelID) {
        mModelID = modelID;
    }

    //
    // Data
    //
    // ImageProcessTask
    WeakReference<ProcessImage> mProcessImage;
    ProcessImage.TaskState mImageProcessTask;

    // For ModelID
    private long mModelID = 0;

    // Is scan end
    boolean mScanEnd = false;

    // Constructer
    public ScanManager(ScanParameter scanParameter, int scanedPages) {
        // save scan parameter
        mScanParameter = scanParameter;

        // Get scanned pages
        int pages = getScanedPages();

        // Remaining pages that can still be scanned
        mMaxScanPages = MAX_SCAN_PAGES - pages;

        // Face mode 300 is multiplied by 2
        if (mScanParameter.mScanSettings.mFaceMode == 300) {
            // Example: with the limit at L and 10 pages already saved, the budget is L - 10, or 2
            // × (L - 10) in face mode 300, the mode whose two sides are stitched into one image by
            // getImageProcessParams.
            mMaxScanPages = (MAX_SCAN_PAGES - pages) * 2;
        }

        // Skip stays unavailable until setImageProcessTaskState supplies a state.
        mImageProcessTask = null;
    }

    private int getScanedPages() {
        // Get scanned pages
        return SavedFilesJob.getInstance().numberOfPages();
    }


    public EscanI2Task.Params getScanParameter2(ScannerInfo scannerInfo) {
        // Gives the same result as getScanTaskParameter, to which it only delegates.
        return getScanTaskParameter(scannerInfo);
    }


    // Make EscanTask parameter
    public EscanI2Task.Params getScanTaskParameter(ScannerInfo scanner) {
        // Each call builds a fresh object from the current settings, and the scanner's model
        // checks choose crop, skew, overscan and lookup table values, so scanner is used on almost
        // every path.
        EscanI2Task.Params scanTaskParams = new EscanI2Task.Params();

        // Autocrop, Autoskew
        if (mScanParameter.mScanSettings.mDocumentSize == 100) {
            // Only these two models crop and deskew in the scanner; for document size 100 the
            // image processing step also turns on autoLocation.
            if (scanner.isSushi() || scanner.isShaomai()) {
                scanTaskParams.autoCrop = EscanI2Lib.AutoCrop.TRUE;
                scanTaskParams.autoSkew = EscanI2Lib.AutoSkew.TRUE;
            } else {
                scanTaskParams.autoCrop = EscanI2Lib.AutoCrop.FALSE;
                scanTaskParams.autoSkew = EscanI2Lib.AutoSkew.FALSE;
            }
        } else {
            // For fixed size
            scanTaskParams.autoCrop = EscanI2Lib.AutoCrop.FALSE;
            scanTaskParams.autoSkew = EscanI2Lib.AutoSkew.FALSE;
        }

        // Input unit
        if (mScanParameter.mScanSettings.mInputSource != 0) {
            // Any non-zero input source selects the ADF, but only value 1 enables blank page
            // removal and the Hotdog table 3.
            scanTaskParams.inputUnit = EscanI2Lib.InputUnit.ADF;
        } else {
            scanTaskParams.inputUnit = EscanI2Lib.InputUnit.FLATBED;
        }

        // Decide the scanned resolution
        if (mScanParameter.mScanSettings.mResolutionValue != 300) {
            // Every resolution setting except 300 is scanned at 300 dpi; resolution value 100, for
            // example, is scanned at 300 and reduced to 200 later by getImageProcessParams.
            scanTaskParams.resolutionMain = 300;
            scanTaskParams.resolutionSub = 300;
        }
        else {
            // Resolution value 300 scans at 600
            scanTaskParams.resolutionMain = 600;
            scanTaskParams.resolutionSub = 600;
        }

        // Off by default; only the automatic paper-size branch below can turn it on.
        scanTaskParams.overScan = false;    // OverScan

        // Paper size
        switch (mScanParameter.mScanSettings.mDocumentSize) {
            // Each fixed document size code maps to one driver paper size; 207 maps to AUTO, so
            // the lookup-table choice below treats it as automatic.
            case 204: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.A4;
                break;
            }
            case 205: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.A5;
                break;
            }
            case 206: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.A6;
                break;
            }
            case 207: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.AUTO;
                break;
            }
            case 208: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.A8;
                break;
            }
            case 303: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.B5;
                break;
            }
            case 304: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.B6;
                break;
            }
            case 402: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.LETTER;
                break;
            }
            case 401: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.LEGAL;
                break;
            }
            case 404: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.PCARD;
                break;
            }
            case 405: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.PCARDP;
                break;
            }
            case 403: {
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.MEISHI;
                break;
            }

            case 100:
            default: {
                // In principle, scanTask.paperSize is AUTO
                scanTaskParams.paperSize = EscanI2Lib.PaperSize.AUTO;

                // Automatic size scans with overscan on every model except Sushi.
                if (scanner.isSushi()) {
                        scanTaskParams.overScan = false;
                }
                else {
                    scanTaskParams.overScan = true;
                }
                break;
            }
        }

        // Select LUT
        if (mScanParameter.mScanSettings.mImageType == 300) {
            // Image type 300 turns the table off on every model; the same type also selects 8-bit
            // grayscale below and pseudo 2-bit mono in getImageProcessParams.
            scanTaskParams.lookupTableNo = 0; // Disable
        }
        else {
            if (scanner.isJiaozi()) {
                // These choices read the paper size set by the switch above, so this block must
                // stay after it.
                if (scanTaskParams.paperSize == EscanI2Lib.PaperSize.AUTO) { // AutoDetect
                    scanTaskParams.lookupTableNo = 0;
                }
                else { // fixed_size
                    scanTaskParams.lookupTableNo = 1;
                }
            }
            else if (scanner.isChige()) {
                if (scanTaskParams.paperSize == EscanI2Lib.PaperSize.AUTO) { // AutoDetect
                    scanTaskParams.lookupTableNo = 0;
                }
                else { // fixed_size
                    scanTaskParams.lookupTableNo = 1;
                }
            }
            else if (scanner.isSushi()) {
                scanTaskParams.lookupTableNo = 2;
            }
            else if (scanner.isHotdog()) {
                // AutoDetect disables the lookup table
                if (scanTaskParams.paperSize == EscanI2Lib.PaperSize.AUTO) { // AutoDetect
                    scanTaskParams.lookupTableNo = 0;
                }
                else {
                    // Example: Hotdog with A4 from input source 0 gets table 4, from input source
                    // 1 table 3, and from any other ADF source no table.
                    if (mScanParameter.mScanSettings.mInputSource == 0) {
                        scanTaskParams.lookupTableNo = 4;
                    }
                    else if (mScanParameter.mScanSettings.mInputSource == 1) {
                        scanTaskParams.lookupTableNo = 3;
                    }
                    else {
                        scanTaskParams.lookupTableNo = 0;
                    }
                }
            }
            // for sushi2
            else if (scanner.isShaomai()) {
                scanTaskParams.lookupTableNo = 5;
            }
            // For Caramel
            else if(scanner.isCaramel()) {
                if (scanTaskParams.paperSize == EscanI2Lib.PaperSize.AUTO) { // AutoDetect
                    scanTaskParams.lookupTableNo = 0;
                }
                else { // fixed_size
                    scanTaskParams.lookupTableNo = 6;
                }
            }
            else {
                // Unknown device: no lookup table
                scanTaskParams.lookupTableNo = 0;
            }
        }

        // ColorMode
        scanTaskParams.colorMode = EscanI2Lib.ColorMode.COLOR_24BIT;

        // Convert color
        if (mScanParameter.mScanSettings.mImageType == 200 ||
            mScanParameter.mScanSettings.mImageType == 300) {
            // Types 200 and 300 are scanned in gray; all others, 400 included, scan in 24-bit
            // color, and 400 is sorted into color or gray later by auto detection.
            scanTaskParams.colorMode = EscanI2Lib.ColorMode.GRAYSCALE_8BIT;
        }

        // Gamma
        scanTaskParams.userGamma = EscanI2Lib.Gamma.GAMMA_180;

        // Duplex scanning
        if (mScanParameter.mScanSettings.mFaceMode == 100) {
            // Every face mode other than 100 scans both sides, and duplex() reports it the same
            // way.
            scanTaskParams.duplex = false;
        } else {
            scanTaskParams.duplex = true;
        }

        // Double feed detection
        if (mScanParameter.mScanSettings.mFaceMode == 300) {
            // No double feed detection in this face mode
            scanTaskParams.doubleFeedLevel = EscanI2Lib.DoubleFeedLevel.LEVEL_NONE;
        } else {
            // Only overlap value 1 enables detection, and then at level 1.
            if (mScanParameter.mScanSettings.mOverlapDetection == 1) {
                scanTaskParams.doubleFeedLevel = EscanI2Lib.DoubleFeedLevel.LEVEL_1;
            } else {
                scanTaskParams.doubleFeedLevel = EscanI2Lib.DoubleFeedLevel.LEVEL_NONE;
            }
        }

        scanTaskParams.maxWriteSheets = 0;

        // Maximum number of scanning and writing sheets
        scanTaskParams.maxScanSheets = (scanTaskParams.inputUnit == EscanI2Lib.InputUnit.ADF) ? 0 : 1;
        // ADF scans keep maxScanSheets at 0 and cap written sheets at the page budget from the
        // constructor; flatbed scans are one sheet scanned and one written.
        scanTaskParams.maxWriteSheets = (scanTaskParams.inputUnit == EscanI2Lib.InputUnit.ADF) ? mMaxScanPages : 1;

        // Face mode 300 feeds one sheet even from the ADF, overriding the value set just above, so
        // this step must come after it.
        if (mScanParameter.mScanSettings.mFaceMode == 300) {
            scanTaskParams.maxScanSheets = 1;
        }

        // Quality
        scanTaskParams.qualityHW = mScanParameter.mScanFilesave.mSaveQualityPdf;
        // PDF quality goes to the hardware setting and JPEG quality to the software one; a
        // three-item save list in SetParameter leaves both at whatever they held before.
        scanTaskParams.qualitySW = mScanParameter.mScanFilesave.mSaveQualityJpeg;

        return (scanTaskParams);
    }

    // Make image process parameters
    public ProcessImage.ImageProcessParams getImageProcessParams() {
        // Built apart from the scan task parameters but from the same settings, so both builders
        // must agree on what each code means.
        ProcessImage.ImageProcessParams imageProcessParams = new ProcessImage.ImageProcessParams();

        // Reduce 300 dpi to 200 dpi
        imageProcessParams.reduce300to200 = false;
        // Only resolution value 100 is reduced; getScanTaskParameter scanned it at 300 dpi.
        if (mScanParameter.mScanSettings.mResolutionValue == 100) {
            imageProcessParams.reduce300to200 = true;
        }

        // Auto trimming, auto skew
        imageProcessParams.autoLocation = false;
        imageProcessParams.lut = false;
        // Document size 100 turns on software location and the lookup table; fixed sizes, and 207
        // even though it is scanned as AUTO, get neither.
        if (mScanParameter.mScanSettings.mDocumentSize == 100) {
            imageProcessParams.autoLocation = true;
            imageProcessParams.lut = true;
        }

        // Automatic blank page removal
        imageProcessParams.skipBlackPage = false;
        // Blank page removal needs both input source 1 and the remove-blank setting 1.
        if (mScanParameter.mScanSettings.mInputSource == 1 &&
                mScanParameter.mScanSettings.mRemoveBlankpaper == 1) {
            imageProcessParams.skipBlackPage = true;
        }


        // Convert color
        switch (mScanParameter.mScanSettings.mImageType) {
            // Types without a case, 200 among them, keep the image as scanned.
            default: {
                // No conversion
                imageProcessParams.grayToPseudoMono2bit = false;
                imageProcessParams.colorGrayAutoDetection = false;
            }
                break;

            case 400: {
                // Automatic color/gray detection
                imageProcessParams.grayToPseudoMono2bit = false;
                imageProcessParams.colorGrayAutoDetection = true;
            }
                break;

            case 300: {
                // Convert gray to pseudo-black and white
                imageProcessParams.grayToPseudoMono2bit = true;
                imageProcessParams.colorGrayAutoDetection = false;
            }
                break;
        }

        // Combine both sides of the image
        imageProcessParams.stitchSides = false;
        // Face mode 300 stitches the two sides into one image, matching its duplex scan,
        // single-sheet feed and doubled page budget.
        if (mScanParameter.mScanSettings.mFaceMode == 300) {
            imageProcessParams.stitchSides = true;
        }

        // Vertical image inversion
        imageProcessParams.HalfTurn = false;
        // Face mode 200 is duplex without stitching and is the only mode that sets HalfTurn.
        if (mScanParameter.mScanSettings.mFaceMode == 200) {
            imageProcessParams.HalfTurn = true;
        }

        // Model ID
        imageProcessParams.modelID = getModelID();

        // modelID stays 0 unless setModelID ran before this call.
        return imageProcessParams;
    }

    public boolean duplex() {
        // Uses the same rule as the duplex flag in getScanTaskParameter.
        return mScanParameter.mScanSettings.mFaceMode != 100;
    }


}
