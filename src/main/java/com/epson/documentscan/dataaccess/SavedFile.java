package com.epson.documentscan.dataaccess;

import java.io.File;
import java.util.ArrayList;

/**
 * A file exported from the pages of a saved scan: a PDF of all its pages, or a JPEG of one.
 */
public class SavedFile {
    public SavedScan savedScan;
    public String filename;
    public ArrayList<SavedScanPage> pages;

    /**
     * @return false when the name or the pages are missing
     */
    public boolean initWithSavedScan(SavedScan savedScan, String filename, ArrayList<SavedScanPage> pages) {
        this.savedScan = savedScan;
        this.filename = filename;
        this.pages = pages;
        return filename != null && !filename.isEmpty() && pages != null && !pages.isEmpty();
    }

    /**
     * @return the path of this file in the exported folder, or null when it is not there
     */
    public String exportedFilepathForExportedFolder(String exportedFolderPath) {
        if (exportedFolderPath == null) {
            return null;
        }
        File file = new File(exportedFolderPath, filename);
        return file.exists() ? file.getPath() : null;
    }
}
