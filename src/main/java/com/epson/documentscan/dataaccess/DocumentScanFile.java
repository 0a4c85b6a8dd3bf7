/*
 * Builds scan file names: adds the extension for a MIME type, and forms page names as base,
 * underscore, zero-padded index and an optional .jpg, formatted with Locale.US.
 */
package com.epson.documentscan.dataaccess;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DocumentScanFile {

    public static String getJpegFileName(String name) {
        // Case-sensitive: "a.JPG" becomes "a.JPG.jpg".
        if (name.endsWith(".jpg")) {
            return name;
        } else {
            return createFileName(name, "jpg");
        }
    }

    private static String createFileName(String baseName, String extension) {
        Locale locale = Locale.US;
        return String.format(locale, "%s.%s", baseName, extension);
    }

    public static String getFileNameWithExtension(String baseName, String mimeType) {

        Map<String, String> map = new HashMap<>();

        // exception will be thrown if mimeType is not in the below
        map.put("application/pdf", "pdf");
        map.put("image/jpeg", "jpg");
        map.put("image/jpg", "jpg");

        String orgExt = getFileExtension(baseName);
        String newExt = map.get(mimeType);
        if (newExt == null) {
            throw new IllegalArgumentException("unsupported mime type <" + mimeType + ">");
        }

        // The extension is appended only when missing: ("scan.pdf", "application/pdf") stays as
        // is, ("scan", "image/jpg") becomes "scan.jpg".
        if (newExt.equals(orgExt)) {
            return baseName;
        }

        return createFileName(baseName, newExt);
    }

    static String getFileExtension(String name) {
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // Only a dot after the last slash counts: "a.tar.gz" gives "gz", "dir.v2/file" gives "".
        if (dot >= 0 && dot >= slash) {
            return name.substring(dot + 1);
        } else {
            return "";
        }

    }

    public static String getJpegFileNameInDir(String baseName, int index, boolean ext){
        Locale locale = Locale.US;
        // ("scan", 2, true) gives "scan_002.jpg"; index 1000 gives four digits.
        return String.format(locale, "%s_%03d%s", baseName, index, ext ? ".jpg" : "");
    }
}
