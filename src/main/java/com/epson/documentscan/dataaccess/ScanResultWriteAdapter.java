/*
 * Turns the files of a scan folder into a page list sorted by path and hands it to either the JPEG
 * writer or the PDF writer, returning that writer's CommonDefine result code. The adapter is
 * itself the SaveProgress for both writers. It forwards each page count to the job receiver,
 * tagged with the progress phase fixed at construction.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;

import com.epson.documentscan.common.CommonDefine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Write pages of specified folder.
 */
public class ScanResultWriteAdapter implements SaveProgress {
    private final int progressPhase;
    private final SavedFilesJob.SavedFilesJobReceiver scanFileSaveAsyncTaskReceiver;

    public ScanResultWriteAdapter(SavedFilesJob.SavedFilesJobReceiver scanFileSaveAsyncTaskReceiver, int progressPhase) {
        this.scanFileSaveAsyncTaskReceiver = scanFileSaveAsyncTaskReceiver;
        this.progressPhase = progressPhase;
    }

    /**
     * listFiles returns null when the path is not a readable directory; this method then returns
     * null, which writePages reports as SAVED_SCAN_CANNOT_COPY_SCAN_DATA. Sorting Files compares
     * path names as text, so "p_10.jpg" comes before "p_2.jpg". Every entry is added, including
     * subdirectories.
     */
    private ArrayList<String> initWithSavedFilesJobForSpecifiedFolder(String scanFolderParam) {
        File files = new File(scanFolderParam);
        File[] fileList = files.listFiles();
        if ( fileList == null) {
            return null;
        } else {
            Arrays.sort(fileList);
            ArrayList<String> listAllPage = new ArrayList<>();
            for (File file : fileList) {
                listAllPage.add(file.getPath());
            }
            return listAllPage;
        }
    }

    private int writePagesToDocumentApi(Context context, int mResolution, boolean mIsMultiPageJpeg,
                                        String filenamePrefix,
                                        ArrayList<String> listAllPage){

        int result;
        if (mIsMultiPageJpeg) {
            ScanResultJpegDocWriter scanResultJpegDocWriter = new ScanResultJpegDocWriter(listAllPage, filenamePrefix, this);
            result = scanResultJpegDocWriter.writePagesToAsf(context);
        } else {
            ScanResultPdfDocWriter scanResultPdfDocWriter = new ScanResultPdfDocWriter(listAllPage, filenamePrefix, this);
            // Only a resolution of exactly 300 selects the black-and-white PDF path; 200 or 600
            // take the colour libHaru path. The resolution has no other effect here.
            boolean isBlackWhite = mResolution == 300;
            result = scanResultPdfDocWriter.writePdf(context, isBlackWhite);
        }

        return result;
    }

    public int writePages(Context context, String scanFolder, String filenamePrefix,
                          boolean mIsMultiPageJpeg, int mResolution) {

        ArrayList<String> listAllPage = initWithSavedFilesJobForSpecifiedFolder(scanFolder);
        if (listAllPage == null) {
            return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
        }else{
            return writePagesToDocumentApi(context, mResolution, mIsMultiPageJpeg, filenamePrefix, listAllPage);
        }
    }

    @Override
    public void updateProgress(int currentPage, int totalPage) {
        if (scanFileSaveAsyncTaskReceiver != null) {
            // totalPage is dropped; the receiver gets only the phase and the current page number.
            this.scanFileSaveAsyncTaskReceiver.onProgressUpdate(progressPhase, currentPage);
        }
    }

}
