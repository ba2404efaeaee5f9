// Stand-in replacement for part of the TakePhoto library: the TakePhoto implementation, driving
// the system camera, document picker and crop intents, with optional compression.
package org.devio.takephoto.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.compress.LubanCompressor;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.uitl.PhotoFiles;
import org.devio.takephoto.uitl.TUriParse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhotoImpl implements TakePhoto {
    // Request codes, as callers read them.
    public static final int CROP = 1001;
    public static final int CAPTURE_CROP = 1002;
    public static final int CAPTURE = 1003;
    public static final int DOCUMENTS = 1004;
    public static final int DOCUMENTS_CROP = 1005;
    public static final int GALLERY = 1006;
    public static final int GALLERY_CROP = 1007;
    public static final int OWN_CROP = 6709;
    private static final int PERMISSION_CAMERA = 2001;

    private final Activity activity;
    private final TakeResultListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private CompressConfig compressConfig;
    private CropOptions cropOptions;
    private Uri outUri;
    private Uri captureUri;
    private int pendingCapture;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        if (state == null) return;
        compressConfig = (CompressConfig) state.getSerializable("takephoto.compress");
        cropOptions = (CropOptions) state.getSerializable("takephoto.crop");
        outUri = state.getParcelable("takephoto.out");
        captureUri = state.getParcelable("takephoto.capture");
        pendingCapture = state.getInt("takephoto.pending");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("takephoto.compress", compressConfig);
        outState.putSerializable("takephoto.crop", cropOptions);
        outState.putParcelable("takephoto.out", outUri);
        outState.putParcelable("takephoto.capture", captureUri);
        outState.putInt("takephoto.pending", pendingCapture);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // This stand-in shows no progress dialog, so showCompressDialog is ignored.
        compressConfig = config;
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        outUri = outPutUri;
        cropOptions = null;
        capture(CAPTURE);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        cropOptions = options;
        // The camera writes to its own temp file, which is then cropped into outPutUri.
        captureUri = TUriParse.getTempUri(activity);
        capture(CAPTURE_CROP);
    }

    @Override
    public void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, DOCUMENTS_CROP, "Cannot open documents");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode < CROP || requestCode > GALLERY_CROP) && requestCode != OWN_CROP) return;
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        Uri picked = data == null ? null : data.getData();
        switch (requestCode) {
            case CAPTURE_CROP:
                saveReturnedBitmap(data, captureUri);
                crop(captureUri);
                break;
            case DOCUMENTS_CROP:
            case GALLERY_CROP:
                if (picked == null) listener.takeFail(null, "No image selected");
                else crop(picked);
                break;
            case DOCUMENTS:
            case GALLERY:
                if (picked == null) listener.takeFail(null, "No image selected");
                else deliver(picked);
                break;
            default:
                // CROP, OWN_CROP and CAPTURE leave the final image at outUri.
                saveReturnedBitmap(data, outUri);
                deliver(outUri);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_CAMERA || pendingCapture == 0) return;
        int code = pendingCapture;
        pendingCapture = 0;
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCapture(code);
        } else {
            listener.takeCancel();
        }
    }

    private void capture(int code) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCapture = code;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA);
            return;
        }
        launchCapture(code);
    }

    private void launchCapture(int code) {
        Uri target = code == CAPTURE_CROP ? captureUri : outUri;
        try {
            try {
                activity.startActivityForResult(captureIntent(target), code);
            } catch (FileUriExposedException e) {
                // Without a FileProvider a file Uri cannot leave the app, so the camera returns
                // its small "data" bitmap instead, which saveReturnedBitmap writes to the target.
                activity.startActivityForResult(captureIntent(null), code);
            }
        } catch (RuntimeException e) {
            listener.takeFail(null, "Cannot start camera: " + e);
        }
    }

    private static Intent captureIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (output != null) {
            // Setting the ClipData here stops the platform from migrating EXTRA_OUTPUT itself,
            // which for a file Uri would try a MediaStore scan.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .setClipData(ClipData.newRawUri("output", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return intent;
    }

    private void crop(Uri input) {
        if (input == null || outUri == null) {
            listener.takeFail(null, "Nothing to crop");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(input, "image/*")
                .putExtra("crop", "true")
                .putExtra("scale", true)
                .putExtra("return-data", false)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                .putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Only the aspect ratio reaches the crop app; the output width, output height and own-crop
        // choice carried by the library's CropOptions have no effect here.
        if (cropOptions != null && cropOptions.getAspectX() > 0 && cropOptions.getAspectY() > 0) {
            intent.putExtra("aspectX", cropOptions.getAspectX())
                    .putExtra("aspectY", cropOptions.getAspectY());
        }
        // There is no own crop activity here, so the system crop (CROP) is used either way.
        start(intent, CROP, "Cannot start crop");
    }

    private void start(Intent intent, int code, String failure) {
        try {
            activity.startActivityForResult(intent, code);
        } catch (RuntimeException e) {
            // ActivityNotFoundException, or FileUriExposedException for a file Uri.
            listener.takeFail(null, failure + ": " + e);
        }
    }

    // Some camera and crop apps hand back a bitmap instead of writing the output file.
    @SuppressWarnings("deprecation")
    private void saveReturnedBitmap(Intent data, Uri target) {
        File file = localFile(target);
        if (data == null || file == null || file.length() > 0) return;
        Parcelable bitmap = data.getParcelableExtra("data");
        if (!(bitmap instanceof Bitmap)) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            file.delete();
        }
    }

    // Resolves the image file and compresses it off the main thread; the listener is called on
    // the main thread.
    private void deliver(Uri uri) {
        final CompressConfig config = compressConfig;
        // In this stub the result always arrives later, posted to the main looper, even with
        // compression off; in that case the library calls takeSuccess directly from
        // onActivityResult.
        new Thread(() -> {
            File source = localFile(uri);
            if (source == null && uri != null) source = TUriParse.getFileWithUri(uri, activity);
            if (source == null || source.length() == 0) {
                post(null, "Cannot read image");
                return;
            }
            TResult original = TResult.of(TImage.of(source.getPath(), null));
            // In this stub a config without Luban options leaves the image uncompressed, whereas
            // the library then compresses with its own CompressConfig limits.
            if (config == null || config.getLubanOptions() == null) {
                post(original, null);
                return;
            }
            try {
                File compressed = LubanCompressor.compress(activity, source, config.getLubanOptions());
                post(TResult.of(TImage.of(source.getPath(), compressed.getPath())), null);
            } catch (Exception | OutOfMemoryError e) {
                post(original, "Cannot compress image: " + e);
            }
        }, "takephoto-compress").start();
    }

    private void post(TResult result, String failure) {
        main.post(() -> {
            if (failure == null) listener.takeSuccess(result);
            else listener.takeFail(result, failure);
        });
    }

    // A Uri PhotoFiles registered, or a plain file Uri; anything else is null.
    private static File localFile(Uri uri) {
        File known = PhotoFiles.known(uri);
        if (known != null) return known;
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return null;
        return new File(uri.getPath());
    }
}
