package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store (the system's media provider, authority "media"), for runs
 * and tests under Robolectric: images and videos as rows with their files under the app's
 * files/media-store/&lt;relative_path&gt;. Inserts, file access, pending flags, queries of a table or
 * one row, updates (which also read an image's size, as the media scanner would) and deletes; a
 * query answers the asked columns of every row of its table.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MEDIA_TYPE};
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "files";
    }

    private static Long id(Uri uri) {
        List<String> s = uri.getPathSegments();
        try {
            return s.size() > 3 ? Long.parseLong(s.get(3)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relative == null) {
            relative = "images".equals(table(uri)) ? "Pictures/" : "Movies/";
        }
        File dir = new File(getContext().getFilesDir(), "media-store/" + relative);
        dir.mkdirs();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        row.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        String[] parts = relative.split("/");
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parts[parts.length - 1]);
        // Seconds plus the row id, unlike Android, which stores the plain insert time in seconds.
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + id);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, "video".equals(table(uri)) ? 3 : 1);
        row.put("table", table(uri));
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(id(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Selection, args and sort are ignored and rows come newest first, unlike Android's media
        // provider, which filters and orders by them.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<ContentValues> found = new ArrayList<>();
        Long id = id(uri);
        for (ContentValues row : rows.values()) {
            boolean inTable = "files".equals(table(uri)) || table(uri).equals(row.getAsString("table"));
            if (inTable && (id == null || id.equals(row.getAsLong(MediaStore.MediaColumns._ID)))) {
                found.add(0, row);
            }
        }
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i])
                        ? new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes only the row whose id ends the uri and ignores the selection, unlike Android,
        // where a table uri updates every matching row.
        ContentValues row = rows.get(id(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        if ("images".equals(row.getAsString("table"))) {
            // the media scanner's part: an image's size once it is written
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA), o);
            row.put(MediaStore.MediaColumns.WIDTH, Math.max(0, o.outWidth));
            row.put(MediaStore.MediaColumns.HEIGHT, Math.max(0, o.outHeight));
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Drops only the row, not its file, and ignores the selection; Android's media provider
        // also deletes the file.
        return rows.remove(id(uri)) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
