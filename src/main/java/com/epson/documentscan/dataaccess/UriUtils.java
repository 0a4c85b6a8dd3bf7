/*
 * Helpers for content URIs: building a readable display path from a tree URI's path, copying a
 * URI's content into a local file through ContentResolver, and reading a document's display name
 * through DocumentFile.
 */
package com.epson.documentscan.dataaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * Returns a human-readable string representation of the file path described in the Uri.
     */
    public static String displayPathUriToStr(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return "";
        }
        String path = uri.getPath();

        StringBuilder builder = new StringBuilder();
        boolean IsDocuments = false;
        // Paths under "/tree/home:" are shown beneath "/Documents/"; every other path starts with
        // "/".
        if (path.startsWith("/tree/home:") ){
            IsDocuments = true;
        }
        boolean isRaw = false;
        if (path.startsWith("/tree/download") || path.startsWith("/tree/raw:")){
            isRaw = true;
        }
        // start of the part after the first ":" (0 when there is none)
        int fileNameDupNo = path.indexOf(":" ) + 1;
        if(IsDocuments){
            builder.append("/Documents/");
        }else{
            builder.append("/");
        }
        // For download or raw trees, the exact path "/tree/downloads" adds "Download/". Any other
        // such path shows the text from the first "Download" onward instead of the text after the
        // colon: "/tree/raw:/storage/emulated/0/Download/scans" gives "/Download/scans/". If
        // "Download" is absent, indexOf gives -1 and only the prefix is returned.
        if(isRaw){
            if(path.equals("/tree/downloads")){
                builder.append("Download/");
            }else{
                fileNameDupNo = path.indexOf("Download");
            }
        }

        // "/tree/primary:Pictures/Scan" gives "/Pictures/Scan/". The length check skips a colon at
        // the very end, so "/tree/home:" gives just "/Documents/".
        if(fileNameDupNo > 0){
            if (fileNameDupNo < path.length()) {
                builder.append(path.substring(fileNameDupNo));
                builder.append("/");
            }
        }

        return builder.toString();
    }

    public static void copyFromUriToFile(Context context, File destinationFile, Uri sourceUri) throws IOException {
        // Try-with-resources closes both streams even when the copy throws. A destination file
        // that cannot be opened for writing throws FileNotFoundException.
        try(InputStream input = getInputStream(context, sourceUri);
            OutputStream output = new FileOutputStream(destinationFile)) {
            LocalIoUtils.copy(input, output);
        }
    }

    private static InputStream getInputStream(Context context, Uri sourceUri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openInputStream(sourceUri);
    }

    public static String getName(Context context, Uri uri) {
        DocumentFile singleDocumentFile =
                DocumentFile.fromSingleUri(context, uri);

        // Returns null when no single-document DocumentFile can be built for the URI.
        if(singleDocumentFile == null){
            return null;
        }
        return singleDocumentFile.getName();
    }

}
