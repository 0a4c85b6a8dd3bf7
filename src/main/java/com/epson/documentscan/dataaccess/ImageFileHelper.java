/*
 * Converts a list of JPEG files into one PDF through an intermediate TIFF built with LibSTiff, and
 * removes that TIFF afterwards.
 */
package com.epson.documentscan.dataaccess;

import com.epson.documentscan.util.LibSTiff;

import java.io.File;
import java.util.ArrayList;

public class ImageFileHelper {

    public static boolean writeBlackAndWhitePdf(String dstPdfFilePath, ArrayList<String> srcJpegFileList) {
        boolean result = false;

        LibSTiff tiffUtil = new LibSTiff();

        String[] imgFilePathArray = new String[srcJpegFileList.size()];

        for (int i = 0; i < srcJpegFileList.size(); i++) {
            imgFilePathArray[i] = srcJpegFileList.get(i);
        }

        // The tiff file is named after the directory of the first jpeg file.
        File firstFile = new File(imgFilePathArray[0]);
        // For "/a/scan/p1.jpg" the TIFF is "/a/scan.tiff", beside the directory; the list must be
        // non-empty or index 0 throws.
        String dstTiffFilePath = firstFile.getParent() + ".tiff";

        try {
            // Any nonzero result from either conversion is treated as failure and returns false.
            int convertResult = tiffUtil.jpeg2tiff(imgFilePathArray, dstTiffFilePath, 0);
            if(convertResult != 0){
                //jpeg2tiffに失敗
                return false;
            }
            int result2PDFConvert = tiffUtil.tiff2pdf(dstTiffFilePath, dstPdfFilePath);
            if(result2PDFConvert != 0){
                //tiff2pdfに失敗
                return false;
            }
            result = true;

        } finally {
            // Runs on every exit, including the early returns, so the TIFF is removed on failure
            // as well as success.
            File file = new File(dstTiffFilePath);
            if (file.exists()) {
                file.delete();
            }
        }

        return result;
    }
}
