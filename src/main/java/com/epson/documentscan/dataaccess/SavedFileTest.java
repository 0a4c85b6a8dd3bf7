/*
 * Builds a sample scan folder under external storage and runs it through the SavedScan and
 * SavedFile set-up calls. It writes an Info.plist describing one JPEG page and creates an empty
 * pages folder. It then initialises a SavedScan with that folder and an export path. That scan and
 * one blank page go to SavedFile.initWithSavedScan. No result is checked, so problems show up only
 * as exceptions.
 */
package com.epson.documentscan.dataaccess;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SavedFileTest {
    private String tag = "SavedFileTest";

    public void testExportedFilepathForExportedFolder(){
        final String topFolder = Environment.getExternalStorageDirectory().getPath() + "/SavedFileTest";

        final String exportedFolderName = "export";
        final String scanFolderName = "scan";

        final int exportImageType = 100;

        // tmp
        final String tmpFolder = topFolder + "/" + scanFolderName;
        File tmpfile = new File(tmpFolder);
        // The scan folder has to exist before saveInfoPlist writes into it.
        tmpfile.mkdirs();

        // prepare Info.plist for existing page numbers
        InfoPlist infoPlist = new InfoPlist();
        infoPlist.pages = "001";
        infoPlist.dateScanned = new Date();
        infoPlist.filenamePrefix = "testPrefix";
        infoPlist.exportFileType = "jpg";
        SavedScan.saveInfoPlist(infoPlist, tmpFolder);

        // prepare pages in tmp folder
        String pagesInTmp = tmpFolder + "/" + "pages";
        File pagesFileInTmp = new File(pagesInTmp);
        pagesFileInTmp.mkdirs();

        // export
        final String exportFolder = "/mnt/" + "SavedFileTest" + "/" + exportedFolderName;

        // pages
        SavedScan savedScan = new SavedScan();
        savedScan.initWithSavedScanFolder(tmpFolder, exportFolder, exportImageType);

        SavedScanPage savedScanPage = new SavedScanPage();
        ArrayList<SavedScanPage> savedScanPages = new ArrayList<>();
        savedScanPages.add(savedScanPage);

        final String filenamePrefix = "001.jpg";
        SavedFile savedFile = new SavedFile();

        // The single SavedScanPage is newly constructed with no fields set.
        savedFile.initWithSavedScan(savedScan, filenamePrefix, savedScanPages);
    }
}
