package com.epson.documentscan.dataaccess;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Locale;

public class DocumentScanStorage {
    private final SaveUriRepository mSaveUriRepository;

    DocumentScanStorage(SaveUriRepository saveUriRepository){
        mSaveUriRepository = saveUriRepository;
    }
    public DocumentScanStorage(){
        this(new SaveUriRepository());
    }

    /**
     *
     * @param context application context
     * @param name must not contain extension, that like ".jpg", ".pdf", etc.
     * @return true if exists files or dir in saving location
     */
    public boolean exists(Context context, String name){
        // Matches a document saved as the name, name.pdf or name.jpg, as getUniqueDocumentName
        // counts them; false when no save location is set.
        DocumentFile saveDir = mSaveUriRepository.getDestinationDocument(context);
        if(saveDir == null){
            return false;
        }
        return containsDocumentScanFile(mSaveUriRepository.getFileNameList(context), name);
    }

    /**
     * <p>ユニークなファイル名を取得する。</p>
     * <p>重複するときは_01、_02など指定桁数に0拡張して追加する。</p>
     * <pre>
     * 例：
     *  getUniqueDocumentName("abc") -> "abc"
     *  getUniqueDocumentName("abc") -> "abc_01"
     *  getUniqueDocumentName("abc") -> "abc_02"
     * </pre>
     */
    public String getUniqueDocumentName(Context context, String baseDocumentName){
        // The name list is read once. A name counts as taken if it exists bare, with ".pdf" or
        // with ".jpg": with "abc" and "abc.pdf" present, the result is "abc_01". From 100 the
        // suffix has three digits.
        ArrayList<String> names = mSaveUriRepository.getFileNameList(context);
        int count = 1;
        String fileName = baseDocumentName;
        while(containsDocumentScanFile(names, fileName)){
            fileName = String.format(Locale.US, "%s_%02d", baseDocumentName, count);
            count++;
        }
        return fileName;
    }

    private boolean containsDocumentScanFile(ArrayList<String> names, String name){
        String pdfName = name + ".pdf";
        String guessJpeg = name + ".jpg";
        return names.contains(name) ||
                names.contains(pdfName) ||
                names.contains(guessJpeg);
    }
}
