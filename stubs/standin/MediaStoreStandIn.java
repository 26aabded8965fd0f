/*
 * MediaStore stand-in, not the system's media provider: a ContentProvider for
 * the authority "media" that keeps its rows in memory and writes each file
 * under the folder given by the system property media.dir (default
 * target/media), at RELATIVE_PATH/DISPLAY_NAME.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStoreStandIn extends ContentProvider {

    public static final File ROOT = new File(System.getProperty("media.dir", "target/media"));

    /** The rows, with the file in MediaStore.MediaColumns.DATA. */
    public static final List<ContentValues> rows = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File dir = new File(ROOT, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        row.put(MediaStore.MediaColumns.DATA,
                new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        row(uri).putAll(values);
        return 1;
    }

    private static ContentValues row(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Always null here, whereas the system's media provider answers a query with a cursor over
        // the matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports zero rows, unlike the system's provider, which removes the
        // matching rows.
        return 0;
    }
}
