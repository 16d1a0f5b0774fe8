// Stand-in for Android's media store provider, which Robolectric lacks: images kept in an in-memory
// SQLite table and their bytes in files; each change is announced to the observers.
package pagehost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Unlike MediaStore, the uri is ignored here, so an item uri queries every row that the
        // selection matches.
        return db.query("images", projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("images", values, "_id=?", new String[]{ uri.getLastPathSegment() });
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Unlike MediaStore, delete here ignores the selection and notifies no observer.
        return db.delete("images", "_id=?", new String[]{ uri.getLastPathSegment() });
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            File f = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
