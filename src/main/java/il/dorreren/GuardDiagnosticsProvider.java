/*
 * Serves exported diagnostic archives read-only through content URIs built by uri. file maps a URI
 * to the cache export directory only when both the authority and the exact archive-name pattern
 * match. openFile and query both rely on it, so any other URI fails. Writes are rejected.
 */
package il.dorreren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class GuardDiagnosticsProvider extends ContentProvider {
    /**
     * The authority is the package name plus ".diagnostics" and the path is the bare archive name,
     * the same form that file checks.
     */
    public static Uri uri(Context context, String name) {
        return Uri.parse("content://" + context.getPackageName()
                + ".diagnostics/" + name);
    }

    // Only exported archive names are served, which rules out path traversal
    private File file(Uri uri) throws FileNotFoundException {
        String authority = getContext().getPackageName() + ".diagnostics";
        // String.matches must cover the whole path, so extra segments, different prefixes or other
        // extensions are rejected before any File is built.
        if (!uri.getAuthority().equals(authority)
                || !uri.getPath().matches(
                "/NoGpsNavigator-diagnostics-[0-9]{8}-[0-9]{6}-[a-f0-9]{8}\\.zip")) {
            throw new FileNotFoundException("Unknown file");
        }
        File exports = new File(getContext().getCacheDir(),
                "diagnostic-exports");
        return new File(exports, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted; write or read-write requests fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
            String[] args, String sort) {
        try {
            File file = file(uri);
            // A null projection defaults to display name and size. Any other requested column gets
            // null in the single row.
            if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // query cannot throw the checked exception, so an unknown URI becomes an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] args) {
        throw new UnsupportedOperationException();
    }
}
