/*
 * Read-only content provider that opens files in the running entry activity's web cache directory,
 * chosen by the URI's last path segment. Querying, inserting, deleting and updating do nothing,
 * and getType answers null.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.base.EntryActivity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the web cache's files to the pages at content://<webcache>/cache/<name>.
 */
public class PapayaWebCacheProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is prepared here, because the cache is looked up again on every open.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The cache is reached through the static activity instance. While no entry activity
        // exists, every open fails with FileNotFoundException.
        EntryActivity entry = EntryActivity.instance;
        PapayaWebCache cache = entry == null ? null : entry.getWebCache();
        String name = uri.getLastPathSegment();
        if (cache == null || name == null || name.contains(".."))
            throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode the caller passes.
        return ParcelFileDescriptor.open(new File(cache.getCacheDir(), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
