/*
 * Stand-in for another app: the unified-config provider
 * (content://com.vivo.abe.unifiedconfig.provider/configs), which serves config files to the apps
 * that ask for them. It keeps the rows inserted into it (id, identifier, fileversion, filecontent
 * as a blob) and answers a query with all of them, in insertion order; the caller picks its rows.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class UnifiedConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vivo.abe.unifiedconfig.provider";
    public static final Uri CONFIGS = Uri.parse("content://" + AUTHORITY + "/configs");
    private static final String[] COLUMNS = {"id", "identifier", "fileversion", "filecontent"};
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = rows.size() + 1;
        rows.add(new Object[] {id, values.getAsString("identifier"), values.getAsString("fileversion"),
                values.getAsByteArray("filecontent")});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
