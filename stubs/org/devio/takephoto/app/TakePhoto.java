// Stand-in replacement for part of the TakePhoto library: the TakePhoto interface.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;

/**
 * Declares only part of the library's interface; the library also has gallery, multiple-pick and
 * plain crop calls.
 */
public interface TakePhoto {
    void onCreate(Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);
    void onPickFromCapture(Uri outPutUri);
    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);
    void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    interface TakeResultListener {
        void takeSuccess(TResult result);
        void takeFail(TResult result, String msg);
        void takeCancel();
    }
}
