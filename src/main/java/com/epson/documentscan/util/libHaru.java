/*
 * Builds a PDF from image files through the native "haru" library, which is loaded once when the
 * class is first used. A document must go through initDoc, then one page add per image, then
 * EndDoc with the output path, in that order. Every step returns 0 on success. createPDF runs the
 * whole sequence, and initPDF, addPDF and endPDF expose the same steps for callers that add pages
 * one at a time. An optional SaveProgress receives a count after each page.
 */
package com.epson.documentscan.util;

import com.epson.documentscan.dataaccess.SaveProgress;

import java.util.ArrayList;

/**
 * Libharuによるpdf生成クラス.
 */

public class libHaru {
    private SaveProgress mSaveProgress;

    public libHaru(){

    }
    public libHaru(SaveProgress progress) {  // 進捗通知あり.
        mSaveProgress = progress;
    }

    static {
        System.loadLibrary("haru");
    }

    public int createPDF(ArrayList<String> pdfArray, String path) {
        return createPDF(pdfArray, path, false);
    }

    public int createPDF(ArrayList<String> pdfArray, String path, boolean isNotCompare) {  // pdfArray:ＰＤＦにしたい画像のパス
        // On any non-zero result the method returns that code at once, so EndDoc is never reached
        // and no file is written. An empty list still runs initDoc and EndDoc with no pages.
        int ret = initDoc();
        if (ret != 0) {
            return ret;
        }
        int count = pdfArray.size();
        for (int i = 0; i < count; i++) {
            ret = addPageUsingResolution(pdfArray.get(i), isNotCompare);
            if (ret != 0) {
                return ret;
            }
            if (mSaveProgress != null) {
                // Reported after each page, e.g. three images give 1/3, 2/3, 3/3.
                mSaveProgress.updateProgress(i + 1, count);
            }
        }
        return EndDoc(path);
    }

    public int createPDF(String srcPath, String dstPath){  // 1枚の画像からPDFを作成する
        int ret = initDoc();
        if (ret != 0) {
            return ret;
        }
        ret = addPageUsingResolution(srcPath, false);
        if (ret != 0) {
            return ret;
        }
        return EndDoc(dstPath);
    }

    public int initPDF() { // return:0:正常
        return initDoc();
    }

    public int addPDF(String path) {// ページ追加。path：追加したい画像のパス
        return addPageUsingResolution(path, false);
    }

    public int endPDF(String path) { // path：出力するPDFファイルのパス
        return EndDoc(path);
    }

    // PDFドキュメントを初期化する
    private native int initDoc();

    // 画像をページとして追加する
    private native int addPage(String path);

    // 画像の解像度を用いてページとして追加する
    private native int addPageUsingResolution(String path, boolean isNotCompare);

    // PDFファイルを書き出す
    private native int EndDoc(String path);


}
