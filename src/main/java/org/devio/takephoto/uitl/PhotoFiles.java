/*
 * Keeps photo files in a per-session folder under the app cache's takephoto directory, and keeps a
 * process-wide map from URI strings to those files. directory() picks the folder from the calling
 * Activity's intent extra, and create() and register() add files and record them in the map.
 * known() looks files up by URI, and cleanup() deletes one session folder and drops its map
 * entries.
 */
package org.devio.takephoto.uitl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PhotoFiles {
    public static final String SESSION = "takephoto.session";
    private static final Map<String, File> files = new ConcurrentHashMap<>();

    private PhotoFiles() {
    }

    public static File directory(Context context) throws IOException {
        String session = context instanceof Activity
                ? ((Activity) context).getIntent().getStringExtra(SESSION)
                : null;
        // Fall back to a shared directory when the session id is missing or unsafe as a path segment
        if (TextUtils.isEmpty(session) || !session.matches("[a-zA-Z0-9-]+")) session = "shared";
        File directory = new File(new File(context.getCacheDir(), "takephoto"), session);
        // mkdirs() returns false for a folder that already exists, so isDirectory() is checked
        // first to keep reuse from throwing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create photo cache");
        }
        return directory;
    }

    public static File create(Context context, String suffix) throws IOException {
        // Java adds a unique number after the prefix, and a null suffix becomes ".tmp".
        File file = File.createTempFile("image-", suffix, directory(context));
        files.put(Uri.fromFile(file).toString(), file);
        return file;
    }

    public static void register(Context context, Uri uri, String path) {
        if (uri == null || path == null) return;
        File file = new File(path);
        try {
            // The trailing separator stops a sibling such as takephoto-x from passing the prefix
            // test.
            String owned = new File(context.getCacheDir(), "takephoto").getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(owned)) {
                throw new IllegalArgumentException("Photo outside owned cache");
            }
            // Both keys are stored so known() finds the file by either the given URI or its file
            // URI.
            files.put(uri.toString(), file);
            files.put(Uri.fromFile(file).toString(), file);
        } catch (IOException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public static File known(Uri uri) {
        return uri == null ? null : files.get(uri.toString());
    }

    public static void cleanup(Context context, String session) {
        if (session == null || !session.matches("[a-zA-Z0-9-]+")) return;
        File directory = new File(new File(context.getCacheDir(), "takephoto"), session);
        delete(directory);
        String prefix = directory.getAbsolutePath() + File.separator;
        // ConcurrentHashMap iterators allow removal during iteration without
        // ConcurrentModificationException.
        for (Map.Entry<String, File> entry : files.entrySet()) {
            if (entry.getValue().getAbsolutePath().startsWith(prefix)) files.remove(entry.getKey());
        }
    }

    /**
     * Children are removed first because File.delete() fails on a non-empty folder.
     */
    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        file.delete();
    }
}
