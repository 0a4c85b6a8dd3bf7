/*
 * Stand-in for the host's storage provider and document-tree picker (the Android system's part,
 * not rebuilt): serves a local folder as one document tree, speaking the documents provider
 * protocol that DocumentFile and DocumentsContract use (queries of a document or its children,
 * opening, and the create, rename and delete calls). The start runner and the tests register it
 * and answer ACTION_OPEN_DOCUMENT_TREE with the URI serve() gives. Document ids are "root" for the
 * folder and "root/" and the path of a file in it.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Unlike Android's own documents providers, this one is built on ContentProvider rather than
 * DocumentsProvider, so query, open and the document calls run without the caller and
 * tree-permission checks that DocumentsProvider makes before it passes them on.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.host.documents";
    private static final String ROOT = "root";
    private static final String EXTRA_URI = "uri";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static File sFolder;

    /** Serves the folder; returns the tree URI of it that the picker answers with. */
    public static Uri serve(File folder) {
        folder.mkdirs();
        sFolder = folder;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** The provider info a host gives a documents provider. */
    public static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = documentId.equals(ROOT) ? sFolder : new File(sFolder, documentId.substring(ROOT.length() + 1));
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private static String id(File file) {
        String path = sFolder.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        return path.isEmpty() ? ROOT : ROOT + "/" + path;
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, File file) {
        int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** A document URI, or the URI of its children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            List<String> path = uri.getPathSegments();
            if ("children".equals(path.get(path.size() - 1))) {
                File[] children = file.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(file(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The document calls: create, rename and delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        Bundle out = new Bundle();
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            switch (method) {
                // A name that is already taken makes mkdir or createNewFile return false, and the
                // call then fails with an IllegalStateException. Android's own file-system
                // providers pick a unique name instead.
                case "android:createDocument": {
                    File created = new File(file, name);
                    boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? created.mkdir() : created.createNewFile();
                    if (!made) {
                        throw new IllegalStateException("cannot create " + name);
                    }
                    out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(created)));
                    break;
                }
                case "android:renameDocument": {
                    File renamed = new File(file.getParentFile(), name);
                    if (renamed.exists() || !file.renameTo(renamed)) {
                        throw new IllegalStateException("cannot rename to " + name);
                    }
                    out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(renamed)));
                    break;
                }
                case "android:deleteDocument":
                    delete(file);
                    break;
                default:
                    return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
