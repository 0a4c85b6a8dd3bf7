/*
 * Extends the androidx FileProvider that hands out content URIs for app files to other apps.
 * attachInfo copies the manifest authority into a static field, so the static
 * getUriForFile(context, file) can build URIs without being passed the authority. That only works
 * once a provider instance has been attached. openFile, getType and query first run checkUriPath
 * and refuse any path with a parent-directory segment: openFile throws FileNotFoundException,
 * while getType and query return null. insert, delete and update always throw
 * UnsupportedOperationException.
 */
package com.epson.documentscan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 外部アプリ連携時、Uriを提供するためのFileProvider
 *
 */
public abstract class IAFileProvider extends FileProvider {
    /**
     * Static, so every instance shares it and it holds the authority of whichever provider was
     * attached last.
     */
    private static String mAuthority;  // AndroidManifest.xmlで指定した内容を取得

    /**
     * attchInfoの親クラスをオーバーライド
     * <p>
     * AndroidManifest.xml で指定した authorities を FileProviderのソースコード内から取得する方法
     */
    @Override public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Set after super.attachInfo so the base provider is fully initialised before the
        // authority is published for getUriForFile.
        mAuthority = info.authority;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if( !checkUriPath(uri)) {
            throw new FileNotFoundException();
        }
        return super.openFile(uri, mode);
    }

    /**
     * Uses the authority captured by attachInfo, so the provider must already be attached.
     */
    public static Uri getUriForFile(final Context context, final File file) throws FileNotFoundException {
        return getUriForFile(context, mAuthority, file);
    }

    @Override public String getType(Uri uri) {
        if( !checkUriPath(uri)) {
            return null;
        }
        return super.getType(uri);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if( !checkUriPath(uri)) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    // uriパスの不正チェック（ファイルパスパターンかどうかの判定のみ）

    /**
     * checks to prevent illicit handover.
     *
     * @param uri uri
     * @return false is illicit uri
     */
    static boolean checkUriPath(Uri uri) {
        // A null URI passes the check, and the call is left to the superclass.
        if( uri == null ) {
            return true;
        }
        String path = uri.getPath();
        // Rejects "/a/../b" and "/a/.." but accepts names that only contain dots, such as
        // "/a/..b".
        return !(path.contains("/../") || path.endsWith("/.."));
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override public boolean onCreate() {
        return true;
    }
}
