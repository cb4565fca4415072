/*
 * Hands files in the cache's updates folder to the system installer as read-only descriptors;
 * query, insert, delete and update are no-ops.
 */
package com.seltezo.orderprinter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves a downloaded update APK from the cache's updates folder to the system installer (before Android 12). */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the URI's last path segment names the file in cacheDir/updates; String.valueOf
        // turns a missing segment into the text "null", so the open fails with
        // FileNotFoundException.
        File apk = new File(new File(getContext().getCacheDir(), "updates"), String.valueOf(uri.getLastPathSegment()));
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type so the installer handles the content as a package.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
