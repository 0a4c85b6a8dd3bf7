package com.epson.documentscan.dataaccess;

/**
 * One page of a saved scan: its page number, or in job mode the path of its image.
 */
public class SavedScanPage {
    public SavedScan savedScan;
    public String pageNumber;
}
