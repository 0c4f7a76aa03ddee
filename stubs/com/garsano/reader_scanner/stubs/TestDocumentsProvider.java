// Stand-in for the device's document storage, which Robolectric lacks, as the system pickers hand it
// out: a ContentProvider over a folder of the run, with document and folder (tree) Uris that tell
// their names, open as file descriptors, and create and rename documents through DocumentsContract.
// Document ids are paths under the base folder; the root is "docs". It speaks the documents contract
// as a plain ContentProvider, because Robolectric's resolver queries through the pre-O form, which
// android.provider.DocumentsProvider refuses (final, throws). Tests register it with install().
package com.garsano.reader_scanner.stubs;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class TestDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.garsano.reader_scanner.testdocs";
    static final String ROOT = "docs";

    /** Registers the provider (once per test) and returns its root folder. */
    public static File install() {
        File root = new File(base(), ROOT);
        if (root.mkdirs()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
        }
        return root;
    }

    static File base() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
    }

    /** The document Uri of a file in the root folder. */
    public static Uri uriOf(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT + "/" + file.getName());
    }

    /** What the create-document picker returns: a new empty document of that name in the root folder. */
    public static Uri create(String name) throws IOException {
        File file = new File(install(), name);
        file.createNewFile();
        return uriOf(file);
    }

    /** What the folder picker returns for the root folder. */
    public static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    static File fileOf(Uri uri) {
        return new File(base(), DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DISPLAY_NAME});
        if (!file.exists()) return cursor;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName()).add(Document.COLUMN_MIME_TYPE, getType(uri))
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(uri);
        String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and renameDocument; answers the new document's Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String id = DocumentsContract.getDocumentId(uri);
        File file = fileOf(uri);
        String newId;
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                File created = new File(file, name);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                if (!made) throw new IOException("exists: " + created);
                newId = id + "/" + name;
            } else if (DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) {
                if (!file.renameTo(new File(file.getParentFile(), name))) throw new IOException("rename " + file);
                newId = id.substring(0, id.lastIndexOf('/') + 1) + name;
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, newId) : DocumentsContract.buildDocumentUri(AUTHORITY, newId));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
