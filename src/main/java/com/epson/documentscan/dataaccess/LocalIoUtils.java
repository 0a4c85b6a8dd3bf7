/*
 * Local file helpers: stream copying, recursive deletion and file-name splitting on plain strings.
 */
package com.epson.documentscan.dataaccess;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class LocalIoUtils {
    /**
     * A final dot followed by one or more non-dot characters: "a.tar.gz" loses ".gz", "foo." is
     * left unchanged, and "dir.v2/file" becomes "dir" since slashes are not excluded.
     */
    public static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("\\.[^.]+$");

    public static void copy(InputStream in, OutputStream out) throws IOException {
        int size = 4096;
        byte[] bytes = new byte[size];
        int count;
        // Copies in 4 KiB chunks until end of stream; neither stream is closed or flushed here.
        while((count = in.read(bytes)) != -1){
            out.write(bytes, 0, count);
        }
    }

    /**
     * 該当のファイル、ディレクトリがなければtrueを返す
     * @return 該当なし、または削除できたならtrue
     */
    public static boolean deleteRecursively(File target){
        if(!target.exists()){
            return true;
        }

        if(!target.isDirectory()){
            return target.delete();
        }

        // Failures do not stop the walk: every child is tried, then the directory itself, and
        // false is returned if any delete failed.
        boolean isSuccess = true;

        File[] files = target.listFiles();
        if(files != null) {
            for (File child : files) {
                boolean result = deleteRecursively(child);
                if(!result){
                    isSuccess = false;
                }
            }
        }
        // delete() comes first so the directory is still attempted when a child failed.
        isSuccess = target.delete() && isSuccess;

        return isSuccess;
    }

    public static boolean deleteFiles(File[] files){
        if(files == null){
            return true;
        }

        boolean isSuccess = true;

        for(File file : files){
            boolean result = deleteRecursively(file);
            if(!result){
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    public static boolean deleteFilesInDir(File dir){
        if(dir == null){
            return true;
        }

        // Empties dir but keeps it; a null listing, as for a non-directory, counts as success.
        return deleteFiles(dir.listFiles());
    }

    /**
     *
     * @param name path like "/foo/bar/buz.jpg"
     * @return like "buz.jpg"
     */
    public static @NonNull String getFileName(@NonNull String name){
        // No slash returns the whole string; a trailing slash returns "".
        int index = name.lastIndexOf('/');
        return name.substring(index + 1);
    }

    /**
     * 拡張子を除外する
     * @param str ファイル名 like "foo.jpg"
     * @return ファイル名本体 like "foo"
     */
    public static String extractFileNameBody(String str) {
        if (str == null) {
            return "";
        }
        return FILE_EXTENSION_PATTERN.matcher(str).replaceFirst("");
    }
}
