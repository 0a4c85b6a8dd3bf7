/*
 * Finds the page images of a scan in a directory by matching names of the form base_NNN or
 * base_NNN.jpg, and derives page names for a new base. Pages are gathered by number into a map and
 * returned from page 1 up to the first gap.
 */
package com.epson.documentscan.dataaccess;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocScanJpegDir {
    /**
     * (.+) is greedy, so in "foo_bar_123.jpg" it takes "foo_bar" and group 2 takes "123"; exactly
     * three digits are needed, so "foo_1000.jpg" never matches.
     */
    private static final Pattern FILE_NAME_IN_DIRECTORY_PATTERN = Pattern.compile("^(.+)_(\\d{3})(\\.jpg)?$");

    public ArrayList<DocumentFile> getDocumentScanJpegInDirectory(DocumentFile directory){
        String directoryName = directory.getName();
        return getDocumentScanJpegInDirectory(directory, directoryName);
    }

    public ArrayList<DocumentFile> getDocumentScanJpegInDirectory(DocumentFile directory, String baseName){
        if(baseName == null){
            return new ArrayList<>(0);
        }

        DocumentFile[] children = directory.listFiles();
        HashMap<Integer, DocumentFile> result = new HashMap<>(children.length);

        for(DocumentFile child : children){
            String name = child.getName();
            if(name == null){
                continue;
            }

            if( isMimeTypeJpeg( child.getType() ) &&
                    child.canRead() ){
                int id = checkName(baseName, name);
                // Page numbers above the child count cannot form a run from 1, so they are
                // dropped; page 000 gives 0 and is dropped too. When base_001 and base_001.jpg
                // both exist, the one listed later wins.
                if(1 <= id && id <= children.length){ // if baseName == "foo_bar", in the case like "foo_bar_123.jpg"
                    result.put(id, child);
                }
            }
        }

        ArrayList<DocumentFile> ret = new ArrayList<>(result.size());
        // Example: pages 1, 2 and 4 give a map of size 3; keys 1 and 2 are found, 3 is missing, so
        // two files are returned.
        for(int i = 0; i < result.size(); i++){
            DocumentFile file = result.get(i + 1);
            if(file == null){ // not contiguous
                break;
            }
            ret.add(file);
        }

        return ret;
    }

    /**
     *
     * @param baseName like "foo_bar"
     * @param fileName like "foo_bar_001.jpg"
     * @return >= 1 when checked ok, otherwise -1
     */
    public static int checkName(@NonNull String baseName, String fileName) {
        int page = -1;
        if (fileName != null) {
            Matcher matcher = FILE_NAME_IN_DIRECTORY_PATTERN.matcher(fileName);
            if (matcher.matches() && baseName.equals(matcher.group(1))) {
                page = Integer.parseInt(matcher.group(2));
            }
        }
        return page;
    }

    /**
     *
     * @param oldFileName like "foo_bar_001.jpg"
     * @param oldBaseName like "foo_bar"
     * @param newBaseName like "fuga_piyo"
     * @return like "fuga_piyo_001.jpg" when checked ok, otherwise null
     */
    public static String getNewName(String oldFileName, String oldBaseName, String newBaseName) {

        // The page number is kept and .jpg is always added: ("foo_bar_001", "foo_bar", "fuga")
        // gives "fuga_001.jpg".
        int page = checkName(oldBaseName, oldFileName);
        if (page <= 0) {
            return null;
        }

        return DocumentScanFile.getJpegFileNameInDir(newBaseName, page, true);
    }

    private boolean isMimeTypeJpeg(String type){
        return "image/jpg".equalsIgnoreCase(type) || "image/jpeg".equalsIgnoreCase(type);
    }
}
