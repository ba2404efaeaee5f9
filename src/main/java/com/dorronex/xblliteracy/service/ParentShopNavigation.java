/*
 * Gates web navigation behind an approval handled by the Unity activity, so network URLs outside a
 * fixed allowlist load only once approved. openInitial, navigate and intercept decide for each
 * URL. When approval is needed, request switches to the Unity activity and sends it a request id;
 * complete, called later with that id, switches back and runs the verified or cancelled callback.
 * Per-activity flags live in a weak map, only one request is outstanding at a time, and detach
 * withdraws an activity's request and drops its flags.
 */
package com.dorronex.xblliteracy.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public final class ParentShopNavigation {
  public static final String VERIFIED = "parentShopVerified";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();
  /**
   * The one outstanding request across all activities, or null.
   */
  private static Pending pending;
  private static long sequence;

  private ParentShopNavigation() {}

  /**
   * verified skips approval until an allowlisted URL resets it; suspended covers the time spent
   * away in the Unity activity; returning marks the first resume after complete.
   */
  private static final class Session {
    boolean verified;
    boolean suspended;
    boolean returning;
  }

  private static final class Pending {
    /**
     * Ids count up from 1, so an answer for request 1 is ignored once request 2 is pending.
     */
    final long id = ++sequence;
    final WeakReference<Activity> owner;
    final Runnable verified;
    final Runnable cancelled;

    Pending(Activity owner, Runnable verified, Runnable cancelled) {
      this.owner = new WeakReference<>(owner);
      this.verified = verified;
      this.cancelled = cancelled;
    }
  }

  private static Session session(Activity activity) {
    Session value = SESSIONS.get(activity);
    if (value == null) {
      value = new Session();
      SESSIONS.put(activity, value);
    }
    return value;
  }

  /**
   * Accepts file URLs and an exact about:blank. Otherwise the host must be the fixed domain or a
   * subdomain, and the lowercased path must equal one of nine entries; the query is not checked,
   * so path /Privacy.html?x=1 on a subdomain passes.
   */
  public static boolean isSafe(String value) {
    if (value == null) return false;
    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    if ("file".equalsIgnoreCase(scheme) || "about:blank".equals(value)) return true;
    String host = uri.getHost();
    if (host == null) return false;
    String normalizedHost = host.toLowerCase(Locale.ROOT);
    if (!normalizedHost.equals("vendor.example") && !normalizedHost.endsWith(".vendor.example")) return false;
    String rawPath = uri.getPath();
    if (rawPath == null) return false;
    String path = rawPath.toLowerCase(Locale.ROOT);
    return path.equals("/api-go/appstatic/page/studyreport.html")
        || path.equals("/xbl_xieyi1.php")
        || path.equals("/xbl_xieyi2.php")
        || path.equals("/app/privacy")
        || path.equals("/app/useragreement")
        || path.equals("/privacy.html")
        || path.equals("/privacy.htm")
        || path.equals("/userprivacy.html")
        || path.equals("/useragreement.html");
  }

  public static void openInitial(Activity owner, String url, Runnable load) {
    owner.runOnUiThread(() -> {
      Session session = session(owner);
      session.verified = owner.getIntent().getBooleanExtra(VERIFIED, false);
      // Removed so that a later call on the same intent starts unverified.
      owner.getIntent().removeExtra(VERIFIED);
      if (isSafe(url)) session.verified = false;
      if (isSafe(url) || session.verified || !URLUtil.isNetworkUrl(url)) {
        load.run();
      } else {
        // Only here does refusal or failure finish the activity; navigate and intercept pass no
        // cancel action.
        request(
            owner,
            () -> {
              session.verified = true;
              load.run();
            },
            owner::finish);
      }
    });
  }

  /**
   * Returns true when the load is held for approval; approval then loads the same URL in the view.
   */
  public static boolean intercept(Activity owner, WebView view, String url) {
    if (!URLUtil.isNetworkUrl(url)) return false;
    Session session = session(owner);
    if (isSafe(url)) {
      session.verified = false;
      return false;
    }
    if (session.verified) return false;
    request(
        owner,
        () -> {
          session.verified = true;
          view.loadUrl(url);
        },
        null);
    return true;
  }

  public static void navigate(Activity owner, String url, Runnable load) {
    owner.runOnUiThread(() -> {
      Session session = session(owner);
      if (isSafe(url)) {
        session.verified = false;
        load.run();
      } else if (session.verified || !URLUtil.isNetworkUrl(url)) {
        load.run();
      } else {
        request(
            owner,
            () -> {
              session.verified = true;
              load.run();
            },
            null);
      }
    });
  }

  /**
   * If another activity's request is pending, this one is cancelled at once. If the owner's own
   * request is pending, the call is dropped and neither callback runs.
   */
  private static void request(Activity owner, Runnable verified, Runnable cancelled) {
    if (owner.isFinishing() || owner.isDestroyed()) return;
    if (pending != null) {
      if (pending.owner.get() != owner && cancelled != null) cancelled.run();
      return;
    }
    Activity host = UnityPlayer.currentActivity;
    // Approval needs a separate Unity activity to switch to.
    if (host == null || host == owner) {
      if (cancelled != null) cancelled.run();
      return;
    }
    Pending current = pending = new Pending(owner, verified, cancelled);
    session(owner).suspended = true;
    try {
      Intent secondary = new Intent(owner, host.getClass());
      secondary.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      owner.startActivity(secondary);
      // Unity must echo the id after 24$ back to complete.
      UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "24$" + current.id);
    } catch (RuntimeException exception) {
      pending = null;
      session(owner).suspended = false;
      if (cancelled != null) cancelled.run();
    }
  }

  /**
   * Runs on the main thread and ignores any id other than the pending one. When allowed is false
   * and there is no cancel action, the owner is still brought back but nothing else runs.
   */
  public static void complete(long id, boolean allowed) {
    MAIN.post(() -> {
      if (pending == null || pending.id != id) return;
      Pending current = pending;
      pending = null;
      Activity owner = current.owner.get();
      if (owner == null || owner.isFinishing() || owner.isDestroyed()) return;
      Session session = session(owner);
      session.suspended = false;
      session.returning = true;
      if (!allowed && current.cancelled != null) {
        current.cancelled.run();
        return;
      }
      Activity host = UnityPlayer.currentActivity;
      if (host == null) return;
      Intent intent = new Intent(host, owner.getClass());
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      try {
        host.startActivity(intent);
        if (allowed) current.verified.run();
      } catch (RuntimeException exception) {
        if (current.cancelled != null) current.cancelled.run();
      }
    });
  }

  /**
   * True while a request is out, or once after complete, since returning is cleared here.
   */
  public static boolean consumeGateResume(Activity owner) {
    Session session = session(owner);
    boolean consumed = session.suspended || session.returning;
    session.returning = false;
    return consumed;
  }

  /**
   * Sends Unity 25$ with the withdrawn id, so a later complete for that id finds nothing pending.
   */
  public static void detach(Activity owner) {
    if (pending != null && pending.owner.get() == owner) {
      long id = pending.id;
      pending = null;
      UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "25$" + id);
    }
    SESSIONS.remove(owner);
  }
}
