/*
 * Finds the document area in a scanned page and writes a cropped, deskewed JPEG of it.
 * autoLocation1page runs LibESDTR.DTR_GetDocumentLocation on a copy of the page reduced by a
 * factor of 4, then scales the result back up by 4. It sets that result as the clip of a ClipImage
 * and passes it to doClip. doClip runs the library's deskew sequence: init, then ten bands of
 * GetSendInLine, read, DoDeskew and write to a BandImageWriter, then close. On success the output
 * and source paths are added to the caller's lists; on failure it only logs.
 */
package com.epson.documentscan.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.documentscan.util.Utils;
import com.epson.lib.esdtr.ESDTR_ConditionCode;
import com.epson.lib.esdtr.ESDTR_SkewObject;
import com.epson.lib.esdtr.JIMAGE_SKEW_INFO;
import com.epson.lib.esdtr.JTWEP_DOCLOCATION;
import com.epson.lib.esdtr.JTWEP_LOCATIONDATA;
import com.epson.lib.esdtr.LibESDTR;
import com.epson.sd.common.util.EpLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BandAutoLocation {
    private static final String LOG_TAG = "BandAutoLocation";

    /**
     * Performs auto deskew process per one page.
     *
     * @param esdtr Esdtr object
     * @param srcImagePath The path of source image for auto deskew.
     * @param outputDir The output directory path.
     * @param OutputFileList The list of output file path array.
     * @param srcImageList The list of source image file path array.
     * @throws IOException Occur IO exception.
     */
    public static void autoLocation1page(final LibESDTR esdtr, final String srcImagePath,
                                         final String outputDir, final ArrayList<String> OutputFileList,
                                         final ArrayList<String> srcImageList, final int imgRes, final long qualityProfile)
            throws IOException {
        // Used later only to give the output file the same name as the source.
        final File scannedFile = new File(srcImagePath);

        // calculate image area and view area
        final BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
        bmfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcImagePath, bmfOptions);

        // Down-sizing image to calculate image area
        final Bitmap scannedBmp = Utils.createScaledBitmap(scannedFile, 4);
        final WeakReference<Bitmap> refScannedBmp =
                new WeakReference<Bitmap>(scannedBmp);
        final int width = scannedBmp.getWidth();
        final int height = scannedBmp.getHeight();
        // One int per pixel with a row stride of width, e.g. a 620x877 reduced image gives 543,740
        // entries.
        final int[] colorArray = new int[width * height];
        scannedBmp.getPixels(colorArray, 0, width, 0, 0, width, height);

        // DocLocation
        final JTWEP_DOCLOCATION docLocation = new JTWEP_DOCLOCATION();
        final ESDTR_ConditionCode cc = new ESDTR_ConditionCode();

        docLocation.DetectionData.ImageWidth = scannedBmp.getWidth();
        docLocation.DetectionData.ImageLength = scannedBmp.getHeight();
        docLocation.DetectionData.ImageDataType = 0;
        // Row size in bytes at three bytes per pixel, e.g. width 620 gives 1860.
        docLocation.DetectionData.ImageRowByte = scannedBmp.getWidth() * 3;
        // The resolution is divided by the same factor as the image, e.g. 300 becomes 75 (integer
        // division).
        docLocation.DetectionData.ImageResolution = imgRes / 4;
        docLocation.ModelID = qualityProfile;
        docLocation.DetectionData.pImageBaseAddr = colorArray;
        // Any nonzero return is a failure; the early return leaves both output lists unchanged.
        int ret = esdtr.DTR_GetDocumentLocation(cc, docLocation, 1.8);
        if (ret != 0) {
            EpLog.w(LOG_TAG, "DTR_GetDocumentLocation failed.");
            return;
        }

        // Safe to free here because colorArray already holds its own copy of the pixels.
        scannedBmp.recycle();

        // Scale the location data back to the original image size
        docLocation.LocationData.leftPoint = docLocation.LocationData.leftPoint * 4;
        docLocation.LocationData.topPoint = docLocation.LocationData.topPoint * 4;
        docLocation.LocationData.locateW = docLocation.LocationData.locateW * 4;
        docLocation.LocationData.locateH = docLocation.LocationData.locateH * 4;
        docLocation.LocationData.ActualImgW = docLocation.LocationData.ActualImgW * 4;
        docLocation.LocationData.ActualImgH = docLocation.LocationData.ActualImgH * 4;
        docLocation.LocationData.xTangent = docLocation.LocationData.xTangent * 4;
        docLocation.LocationData.yTangent = docLocation.LocationData.yTangent * 4;

        // Opens the full-size file for region reads; if opening fails, the IOException propagates
        // out of this method.
        final ClipImage clipImage = new ClipImage(srcImagePath);
        clipImage.setClip(docLocation.LocationData.leftPoint,
                docLocation.LocationData.topPoint,
                docLocation.LocationData.locateW,
                docLocation.LocationData.locateH);


        // The output keeps the source file name but is placed in outputDir.
        final File outputFile = new File(outputDir + File.separator + scannedFile.getName());
        // Perform auto deskew with output band data
        final boolean isSuccess = doClip(esdtr, outputFile.toString(), docLocation.LocationData, qualityProfile, clipImage);
        // Releases the decoder whether or not doClip succeeded.
        clipImage.freeMemory();
        // The two lists grow together, so the same index pairs an output path with its source
        // path.
        if (isSuccess) {
            OutputFileList.add(outputFile.getPath());
            srcImageList.add(srcImagePath);
            System.gc();
        } else {
            EpLog.w(LOG_TAG, "Cannot save JPEG." + outputFile.getPath());
        }

    }

    /**
     * Returns true only when init, all ten bands and close succeed; a false result may leave a
     * partly written file at outputFilePath.
     */
    private static boolean doClip(final LibESDTR esdtr, final String outputFilePath,
                                  final JTWEP_LOCATIONDATA locationData,
                                  final long qualityProfile, final ClipImage clipImage) {
        final int BAND_NUMS = 10; // 10 : max 10Band

        final JIMAGE_SKEW_INFO inImgInfo;
        final JIMAGE_SKEW_INFO outImgInfo;
        final int inImgWidth;
        int inOffset;
        final int outImgLine;
        final int outImgWidth;
        int outOffset;

        // A copy of the location with its top-left set to 0,0, because ClipImage already adds the
        // clip origin to every read, so the library sees the clip as starting at the origin.
        final JTWEP_LOCATIONDATA locationData2 = new JTWEP_LOCATIONDATA();

        inImgWidth = clipImage.getWidth();

        // Set JTWEP_LOCATIONDATA to min size.
        locationData2.BitsPerPixel = locationData.BitsPerPixel;
        locationData2.topPoint = 0;
        locationData2.leftPoint = 0;
        locationData2.locateW = locationData.locateW;
        locationData2.locateH = locationData.locateH;
        locationData2.ActualImgW = locationData.ActualImgW;
        locationData2.ActualImgH = locationData.ActualImgH;
        locationData2.xTangent = locationData.xTangent;
        locationData2.yTangent = locationData.yTangent;
        locationData2.Theta.Whole = locationData.Theta.Whole;
        locationData2.Theta.Frac = locationData.Theta.Frac;

        // The output size comes from ActualImgH/W, not from the locate size that bounds the reads.
        outImgLine = locationData2.ActualImgH;
        outImgWidth = locationData2.ActualImgW;

        // DTR_SkewInit
        final ESDTR_SkewObject skewobj = new ESDTR_SkewObject();
        final ESDTR_ConditionCode conditionCode = new ESDTR_ConditionCode();
        int ret = esdtr.DTR_SkewInit(conditionCode, qualityProfile, 0, locationData2, skewobj);
        if (ret != 0) {
            EpLog.w(LOG_TAG, "DTR_SkewInit failed.");
            return false;
        }

        // E.g. 3508 output lines give 350 lines per band and a remainder of 8.
        final int copyLinesPerBand = outImgLine / BAND_NUMS;
        final int lastBandRemainingLines = outImgLine - copyLinesPerBand * BAND_NUMS;

        // Input image
        inImgInfo = new JIMAGE_SKEW_INFO();
        inImgInfo.Img_Height = 0;
        inImgInfo.Img_Width = inImgWidth;
        inImgInfo.Img_RowBytes = inImgWidth * 3;

        // Output image
        outImgInfo = new JIMAGE_SKEW_INFO();
        // The first band takes the remainder (358 in the example), so 358 + 9 x 350 = 3508, and
        // image_buffer sized for this largest band fits every later band.
        outImgInfo.Img_Height = copyLinesPerBand + lastBandRemainingLines;
        outImgInfo.Img_Width = outImgWidth;
        outImgInfo.Img_RowBytes = outImgWidth * 3;

        final ESDTR_ConditionCode conditionCode2 = new ESDTR_ConditionCode();

        // Asks the library how many input rows it needs for this many output rows; inOffset starts
        // there because the first band is read from row 0.
        int sendIntLine = (int) esdtr.DTR_Skew_GetSendInLine(outImgInfo.Img_Height, skewobj);
        inImgInfo.Img_Height = sendIntLine;
        inOffset = sendIntLine;
        EpLog.i(LOG_TAG, "DTR_Skew_GetSendInLine: Output lines = " + outImgInfo.Img_Height + ", "
                + "Input lines = " + sendIntLine);

        // Buffer setting
        clipImage.allocBuffer((int) (inImgInfo.Img_Height * 1.5));
        // Reads clip rows 0 to sendIntLine-1 into ClipImage's shared buffer, sized at 1.5 times
        // this first band's input, which later bands reuse. A request past the clip height throws
        // IllegalArgumentException from ClipImage.
        inImgInfo.pImg_Buf = clipImage.getPixels(inImgWidth, 0, 0, inImgWidth, inImgInfo.Img_Height);
        // Sized for the first, largest band and reused as the output for every band.
        final int[] image_buffer = new int[outImgWidth * outImgInfo.Img_Height];
        outImgInfo.pImg_Buf = image_buffer;

        ret = esdtr.DTR_Skew_DoDeskew(conditionCode2, inImgInfo, outImgInfo, skewobj);
        if (ret != 0) {
            EpLog.w(LOG_TAG, "DTR_Skew_DoDeskew Loop No.1 failed.");
            // The skew object is closed before returning; no writer exists yet to close.
            esdtr.DTR_SkewClose(conditionCode, skewobj);
            return false;
        }

        // Opened with the full output size; bands are then appended top to bottom.
        final BandImageWriter writer = new BandImageWriter(outImgWidth, outImgLine, outputFilePath);

        // The output offset passed here is ignored by BandImageWriter, which appends rows in call
        // order.
        writer.writeBand(image_buffer, 0, 0, outImgInfo.Img_Height);
        EpLog.i(LOG_TAG, "Copy to pixelsOutput of Block No.1");

        outOffset = outImgInfo.Img_Height;
        // Bands 2 to 10 each produce exactly copyLinesPerBand lines.
        outImgInfo.Img_Height = copyLinesPerBand; // change copy height for middle band

        // Runs nine more times, so with the first band there are BAND_NUMS bands in all.
        for (int count = 1; count < BAND_NUMS; ++count) {
            sendIntLine = (int) esdtr.DTR_Skew_GetSendInLine(outImgInfo.Img_Height, skewobj);
            inImgInfo.Img_Height = sendIntLine;
            EpLog.i(LOG_TAG, "DTR_Skew_GetSendInLine: Output lines = " + outImgInfo.Img_Height + ", "
                    + "Input lines = " + sendIntLine);

            // Buffer setting
            inImgInfo.pImg_Buf = clipImage.getPixels(inImgWidth, 0, inOffset, inImgWidth, inImgInfo.Img_Height);
            // Reset each band because the library gets the same buffer again and overwrites it
            // from the start.
            outImgInfo.pImg_Buf = image_buffer;
            ret = esdtr.DTR_Skew_DoDeskew(conditionCode2, inImgInfo, outImgInfo, skewobj);
            if (ret != 0) {
                EpLog.w(LOG_TAG, "DTR_Skew_DoDeskew Loop No. " + (count + 1) + "failed.");
                // Closes the file before closing the skew object, so neither is left open on
                // failure.
                writer.closeOutfile();
                esdtr.DTR_SkewClose(conditionCode, skewobj);
                return false;
            }

            // Writes only the first Img_Height rows of image_buffer, those produced by this band.
            writer.writeBand(image_buffer, 0, outOffset, outImgInfo.Img_Height);
            EpLog.i(LOG_TAG, "Copy to pixelsOutput of Block No." + (count + 1));

            // Advances the read position by the rows just consumed, so the next band continues
            // where this one stopped.
            inOffset += sendIntLine;
            outOffset += copyLinesPerBand;
        }

        // DTR_SkewClose
        ret = esdtr.DTR_SkewClose(conditionCode, skewobj);
        // The file is closed on both paths, but a failed close still reports false.
        if (ret != 0) {
            writer.closeOutfile();
            return false;
        }

        writer.closeOutfile();
        System.gc();

        return true;
    }
}
