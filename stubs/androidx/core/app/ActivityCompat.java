// Stand-in for AndroidX core's ActivityCompat (not served here): the permission request only.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls Activity.requestPermissions (API 23+) directly; the library also answers on older
        // releases.
        activity.requestPermissions(permissions, requestCode);
    }
}
