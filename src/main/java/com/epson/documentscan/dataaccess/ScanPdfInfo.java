/*
 * Locates the page images inside a scanned PDF by reading the file's text structure. The
 * path-taking constructor first runs pdfAnalyze, which works in five dependent stages: it reads
 * the trailer from the last 256 bytes, parses the xref table into a CrossReference, then follows
 * /Root to /Pages, reads its /Count and reads its /Kids. It then runs pdfAnalyzePage for each kid,
 * which follows the image object and its /Length object to find where the stream bytes start and
 * how many there are. Each stage opens a fresh stream, because getObject skips forward from the
 * stream's current position.
 */
package com.epson.documentscan.dataaccess;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.documentscan.util.LibSTiff;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ScanPdfInfo implements Parcelable{
    private final static String ID_STARTXREF	= "startxref";
    private final static String ID_XREF			= "xref";
    private final static String ID_TRAILER			= "trailer";
    private final static String ID_TRAILER_ROOT		= "/Root";
    private final static String ID_TRAILER_INFO		= "/Info";
    private final static String ID_TRAILER_SIZE		= "/Size";
    private final static String ID_DICTIONARY_END	= ">>";
    private final static String ID_PAGES	= "/Pages";
    private final static String ID_KIDS		= "/Kids";
    private final static String ID_COUNT	= "/Count";
    private final static String ID_X1		= "/X1";
    private final static String ID_IM		= "/Im";
    private final static String ID_LENGTH	= "/Length";
    private final static String ID_HEIGHT	= "/Height";
    private final static String ID_WIDTH	= "/Width";
    private final static String ID_BITSPERCOMPONENT	= "/BitsPerComponent";

    public final static int IMAGE_TYPE_JPEG = 1;
    public final static int IMAGE_TYPE_CCITT_G4 = 2;

    /**
     * Both stay -1 until the trailer stage finds startxref; the xref stage reads them to place and
     * bound its read.
     */
    private int mPdfSize	= -1;
    private int mStartXref	= -1;
    /**
     * Object numbers from the trailer's /Root and /Info references, plus the /Size entry count;
     * each stays 0 if never found.
     */
    private int mTrailerRoot;
    private int mTrailerInfo;
    private int mTrailerSize;
    /**
     * Set when any analysis stage fails; isValidity returns its inverse.
     */
    private boolean mIllegalFile;

    /**
     * Object-number lookup built from the xref table; null until the xref stage succeeds, and
     * every later stage takes file offsets from it.
     */
    private CrossReference mCrossReference;

    /**
     * Object number of the page tree, its page count, and the object numbers of its kids, filled
     * by stages 2, 3 and 4 in that order.
     */
    private int mValue_Pages;
    private int mValue_Count;
    private int[] mValue_Kids;

    /**
     * One entry per kid, in /Kids order; null when any page failed to analyze.
     */
    private ArrayList<PdfPageInfo> mPdfPageInfoList;

    public ScanPdfInfo() {
        // Nothing
    }

    /**
     * Even on an unreadable file this returns normally, with isValidity false and no page list.
     */
    ScanPdfInfo(String pdf_path) {
        mIllegalFile = false;
        pdfAnalyze(pdf_path);

        if (mValue_Kids != null) {
            ArrayList<PdfPageInfo> pdfPageInfoList = new ArrayList<>();
            for (int i = 0; i < mValue_Kids.length; i++) {
                PdfPageInfo pdfPageInfo = pdfAnalyzePage(pdf_path, mValue_Kids[i]);
                if (pdfPageInfo != null) {
                    pdfPageInfoList.add(pdfPageInfo);
                } else {
                    // A single failing page drops the whole list, so callers see either every page
                    // or none.
                    pdfPageInfoList = null;
                    break;
                }
            }

            if (pdfPageInfoList != null) {
                mPdfPageInfoList = pdfPageInfoList;
            }
        }
    }

    public PdfPageInfo getPageInfo(int page) {

        PdfPageInfo pdfPageInfo = null;

        // Returns null when analysis produced no list or page is past its end.
        if ((mPdfPageInfoList != null) && (page < mPdfPageInfoList.size())) {
            pdfPageInfo = mPdfPageInfoList.get(page);
        }

        return pdfPageInfo;
    }

    /**
     * Returns the absolute file offset where the page's image stream bytes begin, or -1 when the
     * page is unknown.
     */
    public int getPageSoi(int page) {
        int soi = -1;

        if ((mPdfPageInfoList != null) && (page < mPdfPageInfoList.size())) {
            PdfPageInfo pdfPageInfo = mPdfPageInfoList.get(page);
            if (pdfPageInfo != null) {
                soi = pdfPageInfo.mDatamStart;
            }
        }

        return soi;
    }

    /**
     * Copies pdfPageInfo.mSize bytes, starting at mDatamStart, from the PDF into file_path. The
     * size is checked against the bytes available before the skip. If that check fails or reading
     * throws, buffer stays null and no output file is written. Errors are only printed, never
     * reported to the caller.
     */
    public void splitPdfFile(String pdf_path, String file_path,PdfPageInfo pdfPageInfo) {
        byte[] buffer = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pdf_path);
            try {
                int size = pdfPageInfo.mSize;
                if (size >= 0 && size <= fis.available()) {
                    buffer = new byte[size];
                    fis.skip(pdfPageInfo.mDatamStart);
                    fis.read(buffer, 0, size);
                }
            } catch (IOException e) {
                e.printStackTrace();
                buffer = null;
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    buffer = null;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            buffer = null;
        }

        if (buffer != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file_path);
                try {
                    fos.write(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
               }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts raw pixel data to TIFF and then the TIFF to JPEG through LibSTiff, with width,
     * height and bits describing the raw layout. The JPEG path is returned as given, whatever the
     * conversions did.
     */
    public String rawToJpeg(String raw_path, String tiff_path, String jpeg_file_path, int width, int height, int bits) {
        LibSTiff s = new LibSTiff();
        s.raw2tiff(raw_path, width, height, bits, tiff_path);
        s.tiff2jpeg(tiff_path, jpeg_file_path, 100, 1);
        return jpeg_file_path;
    }

    /**
     * Fills the trailer, xref and page-tree fields in five stages, each relying on fields saved by
     * the stage before it. A failed stage, or a stream that cannot be closed, sets mIllegalFile
     * and stops the loop, so later fields keep their defaults.
     */
    private void pdfAnalyze(String pdf_path) {
        boolean bIllegalFile = true;
        final int RetryCount = 5;
        FileInputStream fis = null;
        for (int i = 0; i < RetryCount; i++) {	// RetryCount段階に分けて解析
            bIllegalFile = true;
            try {
                // Reopened on every stage so that getObject's skip counts from the start of the
                // file.
                fis = new FileInputStream(pdf_path);
                int pdfSize = -1;
                int startXref = -1;
                CrossReference crossReference = null;

                if (i == 0) {	// 1回目はtrailerの情報の取得
                    try {
                        pdfSize = fis.available();
                        if (pdfSize > 0) {	// 自身の末尾よりtrailerの情報を取得
                            int readSize = 256;
                            int readStartPos = pdfSize - readSize;
                            // Only the last 256 bytes are read, so the trailer dictionary and
                            // startxref must fit in that tail.
                            String[] trailerString = getObject(fis, readStartPos, readSize);
                            // ループ先頭で加算するため-1から開始
                            int trailerStartIndex = -1;
                            while (true) {
                                // Steps line by line to the 'trailer' keyword, then jumps two
                                // lines ahead to the dictionary entries. If neither 'trailer' nor
                                // 'startxref' turns up, the index runs past the array end and the
                                // thrown exception is caught below, leaving this stage failed.
                                if (trailerString[++trailerStartIndex].equalsIgnoreCase(ID_TRAILER)) {
                                    trailerStartIndex += 2;

                                    // trailerの終わりまで解析する.
                                    while (true) {
                                        if (trailerString[trailerStartIndex].indexOf(ID_DICTIONARY_END) == 0) {
                                            trailerStartIndex++;
                                            break;
                                        } else if (trailerString[trailerStartIndex].indexOf(ID_TRAILER_ROOT) == 0) {
                                            // Takes the text between the first and second spaces,
                                            // so '/Root 1 0 R' gives object number 1.
                                            int space = trailerString[trailerStartIndex].indexOf(" ");
                                            int space2 = trailerString[trailerStartIndex].indexOf(" ", space + 1);
                                            mTrailerRoot = Integer.parseInt(trailerString[trailerStartIndex].substring(space + 1, space2));
                                        } else if (trailerString[trailerStartIndex].indexOf(ID_TRAILER_INFO) == 0) {
                                            int space = trailerString[trailerStartIndex].indexOf(" ");
                                            int space2 = trailerString[trailerStartIndex].indexOf(" ", space + 1);
                                            mTrailerInfo = Integer.parseInt(trailerString[trailerStartIndex].substring(space + 1, space2));
                                        } else if (trailerString[trailerStartIndex].indexOf(ID_TRAILER_SIZE) == 0) {
                                            int space = trailerString[trailerStartIndex].indexOf(" ");
                                            // /Size holds a single number, so everything after the
                                            // first space is parsed; '/Size 12' gives 12.
                                            mTrailerSize = Integer.parseInt(trailerString[trailerStartIndex].substring(space + 1));
                                        }
                                        trailerStartIndex++;

                                        if (trailerStartIndex >= trailerString.length) {
                                            break;
                                        }
                                    }
                                }

                                if (trailerString[trailerStartIndex].equalsIgnoreCase(ID_STARTXREF)) {
                                    // The byte offset of the xref table is on the line after
                                    // 'startxref'.
                                    startXref = Integer.parseInt(trailerString[trailerStartIndex + 1]);
                                    // 保存
                                    mPdfSize = pdfSize;
                                    mStartXref = startXref;
                                    break;
                                }
                                if (trailerStartIndex >= trailerString.length) {
                                    break;
                                }
                            }
                            // エラー無し
                            bIllegalFile = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (i == 1) {	// 2回目はxrefの解析
                    int xrefSize;
                    String[] xrefString = null;
                    // Example: /Size 10 gives (10 + 2) * 20 = 240 bytes, which is two more 20-byte
                    // slots than there are entries. The check below clamps the read so it never
                    // runs past the end of the file.
                    xrefSize = (mTrailerSize + 2) * 20; // xrefエントリ1行(20バイト)の長さ
                    if (mStartXref + xrefSize > mPdfSize) {
                        xrefSize = mPdfSize - mStartXref;
                    }
                    xrefString = getObject(fis, mStartXref, xrefSize);
                    // The read must begin with 'xref', which confirms that startxref pointed at
                    // the table.
                    if (xrefString == null || xrefString[0].indexOf(ID_XREF) != 0) {
                        bIllegalFile = true;
                        crossReference = null;
                    } else {
                        crossReference = new CrossReference(mStartXref);
                        // bIllegalFile が返る.
                        bIllegalFile = crossReference.analyzesXref(xrefString, mTrailerSize);
                        if (bIllegalFile == true) {
                            crossReference = null;
                        }
                    }

                    // 保存
                    if (crossReference != null) {
                        mCrossReference = crossReference;
                        // エラー無し
                        bIllegalFile = false;
                    }
                } else if (i == 2) {	// 3回目はPages読み出し
                    int Value_Pages = -1;
                    // Looks up /Pages inside the /Root object taken from the trailer.
                    Value_Pages = getValue(fis, mTrailerRoot, ID_PAGES);
                    // 保存
                    if (Value_Pages != -1) {
                        mValue_Pages = Value_Pages;
                        // エラー無し
                        bIllegalFile = false;
                    }
                } else if (i == 3) {	// 4回目はCount読み出し
                    int Value_Count = -1;
                    // Depends on mValue_Pages from stage 2.
                    Value_Count = getValue(fis, mValue_Pages, ID_COUNT);
                    // 保存
                    if (Value_Count != -1) {
                        mValue_Count = Value_Count;
                        // エラー無し
                        bIllegalFile = false;
                    }
                } else if (i == 4) {	// 5回目はKids読み出し
                    int[] KidsArray = null;
                    // Depends on both the page tree object from stage 2 and the count from stage
                    // 3.
                    KidsArray = getKids(fis, mValue_Pages, mValue_Count);
                    if (KidsArray != null) {
                        mValue_Kids = KidsArray;
                        // エラー無し
                        bIllegalFile = false;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                mIllegalFile = true;
                break;
            }

            if (bIllegalFile == true) {	// エラーの場合
                mIllegalFile = true;
                break;	// 解析終了.
            };
        }
    }

    /**
     * Resolves one page object number to the location of its image data in four stages. The page
     * object gives the image object number (mOffset), the image object gives its /Length object
     * number (mLengthOffset), the length object gives the byte count (mSize), and the image header
     * gives the dimensions and the stream start. Returns null if any stage fails or the stream
     * cannot be closed.
     */
    private PdfPageInfo pdfAnalyzePage(String pdf_path, int Page_Number) {
        boolean bIllegalFile = true;
        final int RetryCount = 4;
        FileInputStream fis = null;
        PdfPageInfo pdfPageInfo = new PdfPageInfo();
        for (int i = 0; i < RetryCount; i++) {	// RetryCount段階に分けて解析
            bIllegalFile = true;
            try {
                fis = new FileInputStream(pdf_path);
                if (i == 0) {	// 1回目はPageのPDFオフセット読み出し
                    if (mCrossReference != null) {
                        Point offset = mCrossReference.getOffset(Page_Number);
                        if (offset != null) {
                            try {
                                String[] objectPageString = getObject(fis, offset.x, offset.y);
                                int ValueX1 = -1;
                                if (objectPageString != null) {
                                    // The image reference is looked for under /X1 first, then /Im;
                                    // '/X1 9 0 R' gives 9.
                                    ValueX1 = getElement(objectPageString, ID_X1);
                                    if (ValueX1 == -1) {
                                        ValueX1 = getElement(objectPageString, ID_IM);
                                    }
                                    if (ValueX1 != -1) {
                                        pdfPageInfo.mOffset = ValueX1;
                                        // エラー無し
                                        bIllegalFile = false;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (i == 1) {	// 2回目はPage_objectのPDFオフセット読み出し
                    Point offset = mCrossReference.getOffset(pdfPageInfo.mOffset);
                    if (offset != null) {
                        try {
                            String[] objectPageString = null;
                            // Only the first 64 bytes of the image object are read, so /Length
                            // must appear within them.
                            int readSize = 64;
                            if (offset.y > readSize) {
                                objectPageString = getObject(fis, offset.x, readSize);
                            } else {
                                objectPageString = getObject(fis, offset.x, offset.y);
                            }
                            int ValueSize = -1;
                            if (objectPageString != null) {
                                ValueSize = getElement(objectPageString, ID_LENGTH);
                                // The value is stored even when getElement returns -1; this stage
                                // fails only if the read itself returns null.
                                pdfPageInfo.mLengthOffset = ValueSize;
                                // エラー無し
                                bIllegalFile = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (i == 2) {	// 3回目は画像のサイズ読み出し
                    Point lengthOffsetPoint = mCrossReference.getOffset(pdfPageInfo.mLengthOffset);
                    if (lengthOffsetPoint != null) {
                        try {
                            String[] objectLengthString = null;
                            objectLengthString = getObject(fis, lengthOffsetPoint.x, lengthOffsetPoint.y);
                            int ValueSize = -1;
                            if (objectLengthString != null) {
                                // The length object reads 'N 0 obj' and then the number, so its
                                // second line holds the stream size in bytes.
                                ValueSize = Integer.parseInt(objectLengthString[1]);
                                pdfPageInfo.mSize = ValueSize;
                                // エラー無し
                                bIllegalFile = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (i == 3) {	// 4回目は画像情報の取得
                    Point offset = mCrossReference.getOffset(pdfPageInfo.mOffset);
                    if (offset != null) {
                        try {
                            // Reads the image object minus its stream size, so the image payload
                            // is not loaded.
                            int objectReadLength = offset.y - pdfPageInfo.mSize;
                            String[] objectPageString = getObject(fis, offset.x, objectReadLength);
                            if (objectPageString != null) {
                                pdfPageInfo.mHeight = getElement(objectPageString, ID_HEIGHT);
                                pdfPageInfo.mWidth = getElement(objectPageString, ID_WIDTH);
                                pdfPageInfo.mBitsPerComponent = getElement(objectPageString, ID_BITSPERCOMPONENT);
                                int dataLen = 0;

                                // streamキーワードの位置を検索
                                int total_charlen = 0;
                                for (int index = 0; index < objectPageString.length; index++) {
                                    // 文字数を加算.
                                    total_charlen += (objectPageString[index].length() + 1);

                                    if (objectPageString[index].indexOf("stream") != -1) {
                                        dataLen = total_charlen;
                                        pdfPageInfo.mDatamStart = offset.x + dataLen;
                                        // 絶対位置を指定.
                                        pdfPageInfo.mDatamEnd = pdfPageInfo.mDatamStart + pdfPageInfo.mSize;
                                        // エラー無し
                                        bIllegalFile = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                pdfPageInfo = null;
                break;
            }

            if (bIllegalFile == true) {	// エラーの場合
                pdfPageInfo = null;
                break;
            };
        }

        return pdfPageInfo;
    }

    /**
     * Reads the whole object Object_Number as located by the xref and returns the first number
     * after Value_Name. Returns -1 if there is no cross reference, no such object or no such key,
     * or if parsing throws.
     */
    private int getValue(FileInputStream fis , int Object_Number, String Value_Name) {
        int Value = -1;

        if (mCrossReference != null) {
            Point offset = mCrossReference.getOffset(Object_Number);
            if (offset != null) {
                try {
                    String[] objecString = null;
                    objecString = getObject(fis, offset.x, offset.y);
                    if (objecString != null) {
                        Value = getElement(objecString, Value_Name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return Value;
    }

    /**
     * Returns the object numbers listed in the /Kids array of object Object_Number, or null when
     * there is no cross reference, no such object, or no /Kids line.
     */
    private int[] getKids(FileInputStream fis, int Object_Number, int Count) {
        int[] KidsArray = null;

        if (mCrossReference != null ) {
            Point offset = mCrossReference.getOffset(Object_Number);
            if (offset != null) {
                try {
                    int offsetpos = 0;
                    String[] objecString = null;
                    objecString = getObject(fis, offset.x, offset.y);
                    if (objecString != null) {
                        for (int index = 0; index < objecString.length; index++) {
                            if (objecString[index].indexOf(ID_KIDS) != -1) {
                                String str = "";
                                // 配列の終端を検索
                                int markerstart = index;
                                offsetpos = markerstart;
                                for (offsetpos = markerstart; offsetpos < objecString.length; offsetpos++) {
                                    // The lines from the /Kids line up to the first one containing
                                    // ' ]' are joined, so the array may span several lines.
                                    if (objecString[offsetpos].lastIndexOf(" ]") != -1) {
                                        break;
                                    }
                                }

                                for (int tmpindex = 0; tmpindex < offsetpos - markerstart + 1; tmpindex++) {
                                    str += objecString[markerstart + tmpindex];
                                }
                                String[] kids_string = str.split(" ");
                                // Count is checked only against the total number of tokens, not
                                // against the number of kid entries.
                                if (kids_string != null && Count >= 0 && Count <= kids_string.length) {
                                    KidsArray = new int[Count];
                                    // After splitting on spaces, the tokens run '/Kids', '[', then
                                    // number, generation and 'R' for each kid, so the object
                                    // numbers sit at indexes 2, 5, 8 and so on. Example: '/Kids [
                                    // 3 0 R 4 0 R ]' with Count 2 gives {3, 4}.
                                    for (int kids_index = 0, j = 2; kids_index < Count; kids_index++, j += 3) {
                                        KidsArray[kids_index] = Integer.parseInt(kids_string[j]);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return KidsArray;
    }

    /**
     * Skips skipPos bytes from the stream's current position, reads readSize bytes with one read
     * call, and splits the UTF-8 text into lines on '\n'. Callers pass a freshly opened stream, so
     * skipPos acts as an absolute offset. readSize is clamped to the bytes available before the
     * skip. A negative readSize or an IOException returns null.
     */
    private String[] getObject(FileInputStream fis, int skipPos, int readSize) {
        String[] objectString = null;
        try {
            int fileSize = fis.available();
            if (readSize < 0) {
                return null;
            }
            if (readSize > fileSize) {
                readSize = fileSize;
            }
            byte[] buffer = new byte[readSize];
            fis.skip(skipPos);
            fis.read(buffer, 0, readSize);
            // 取得した文字列の'\n'でsplitし, objectString配列に格納する.
            objectString = new String(buffer, "UTF-8").split("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return objectString;
    }

    /**
     * Finds the first line containing key and parses the token between that line's first and
     * second spaces, or everything after the first space if there is no second one. Examples:
     * '/Width 850' gives 850, and '/Length 7 0 R' gives 7. Returns -1 if no line contains key; a
     * non-numeric token throws NumberFormatException to the caller.
     */
    private int getElement(String[] objecString, String key) {
        int num = -1;

        // Key名がobjecString内に存在する文字列か検索
        for (int index = 0; index < objecString.length; index++) {
            // マーカーの開始位置を検索される.
            if (objecString[index].indexOf(key) != -1) {
                int space = objecString[index].indexOf(" ");
                int space2 = objecString[index].indexOf(" ", space + 1);
                if (space2 != -1) {
                    num = Integer.parseInt(objecString[index].substring(space + 1, space2));
                } else {
                    num = Integer.parseInt(objecString[index].substring(space + 1));
                }
                break;
            }
        }

        return num;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match ScanPdfInfo(Parcel). A null mValue_Kids or mPdfPageInfoList is
     * written as a count of 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPdfSize);
        dest.writeInt(mStartXref);
        dest.writeInt(mTrailerRoot);
        dest.writeInt(mTrailerInfo);
        dest.writeInt(mTrailerSize);
        // mStartXref is written a second time here, and ScanPdfInfo(Parcel) reads that slot back
        // into mStartXref, so both sides must keep it.
        dest.writeInt(mStartXref);

        if (mIllegalFile == true) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }

        dest.writeParcelable(mCrossReference, flags);

        dest.writeInt(mValue_Pages);

        dest.writeInt(mValue_Count);

        dest.writeInt(mValue_Kids == null ? 0 : mValue_Kids.length);
        for (int i = 0; mValue_Kids != null && i < mValue_Kids.length; i++) {
            dest.writeInt(mValue_Kids[i]);
        }
        dest.writeInt(mPdfPageInfoList == null ? 0 : mPdfPageInfoList.size());
        for (int i = 0; mPdfPageInfoList != null && i < mPdfPageInfoList.size(); i++) {
            dest.writeParcelable(mPdfPageInfoList.get(i), flags);
        }
    }

    /**
     * Rebuilds the object in writeToParcel's order. A kid count of 0 leaves mValue_Kids null, but
     * mPdfPageInfoList is always created, so an object parcelled without pages comes back with an
     * empty list rather than null.
     */
    private ScanPdfInfo(Parcel in) {
        this.mPdfSize	= in.readInt();
        this.mStartXref	= in.readInt();
        this.mTrailerRoot	= in.readInt();
        this.mTrailerInfo	= in.readInt();
        this.mTrailerSize	= in.readInt();
        this.mStartXref	= in.readInt();

        int x = in.readInt();

        this.mIllegalFile = (x != 0);
        this.mCrossReference = in.readParcelable(CrossReference.class.getClassLoader());
        this.mValue_Pages = in.readInt();
        this.mValue_Count = in.readInt();
        int mKidSize = in.readInt();
        if (mKidSize > 0) {
            this.mValue_Kids = new int[mKidSize];
            for (int i = 0; i < mKidSize; i++) {
                this.mValue_Kids[i] = in.readInt();
            }
        }

        mPdfPageInfoList = new ArrayList<PdfPageInfo>();
        int mPdfPageInfoListSize = in.readInt();
        if (mPdfPageInfoListSize > 0) {
            for (int i = 0; i < mPdfPageInfoListSize; i++) {
                PdfPageInfo pdfPageInfo = in.readParcelable(PdfPageInfo.class.getClassLoader());
                mPdfPageInfoList.add(pdfPageInfo);
            }
        }
    }

    public static final Creator<ScanPdfInfo> CREATOR = new Creator<ScanPdfInfo>() {

        @Override
        public ScanPdfInfo createFromParcel(Parcel source) {
            return new ScanPdfInfo(source);
        }

        @Override
        public ScanPdfInfo[] newArray(int size) {
            return new ScanPdfInfo[size];
        }
    };

    /**
     * Page count from /Count; 0 if that stage never succeeded.
     */
    public int getCount() {
        return mValue_Count;
    }

    /**
     * False once any analysis stage has failed; true after the no-argument constructor, since no
     * analysis ran.
     */
    public boolean isValidity() {
        return !mIllegalFile;
    }
}
