/*
 * Builds one PDF from the page images in a fixed temporary file in the app cache, then copies it
 * under a unique name to the saved destination URI. Colour output goes through libHaru, which
 * reports progress through SaveProgress. Black-and-white output goes through ImageFileHelper. A
 * finally block removes the temporary file on every exit.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.net.Uri;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.libHaru;

import java.io.File;
import java.util.ArrayList;

class ScanResultPdfDocWriter{
    private ArrayList<String> mListPage;
    private final String filenamePrefix;
    private final SaveProgress mSaveProgress;

    public ScanResultPdfDocWriter(ArrayList<String> listPage, String filenamePrefix, SaveProgress saveProgress) {
        this.filenamePrefix = filenamePrefix;
        this.mSaveProgress = saveProgress;
        this.mListPage = listPage;
    }

    public int writePdf(Context context, boolean blackAndWhite){
        int error_code;
        final File cacheDir = context.getCacheDir();
        // Because the name is fixed, a file left over from an earlier run is deleted first; if it
        // cannot be deleted, the method returns SAVED_SCAN_CANNOT_CREATE_PDF_FILE.
        File outputFile = new File(cacheDir, "tmpPdfConvert.pdf");
        if(outputFile.exists()){
            if(!outputFile.delete()){
                return CommonDefine.SAVED_SCAN_CANNOT_CREATE_PDF_FILE;
            }
        }

        try{
            if (!blackAndWhite) {
                libHaru libHaru = new libHaru(mSaveProgress);
                // Any non-zero code from createPDF is reported as
                // SAVED_SCAN_CANNOT_CREATE_PDF_FILE.
                error_code = libHaru.createPDF(mListPage, outputFile.getPath(), true);
                if (error_code != 0) {
                    return CommonDefine.SAVED_SCAN_CANNOT_CREATE_PDF_FILE;
                }
            } else {
                ImageFileHelper.writeBlackAndWhitePdf(outputFile.getPath(), mListPage);
            }

            SaveUriRepository saveUriRepository = new SaveUriRepository();
            Uri uri = saveUriRepository.loadDestinationUri(context);
            if(uri == null){
                // A missing destination URI leaves the method as an IllegalStateException rather
                // than a result code; the finally block still removes the temporary PDF.
                throw new IllegalStateException("destination uri save error.");
            }

            DocumentScanStorage storage = new DocumentScanStorage();
            String filenamePrefix = storage.getUniqueDocumentName(context, this.filenamePrefix);
            String fileName = filenamePrefix + ".pdf";
            String mimeType = "application/pdf";
            DocFileUtil docFileUtil = new DocFileUtil();
            if (!docFileUtil.copyDocumentFile(context, outputFile, uri, fileName, mimeType)) {
                return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
            }

        }finally {
            // Runs on every exit, including the early returns after the PDF was written, so the
            // cache never keeps the converted file.
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
        return CommonDefine.SAVED_SCAN_SUCCESS;
    }


}
