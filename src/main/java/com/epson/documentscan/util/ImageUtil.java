/*
 * Rotates, resizes and copies JPEG files and packs them into PDF documents, using conversion
 * routines inherited from EPImageUtil and the libHaru wrapper. Each JPEG transform decodes the
 * source into a bitmap temp file, transforms it into a second temp file, and re-encodes that as
 * JPEG at the destination. The public entry points then call DeleteTempFiles on mTempFolder. A
 * multi-page PDF is built across calls in the shared mHaru field: AddSaveFile with a null
 * destination appends one page and creates the document on first use, and FinishPDF writes it and
 * drops it. Temp names "1" and "2" hold the bitmap stages and "0" holds a rotated page, so
 * rotating into "0" does not overwrite its own intermediates.
 */
package com.epson.documentscan.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.epson.sd.common.epimage.EPImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil extends EPImageUtil {
    public static final int ROTATE_ANGLE_0 = 0;
    public static final int ROTATE_ANGLE_90 = 90;
    public static final int ROTATE_ANGLE_180 = 180;
    public static final int ROTATE_ANGLE_270 = 270;

    public static final int SCALE_TYPE_INSIDE = 0;
    public static final int SCALE_TYPE_OUTSIDE = 1;

    public static int JPEG_QUALITY_HIGH = 100;
    public static int JPEG_QUALITY_MIDDLE = 95;
    public static int JPEG_QUALITY_LOW = 90;

    public static final int RETURN_CODE_CANCLE = -257;

    public static final String CANCEL_FILE_BASE_NAME = "cancel.dat";

    public static final int FINISHMODE_SAVE = 1;
    public static final int FINISHMODE_CANCEL = 2;

    public static final int SAVETYPE_BMP = 0;
    public static final int SAVETYPE_JPEG = 1;
    public static final int SAVETYPE_PDF = 2;
    public static final int SAVETYPE_PNG = 3;

    /**
     * Hands out the named temp files ("0", "1", "2") under mCacheDir; the public operations that
     * use them call DeleteTempFiles afterwards.
     */
    private TempFolder mTempFolder = null;

    private File mCacheDir = null;
    /**
     * Passed to every DeleteTempFiles call; only the Context constructor sets it to true.
     */
    private boolean mCleanDir = false;
    /**
     * Appended to the chosen storage root in the Context constructor, giving a directory such as
     * <externalFilesDir>/imagecache.
     */
    private String TEMP_FOLDER = "/imagecache";

    /**
     * The open multi-page PDF document, or null when none is being built; AddPDF creates it lazily
     * and FinishPDF clears it.
     */
    private libHaru mHaru = null;

    /**
     * CheckFolder creates the parent of cacheDir, not cacheDir itself, and only one directory
     * level, so cacheDir must have a parent path.
     */
    public ImageUtil(File cacheDir) {
        mCacheDir = cacheDir;
        CheckFolder(mCacheDir);
        mTempFolder = new TempFolder(mCacheDir, false);
        mCleanDir = false;
    }

    public ImageUtil(String cacheDir) {
        mCacheDir = new File(cacheDir);
        CheckFolder(mCacheDir);
        mTempFolder = new TempFolder(mCacheDir, false);
        mCleanDir = false;
    }

    /**
     * Prefers the app's external files directory when external storage is mounted. It falls back
     * to the internal cache directory when storage is unmounted or getExternalFilesDir returns
     * null.
     */
    public ImageUtil(Context context) {
        File cacheRoot = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheRoot = context.getExternalFilesDir(null);
            if (cacheRoot == null) {
                cacheRoot = context.getCacheDir();
            }
        } else {
            cacheRoot = context.getCacheDir();
        }
        // Unlike the other two constructors, this one creates the cache directory itself, with
        // MakeFolder.
        mCacheDir = new File(cacheRoot.getAbsolutePath() + TEMP_FOLDER);
        MakeFolder(mCacheDir);
        mTempFolder = new TempFolder(mCacheDir, false);
        mCleanDir = true;
    }

    /**
     * Returns false if the decode, resize or encode step reports a nonzero code; temp files are
     * cleared whether or not it succeeded.
     */
    public boolean ResizeImage(File fSrcFile, File fDstFile, int width, int height) {
        boolean bRet = false;
        bRet = resizeImage(fSrcFile, fDstFile, width, height);
        mTempFolder.DeleteTempFiles(mCleanDir);
        return bRet;
    }

    /**
     * The re-encoded output uses JPEG_QUALITY_MIDDLE (95); angles other than 90, 180 or 270
     * produce a plain byte copy instead.
     */
    public boolean RotateImage(File fSrcFile, File fDstFile, int nAngle) {
        boolean bRet = false;
        bRet = rotateImage(fSrcFile,fDstFile,nAngle);
        mTempFolder.DeleteTempFiles(mCleanDir);
        return bRet;
    }

    /**
     * quality is passed straight to bmp2jpg with no range check.
     */
    public boolean RotateImage(File fSrcFile, File fDstFile, int nAngle, int quality) {
        boolean bRet = false;
        bRet = rotateImage(fSrcFile,fDstFile,nAngle,quality);
        mTempFolder.DeleteTempFiles(mCleanDir);
        return bRet;
    }

    /**
     * A non-null fDstFile saves one rotated JPEG there. A null fDstFile appends the rotated image
     * as a page to the open PDF, which FinishPDF must later write.
     */
    public boolean AddSaveFile(File fSrcFile, int nAngle, File fDstFile) {
        boolean bRet = false;
        if ((fDstFile != null)) {
            bRet = SaveScanFile(fSrcFile,fDstFile,nAngle,SAVETYPE_JPEG);
        } else {
            bRet = AddPDF(fSrcFile,nAngle);
        }
        return bRet;
    }

    /**
     * Returns true when no document is open. A null saveFile drops the open document without
     * writing it, and mHaru is reset either way, so the next AddSaveFile starts a new document.
     */
    public boolean FinishPDF(File saveFile) {
        boolean bRet = true;
        if (mHaru != null) {
            if (saveFile != null) {
                CheckFolder(saveFile);
                bRet = finishPDF(saveFile);
            }
            mHaru = null;
        }
        return bRet;
    }

    private boolean SaveScanFile(File fSrcFile, File fDstFile, int nAngle,int nSaveType) {
        boolean bRet = false;
        CheckFolder(fDstFile);
        bRet = saveScanFile(fSrcFile,fDstFile,nAngle,nSaveType);
        mTempFolder.DeleteTempFiles(mCleanDir);
        return bRet;
    }

    /**
     * If initPDF returns nonzero, the half-made instance is discarded and false is returned, so
     * the next call tries to create the document again.
     */
    private boolean AddPDF(File fSrcFile, int nAngle){
        boolean bRet = false;
        if (mHaru == null) {
            mHaru = new libHaru();
            if (mHaru.initPDF() != 0) {
                mHaru = null;
            }
        }
        if (mHaru != null) {
            bRet = addPDF(fSrcFile,nAngle);
            mTempFolder.DeleteTempFiles(mCleanDir);
        }
        return bRet;
    }

    /**
     * Creates only the immediate parent directory of saveFile and ignores the mkdir result; a
     * missing grandparent is not created.
     */
    private void CheckFolder(File saveFile) {
        File dir = saveFile.getParentFile();
        if(!dir.exists()) {
            dir.mkdir();
        }
    }

    private void MakeFolder(File MakeDir) {
        if(!MakeDir.exists()) {
            MakeDir.mkdir();
        }
    }


    /**
     * For SAVETYPE_JPEG the result comes from the public RotateImage, which already clears temp
     * files before SaveScanFile clears them again.
     */
    private boolean saveScanFile(File fSrcFile, File fDstFile, int nAngle,int nSaveType){
        boolean bRet = false;
        if (nSaveType == SAVETYPE_JPEG) {
            bRet = RotateImage(fSrcFile,fDstFile,nAngle);
        } else if (nSaveType == SAVETYPE_PDF) {
            File fInputPdfFile = fSrcFile;
            // A rotated page is written to temp file "0" first, so the PDF routine reads an
            // upright JPEG.
            if (nAngle != ROTATE_ANGLE_0) {
                fInputPdfFile = mTempFolder.GetTempFile("0");
                bRet = RotateImage(fSrcFile,fInputPdfFile,nAngle);
                if (!bRet) {
                    return false;
                }
            }
            bRet = MakePDF(fInputPdfFile,fDstFile);
            bRet = false;
        }
        return bRet;
    }

    private boolean resizeImage(File fSrcFile, File fDstFile, int width, int height) {
        boolean bRet = true;
        int nRet = 0;

        File fTemp1 = mTempFolder.GetTempFile("1");
        File fTemp2 = mTempFolder.GetTempFile("2");

        String srcPath = fSrcFile.getAbsolutePath();

        String tmpFile1 = fTemp1.getAbsolutePath();

        // jpg to bmp
        nRet = jpg2bmp(srcPath, tmpFile1, 1);
        if (nRet != 0) {
            bRet = false;
        } else {
            String tmpFile2 = fTemp2.getAbsolutePath();

            // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
            // allocating pixels. The resize then maps the inclusive source rectangle onto the
            // inclusive destination rectangle: resizing 2480x3508 to 1240x1754 passes
            // 0,0,2479,3507 and 0,0,1239,1753.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, opt);
            // resize
            nRet = resizeImage(tmpFile1, tmpFile2, width, height, 0, 0, opt.outWidth - 1, opt.outHeight - 1, 0, 0, width - 1, height - 1);
            if (nRet != 0) {
                bRet = false;
            } else {
                String dstPath = fDstFile.getAbsolutePath();
                nRet = bmp2jpg(tmpFile2, dstPath, JPEG_QUALITY_MIDDLE);
                if (nRet != 0) {
                    bRet = false;
                }
            }
        }
        return bRet;
    }

    private boolean rotateImage(File fSrcFile, File fDstFile, int nAngle) {
        return rotateImage(fSrcFile, fDstFile,nAngle,JPEG_QUALITY_MIDDLE);
    }

    private boolean rotateImage(File fSrcFile, File fDstFile, int nAngle, int quality) {
        boolean bRet = true;

        // Any other angle, such as 0, -90 or 45, skips decoding and copies the file unchanged, so
        // the output keeps the source's own JPEG encoding.
        if ((nAngle != ROTATE_ANGLE_90) && (nAngle != ROTATE_ANGLE_180) && (nAngle != ROTATE_ANGLE_270)) {
            bRet = CopyFile(fSrcFile,fDstFile);
            return bRet;
        }


        File fTemp1 = mTempFolder.GetTempFile("1");
        File fTemp2 = mTempFolder.GetTempFile("2");

        String srcPath = fSrcFile.getAbsolutePath();

        String tmpFile1 = fTemp1.getAbsolutePath();
        int nRet;
        // jpg to bmp
        nRet = jpg2bmp(srcPath, tmpFile1, 1);
        if (nRet != 0) {
            bRet = false;
        } else {
            String tmpFile2 = fTemp2.getAbsolutePath();

            // rotate
            if (nAngle == ROTATE_ANGLE_90) {
                nRet = rotateR90Image(tmpFile1, tmpFile2);
            } else if (nAngle == ROTATE_ANGLE_180) {
                nRet = rotate180Image(tmpFile1, tmpFile2);
            } else if (nAngle == ROTATE_ANGLE_270) {
                nRet = rotateR270Image(tmpFile1, tmpFile2);
            }
            if (nRet != 0) {
                bRet = false;
            } else {
                String dstPath = fDstFile.getAbsolutePath();
                // The caller's quality applies only on this path; the copy path above ignores it.
                nRet = bmp2jpg(tmpFile2, dstPath, quality);
                if (nRet != 0) {
                    bRet = false;
                }
            }
        }
        return bRet;
    }

    private boolean addPDF(File fSrcFile, int nAngle) {
        boolean bRet = true;
        int nRet = 0;
        if (mHaru != null) {
            File fTmp = fSrcFile;
            if (nAngle != ROTATE_ANGLE_0) {
                fTmp = mTempFolder.GetTempFile("0");
                bRet = RotateImage(fSrcFile,fTmp,nAngle);
                if (!bRet) {
                    return bRet;
                }
            }
            // The page image is read from fTmp, which is either the caller's file or the rotated
            // copy in temp "0"; a nonzero code becomes false.
            nRet = mHaru.addPDF(fTmp.getAbsolutePath());
            if (nRet != 0) {
                bRet = false;
            }
        }
        return bRet;
    }

    private boolean finishPDF(File saveFile) {
        boolean bRet = true;
        int nRet = 0;
        if (mHaru != null) {
            // endPDF writes the whole accumulated document to saveFile; a nonzero code becomes
            // false.
            nRet = mHaru.endPDF(saveFile.getAbsolutePath());
            if (nRet != 0){
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Builds a one-page PDF with its own local libHaru instance and leaves the shared multi-page
     * document in mHaru untouched.
     */
    private boolean MakePDF(File fSrcFile, File fDstFile) {
        boolean bRet = false;
        int nRet = 0;
        libHaru mHaru = new libHaru();
        nRet = mHaru.createPDF(fSrcFile.getAbsolutePath(),fDstFile.getAbsolutePath());
        if (nRet == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Any IOException, including a missing source, is swallowed and reported as false; the input
     * stream is closed even when copying fails.
     */
    public boolean CopyFile(File fSrcFile, File fDstFile) {
        boolean bRet = false;
        try{
            InputStream in = new FileInputStream(fSrcFile);
            try{
                bRet = CopyToFile(in,fDstFile);
            } finally {
                in.close();
            }
        } catch (IOException e) {
        }
        return bRet;
    }

    private boolean CopyToFile(InputStream in, File dest) {
        boolean bRet = false;
        try {
            // FileOutputStream replaces any existing content of dest.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 only at end of stream, so every chunk of up to 4096 bytes is
                // written: a 10000-byte file is written as 4096, 4096 and 1808 bytes.
                while ((bytesRead = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
            // Reached only after out closes without error, so a failed close also yields false.
            bRet = true;
        } catch (IOException e) {

        }
        return bRet;
    }
}
