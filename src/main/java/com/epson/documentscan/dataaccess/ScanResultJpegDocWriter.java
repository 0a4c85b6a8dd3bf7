/*
 * Copies scanned JPEG page files from local paths into the destination folder the user chose,
 * through the Storage Access Framework. writePagesToAsf picks a path by page count. One page is
 * copied as a single .jpg under a unique name into the saved destination URI. Several pages go
 * into a new subfolder with a unique name, and each page is renamed after its numeric suffix.
 * After each page the optional SaveProgress is told how far the copy has got, and an IOException
 * from either path becomes a CommonDefine result code.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.common.CommonDefine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Write scanResult jpeg pages to docuemnt API.
 */
class ScanResultJpegDocWriter {
    private final ArrayList<String> mListPage;
    private final String filenamePrefix;
    private final SaveProgress mSaveProgress;

    public ScanResultJpegDocWriter(ArrayList<String> listPage, String filenamePrefix, SaveProgress saveProgress) {
        this.mListPage = listPage;
        this.filenamePrefix = filenamePrefix;
        this.mSaveProgress = saveProgress;
    }

    /**
     * Returns SAVED_SCAN_SUCCESS, or SAVED_SCAN_CANNOT_COPY_SCAN_DATA when either path throws
     * IOException. An empty page list takes the multi-page branch, creates the folder and copies
     * nothing.
     */
    public int writePagesToAsf(Context context){
        try {
            if(mListPage.size() == 1){
                writeJPEGPagesToExportFolderSingle(context);
            }else{
                writeJPEGPagesToExportFolderMulti(context);
            }
        } catch (IOException e) {
            return CommonDefine.SAVED_SCAN_CANNOT_COPY_SCAN_DATA;
        }
        return CommonDefine.SAVED_SCAN_SUCCESS;
    }

    private void writeJPEGPagesToExportFolderSingle(Context context) throws IOException {
        String pagePath = mListPage.get(0);
        File file = new File(pagePath);

        writeSingleJpegToAsf(context, file);

        updateProgress(1, 1);
    }

    private void writeSingleJpegToAsf(Context context, File file) throws IOException {
        DocumentScanStorage storage = new DocumentScanStorage();
        SaveUriRepository saveUriRepository = new SaveUriRepository();
        Uri uri = saveUriRepository.loadDestinationUri(context);
        if(uri == null){
            throw new IOException("destination uri save error.");
        }

        // The name returned by getUniqueDocumentName is the base name, and ".jpg" is appended to
        // it.
        String filenamePrefix = storage.getUniqueDocumentName(context, this.filenamePrefix);
        String fileName = filenamePrefix + ".jpg";
        DocFileUtil docFileUtil = new DocFileUtil();
        boolean copyResult = docFileUtil.copyDocumentFile(context, file, uri, fileName, "image/jpg");
        if(!copyResult){
            throw new IOException("file can not copy");
        }
    }

    private void writeJPEGPagesToExportFolderMulti(Context context) throws IOException {
        SaveUriRepository saveUriRepository = new SaveUriRepository();
        DocumentFile destinFile = saveUriRepository.getDestinationDocument(context);

        // The destination must be an existing writable directory before a subfolder can be created
        // inside it.
        if(destinFile == null || !destinFile.isDirectory() || !destinFile.canWrite()){
            throw new IllegalStateException("destination DocumentFile error.");
        }

        DocumentScanStorage storage = new DocumentScanStorage();
        // The same unique name is used twice: as the subfolder name and, through get1PageJpegName,
        // as the prefix of every page file inside that subfolder.
        String folderName = storage.getUniqueDocumentName(context, filenamePrefix);
        DocumentFile newDirectory = destinFile.createDirectory(folderName);
        if (newDirectory == null) {
            throw new IOException("");
        }

        int mTotalPage = mListPage.size();
        int copyPage = 0;
        for(String pagePath : mListPage){
            // The counter is incremented before the copy, so progress reports 1..N; with three
            // pages the calls are (1,3), (2,3), (3,3).
            copyPage++;
            File file = new File(pagePath);
            String fileName = get1PageJpegName(folderName, file.getName());

            DocFileUtil docFileUtil = new DocFileUtil();
            boolean result = docFileUtil.createDocumentFile(context, file, fileName, "image/jpg", newDirectory);
            if(!result){
                throw new IOException();
            }
            updateProgress(copyPage, mTotalPage);
        }
    }

    /**
     * Keeps the first "_<digits>.<ext>" tail of the source name and puts the prefix in front of
     * it: prefix "Scan01" with page "tmp_003.jpg" gives "Scan01_003.jpg". A name without such a
     * tail throws IllegalStateException.
     */
    String get1PageJpegName(String filenamePrefix, String changedPageFileName) {
        Matcher matcher = TEMP_FILE_NAME_PATTERN.matcher(changedPageFileName);
        if (!matcher.find()) {
            throw new IllegalStateException();
        }

        return filenamePrefix + matcher.group(1);
    }

    private static final Pattern TEMP_FILE_NAME_PATTERN = Pattern.compile("(_\\d+\\.\\w+)");

    private void updateProgress(int currentPage, int totalPage) {
        if (mSaveProgress != null) {
            mSaveProgress.updateProgress(currentPage, totalPage);
        }
    }

}
