package com.epson.documentscan.util;

import java.io.File;

/**
 * Temporary files of the image steps, kept in one folder.
 */
public class TempFolder {
    private static final String PREFIX = "tmp_";

    private final File mFolder;

    /**
     * @param folder where the temporary files go
     * @param clean  delete the temporary files left there before
     */
    public TempFolder(File folder, boolean clean) {
        mFolder = folder;
        mFolder.mkdirs();
        if (clean) {
            DeleteTempFiles(false);
        }
    }

    /**
     * @return the temporary file of the given name; it is not created
     */
    public File GetTempFile(String name) {
        return new File(mFolder, PREFIX + name);
    }

    /**
     * Deletes the temporary files.
     *
     * @param deleteFolder also delete every other file of the folder, and the folder itself
     */
    public void DeleteTempFiles(boolean deleteFolder) {
        File[] files = mFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (deleteFolder || file.getName().startsWith(PREFIX)) {
                    file.delete();
                }
            }
        }
        if (deleteFolder) {
            mFolder.delete();
        }
    }
}
