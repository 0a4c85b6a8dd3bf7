/*
 * Picks the page images of a scan directory: readable JPEG children whose names are the directory
 * name plus a zero-padded page number. Pages are collected from 001 upward and the search stops at
 * the first missing number. Names ending in .jpg are tried first, and names without an extension
 * only when none of those matched.
 */
package com.epson.documentscan.dataaccess;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

public class DocDirJpegSelector {
    /**
     *
     * @param file document directory
     * @return jpeg list in the directory
     */
    public ArrayList<DocumentAndName> listJpegFiles (@NonNull DocumentFile file) {
        String docDirName = file.getName();
        DocumentFile[] children = file.listFiles();
        // Only children reported as image/jpeg, readable and with a name are kept; the order of
        // the returned list comes from the page numbers, not from listFiles.
        ArrayList<DocumentAndName> fileNameList = new ArrayList<>(children.length);
        for (DocumentFile df : children) {
            if (df.canRead() && "image/jpeg".equalsIgnoreCase(df.getType())) {
                String fileName = df.getName();
                if (fileName != null) {
                    fileNameList.add(new DocumentAndName(fileName, df));
                }
            }
        }
        ArrayList<DocumentAndName> ret = getJpegDocumentFiles(docDirName, fileNameList, true);
        if (!ret.isEmpty()) {
            return ret;
        }
        // The two name forms are never mixed: directory "scan" holding scan_001.jpg and scan_002
        // yields only scan_001.jpg.
        return getJpegDocumentFiles(docDirName, fileNameList, false);
    }

    /**
     *
     * @param docDirName directory name
     * @param fileNameList file list
     * @param hasExtJpg true: base name have jpg extension
     * @return jpeg list in the directory
     */
    private ArrayList<DocumentAndName> getJpegDocumentFiles(@NonNull String docDirName,
                                                            @NonNull ArrayList<DocumentAndName> fileNameList,
                                                            boolean hasExtJpg) {
        ArrayList<DocumentAndName> ret = new ArrayList<>(fileNameList.size());
        int pageIndex = 1;
        // Example: scan_001.jpg, scan_002.jpg and scan_004.jpg yield the first two; with no page
        // 001 the list is empty.
        while (true) {
            String expectedName = DocumentScanFile.getJpegFileNameInDir(docDirName, pageIndex, hasExtJpg);
            DocumentAndName documentAndName = find(fileNameList, expectedName);
            if (documentAndName == null) {
                break;
            }
            ret.add(documentAndName);
            pageIndex++;
        }
        return ret;
    }

    private DocumentAndName find(@NonNull ArrayList<DocumentAndName> fileNameList, @NonNull String fileName) {
        for (DocumentAndName docName : fileNameList) {
            // Exact, case-sensitive match on the child's display name.
            if (fileName.equals(docName.name)) {
                return docName;
            }
        }
        return null;
    }

    public static class DocumentAndName {
        public final String name;
        public final DocumentFile documentFile;
        public DocumentAndName(String name, DocumentFile documentFile){
            this.name = name;
            this.documentFile = documentFile;
        }
    }
}
