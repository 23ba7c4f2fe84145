/*
 * Content provider for tests that maps a Uri straight to a local file path and serves that file
 * read-only.
 */
package com.dorvitra.videosplitter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The other app's part of a pick in tests: serves the file named by the Uri's path as video/mp4.
 */
public class PickedVideoProvider extends ContentProvider {

    static final String AUTHORITY = "test.picked.videos";

    static Uri uriFor(File file) {
        // The authority is followed by the absolute path, so uri.getPath() returns that path,
        // which is what openFile needs.
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file read-only whatever mode is asked for; a missing file throws
        // FileNotFoundException, which HomeTest relies on for an unreadable pick.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // No queries, inserts, deletes or updates are served.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
