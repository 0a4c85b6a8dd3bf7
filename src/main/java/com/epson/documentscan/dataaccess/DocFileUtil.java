/*
 * Wraps document operations on DocumentFile: opening streams through the ContentResolver, copying
 * a local file into a document tree, renaming and deleting documents. The boolean helpers return
 * false when a tree, directory or child lookup yields null.
 */
package com.epson.documentscan.dataaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link DocumentFile}を扱うためのファイルユーティリティ。
 */
public class DocFileUtil {
    /**
     * {@link ContentResolver#openInputStream(Uri)}を使ってファイルの読み込みを行う。
     * @throws FileNotFoundException ファイルが見つからないとき。
     */
    public static InputStream getInputStream(Context context, DocumentFile document) throws FileNotFoundException {
        // The caller owns and must close the returned stream.
        Uri uri = document.getUri();
        ContentResolver cr = context.getContentResolver();
        return cr.openInputStream(uri);
    }

    /**
     * {@link ContentResolver#openOutputStream(Uri)}を使ってファイルの書き込みを行う。
     * @throws FileNotFoundException ファイルが見つからないとき。
     */
    public static OutputStream getOutputStream(Context context, DocumentFile document) throws FileNotFoundException {
        Uri uri = document.getUri();
        ContentResolver cr = context.getContentResolver();
        return cr.openOutputStream(uri);
    }

    /**
     * destDirUri must be a tree Uri, as fromTreeUri expects; the copy itself is done by
     * createDocumentFile.
     */
    public boolean copyDocumentFile(Context context, File srcFile, Uri destDirUri, String fileName, String mineType){
        DocumentFile destDir = DocumentFile.fromTreeUri(context, destDirUri);
        if(destDir == null){
            return false;
        }
        return createDocumentFile(context, srcFile, fileName, mineType, destDir);
    }


    public static boolean rename(Context context, Uri directoryUri, String fileName, String newName){
        DocumentFile directory = DocumentFile.fromTreeUri(context, directoryUri);
        if(directory == null){
            return false;
        }
        // findFile matches on display name among the directory's direct children.
        DocumentFile document = directory.findFile(fileName);
        if(document == null){
            return false;
        }
        return document.renameTo(newName);
    }

    public static boolean delete(Context context, Uri uri){
        // Works on a single-document Uri, not a tree Uri.
        DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        if(df == null){
            return false;
        }
        return df.delete();
    }

    public static boolean deleteInSaveLocation(Context context, String fileName){
        SaveUriRepository saveUriRepository = new SaveUriRepository();
        // The target directory comes from SaveUriRepository; false when it returns null or the
        // name is not found there.
        DocumentFile destination = saveUriRepository.getDestinationDocument(context);
        if(destination == null){
            return false;
        }
        DocumentFile df = destination.findFile(fileName);
        if(df == null){
            return false;
        }
        return df.delete();
    }

    public boolean createDocumentFile(Context context, File srcFile, String fileName, String mimeType, DocumentFile srcDocument) {
        // srcDocument is the directory that receives the new file; false if creation fails.
        DocumentFile destFile = srcDocument.createFile(mimeType, fileName);
        if(destFile == null){
            return false;
        }
        // Both streams are closed by try-with-resources; on an IOException the half-written
        // document is deleted so no partial file is left behind.
        try (OutputStream fos = context.getContentResolver().openOutputStream(destFile.getUri());
             FileInputStream fis = new FileInputStream(srcFile)) {
            LocalIoUtils.copy(fis, fos);
        }catch(IOException e) {
            destFile.delete();
            return false;
        }
        return true;
    }
}
