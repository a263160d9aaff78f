package net.renvinia.launcher;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Pattern;

/** In-app self-update install channel: serves the cached update APKs as a
 *  read-only content:// provider so the package installer can read them. */
public final class UpdateApkProvider extends ContentProvider {

    /** {our package}.renvinia.update — must match the manifest authority. */
    static String authority(Context c) {
        return c.getPackageName() + ".renvinia.update";
    }

    /** The update cache directory: the internal cache, or the external cache
     *  below API 24 when it is available. */
    static File folder(Context c) {
        File cacheDir = c.getCacheDir();
        // Before API 24 the external cache is used when getExternalCacheDir returns non-null; when
        // it returns null, the internal cache stays in place.
        if (Build.VERSION.SDK_INT < 24) {
            File ext = c.getExternalCacheDir();
            if (ext != null) cacheDir = ext;
        }
        return new File(cacheDir, "renvinia-update");
    }

    /** content://{authority}/{fileName} for one cached APK. */
    static Uri uriFor(Context c, File apk) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(c))
                .appendPath(apk.getName())
                .build();
    }

    static final String MIME = "application/vnd.android.package-archive";

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // A name like update-1.2.apk passes; a/b.apk is two segments and fails, as does any
        // segment longer than 132 characters or one without the .apk ending.
        if (parts.size() != 1 || !NAME.matcher(parts.get(0)).matches()) {
            throw new FileNotFoundException("not served: " + uri);
        }
        Context c = getContext();
        File f = new File(folder(c), parts.get(0));
        // Directories and absent files raise FileNotFoundException, which query turns into a null
        // cursor.
        if (!f.isFile()) {
            throw new FileNotFoundException("missing: " + parts.get(0));
        }
        return f;
    }

    /** Plain .apk file names only, in exactly one path segment, so a request
     *  cannot reach outside the update folder. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}\\.apk");

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is rejected before the file is
        // opened.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try {
            f = resolve(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A null projection yields both display name and size; any other requested column stays
        // null in the single row.
        String[] cols = projection != null ? projection
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cur = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = Long.valueOf(f.length());
        }
        cur.addRow(row);
        return cur;
    }

    /**
     * Nothing to prepare here, because paths are resolved from the context on each request.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * Writes through the resolver throw, which keeps the provider read-only.
     */
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
