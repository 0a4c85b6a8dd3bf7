/*
 * Parses a PDF read through a content Uri only far enough to find each page's embedded image
 * stream, and offers helpers that copy that stream into its own file or turn raw data into JPEG.
 * The Uri constructor runs pdfAnalyze, which walks the trailer, the cross-reference table, the
 * page tree's /Pages, /Count and /Kids in fixed phases, reopening the stream for each phase. Any
 * failure there sets mIllegalFile and stops. The constructor then calls pdfAnalyzePage for each
 * kid, which resolves object numbers to byte offsets through mCrossReference and fills a
 * PdfPageInfo. The parsed state crosses process boundaries through Parcel in one fixed field
 * order.
 */
package com.epson.documentscan.folderview;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.documentscan.dataaccess.CrossReference;
import com.epson.documentscan.dataaccess.PdfPageInfo;
import com.epson.documentscan.util.LibSTiff;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UriPdfOperator implements Parcelable {
    /**
     * Stays -1 until phase 0 finds startxref, and getObject clamps reads to the file end only once
     * this is 0 or more, so the tail read in phase 0 is unclamped.
     */
    private int mPdfSize = -1;
    public static final int IMAGE_TYPE_JPEG = 1;
    public static final int IMAGE_TYPE_CCITT_G4 = 2;

    /**
     * Markers matched against lines of the decoded PDF text: trailer and startxref as whole lines
     * ignoring case, dictionary keys by where they sit in a line.
     */
    private static final String ID_XREF = "xref";
    private static final String ID_TRAILER = "trailer";
    private static final String ID_STARTXREF = "startxref";
    private static final String ID_TRAILER_ROOT = "/Root";
    private static final String ID_TRAILER_INFO = "/Info";
    private static final String ID_TRAILER_SIZE = "/Size";
    private static final String ID_PAGES = "/Pages";
    private static final String ID_COUNT = "/Count";
    private static final String ID_KIDS = "/Kids";
    private static final String ID_DICTIONARY_END = ">>";
    private static final String ID_X1 = "/X1";
    private static final String ID_IM = "/Im";
    private static final String ID_LENGTH = "/Length";
    private static final String ID_WIDTH = "/Width";
    private static final String ID_HEIGHT = "/Height";
    private static final String ID_BITSPERCOMPONENT = "/BitsPerComponent";
    /**
     * Byte offset of the xref table, taken from the line after startxref.
     */
    private int mStartXref = -1;
    /**
     * Object numbers from the trailer's /Root and /Info, and the /Size entry count, which sizes
     * the xref read in phase 1.
     */
    private int mTrailerRoot;
    private int mTrailerInfo;
    private int mTrailerSize;
    /**
     * Page tree object number, its /Count, and the page object numbers from /Kids; mValue_Kids
     * stays null until phase 4 succeeds.
     */
    private int mValue_Pages;
    private int mValue_Count;
    private int[] mValue_Kids = null;
    /**
     * Set when any pdfAnalyze phase fails; a failed page parse does not set it.
     */
    private boolean mIllegalFile;
    /**
     * Maps an object number to a Point with x as byte offset and y as byte length; set only when
     * analyzesXref reports no error.
     */
    private CrossReference mCrossReference;
    public static final Creator<UriPdfOperator> CREATOR = new Creator<UriPdfOperator>() {
        @Override
        public UriPdfOperator createFromParcel(Parcel source) {
            return new UriPdfOperator(source);
        }

        @Override
        public UriPdfOperator[] newArray(int size) {
            return new UriPdfOperator[size];
        }
    };
    /**
     * Either every page's info or null; one failed page leaves it null.
     */
    private ArrayList<PdfPageInfo> mPdfPageInfoList;

    UriPdfOperator(){

    }

    UriPdfOperator(final Context context, final Uri uri){
        UriStreamReader uriStreamReader = new UriStreamReader(context, uri);

        mIllegalFile = false;

        // Must run before the page loop because pdfAnalyzePage needs mCrossReference and mPdfSize
        // filled in here.
        pdfAnalyze(uriStreamReader);

        // PDFページ情報取得する
        // なお全ページの取得の後で、エラーが発生していないか確認する事。
        if( mValue_Kids != null ){

            ArrayList<PdfPageInfo> list = new ArrayList<>();
            for(int i = 0; i < mValue_Kids.length; i++){
                PdfPageInfo pdfPageInfo = pdfAnalyzePage(uriStreamReader, mValue_Kids[i]);
                // エラーなら、list = null とする。
                if(pdfPageInfo == null){
                    list = null;
                    break;
                }
                list.add(pdfPageInfo);
            }
            // エラーが出ないなら、mPdfPageInfoListに設定する。
            if(list != null){
                // If any page failed, this stays null, so getPageInfo and getPageSoi return null
                // and -1 for every position while isValidity can still report true.
                mPdfPageInfoList = list;
            }
        }

    }



    public PdfPageInfo getPageInfo(int position){
        // Positions at or past the list size, or a missing list, give null.
        if( mPdfPageInfoList != null && position < mPdfPageInfoList.size() ){
            return mPdfPageInfoList.get(position);
        }
        return null;
    }

    /**
     * Returns the absolute byte offset where the page's image stream data begins, or -1 when the
     * page is unknown.
     */
    public int getPageSoi(int position){

        if( mPdfPageInfoList != null && position < mPdfPageInfoList.size() ){
            PdfPageInfo pdfPageInfo = mPdfPageInfoList.get(position);

            if( pdfPageInfo != null ) {
                return pdfPageInfo.mDatamStart;
            }
        }
        return -1;
    }

    // ページの画像データ部分だけを切り出してファイルに保存する
    public void splitPdfFile(final String fileSrc, final String fileDst, final PdfPageInfo pdfPageInfo){
        // Copies mSize bytes starting at mDatamStart from fileSrc into fileDst; a failure to open,
        // read or close the source drops the buffer so nothing is written.
        byte[] buffer = new byte[pdfPageInfo.mSize];
        InputStream is = null;

        try{
            is = new FileInputStream(fileSrc);
            try{
                is.skip(pdfPageInfo.mDatamStart);
                is.read(buffer, 0, pdfPageInfo.mSize);
            }catch(java.io.IOException e){
                e.printStackTrace();
                buffer = null;
            }finally {
                try {
                    is.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    buffer = null;
                }
            }
        }catch(java.io.FileNotFoundException e)
        {
            e.printStackTrace();
            buffer = null;
        }

        if(buffer != null){
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(fileDst);
                try {
                    os.write(buffer);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    // Removes the partly written destination so a failed write leaves no file
                    // behind.
                    new java.io.File(fileDst).delete();
                } finally {
                    try {
                        os.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch(java.io.FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the raw data into a TIFF at fileDmy using width, height and type, then converts that
     * TIFF to JPEG at fileDst; fileDst is returned whatever the native calls did.
     */
    public String rawToJpeg(final String fileSrc,final String fileDmy, final String fileDst, final int width, final int height, final int type){
        LibSTiff libSTiff = new LibSTiff();
        libSTiff.raw2tiff(fileSrc, width, height, type, fileDmy);
        libSTiff.tiff2jpeg(fileDmy, fileDst, 100, 1);
        return fileDst;
    }

    /**
     * Phases 0 to 4 each depend on fields filled by the phase before; success advances the phase
     * and reaching 5 ends the loop.
     */
    private void pdfAnalyze(final UriStreamReader uriStreamReader){
        // /// Trailerを読み込む ///////////////////////////////////////////////////////
        int phase = 0;
        while(phase < 5) {
            try {
                boolean error;
                // A fresh stream each phase is needed because getObject skips forward from the
                // start of the stream.
                try(InputStream inputStream = uriStreamReader.getInputStream()){
                    // PDFデータの末尾256バイトを取得し、改行で分割する。
                    if (phase == 0) {
                        try {
                            // The total file length is counted by reading the stream to its end.
                            int pdfSize = 0;
                            byte[] countBuff = new byte[8192];
                            int countRead;
                            while ((countRead = inputStream.read(countBuff)) != -1) {
                                pdfSize += countRead;
                            }
                            // An empty file is treated as an error.
                            if (pdfSize > 0) {
                                String[] pdfStr;
                                try (InputStream tailStream = uriStreamReader.getInputStream()) {
                                    // Reads the last 256 bytes, e.g. for a 10000-byte file the
                                    // bytes from offset 9744 on; if the file is shorter, the
                                    // negative start causes no skip and the read begins at offset
                                    // 0.
                                    pdfStr = getObject(tailStream, pdfSize - 256, 256);
                                }
                                // trailerを検索する
                                int line = -1;
                                // line starts at -1 so the first pass looks at index 0.
                                do {
                                    line++;
                                    if (pdfStr[line].equalsIgnoreCase(ID_TRAILER)) {
                                        // trailer行と辞書開始行を読み飛ばす
                                        line += 2;
                                        do {
                                            if (pdfStr[line].indexOf(ID_DICTIONARY_END) == 0) {
                                                line++;
                                                break;
                                            } else if (pdfStr[line].indexOf(ID_TRAILER_ROOT) == 0) {
                                                // For "/Root 12 0 R" the number between the first
                                                // and second space, 12, is taken.
                                                int startpos = pdfStr[line].indexOf(" ") + 1;
                                                int endpos = pdfStr[line].indexOf(" ", startpos);
                                                mTrailerRoot = Integer.parseInt(pdfStr[line].substring(startpos, endpos));
                                            } else if (pdfStr[line].indexOf(ID_TRAILER_INFO) == 0) {
                                                int startpos = pdfStr[line].indexOf(" ") + 1;
                                                int endpos = pdfStr[line].indexOf(" ", startpos);
                                                mTrailerInfo = Integer.parseInt(pdfStr[line].substring(startpos, endpos));
                                            } else if (pdfStr[line].indexOf(ID_TRAILER_SIZE) == 0) {
                                                int startpos = pdfStr[line].indexOf(" ") + 1;
                                                // /Size has no trailing reference, so its value runs
                                                // to the end of the line, e.g. "/Size 20" gives 20.
                                                mTrailerSize = Integer.parseInt(pdfStr[line].substring(startpos));
                                            }
                                            line++;
                                        } while (line < pdfStr.length);
                                    }
                                    // startxref must stand alone on its line with the offset on
                                    // the next; a tail without it runs the index past the array,
                                    // and the exception caught below marks the file illegal.
                                    if (pdfStr[line].equalsIgnoreCase(ID_STARTXREF)) {
                                        line++;
                                        // XRefテーブルの位置を取得する
                                        int startxref = Integer.parseInt(pdfStr[line]);
                                        mPdfSize = pdfSize;
                                        mStartXref = startxref;
                                        break;
                                    }
                                } while (line < pdfStr.length);
                                error = false;
                            }else{
                                error = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            error = true;
                        }
                    } else if (phase == 1) {
                        // XRefテーブルの解析 ///////////////////////////////////////////////////////////////////////
                        try {
                            // Each xref entry is 20 bytes in the PDF format, plus two rows for the
                            // xref keyword and subsection header, e.g. /Size 20 gives 440 bytes,
                            // cut back to the file end when that overshoots.
                            int xrefSize = (mTrailerSize + 2) * 20;
                            if (mStartXref + xrefSize > mPdfSize) {
                                xrefSize = mPdfSize - mStartXref;
                            }

                            String[] xref = getObject(inputStream, mStartXref, xrefSize);
                            if (xref != null && xref[0].indexOf(ID_XREF) == 0) {
                                CrossReference crossReference = new CrossReference(mStartXref);
                                // analyzesXref returns true on error, hence it is stored as error
                                // directly.
                                error = crossReference.analyzesXref(xref, mTrailerSize);
                                if( !error ) {
                                    mCrossReference = crossReference;
                                }
                            } else {
                                error = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = true;
                        }
                    }else if( phase == 2 ){
                        // オブジェクト番号を取得 ///////////////////////////////////////////////////////////
                        int pages = getValue(inputStream, mTrailerRoot, ID_PAGES);
                        if( pages != -1 ) {
                            mValue_Pages = pages;
                            error = false;
                        }else{
                            error = true;
                        }
                    }else if( phase == 3 ){
                        // オブジェクト番号を取得 ///////////////////////////////////////////////////////////
                        int count = getValue(inputStream, mValue_Pages, ID_COUNT);
                        if( count != -1 ) {
                            mValue_Count = count;
                            error = false;
                        }else{
                            error = true;
                        }
                    }else if( phase == 4 ){
                        // オブジェクト番号を取得 ///////////////////////////////////////////////////////////
                        int[] kids = getKids(inputStream, mValue_Pages, mValue_Count);
                        if( kids != null ) {
                            mValue_Kids = kids;
                            error = false;
                        }else{
                            error = true;
                        }
                    }else{
                        error = true;
                    }
                }
                if( !error ){
                    phase++;
                    continue;
                }
            }catch(java.io.FileNotFoundException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any error or exception; the break leaves later phases unrun.
            mIllegalFile = true;
            break;
        }
    }
    /**
     * Four phases per page: page object to image object number (/X1, else /Im); image object to
     * the object holding /Length; that object to the stream size; image object again to dimensions
     * and data start. Each phase reopens the stream, and null is returned on any failure.
     */
    private PdfPageInfo pdfAnalyzePage(final UriStreamReader uriStreamReader, int kids){
        int phase = 0;
        PdfPageInfo pdfPageInfo = new PdfPageInfo();
        while(phase < 4) {
            try(InputStream inputStream = uriStreamReader.getInputStream()) {
                // オブジェクト番号から、Page情報を取得する。
                if( phase == 0 ) {
                    if(mCrossReference == null){
                        return null;
                    }
                    Point xy = mCrossReference.getOffset(kids);
                    if(xy == null){
                        return null;
                    }
                    try {

                        // Pageオブジェクトを取得する。
                        String[] pageObect = getObject(inputStream, xy.x, xy.y);
                        if (pageObect == null) {
                            return null;
                        }

                        int x1 = getElement(pageObect, ID_X1);
                        if (x1 == -1) {
                            x1 = getElement(pageObect, ID_IM);
                        }
                        if (x1 == -1) {
                            return null;
                        }
                        pdfPageInfo.mOffset = x1;
                        phase++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else if(phase == 1) {
                    Point xy = mCrossReference.getOffset(pdfPageInfo.mOffset);
                    if(xy == null){
                        return null;
                    }
                    try {

                        // Lengthの参照先を取得する。
                        int getsize = 64;
                        if( xy.y <= 64 ) {
                            getsize = xy.y;
                        }
                        String[] pageObect = getObject(inputStream, xy.x, getsize);
                        if (pageObect == null) {
                            return null;
                        }
                        int length = getElement(pageObect, ID_LENGTH);
                        // The object number of the indirect length object, which phase 2 resolves.
                        pdfPageInfo.mLengthOffset = length;
                        phase++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else if(phase == 2) {
                    // 画像データサイズを取得する。
                    Point xy = mCrossReference.getOffset(pdfPageInfo.mLengthOffset);
                    if(xy == null){
                        return null;
                    }
                    try {

                        // Lengthオブジェクトを取得する。
                        String[] pageObect = getObject(inputStream, xy.x, xy.y);
                        if (pageObect == null) {
                            return null;
                        }


                        // The length object splits into lines such as "7 0 obj", "12345",
                        // "endobj", so the value is on the second line; values above the file size
                        // are rejected.
                        int streamSize = Integer.parseInt(pageObect[1]);
                        if (streamSize < 0 || streamSize > mPdfSize) {
                            return null;
                        }
                        pdfPageInfo.mSize = streamSize;
                        phase++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else if( phase == 3 ) {
                    Point xy = mCrossReference.getOffset(pdfPageInfo.mOffset);
                    if(xy == null){
                        return null;
                    }
                    try {

                        // 画像サイズの情報を取得する。
                        int size = xy.y - pdfPageInfo.mSize;
                        String[] pageObect = getObject(inputStream, xy.x, size);
                        if (pageObect == null) {
                            return null;
                        }

                        int pos = 0;
                        pdfPageInfo.mHeight = getElement(pageObect, ID_HEIGHT);
                        pdfPageInfo.mWidth = getElement(pageObect, ID_WIDTH);
                        pdfPageInfo.mBitsPerComponent = getElement(pageObect, ID_BITSPERCOMPONENT);

                        // Dataのスタート位置の設定
                        boolean found = false;
                        for (int i = 0; i < pageObect.length; i++) {
                            // Each line adds its length plus one for the \n removed by split, so
                            // after the stream line pos is the data offset within the object, e.g.
                            // lines of 10 and 40 characters then "stream" give 11 + 41 + 7 = 59.
                            pos += pageObect[i].length() + 1;
                            if (pageObect[i].indexOf("stream") != -1) {
                                pdfPageInfo.mDatamStart = xy.x + pos;
                                pdfPageInfo.mDatamEnd = pdfPageInfo.mDatamStart + pdfPageInfo.mSize;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            return null;
                        }
                        phase++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }catch(java.io.FileNotFoundException e){
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return pdfPageInfo;
    }

    /**
     * Resolves the object through the xref, reads it whole and returns the number after the key;
     * -1 when there is no xref, the object is unknown, the key is missing or parsing throws.
     */
    private int getValue(InputStream inputStream, int object, String id){
        if(mCrossReference == null){
            return -1;
        }
        Point xy = mCrossReference.getOffset(object);
        int value = -1;
        if( xy != null) {
            try {
                String[] pageObect = getObject(inputStream, xy.x, xy.y);
                if (pageObect != null) {
                    value = getElement(pageObect, id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Collects page object numbers from /Kids. Lines from the /Kids line up to one containing " ]"
     * are joined with a space and split on whitespace. e.g. "/Kids [ 3 0 R 6 0 R ]" gives tokens "/Kids",
     * "[", "3", "0", "R", ... so the numbers sit at indexes 2, 5, 8, ... Returns null on any
     * failure.
     */
    private int[] getKids(InputStream inputStream, int object, int count){
        if(mCrossReference == null){
            return null;
        }
        Point xy = mCrossReference.getOffset(object);
        int[] kids = null;
        if( xy != null) {
            try {
                String[] pageObect = getObject(inputStream, xy.x, xy.y);
                if (pageObect != null) {
                    int i;
                    for (i = 0; i < pageObect.length; i++) {
                        int start_pos = pageObect[i].indexOf(ID_KIDS);
                        if (start_pos != -1) {
                            String kid = "";
                            int j;
                            // If no line holds " ]", j ends at the array length and the join below
                            // indexes past the end; the exception is caught and null is returned.
                            for (j = i; j < pageObect.length; j++) {
                                if (pageObect[j].lastIndexOf(" ]") != -1) {
                                    break;
                                }
                            }
                            for(int k=0; k < j - i + 1; k++) {
                                kid += pageObect[i + k] + " ";
                            }
                            String[] page_num = kid.trim().split("\\s+");
                            // Numbers sit at indexes 2, 5, ..., 3*count-1, so 3*count tokens must
                            // exist, e.g. 9 tokens with count 2 needs 6; the long cast keeps the
                            // product from overflowing.
                            if (count < 0 || (long) count * 3 > page_num.length) {
                                break;
                            }
                            if (page_num != null) {
                                kids = new int[count];
                                for(int k=0, l=2; k < count; k++, l+=3) { // ex) 6 0 R から　6を抽出する。 count数分とりだす
                                    kids[k] = Integer.parseInt(page_num[l]);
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
        return kids;
    }



    /**
     * Reads size bytes at position from a stream that must still be at its start, decodes them as
     * UTF-8 and splits on \n. Once mPdfSize is known the read is clamped to the file end, e.g.
     * size 1000, position 990, size 64 reads 10 bytes; a position past the end reads nothing and
     * yields a one-element array holding an empty string.
     */
    private String[] getObject(InputStream inputStream, final int position, final int size){

        if (size < 0) {
            return null;
        }
        int readSize = size;
        if (mPdfSize >= 0) {
            readSize = (int) Math.min(size, Math.max(0L, (long) mPdfSize - position));
        }
        byte[] readBuff = new byte[readSize];
        String pdfStr = null;
        try {
            long toSkip = position;
            while (toSkip > 0) {
                long skipped = inputStream.skip(toSkip);
                // skip may return 0 before the end; a one-byte read tells end of stream apart from
                // a stalled skip.
                if (skipped <= 0) {
                    if (inputStream.read() == -1) {
                        break;
                    }
                    skipped = 1;
                }
                toSkip -= skipped;
            }
            int total = 0;
            // read can return fewer bytes than asked, so it loops until readSize bytes arrive or
            // the stream ends.
            while (total < readSize) {
                int n = inputStream.read(readBuff, total, readSize - total);
                if (n == -1) {
                    break;
                }
                total += n;
            }
            pdfStr = new String(readBuff, 0, total, "UTF-8");
            return pdfStr.split("\n", 0);
        }catch(java.io.IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the first line containing str and parses the text between its first and second space,
     * or to the line end, e.g. "/Width 1700" gives 1700 and "/Length 7 0 R" gives 7; -1 if no line
     * matches, and non-numeric text throws to the caller.
     */
    private int getElement(String[] pdfStr, String str){
        for(int i = 0; i < pdfStr.length; i++) {
            if(pdfStr[i].indexOf(str) != -1){
                // 最初の空白の後ろの数値を取り出す
                int startpos = pdfStr[i].indexOf(" ") + 1;
                int endpos = pdfStr[i].indexOf(" ", startpos);
                if(endpos != -1){
                    return Integer.parseInt(pdfStr[i].substring(startpos, endpos));
                }else{
                    return Integer.parseInt(pdfStr[i].substring(startpos));
                }
            }
        }
        return -1;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPdfSize);
        dest.writeInt(mStartXref);
        dest.writeInt(mTrailerRoot);
        dest.writeInt(mTrailerInfo);
        dest.writeInt(mTrailerSize);
        dest.writeInt(mStartXref);
        if(mIllegalFile){
            dest.writeInt(1);
        }else{
            dest.writeInt(0);
        }
        dest.writeParcelable(mCrossReference, flags);
        dest.writeInt(mValue_Pages);
        dest.writeInt(mValue_Count);
        dest.writeInt(mValue_Kids.length);
        for(int i =0; i < mValue_Kids.length; i++){
            dest.writeInt(mValue_Kids[i]);
        }
        dest.writeInt(mPdfPageInfoList.size());
        for(int i=0; i<mPdfPageInfoList.size(); i++) {
            dest.writeParcelable(mPdfPageInfoList.get(i),flags);
        }
    }

    /**
     * A zero kids count leaves mValue_Kids null, while the page list always comes back non-null,
     * possibly empty.
     */
    private UriPdfOperator(Parcel in) {
        mPdfSize = in.readInt();
        mStartXref = in.readInt();
        mTrailerRoot = in.readInt();
        mTrailerInfo = in.readInt();
        mTrailerSize = in.readInt();
        mStartXref = in.readInt();
        mIllegalFile = (in.readInt() != 0);
        mCrossReference = in.readParcelable(CrossReference.class.getClassLoader());
        mValue_Pages = in.readInt();
        mValue_Count = in.readInt();
        int Value_Kids_Length = in.readInt();
        if(Value_Kids_Length > 0){
            mValue_Kids = new int[Value_Kids_Length];
            for(int i =0; i < Value_Kids_Length; i++) {
                mValue_Kids[i] = in.readInt();
            }
        }
        mPdfPageInfoList = new ArrayList<>();
        int pdfPageInfoListLength = in.readInt();
        if( pdfPageInfoListLength > 0 ){
            for (int i =0; i < pdfPageInfoListLength; i++) {
                PdfPageInfo pdfPageInfo = in.readParcelable(PdfPageInfo.class.getClassLoader());
                mPdfPageInfoList.add(pdfPageInfo);
            }
        }
    }


    /**
     * The page tree's /Count, or 0 if phase 3 never ran.
     */
    public int getCount(){
        return mValue_Count;
    }

    /**
     * False once any pdfAnalyze phase has failed.
     */
    public boolean isValidity() {
        return !mIllegalFile;
    }
}
