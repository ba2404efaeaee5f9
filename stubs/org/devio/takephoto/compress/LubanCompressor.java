// Stand-in replacement for part of the TakePhoto library: the image compressor.
package org.devio.takephoto.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import org.devio.takephoto.model.LubanOptions;
import org.devio.takephoto.uitl.PhotoFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LubanCompressor {
    // Used when a limit is not set, so a huge image is still never decoded at full size.
    private static final int DEFAULT_LIMIT = 4096;
    private static final int MIN_QUALITY = 10;

    private LubanCompressor() {
    }

    // Scales the image to fit maxWidth x maxHeight, then lowers the JPEG quality until the bytes
    // fit maxSize (stopping at MIN_QUALITY), and writes a new PhotoFiles file.
    public static File compress(Context context, File source, LubanOptions options) throws IOException {
        int maxWidth = options.getMaxWidth() > 0 ? options.getMaxWidth() : DEFAULT_LIMIT;
        int maxHeight = options.getMaxHeight() > 0 ? options.getMaxHeight() : DEFAULT_LIMIT;
        int rotation = rotation(source.getPath());
        if (rotation % 180 != 0) {
            int swap = maxWidth;
            maxWidth = maxHeight;
            maxHeight = swap;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image");
        // The largest power of two that still leaves the image at least as big as the fitted size.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (bounds.outWidth / (decode.inSampleSize * 2) >= maxWidth
                || bounds.outHeight / (decode.inSampleSize * 2) >= maxHeight) {
            decode.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), decode);
        if (decoded == null) throw new IOException("Cannot decode image");
        Bitmap scaled = null;
        byte[] bytes;
        try {
            float scale = Math.min(1f, Math.min(maxWidth / (float) decoded.getWidth(),
                    maxHeight / (float) decoded.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            int quality = 90;
            bytes = encode(scaled, quality);
            while (options.getMaxSize() > 0 && bytes.length > options.getMaxSize() && quality > MIN_QUALITY) {
                quality -= 10;
                bytes = encode(scaled, quality);
            }
        } finally {
            if (scaled != null && scaled != decoded) scaled.recycle();
            decoded.recycle();
        }
        File out = PhotoFiles.create(context, ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(bytes);
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        return out;
    }

    private static byte[] encode(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("Cannot encode image");
        }
        return out.toByteArray();
    }

    // Camera photos are often stored sideways with an EXIF orientation tag.
    private static int rotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception | LinkageError e) {
            // No readable EXIF data: keep the image as stored.
        }
        return 0;
    }
}
