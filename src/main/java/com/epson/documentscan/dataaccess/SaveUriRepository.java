/*
 * Keeps the user's chosen save folder as a content URI string in private shared preferences and
 * turns it back into a DocumentFile tree. changeSaveFolder takes a persistable read and write
 * grant and then stores the URI. The other methods start from the stored string, where an empty
 * string stands for "no folder chosen". From that DocumentFile they list file names, build a
 * display name or check whether the folder is writable.
 */
package com.epson.documentscan.dataaccess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

public class SaveUriRepository {

    private static final String KEY_DESTINATION_URI = "destination_uri";

    /**
     * 保存フォルダを変更する
     * @param context コンテキスト
     * @param uri コンテンツプロバイダ URI
     */
    public static void changeSaveFolder(Context context, Uri uri) {
        // The grant is taken before the URI is saved, so a URI is never stored after this call
        // fails.
        context.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        new SaveUriRepository().saveDestinationUri(context, uri);
    }

    /**
     * SharedPreferences に保存フォルダのコンテンツ URI を保存する
     * @param context コンテキスト
     * @param destinationUri コンテンツプロバイダ URI
     */
    public void saveDestinationUri(Context context, Uri destinationUri) {
        // A null URI is stored as an empty string, which the loaders read back as "no folder".
        String uriStr = destinationUri == null ? "" : destinationUri.toString();
        getPreferences(context).edit()
                .putString(KEY_DESTINATION_URI, uriStr)
                .apply();
    }

    public String loadDestinationUriString(Context context) {
        return getPreferences(context).getString(KEY_DESTINATION_URI, "");
    }

    /**
     * コンテンツプロバイダ URI の指す DocumentFile を取得する
     * @param context コンテキスト
     * @return コンテンツプロバイダ URI から生成した DocumentFile
     */
    public DocumentFile getDestinationDocument(Context context) {
        Uri uri = loadDestinationUri(context);
        if (uri == null) {
            return null;
        }
        return DocumentFile.fromTreeUri(context, uri);
    }

    /**
     * Returns null both when nothing was ever saved and after a null was saved, because both leave
     * an empty string.
     */
    public Uri loadDestinationUri(Context context) {
        String uriStr = loadDestinationUriString(context);
        if (uriStr.isEmpty()) {
            // 初期値
            return null;
        }

        return Uri.parse(uriStr);
    }

    /**
     * 設定画面やActivityのタイトルに表示する保存フォルダの名前を取得する
     * @param context コンテキスト
     * @return 保存フォルダの名前
     */
    public String getSaveFolderDisplayName(Context context) {

        Uri uri =  new SaveUriRepository().loadDestinationUri(context);
        return UriUtils.displayPathUriToStr(uri);
    }

    /**
     * 設定されたフォルダ配下のファイル一覧の名前を取得する
     * @param context コンテキスト
     * @return ファイル一覧の名前
     */
    public ArrayList<String> getFileNameList(Context context) {
        // With no folder set, the result is an empty list rather than null.
        DocumentFile directory = getDestinationDocument(context);
        if (directory == null) {
            return new ArrayList<>();
        }
        DocumentFile[] files = directory.listFiles();
        ArrayList<String> fileNames = new ArrayList<>(files.length);
        for (DocumentFile file : files) {
            String fileName = file.getName();
            // Entries whose name cannot be read are skipped, so the list can be shorter than the
            // folder's child count.
            if (fileName != null) {
                fileNames.add(fileName);
            }
        }
        return fileNames;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("save_url", Context.MODE_PRIVATE);
    }

    /**
     * 保存フォルダに書き込み可能かどうかを確認する
     * @param context コンテキスト
     * @return 保存フォルダに書き込み可能な場合 true、それ以外の場合 false
     */
    public boolean checkSaveDestination(Context context){
        // No stored folder counts as not writable; otherwise the answer comes from the
        // DocumentFile's own write check.
        DocumentFile destination = getDestinationDocument(context);
        if (destination == null) {
            return false;
        } else {
            return destination.canWrite();
        }
    }
}
