// Stand-in for the phone's media provider (authority "media"), for the tests and the example:
// Robolectric's own stores files but leaves their _size empty.
package app.melvavik.sportsanctuary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Each row is backed by a file of its own. */
public class MediaProviderStandIn extends ContentProvider {
  private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1);

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = nextId.getAndIncrement();
    File dir = new File(getContext().getFilesDir(), "media");
    dir.mkdirs();
    ContentValues row = new ContentValues(values);
    // The real media provider picks the file's path from the collection, relative path and display
    // name. Here each row's file is always files/media/<id> in the app's own storage, whatever the
    // URI.
    row.put(MediaStore.MediaColumns.DATA, new File(dir, String.valueOf(id)).getPath());
    rows.put(id, row);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues row = rows.get(id(uri));
    if (row == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = rows.get(id(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  /** Answers OpenableColumns.SIZE with the file's length, other columns with the stored values. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Unlike the real provider, selection, its arguments and sort order are ignored, and a URI
    // without a stored id gives an empty cursor.
    MatrixCursor cursor = new MatrixCursor(projection);
    ContentValues row = rows.get(id(uri));
    if (row != null) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = OpenableColumns.SIZE.equals(projection[i])
            ? new File(row.getAsString(MediaStore.MediaColumns.DATA)).length()
            : row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  /** Drops one row, or all of them when given the collection. */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    if (id(uri) >= 0) return rows.remove(id(uri)) == null ? 0 : 1;
    int n = rows.size();
    rows.clear();
    return n;
  }

  @Override
  public String getType(Uri uri) {
    return "video/mp4";
  }

  private static long id(Uri uri) {
    String last = uri.getLastPathSegment();
    return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
  }
}
