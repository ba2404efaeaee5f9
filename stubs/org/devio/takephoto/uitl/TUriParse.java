// Stand-in replacement for part of the TakePhoto library: Uri and file helpers, backed by
// PhotoFiles.
package org.devio.takephoto.uitl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TUriParse {
    private TUriParse() {
    }

    public static Uri getTempUri(Context context) {
        try {
            return Uri.fromFile(PhotoFiles.create(context, ".jpg"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create temp photo file", e);
        }
    }

    // A Uri PhotoFiles knows gives its file; anything else is copied into a new PhotoFiles file.
    // Returns null on any failure or an empty source.
    public static File getFileWithUri(Uri uri, Activity activity) {
        File known = PhotoFiles.known(uri);
        if (known != null) return known;
        if (uri == null) return null;
        File file = null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            file = PhotoFiles.create(activity, ".jpg");
            long total = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; total += n) out.write(buffer, 0, n);
            }
            if (total > 0) return file;
        } catch (Exception e) {
            // Unreadable source: falls through to null.
        }
        if (file != null) file.delete();
        return null;
    }

    // Throws IllegalArgumentException for a file outside the PhotoFiles cache.
    public static Uri getUriForFile(Context context, File file) {
        // This stub returns a plain file: Uri and registers it with PhotoFiles, whereas the
        // TakePhoto library's getUriForFile returns a content Uri from FileProvider.
        Uri uri = Uri.fromFile(file);
        PhotoFiles.register(context, uri, file.getPath());
        return uri;
    }
}
