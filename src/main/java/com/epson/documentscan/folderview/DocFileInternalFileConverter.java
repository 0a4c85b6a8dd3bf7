/*
 * Moves documents between the user's chosen destination tree and a private working directory for
 * editing. createScanDataInfo finds a named entry in the destination tree and copies it into the
 * working directory: a folder's JPEGs go into a subfolder, and any other entry is copied as a
 * single file. It then wraps the copy in a ScanDataInfo. writeBack later copies the edited result
 * back into the tree. Before it writes, it moves the existing documents aside under a backup name,
 * and it deletes them only after the copy succeeds. Each new copy first wipes the working
 * directory, so it holds one document at a time.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.documentscan.dataaccess.DocDirJpegSelector;
import com.epson.documentscan.dataaccess.DocFileUtil;
import com.epson.documentscan.dataaccess.DocumentScanFile;
import com.epson.documentscan.dataaccess.LocalIoUtils;
import com.epson.documentscan.dataaccess.SaveUriRepository;
import com.epson.documentscan.dataaccess.ScanDataInfo;
import com.epson.documentscan.dataaccess.ScanEditInfo;
import com.epson.documentscan.dataaccess.ScanPageInfo;
import com.epson.documentscan.dataaccess.UriUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DocFileInternalFileConverter {

    private static final String ASF_CONVERT_DIR = "asf_convert_dir";

    /**
     * Returns null when no destination tree is saved, when no entry has this name, or when the
     * copy fails.
     */
    public ScanDataInfo createScanDataInfo(Context context, String DisplayTitleName) {
        File[] scanDataInfoFiles = initScanDataInfoFiles(context);
        File fileCacheDir = scanDataInfoFiles[0];
        File fileTempDir = scanDataInfoFiles[1];
        DocumentFile baseDirDocumentFile = getBaseDirDocumentFile(context);
        if (baseDirDocumentFile == null) {
            return null;
        }

        DocumentFile docFile = baseDirDocumentFile.findFile(DisplayTitleName);
        if (docFile == null) {
            return null;
        }

        if (docFile.isDirectory()) {
            return createJpegDirectoryScanDataInfo(context, docFile, fileCacheDir, fileTempDir);
        } else {
            return createSingleFileScanDataInfo(context, docFile, fileCacheDir, fileTempDir);
        }
    }

    /**
     * The order of the returned array matters: index 0 is the file cache directory and index 1 the
     * temp directory, as createScanDataInfo reads them. The mkdirs results are ignored.
     */
    private File[] initScanDataInfoFiles(Context context) {
        File cacheDir = context.getCacheDir();
        File cacheFileDir = new File(cacheDir, "filecache");
        if (!cacheFileDir.exists()) {
            cacheFileDir.mkdirs();
        }

        File tempFileDir = new File(cacheDir, "filetemp");
        if (!tempFileDir.exists()) {
            tempFileDir.mkdirs();
        }

        return new File[]{cacheFileDir,tempFileDir};
    }

    /**
     * Rebuilds the DocumentFile from its tree Uri before listing the folder's children. The
     * ScanDataInfo is built on the local copy's path, not on the source.
     */
    private ScanDataInfo createJpegDirectoryScanDataInfo(Context context, @NotNull DocumentFile folder, File fileCacheDir, File fileTempDir) {
        DocumentFile docfileFolder = DocumentFile.fromTreeUri(context, folder.getUri());
        if (docfileFolder == null) {
            return null;
        }

        if(!docfileFolder.isDirectory()) {
            return null;
        }

        File internalDir = makeConvertDirectory(context, folder.getName());
        if (internalDir == null) {
            return null;
        }

        ArrayList<Uri> filePaths = createImageFilesInDirectory(context, docfileFolder, internalDir);
        // Empty means either that the folder held no JPEGs or that a copy failed.
        if (filePaths.isEmpty()) {
            return null;
        }

        ScanDataInfo scanDataInfo = new ScanDataInfo(internalDir.getPath(), fileCacheDir, fileTempDir, 0);
        return scanDataInfo;
    }

    /**
     * Copies each JPEG picked by DocDirJpegSelector into dstDir under a name from
     * DocumentScanFile.getJpegFileName. It returns the source Uris, not the local files. On the
     * first failed copy it deletes dstDir and returns an empty list, so the caller never sees a
     * partial folder.
     */
    private ArrayList<Uri> createImageFilesInDirectory(Context context, DocumentFile targetDir, @NotNull File dstDir) {
        DocDirJpegSelector docDirJpegSelector = new DocDirJpegSelector();
        List<DocDirJpegSelector.DocumentAndName> docSelectedList = docDirJpegSelector.listJpegFiles(targetDir);
        ArrayList<Uri> list = new ArrayList<>(docSelectedList.size());
        for (DocDirJpegSelector.DocumentAndName docSel: docSelectedList) {
            String dstName = DocumentScanFile.getJpegFileName(docSel.name);
            File dstFile = new File(dstDir, dstName);

            Uri uri = docSel.documentFile.getUri();
            try {
                UriUtils.copyFromUriToFile(context, dstFile, uri);
            } catch (IOException e) {
                LocalIoUtils.deleteRecursively(dstDir);
                list = new ArrayList<>(0);
                break;
            }
            list.add(uri);
        }
        return list;
    }

    @Nullable
    private File makeConvertDirectory(Context context, String displayName) {
        if (displayName == null) {
            return null;
        }

        // Wiping the working directory first removes any previously converted document before this
        // one is placed there.
        clearWorkingDirectory(context);
        File convertDir = getConvertDirectory(context);
        if (convertDir == null) {
            return null;
        }

        File internalDir = new File(convertDir, displayName);
        // mkdirs returns false both when the directory cannot be created and when it already
        // exists; either case yields null.
        boolean b = internalDir.mkdirs();
        if (!b) {
            return null;
        }
        return internalDir;
    }

    private ScanDataInfo createSingleFileScanDataInfo(Context context, DocumentFile docFile, File fileCacheDir, File fileTempDir) {
        File convertFile = getConvertFile(context, docFile);
        if (convertFile == null) {
            return null;
        }

        // On an IOException the method returns null; the ScanDataInfo is created only after the
        // whole stream has been copied.
        try (InputStream is = DocFileUtil.getInputStream(context, docFile);
             FileOutputStream os = new FileOutputStream(convertFile)) {
            LocalIoUtils.copy(is, os);
        } catch (IOException e) {
            return null;
        }


        ScanDataInfo scanDataInfo = new ScanDataInfo(convertFile.getPath(), fileCacheDir, fileTempDir, 0);
        return scanDataInfo;
    }

    /**
     * Also clears the working directory, then names the local copy after the document. The
     * extension comes from its MIME type, and a missing name or type, or an
     * IllegalArgumentException from getFileNameWithExtension, gives null.
     */
    private File getConvertFile(Context context, DocumentFile getConvertFile) {
        clearWorkingDirectory(context);
        File convertDir= getConvertDirectory(context);
        if (convertDir == null) {
            return null;
        }

        String fileName = getConvertFile.getName();
        if (fileName == null) {
            return null;
        }

        String mimeType = getConvertFile.getType();
        if (mimeType == null) {
            return null;
        }
        try {
            fileName = DocumentScanFile.getFileNameWithExtension(fileName, mimeType);
        } catch (IllegalArgumentException e) {
            return null;
        }
        File convertFile = new File(convertDir, fileName);
        return convertFile;
    }

    /**
     * Prefers the external cache and falls back to internal cache when the external cache is
     * unavailable. It creates the asf_convert_dir subfolder if missing and returns null when that
     * fails or the folder is not writable.
     */
    @Nullable
    private File getConvertDirectory(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        File convertDirectory;
        if ( externalCacheDir != null ) {
            convertDirectory = externalCacheDir;
        } else {
            convertDirectory = context.getCacheDir();
        }
        convertDirectory = new File(convertDirectory, ASF_CONVERT_DIR);
        if (!convertDirectory.exists()) {
            if (!convertDirectory.mkdirs()) {
                return null;
            }
        }
        if (!convertDirectory.canWrite()) {
            return null;
        }
        return convertDirectory;
    }

    private DocumentFile getBaseDirDocumentFile(Context context) {
        SaveUriRepository saveUriRepository = new SaveUriRepository();
        return saveUriRepository.getDestinationDocument(context);
    }

    /**
     * Does nothing for a null info or a page count of zero or less. Multi-page JPEG data is
     * written back as a folder; everything else is written as the single local file at fullPath.
     */
    public void writeBack(Context context, ScanDataInfo downloadedScanDataInfo, String originalDisplayName, String fullPath, ArrayList<ScanEditInfo> srcThumbChangeList) {
        if (downloadedScanDataInfo == null || downloadedScanDataInfo.getCount() <= 0) {
            return;
        }

        boolean isMultieJpeg = downloadedScanDataInfo.isMultie()
                && downloadedScanDataInfo.isJpeg();
        if (isMultieJpeg) {
            writeBackJpegDir(context, downloadedScanDataInfo, originalDisplayName, srcThumbChangeList);
        } else {
            writeBackSingleFile(context, downloadedScanDataInfo, fullPath);
        }
    }

    /**
     * Uses a backup-then-replace order. An existing document of the same name is renamed with
     * ".bak", and the method aborts if that rename fails. The new document is created with the
     * info's MIME type and filled from the local file. The backup is deleted only when the copy
     * completed, so after a failed copy the ".bak" document remains.
     */
    private void writeBackSingleFile(Context context, ScanDataInfo downloadedScanDataInfo, String fullPath) {
        if (fullPath == null) {
            return;
        }
        File targetFile = new File(fullPath);
        if (!targetFile.canRead()) {
            return;
        }

        DocumentFile baseDir = getBaseDirDocumentFile(context);
        if (baseDir == null) {
            return;
        }
        if (!baseDir.canWrite()) {
            return;
        }
        // Only the last path component is used as the document name in the tree.
        String fullName = LocalIoUtils.getFileName(fullPath);

        DocumentFile docFile = baseDir.findFile(fullName);
        if (docFile != null) {
            boolean result = docFile.renameTo(docFile.getName() + ".bak");
            if (!result) {
                return;
            }
        }

        DocumentFile newFile = baseDir.createFile(downloadedScanDataInfo.getMimeType(), fullName);
        if (newFile == null) {
            return;
        }

        try (FileInputStream is = new FileInputStream(targetFile);
             OutputStream os = DocFileUtil.getOutputStream(context, newFile)) {
            LocalIoUtils.copy(is, os);
        } catch (IOException e) {
            return;
        }
        if (docFile != null) {
            docFile.delete();
        }
    }

    /**
     * Runs in one of two modes. With originalDisplayName set, the old folder is renamed with
     * ".bak" and a fresh folder is created under the same name. That folder is filled from the
     * working subfolder named originalDisplayName, and the old folder is deleted only after
     * success. Without it, the folder named by the title is updated in place.
     */
    private void writeBackJpegDir(Context context, ScanDataInfo downloadedScanDataInfo, String originalDisplayName, ArrayList<ScanEditInfo> srcThumbChangeList) {
        DocumentFile targetDir;
        ArrayList<DocDirJpegSelector.DocumentAndName> oldFileList;

        DocumentFile baseDir = getBaseDirDocumentFile(context);
        if (baseDir == null) {
            return;
        }

        String dirName = downloadedScanDataInfo.getTitleName();
        // The title is required even when originalDisplayName is given, although only the in-place
        // branch uses it.
        if (dirName == null) {
            return;
        }

        if (originalDisplayName != null) {
            DocumentFile oldTargetDir = baseDir.findFile(originalDisplayName);
            if (oldTargetDir != null) {
                boolean result = oldTargetDir.renameTo(originalDisplayName + ".bak");
                if (!result) {
                    return;
                }
            }
            targetDir = baseDir.createDirectory(originalDisplayName);
            if (targetDir == null) {
                return;
            }
            try {
                createJpegFilesInNewDir(context, targetDir, originalDisplayName);
            } catch (IOException e) {
                return;
            }
            if (oldTargetDir != null) {
                oldTargetDir.delete();
            }
        } else {
            targetDir = baseDir.findFile(dirName);
            if (targetDir == null) {
                return;
            }
            DocDirJpegSelector docDirJpegSelector = new DocDirJpegSelector();
            oldFileList = docDirJpegSelector.listJpegFiles(targetDir);
            // Example: with 5 old JPEGs and 3 new pages, the first 3 old ones get ".back" names
            // and the other 2 keep theirs. After the new pages are written, all 5 listed documents
            // are deleted.
            backupDocFiles(oldFileList, downloadedScanDataInfo.getCount());
            try {
                createJpegFiles(context, downloadedScanDataInfo, targetDir);
            } catch (IOException e) {
                // On any page failure, the old documents are left undeleted.
                return;
            }
            for (DocDirJpegSelector.DocumentAndName docAndName: oldFileList) {
                docAndName.documentFile.delete();
            }
        }
    }

    /**
     * getConvertDirectory recreates the folder if it is missing before it is removed, and nothing
     * happens when it cannot be obtained.
     */
    public void clearWorkingDirectory(Context context) {
        File dirCache = getConvertDirectory(context);
        if (dirCache != null) {
            LocalIoUtils.deleteRecursively(dirCache);
        }
    }

    private void backupDocFiles(ArrayList<DocDirJpegSelector.DocumentAndName> oldFileList, int newFileCount) {
        // Covers only the first min(listed, new count) entries; rename failures are ignored.
        for (int i = 0; i < Math.min(oldFileList.size(), newFileCount); ++i) {
            DocDirJpegSelector.DocumentAndName ds = oldFileList.get(i);
            ds.documentFile.renameTo(ds.name + ".back");
        }
    }

    /**
     * Skips pages with no path or whose file is missing or unreadable. A failed page does not stop
     * the rest. The first IOException is kept and rethrown after every page has been tried, which
     * tells the caller not to delete the old files.
     */
    private void createJpegFiles(Context context, ScanDataInfo downloadedScanDataInfo, DocumentFile dir) throws IOException {
        IOException lastException = null;
        List<ScanPageInfo> scanPageInfoList = downloadedScanDataInfo.getScanPageInfoList();
        for (ScanPageInfo scanPageinfo: scanPageInfoList) {
            String fullPath = scanPageinfo.getFullPath();
            if (fullPath == null) {
                continue;
            }
            File jpegFile = new File(fullPath);

            if (!jpegFile.exists()) {
                continue;
            }

            if (!jpegFile.canRead()) {
                continue;
            }

            try {
                writeBackJpegInDirectory(context, dir, jpegFile);
            } catch (IOException e) {
                if (lastException == null) {
                    lastException = e;
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }
    }

    /**
     * The document takes the local file's name. If createFile returns null, nothing is written and
     * no error is raised.
     */
    private void writeBackJpegInDirectory(Context context, DocumentFile dir, File file) throws IOException {
        String name = file.getName();
        DocumentFile newFile = dir.createFile("image/jpeg", name);
        if (newFile != null) {
            try (FileInputStream is = new FileInputStream(file);
                 OutputStream os = DocFileUtil.getOutputStream(context, newFile)) {
                LocalIoUtils.copy(is, os);
            }
        }
    }
    /**
     * Copies every entry of the working subfolder. If listFiles returns null, the method returns
     * normally with nothing written. Unlike createJpegFiles, it stops at the first IOException.
     */
    private void createJpegFilesInNewDir(Context context, DocumentFile dir, String dirName) throws IOException {
        File newFileDir = getNewNameDirectory(context, dirName);
        File[] newFiles = newFileDir.listFiles();
        if (newFiles == null) {
            return;
        }
        for (File file: newFiles) {
            writeBackJpegInDirectory(context, dir, file);
        }
    }

    /**
     * Only builds the path; it does not check that the subfolder exists, which callers learn from
     * listFiles.
     */
    @NotNull
    private File getNewNameDirectory(Context context, String dirName) throws IOException {
        File convertDirectory = getConvertDirectory(context);
        if (convertDirectory == null) {
            throw new IOException("getConvertDirectory() error");
        }
        return new File(convertDirectory, dirName);
    }
}
