/*
 * Drives PhotoService.takePhoto end to end under Robolectric. Each case starts PhotoViewActivity
 * with a type and waits for the camera, picker or crop request it fires. It writes a real JPEG
 * where that request asks for output, feeds back a result, and checks the single message
 * UnityPlayer received. The helpers poll by idling the main looper and sleeping between tries, so
 * results that arrive late are still seen. Every controller is kept in a shared list that the
 * @After hook destroys, and the last case checks PhotoFiles' folder rules directly.
 */
package com.dorronex.xblliteracy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorronex.xblliteracy.activity.PhotoViewActivity;
import com.dorronex.xblliteracy.service.PhotoService;
import com.unity3d.player.UnityPlayer;

import org.devio.takephoto.uitl.PhotoFiles;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** PhotoService.takePhoto through PhotoViewActivity and the TakePhoto replacement. */
public class PhotoTest extends AppTest {
    /**
     * Filled by start(); destroying these after each test keeps a PhotoViewActivity from outliving
     * the test that opened it.
     */
    private final List<ActivityController<PhotoViewActivity>> started = new ArrayList<>();

    @After
    public void destroyPhotoActivities() {
        for (ActivityController<PhotoViewActivity> controller : started) controller.destroy();
    }

    /**
     * Grants CAMERA before the flow starts, and launches a Unity activity only when
     * UnityPlayer.currentActivity is null, so a second call in the same test reuses the running
     * one. The started PhotoViewActivity must carry the requested type in its "type" extra.
     */
    private PhotoViewActivity start(String type) {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        if (UnityPlayer.currentActivity == null) launch(null);
        PhotoService.takePhoto(type);
        ActivityController<PhotoViewActivity> photo = started(PhotoViewActivity.class);
        assertEquals(type, photo.getIntent().getStringExtra("type"));
        started.add(photo);
        return photo.get();
    }

    /**
     * Tries up to 100 rounds and sleeps 30 ms only when nothing has started, so the sleeps add up
     * to about 3 s at most. Each getNextStartedActivityForResult call consumes one intent, so
     * intents with another action are skipped instead of ending the wait. The intent that matches
     * must also carry the expected request code.
     */
    private static IntentForResult next(Activity activity, String action, int code) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) Thread.sleep(30);
            else if (action.equals(started.intent.getAction())) {
                assertEquals(code, started.requestCode);
                return started;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    /**
     * Writes a solid width by height JPEG at quality 95 to the file named by the URI's path, so
     * the caller's URI must have a path that names a writable file.
     */
    private static void writeImage(Uri target, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(target.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * The place the activity asked the camera or cropper to store its image; the tests write the
     * image there as that app would.
     */
    private static Uri output(IntentForResult started) {
        return started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    /**
     * Delivers the result as if the started activity had returned it. data may be null, as the
     * cancel case passes.
     */
    private static void answer(Activity activity, IntentForResult started, int result, Intent data) {
        shadowOf(activity).receiveResult(started.intent, result, data);
    }

    /**
     * Stops as soon as a message arrives or the activity starts finishing, or after 100 rounds. It
     * returns whatever Unity got, which may be empty, so failure cases can assert that nothing was
     * sent.
     */
    private static List<String> settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && UnityPlayer.MESSAGES.isEmpty() && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(30);
        }
        return unity();
    }

    /**
     * Exactly one message, "2$" followed by Base64 text. The MIME decoder is used because it skips
     * line breaks inside the encoded text.
     */
    private static void assertPhotoSent(Activity activity) throws InterruptedException {
        List<String> sent = settle(activity);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("2$"));
        byte[] png = Base64.getMimeDecoder().decode(sent.get(0).substring(2));
        // Decoding proves the bytes form a readable image. Both sides must be 1 to 300 px even
        // though the inputs were 800×800 or 900×600, so the sent image was scaled down.
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getWidth() <= 300);
        assertTrue(image.getHeight() > 0 && image.getHeight() <= 300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoCapturesCropsCompressesAndSendsBase64() throws Exception {
        PhotoViewActivity activity = start("TakePhoto");
        // For "TakePhoto" the camera comes first with request code 1002. The crop request (1001)
        // follows, and its data must be the camera's output, so the crop works on the captured
        // file.
        IntentForResult camera = next(activity, MediaStore.ACTION_IMAGE_CAPTURE, 1002);
        writeImage(output(camera), 900, 600);
        answer(activity, camera, Activity.RESULT_OK, new Intent());
        IntentForResult crop = next(activity, "com.android.camera.action.CROP", 1001);
        assertEquals(output(camera), crop.intent.getData());
        writeImage(output(crop), 800, 800);
        answer(activity, crop, Activity.RESULT_OK, new Intent());
        assertPhotoSent(activity);
    }

    @Test
    public void ocrCapturesWithoutCropAndOtherTypesPickThenCrop() throws Exception {
        PhotoViewActivity ocr = start("TakePhotoORC");
        // "TakePhotoORC" uses request code 1003 and sends its camera result with no crop step. The
        // 900×600 capture must still come out within 300 px.
        IntentForResult camera = next(ocr, MediaStore.ACTION_IMAGE_CAPTURE, 1003);
        writeImage(output(camera), 900, 600);
        answer(ocr, camera, Activity.RESULT_OK, new Intent());
        assertPhotoSent(ocr);

        // Cleared so the second assertPhotoSent counts only the Album message.
        UnityPlayer.MESSAGES.clear();
        PhotoViewActivity pick = start("Album");
        // "Album" opens a GET_CONTENT picker with code 1005. The picked file's URI comes back as
        // the result data, and the 1001 crop follows as it does after the camera.
        IntentForResult document = next(pick, Intent.ACTION_GET_CONTENT, 1005);
        File picked = new File(app().getCacheDir(), "picked.jpg");
        writeImage(Uri.fromFile(picked), 400, 600);
        answer(pick, document, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = next(pick, "com.android.camera.action.CROP", 1001);
        writeImage(output(crop), 800, 800);
        answer(pick, crop, Activity.RESULT_OK, new Intent());
        assertPhotoSent(pick);
        // The picked file was made in the app's cache dir by this test, so the test removes it.
        picked.delete();
    }

    @Test
    public void cancelAndUnreadableImagesSendNothingAndFinish() throws Exception {
        PhotoViewActivity cancelled = start("TakePhoto");
        // A cancelled camera sends nothing and still finishes the activity.
        answer(cancelled, next(cancelled, MediaStore.ACTION_IMAGE_CAPTURE, 1002), Activity.RESULT_CANCELED, null);
        assertTrue(settle(cancelled).isEmpty());
        assertTrue(cancelled.isFinishing());

        PhotoViewActivity empty = start("TakePhotoORC");
        // RESULT_OK with nothing written at the output leaves an unreadable image: nothing is sent
        // and the activity finishes.
        answer(empty, next(empty, MediaStore.ACTION_IMAGE_CAPTURE, 1003), Activity.RESULT_OK, new Intent());
        assertTrue(settle(empty).isEmpty());
        assertTrue(empty.isFinishing());

        PhotoViewActivity missing = start("Album");
        // The picker returns a URI for a file that was never created.
        Uri gone = Uri.fromFile(new File(app().getCacheDir(), "missing.jpg"));
        answer(missing, next(missing, Intent.ACTION_GET_CONTENT, 1005), Activity.RESULT_OK, new Intent().setData(gone));
        assertTrue(settle(missing).isEmpty());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void photoFilesKeepsFilesInsideTheirSessionFolders() throws Exception {
        File cache = app().getCacheDir();
        // Each path must be refused. "other.jpg" lies outside takephoto, "takephoto/../x.jpg"
        // climbs out with "..", and "takephoto2/x.jpg" shares the text prefix but is another
        // folder, so the check compares folders, not string prefixes.
        for (String outside : new String[]{"other.jpg", "takephoto/../x.jpg", "takephoto2/x.jpg"}) {
            try {
                PhotoFiles.register(app(), Uri.parse("content://t/" + outside), new File(cache, outside).getPath());
                fail(outside);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Session folders "a" and "ab" share a prefix, to show that cleaning "a" leaves "ab"
        // alone.
        File a = new File(cache, "takephoto/a/x.jpg");
        File ab = new File(cache, "takephoto/ab/y.jpg");
        for (File file : new File[]{a, ab}) {
            file.getParentFile().mkdirs();
            file.createNewFile();
            PhotoFiles.register(app(), Uri.parse("content://t/" + file.getName()), file.getPath());
        }
        // known resolves both the registered content URI and a file URI for the same file.
        assertEquals(a, PhotoFiles.known(Uri.parse("content://t/x.jpg")));
        assertEquals(a, PhotoFiles.known(Uri.fromFile(a)));

        // Cleanup deletes the folder's file and forgets both lookups for it, while the file in
        // "ab" and its mapping survive.
        PhotoFiles.cleanup(app(), "a");
        assertTrue(!a.exists() && ab.exists());
        assertNull(PhotoFiles.known(Uri.parse("content://t/x.jpg")));
        assertNull(PhotoFiles.known(Uri.fromFile(a)));
        assertEquals(ab, PhotoFiles.known(Uri.parse("content://t/y.jpg")));
        PhotoFiles.cleanup(app(), "ab");
        assertNull(PhotoFiles.known(Uri.fromFile(ab)));

        // A session of "../x" would leave the takephoto folder, so directory falls back to
        // takephoto/shared. Canonical files are compared because the two paths may be spelled
        // differently.
        Intent unsafe = new Intent().putExtra(PhotoFiles.SESSION, "../x");
        Activity activity = Robolectric.buildActivity(Activity.class, unsafe).get();
        assertEquals(new File(cache, "takephoto/shared").getCanonicalFile(),
                PhotoFiles.directory(activity).getCanonicalFile());
        // Removes the shared folder so later tests do not find it.
        PhotoFiles.cleanup(app(), "shared");
    }
}
