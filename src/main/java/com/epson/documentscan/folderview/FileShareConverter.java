/*
 * Copies scanned files, given either as document URIs or as local scan data paths, into a
 * "page_unit" folder under the app cache, then wraps content URIs for those copies from
 * ScannedFileProvider into ACTION_SEND or ACTION_SEND_MULTIPLE intents. initDir must be called
 * before any share method, and each share method throws IllegalStateException without it. When a
 * copy fails or a MIME type is missing, the whole folder is deleted and shareDir is reset to null,
 * so initDir has to be called again before the next share. Copies keep their source file names, so
 * a later copy with the same name overwrites an earlier one.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.dataaccess.DocFileUtil;
import com.epson.documentscan.dataaccess.DocScanJpegDir;
import com.epson.documentscan.dataaccess.LocalIoUtils;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.provider.ScannedFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * ファイル共有用のファイル生成クラス
 */

public class FileShareConverter {
    private static final String SHARE_DIR = "page_unit";
    /**
     * Null until initDir runs, and null again after clearWorkingDirectory; every share method
     * checks it first.
     */
    private File shareDir = null;

    /**
     * With dirClear false an existing folder keeps its earlier copies; with true its files are
     * deleted but the folder itself stays; a missing folder is created either way.
     */
    public void initDir(Context context, boolean dirClear) {
        File cacheDir = context.getCacheDir();
        shareDir = new File(cacheDir, SHARE_DIR);

        if (shareDir.exists()) {
            if (dirClear) {
                LocalIoUtils.deleteFilesInDir(shareDir);
            }
        } else {
            shareDir.mkdirs();
        }
    }

    /**
     * Removes the folder with its contents and forgets it, so later share calls throw until
     * initDir is called again; a second call does nothing.
     */
    public void clearWorkingDirectory() {
        if(shareDir != null) {
            LocalIoUtils.deleteRecursively(shareDir);
            shareDir = null;
        }
    }

    /**
     * 単一ファイルを共有する Intent を取得する
     */
    public Intent getShareFileIntent(Context context, Uri uri) {
        if (shareDir == null) {
            throw new IllegalStateException("initDir() is not called");
        }

        // fromSingleUri can return null, and the method then returns null without touching the
        // folder.
        DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
        if (docFile == null) {
            return null;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The file is copied first and the MIME type is read only afterwards, so a null type
            // still goes through the catch below, which deletes the copy just made.
            intent.putExtra(Intent.EXTRA_STREAM,
                    ScannedFileProvider.getUriForFile(context, createShareFile(context, docFile)));
            String type = docFile.getType();
            if (type == null) {
                throw new IOException("can not get mime type");
            }
            intent.setType(type);
            return intent;
        } catch (IOException e) {
            // ファイルコピーの失敗
            clearWorkingDirectory();
            // Null tells the caller that the share could not be prepared; the working folder has
            // already been removed by this point.
            return null;
        }
    }

    /**
     * 単一ファイルを共有する Intent を取得する
     */
    public Intent getShareFileIntent(Context context, ScanDataInfo scanDataInfo) {
        if (shareDir == null) {
            throw new IllegalStateException("initDir() is not called");
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Here the MIME type comes from the scan data rather than from the copied file.
            intent.putExtra(Intent.EXTRA_STREAM,
                    ScannedFileProvider.getUriForFile(context, copyToShareDir(scanDataInfo.getDataFilePath())));
            String type = scanDataInfo.getMimeType();
            if (type == null) {
                throw new IOException("can not get mime type");
            }
            intent.setType(type);
            return intent;
        } catch (IOException e) {
            // ファイルコピーの失敗
            clearWorkingDirectory();
            return null;
        }
    }

    /**
     * スキャンデータファイルを共有ディレクトリにコピーします
     * @param filePath スキャンデータファイルのパス
     * @return コピー後のファイル
     * @throws IOException ファイルコピーの失敗
     */
    @NonNull
    private File copyToShareDir(final String filePath) throws IOException {
        String fileName = LocalIoUtils.getFileName(filePath);
        // Only the last path segment is kept as the target name, and an existing file with that
        // name in shareDir is overwritten.
        File outFile = new File(shareDir, fileName);
        try (FileInputStream in = new FileInputStream(filePath);
             FileOutputStream out = new FileOutputStream(outFile)) {
            LocalIoUtils.copy(in, out);
        }
        return outFile;
    }

    /**
     * ファイル共有用にファイルをコピーします
     * @return コピー後のファイル
     * @throws IOException ファイル共有用フォルダへのファイルコピーに失敗
     */
    @NonNull
    private File createShareFile(@NonNull final Context context, @NonNull final DocumentFile file) throws IOException {
        String name = file.getName();
        if (name == null) {
            throw new IOException("DocumentFile#getName() returns null");
        }
        // Strips any directory part from the display name, e.g. "a/b.jpg" becomes "b.jpg" and is
        // written as shareDir/b.jpg.
        name = new File(name).getName();
        // コピー先のファイルを作成
        File outFile = new File(shareDir, name);
        // ファイルコピー
        try (InputStream in = DocFileUtil.getInputStream(context, file);
             FileOutputStream out = new FileOutputStream(outFile)) {
            LocalIoUtils.copy(in, out);
        }
        return outFile;
    }

    /**
     * 複数の ScanFile を共有する Intent を取得する
     * @param selectedFolderUri 共有を行う ScanData のフォルダ
     */
    public Intent getJpegFilesShareIntent(Context context, Uri selectedFolderUri) {
        if (shareDir == null) {
            throw new IllegalStateException("dir not init");
        }

        // Opens the URI as a tree (folder) URI; null means it could not be wrapped, and no intent
        // is built.
        final DocumentFile folder = DocumentFile.fromTreeUri(context, selectedFolderUri);
        if (folder == null) {
            return null;
        }
        // An empty list also returns null, before any copy is made.
        ArrayList<DocumentFile> files = new DocScanJpegDir().getDocumentScanJpegInDirectory(folder);
        if (files.isEmpty()) {
            return null;
        }

        try {
            // One failed copy aborts the whole batch, and the copies already made are deleted with
            // the folder in the catch.
            final ArrayList<Uri> shareUris = createShareFiles(context, files);
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);

            // The type is fixed to image/jpeg for every file in the list.
            intent.setType("image/jpeg");
            return intent;
        } catch (IOException e) {
            // ファイルコピーの失敗
            clearWorkingDirectory();
            return null;
        }
    }

    /**
     * 複数の ScanFile を共有する Intent を取得する
     */
    public Intent getJpegFilesShareIntent(Context context, ScanDataInfo scanDataInfo) {
        if (shareDir == null) {
            throw new IllegalStateException("dir not init");
        }

        try {
            final ArrayList<Uri> shareUris = copyJpegFilesToShareDirectory (context, scanDataInfo);
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
            intent.setType("image/jpeg");
            return intent;
        } catch (IOException e) {
            // ファイルコピーの失敗
            clearWorkingDirectory();
            return null;
        }
    }

    /**
     * JPEG イメージファイルを共有ディレクトリにコピーします
     * @return シェアに設定する URI のリスト
     * @throws IOException ファイルコピーの失敗
     */
    @NonNull
    private ArrayList<Uri> copyJpegFilesToShareDirectory(@NonNull final Context context,
                                                            @NonNull final ScanDataInfo scanDataInfo) throws IOException{
        // Copies one file per data index from 0 to getCount()-1 in that order; a count of zero
        // gives an empty list, and the caller still builds an intent with no streams.
        int dataCount = scanDataInfo.getCount();

        ArrayList<Uri> shareUris = new ArrayList<>(dataCount);
        for (int i = 0; i < dataCount; i++) {
            String path = scanDataInfo.getFilePath(i);
            File outFile = copyToShareDir(path);
            Uri uri = ScannedFileProvider.getUriForFile(context, outFile);
            shareUris.add(uri);
        }
        return shareUris;
    }

    @NonNull
    private ArrayList<Uri> createShareFiles(@NonNull final Context context, @NonNull final ArrayList<DocumentFile> files) throws IOException{
        final ArrayList<Uri> shareUris = new ArrayList<>(files.size());
        // Keeps the order of files, so the URI list matches the order DocScanJpegDir returned.
        for (DocumentFile file : files) {
            // コピー・一時ファイル作成
            File outFile = createShareFile(context, file);
            Uri uri = ScannedFileProvider.getUriForFile(context, outFile);
            shareUris.add(uri);
        }
        return shareUris;
    }
}
