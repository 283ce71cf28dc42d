package com.galvaren.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picked content as a cache file, because upload request bodies are built from a File.
 */
public final class ContentFiles {
    private ContentFiles() {}

    /**
     * Reads the OpenableColumns.DISPLAY_NAME column of the first row. It returns null when there
     * is no cursor, no row or no such column, or when the query throws. The cursor is closed in
     * every case.
     */
    public static String displayName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = null;
        try {
            returnCursor = resolver.query(uri, null, null, null, null);
            if (returnCursor == null || !returnCursor.moveToFirst()) return null;
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex < 0) return null;
            return returnCursor.getString(nameIndex);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (returnCursor != null) returnCursor.close();
        }
    }

    /**
     * Copies the content into the cache dir. getName drops any path parts of the name, and the
     * timestamp after the prefix keeps repeated uploads from sharing a file. Both streams close
     * even when the copy throws; a null stream from the resolver is turned into an exception.
     */
    public static File copyToCache(Context ctx, Uri uri, String prefix, String name) throws Exception {
        File out = new File(ctx.getCacheDir(), prefix + System.currentTimeMillis() + "_" + new File(name).getName());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri); FileOutputStream fos = new FileOutputStream(out)) {
            if (in == null) throw new IllegalStateException("Cannot open stream");
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) fos.write(buf, 0, r);
        }
        return out;
    }
}
