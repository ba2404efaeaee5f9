/*
 * Runs one photo request: a camera shot with or without crop, or a document pick with crop,
 * through the TakePhoto base activity, which compresses the chosen image and calls takeSuccess.
 * The compressed file is decoded and base64-encoded on a worker thread, and the result is posted
 * back to the main thread, sent to Unity's "Main Camera" as "2$" plus the text, and the activity
 * finishes. The flags done and destroyed are shared by the lifecycle callbacks and the callbacks
 * that worker threads post. Once either is set, a late result deletes its files instead of being
 * sent. The session id links temporary files to this request so that finishing can clean them up.
 */
package com.dorronex.xblliteracy.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.service.PhotoService;
import com.dorronex.xblliteracyutil.R;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import org.devio.takephoto.app.TakePhotoActivity;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.LubanOptions;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.uitl.PhotoFiles;
import org.devio.takephoto.uitl.TUriParse;

public class PhotoViewActivity extends TakePhotoActivity {
    private static final String TAG = "PhotoViewActivity";
    /**
     * Worker threads post back through this main-looper handler, so every read and write of the
     * flags happens on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept across recreation and put into the intent before super.onCreate. PhotoFiles.cleanup
     * uses it to remove this request's files.
     */
    private String session;
    private boolean processing;
    private boolean waitingPermission;
    /**
     * Set by the first of success, failure or cancel. It stops any second finish, and it makes
     * callbacks that arrive late throw their result away.
     */
    private boolean done;
    private boolean destroyed;
    /**
     * Saved in the instance state, so a recreated instance can still delete the file when it
     * finishes.
     */
    private String compressedPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        session = savedInstanceState == null
                ? UUID.randomUUID().toString()
                : savedInstanceState.getString("takephoto.session");
        // A saved bundle that lacks the key gives null, so a fresh id is made.
        if (session == null) session = UUID.randomUUID().toString();
        getIntent().putExtra("takephoto.session", session);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_photo);
        if (savedInstanceState != null) {
            compressedPath = savedInstanceState.getString("photo.compressed");
            // The old instance's threads and flags do not carry over, so an interrupted request is
            // cancelled and not resumed.
            if (savedInstanceState.getBoolean("photo.processing")
                    || savedInstanceState.getBoolean("photo.waitingPermission")
                    || savedInstanceState.getBoolean("photo.done")) {
                takeCancel();
            }
            // A restored instance never starts a new pick, whatever its saved flags were.
            return;
        }
        try {
            LubanOptions compressConfig = new LubanOptions.Builder()
                    .setMaxHeight(300)
                    .setMaxWidth(300)
                    .setMaxSize(90000)
                    .create();
            getTakePhoto().onEnableCompress(CompressConfig.ofLuban(compressConfig), false);
            String type = getIntent().getStringExtra("type");
            Uri outputUri = TUriParse.getTempUri(this);
            // "TakePhotoORC" captures without crop and "TakePhoto" captures with crop. Any other
            // type, null included, opens the document picker with crop.
            if ("TakePhoto".equals(type) || "TakePhotoORC".equals(type)) {
                // Saved in the state and cleared in onRequestPermissionsResult, so a recreation
                // during the camera permission prompt cancels the request.
                waitingPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED;
                if("TakePhotoORC".equals(type)) {
                    getTakePhoto().onPickFromCapture(outputUri);
                } else {
                    getTakePhoto().onPickFromCaptureWithCrop(outputUri, cropOptions());
                }
            } else {
                getTakePhoto().onPickFromDocumentsWithCrop(outputUri, cropOptions());
            }
        } catch (Exception e) {
            // Any setup exception ends the activity through takeFail.
            takeFail(null, e.toString());
        }
    }

    private CropOptions cropOptions() {
        // An aspect of 300 by 300 asks for a square crop.
        return new CropOptions.Builder().setAspectX(300).setAspectY(300).setWithOwnCrop(false).create();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("takephoto.session", session);
        outState.putBoolean("photo.processing", processing);
        outState.putBoolean("photo.waitingPermission", waitingPermission);
        outState.putBoolean("photo.done", done);
        outState.putString("photo.compressed", compressedPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Cleared before delegating, so any state saved afterwards no longer reports a pending
        // prompt.
        waitingPermission = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the request ended or the activity was destroyed are ignored.
        if (done || destroyed) return;
        // For codes 1004 to 1007 with RESULT_OK, the content URI is resolved to a file off
        // the main thread. It is then re-dispatched with a URI for that file.
        final boolean pick = requestCode >= 1004 && requestCode <= 1007;
        if (pick && resultCode == RESULT_OK && data != null && data.getData() != null) {
            processing = true;
            new Thread(() -> {
                File source = TUriParse.getFileWithUri(data.getData(), this);
                main.post(() -> {
                    // If the request ended while the file was being resolved, the session files
                    // are removed and nothing is dispatched.
                    if (done || destroyed) PhotoFiles.cleanup(this, session);
                    else if (source == null) takeFail(null, "Cannot read selected image");
                    else {
                        try {
                            // The new intent carries only the file URI. The request and result
                            // codes stay the same.
                            Intent copied = new Intent().setData(TUriParse.getUriForFile(this, source));
                            dispatchResult(requestCode, resultCode, copied);
                        } catch (Exception e) {
                            takeFail(null, e.toString());
                        }
                    }
                });
            }, "photo-import").start();
            return;
        }
        dispatchResult(requestCode, resultCode, data);
    }

    private void dispatchResult(int requestCode, int resultCode, Intent data) {
        // Any other code or result resets processing to false.
        processing = resultCode == RESULT_OK && (requestCode == 1003
                || requestCode == 1001
                || requestCode == 6709
                || requestCode == 1004
                || requestCode == 1006);
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            takeFail(null, e.toString());
        }
    }

    @Override
    public void takeSuccess(TResult result) {
        // A null result, a null image or a missing compressed path all count as a failure.
        boolean valid = result != null && result.getImage() != null
                && result.getImage().getCompressPath() != null;
        if (!valid) {
            takeFail(result, "Empty photo result");
            return;
        }
        String path = result.getImage().getCompressPath();
        // Stored before the done check so that deleteCompressed can find the file in either
        // branch.
        compressedPath = path;
        if (done || destroyed) {
            deleteCompressed();
            return;
        }
        processing = true;
        new Thread(() -> {
            Bitmap bitmap = null;
            String jpgBase64 = null;
            try (InputStream input = getContentResolver().openInputStream(Uri.fromFile(new File(path)))) {
                bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    jpgBase64 = PhotoService.bitmapToBase64(bitmap);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot encode photo", e);
            } finally {
                // Recycled in finally, because only the encoded string is used after this point.
                if (bitmap != null) bitmap.recycle();
            }
            String finalJpgBase64 = jpgBase64;
            main.post(() -> {
                // If the activity ended while the worker ran, the photo is discarded and the
                // temporary files are removed.
                if (done || destroyed) {
                    deleteCompressed();
                    PhotoFiles.cleanup(this, session);
                } else if (finalJpgBase64 == null || finalJpgBase64.length() == 0) {
                    takeFail(result, "Cannot decode photo");
                } else {
                    // Set before sending, so any later callback returns early and the photo is
                    // sent at most once.
                    done = true;
                    UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "2$" + finalJpgBase64);
                    finish();
                }
            });
        }, "photo-result").start();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Only the first call finishes the activity. Later calls do nothing.
        if (done) return;
        done = true;
        Log.w(TAG, "Photo failed: " + msg);
        finish();
    }

    @Override
    public void takeCancel() {
        if (done) return;
        done = true;
        Log.i(TAG, "Photo cancelled");
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a cancel, so done is set before the activity finishes.
        takeCancel();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Files stay through a configuration-change recreation. The restored instance cancels, and
        // its own finishing destroy removes them through the saved path and session.
        if (isFinishing()) {
            deleteCompressed();
            PhotoFiles.cleanup(this, session);
        }
        super.onDestroy();
    }

    private void deleteCompressed() {
        if (compressedPath == null) return;
        try {
            File file = new File(compressedPath);
            // The separator stops a sibling folder from matching. With a cache dir of C/cache, the
            // path C/cache2/a.jpg does not start with "C/cache/", so it is kept.
            if (file.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)) {
                file.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot clean photo", e);
        }
    }
}
