/*
 * Tracks the folder the user has chosen and mirrors it in a label inside a container view. SetFile
 * stores the File and shows its name. SetText changes only the label, so GetFile keeps returning
 * the last file passed to SetFile, or null before that. Show switches the container between
 * visible and gone.
 */
package com.epson.documentscan;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

//****************************************************************************
// 現在選択しているフォルダの名前を保持しておくクラス
//****************************************************************************
class CurrentFolderName{

    /**
     * Stays null until SetFile is called, and SetText never changes it.
     */
    File mFolderSelectFile=null;

    LinearLayout mFolderSelectCurrent;

    TextView mFolderSelectText;


    // コンストラクタ
    CurrentFolderName(LinearLayout mFolderSelectCurrent, TextView mFolderSelectText){
        this.mFolderSelectCurrent = mFolderSelectCurrent;
        this.mFolderSelectText = mFolderSelectText;
    }

    //****************************************************************************
    // テキストのセット
    //****************************************************************************
    public void SetText(String text) {
        mFolderSelectText.setText(text);
    }

    //****************************************************************************
    // ファイルのセット
    //****************************************************************************
    public void SetFile(File file){
        mFolderSelectFile = file;
        // getName shows only the last path segment, not the full path. A null file throws here
        // after the field has already been assigned.
        mFolderSelectText.setText(file.getName());
    }

    //****************************************************************************
    // 表示・非表示
    //****************************************************************************
    public void Show(boolean real){
        if(real) {
            mFolderSelectCurrent.setVisibility(View.VISIBLE);;
        } else {
            // GONE also removes the container from layout, so the space it took is given to the
            // surrounding views.
            mFolderSelectCurrent.setVisibility(View.GONE);
        }
    }

    //****************************************************************************
    // 選択されているフォルダ名（ファイル）の取得
    //****************************************************************************
    public File GetFile(){
        return mFolderSelectFile;
    }
}
