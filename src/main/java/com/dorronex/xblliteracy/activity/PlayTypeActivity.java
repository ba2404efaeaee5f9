/*
 * Takes a non-empty "url" extra, stores it in a static field, and starts UnityPlayerActivity as
 * the root of a cleared task. It then sends Unity "52$" plus the url and finishes. If the extra is
 * empty, nothing is launched and the activity stays open. On Android O with a translucent or
 * floating theme, reflection first clears the requested orientation. SetupXiaoDuDeeplink can send
 * the stored url again later.
 */
package com.dorronex.xblliteracy.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PlayTypeActivity extends Activity {
    /**
     * Static, so it outlives this activity and SetupXiaoDuDeeplink can still read it. If nothing
     * was stored, the resend is just "52$".
     */
    private static String url = "";
    private String TAG = "PlayTypeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Android O the platform rejects a fixed orientation for translucent or floating
        // activities in onCreate, so the orientation is cleared before super.onCreate runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            boolean result = fixOrientation();
            LogUtil.e(TAG, "onCreate fixOrientation when Oreo, result = " + result);
        }

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setWindowFlags();

        String extraUrl = getIntent().getStringExtra("url");

        // With a null or empty extra nothing is launched, this activity stays open and the last
        // url is kept.
        if (!TextUtils.isEmpty(extraUrl)) {
            url = extraUrl;
            Intent intent = new Intent();
            ComponentName cName = new ComponentName("com.dorronex.xblliteracy", "com.dorronex.xblliteracy.UnityPlayerActivity");
            intent.setComponent(cName);
            // 不需要保存堆栈的入栈操作
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // setFlags on the line above replaced any earlier flags. CLEAR_TASK takes effect only
            // together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Sent right after startActivity, before the Unity activity has been created.
            UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "52$" + url);

            finish();
        }
        LogUtil.e(TAG, "url " + url);
        getWindow().setBackgroundDrawable(null);
    }

    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            // Reads the internal styleable array and calls a hidden static method. Any reflection
            // failure returns false, and then the orientation fix is skipped.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    private boolean fixOrientation() {
        try {
            // Edits this activity's own ActivityInfo. Returns true only when the field was found
            // and the orientation was written.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setWindowFlags() {
        // Sticky immersive mode hides the status and navigation bars. A swipe shows them again for
        // a short time.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void SetupXiaoDuDeeplink() {
        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "52$" + url);
    }
}
