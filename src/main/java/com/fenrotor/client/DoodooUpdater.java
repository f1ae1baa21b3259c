/*
 * Runs a throttled background update check that compares the md5 of the installed apk with the md5
 * a server endpoint reports, and asks the user on the main thread whether to upgrade when they
 * differ. If the user accepts, the apk is queued with DownloadManager and its progress is polled
 * on the main looper. The finished file is hashed off the main thread, and the system installer
 * opens only when that hash equals the one the server reported. Static fields carry state across
 * these steps and are shared by every Activity in the process: busy blocks overlapping runs,
 * lastCheck throttles, declinedMd5 suppresses repeat prompts and pendingMd5 holds the expected
 * hash.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Checks the site at most once a minute for a newer apk. When the md5 reported by
 * downloads/ApkVersion.ashx differs from the md5 of the installed apk, offers to download and
 * install the new apk.
 */
public class DoodooUpdater {
  private static final String TAG = "DoodooUpdater";
  private static final String PREFS = "doodoo_updater";
  // Requested when the installed apk bundles the ARM64 engine libs.
  private static final String APK_64 = "DooDooBlox64.apk";
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * 60,000 ms, so a call made 30 s after the last accepted check returns at once.
   */
  private static final long CHECK_EVERY_MS = 60 * 1000;

  private static long lastCheck = 0;
  /**
   * Set in check and cleared by whichever step ends the flow: a failed check, a dialog answer, a
   * cancel, a failed download or a finished hash comparison.
   */
  private static boolean busy = false;
  // Once the user taps "Not now" for a given server hash, do not nag again until it changes.
  private static String declinedMd5 = null;
  // md5 the site reported for the apk being downloaded.
  private static String pendingMd5 = null;

  public static void check(final Activity activity) {
    long now = System.currentTimeMillis();
    if (busy || (now - lastCheck) < CHECK_EVERY_MS) {
      return;
    }
    // lastCheck is stamped before any network work, so a failed check still waits a full minute
    // before the next attempt.
    lastCheck = now;
    busy = true;
    final Context app = activity.getApplicationContext();
    // Dialogs must be shown on the main thread, while the network and zip work here runs on the
    // background thread.
    final Handler ui = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String base = siteOrigin();
          if (base == null) {
            busy = false;
            return;
          }

          boolean arm64 = hasArm64Libs(app);
          // When the 64-bit library is bundled, the request becomes base +
          // "/downloads/ApkVersion.ashx?apk=" + APK_64; otherwise no query is sent.
          String query = arm64 ? "?apk=" + APK_64 : "";
          JSONObject meta = new JSONObject(readUrl(base + "/downloads/ApkVersion.ashx" + query));
          // Lower-cased so it can be compared with fileMd5's lower-case hex. A missing "md5" or
          // "url" key throws and is handled by the catch below.
          final String serverMd5 = meta.getString("md5").toLowerCase();
          String url = meta.getString("url");
          // A relative url such as "/files/a.apk" is joined to base, which siteOrigin returns
          // without a trailing slash. Anything starting with "http", including "https", is used as
          // given.
          final String apkUrl = url.startsWith("http") ? url : base + url;

          final String installedMd5 = installedMd5(app);
          Log.i(TAG, "installed " + installedMd5 + ", site " + serverMd5);
          // No prompt when there is no installed hash, the hashes already match, or the user
          // already declined this exact server hash.
          if (installedMd5 == null || installedMd5.equals(serverMd5) || serverMd5.equals(declinedMd5)) {
            busy = false;
            return;
          }

          final Activity a = activity;
          final String md5 = serverMd5;
          final String dl = apkUrl;
          ui.post(new Runnable() {
            @Override
            public void run() {
              ask(a, md5, dl);
            }
          });
        } catch (Exception e) {
          Log.w(TAG, "update check failed: " + e);
          busy = false;
        }
      }
    }).start();
  }

  // Site origin without a trailing slash, or null when there is no usable site.
  private static String siteOrigin() {
    String base = RobloxSettings.baseUrlSecure();
    // Rejects both a null result and any string that contains the text "null".
    if (base == null || base.contains("null")) {
      return null;
    }
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return base;
  }

  private static void ask(final Activity activity, final String serverMd5, final String apkUrl) {
    // The background check may finish after the Activity has started closing, and a dialog cannot
    // be shown on a finishing Activity.
    if (activity.isFinishing()) {
      // Let the next check run right away.
      busy = false;
      lastCheck = 0;
      return;
    }
    // The dialog is not cancelable, so only one of its two buttons can end it, and busy stays true
    // until one is tapped.
    new AlertDialog.Builder(activity)
        .setTitle("DooDooBlox Upgrade")
        .setMessage("Your version of DooDooBlox is out of date and will not work properly. "
            + "Tap Upgrade to download and install the new version.")
        .setCancelable(false)
        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Stored before the download starts so the poll loop knows which hash the finished
            // file must have.
            pendingMd5 = serverMd5;
            download(activity, apkUrl);
          }
        })
        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The decline is kept only in memory and only for this hash, so a different server
            // hash, or a new process, prompts again.
            declinedMd5 = serverMd5;
            busy = false;
          }
        })
        .show();
  }

  private static void download(final Activity activity, final String apkUrl) {
    final Context app = activity.getApplicationContext();
    final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    final File target = new File(dir, "DooDooBlox-update.apk");
    // Removes a leftover from an earlier attempt so that the file hashed later comes from this
    // download.
    if (target.exists()) {
      target.delete();
    }

    final long id;
    try {
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
      request.setTitle("DooDooBlox update");
      request.setMimeType(APK_MIME);
      request.setDestinationUri(Uri.fromFile(target));
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
      id = dm.enqueue(request);
    } catch (Exception e) {
      Log.w(TAG, "download failed to start: " + e);
      openInBrowser(activity, apkUrl);
      return;
    }

    final ProgressDialog progress = new ProgressDialog(activity);
    progress.setTitle("Updating DooDooBlox");
    progress.setMessage("Downloading the new version...");
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setIndeterminate(false);
    progress.setMax(100);
    progress.setCancelable(false);
    progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A dialog button click also dismisses the dialog, so the next poll sees it is no
            // longer showing and stops.
            dm.remove(id);
            busy = false;
          }
        });
    progress.show();

    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable poll = new Runnable() {
      @Override
      public void run() {
        // This check is the only way the polling loop ends other than a final success or failure
        // status.
        if (!progress.isShowing()) {
          return;
        }
        int status = DownloadManager.STATUS_PENDING;
        long so = 0, total = -1;
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        // A null cursor leaves status as pending, so polling continues; a missing row for this id
        // counts as a failure.
        if (c != null) {
          try {
            if (c.moveToFirst()) {
              status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
              so = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
              total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            } else {
              status = DownloadManager.STATUS_FAILED;
            }
          } finally {
            c.close();
          }
        }
        // The total stays -1 until the size is known. For example, 3,000,000 of 12,000,000 bytes
        // gives 25. The multiplication is done in long, so large sizes do not overflow.
        if (total > 0) {
          progress.setProgress((int) (so * 100 / total));
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
          dismiss(progress);
          // Copied into a local before the hashing thread starts, so it cannot change underneath
          // the comparison.
          final String expected = pendingMd5;
          // Hashing a large apk can take a while, so it runs off the main thread, and the result
          // is posted back.
          new Thread(new Runnable() {
            @Override
            public void run() {
              boolean matches;
              try {
                matches = expected != null && expected.equals(fileMd5(target));
              } catch (Exception e) {
                Log.w(TAG, "could not hash the download: " + e);
                matches = false;
              }
              final boolean ok = matches;
              ui.post(new Runnable() {
                @Override
                public void run() {
                  // busy is cleared whatever the outcome, so a later check can run once the minute
                  // has passed.
                  busy = false;
                  if (ok) {
                    install(activity, dm, id, target);
                  } else {
                    Log.w(TAG, "downloaded apk does not match md5 " + expected);
                    dm.remove(id);
                    Toast.makeText(app, "The update could not be downloaded. Try again later.",
                        Toast.LENGTH_LONG).show();
                  }
                }
              });
            }
          }).start();
        } else if (status == DownloadManager.STATUS_FAILED) {
          dismiss(progress);
          busy = false;
          Toast.makeText(app, "The update could not be downloaded. Try again later.",
              Toast.LENGTH_LONG).show();
        } else {
          // Re-posts itself every 400 ms until the status is final or the dialog is gone.
          ui.postDelayed(this, 400);
        }
      }
    };
    ui.post(poll);
  }

  private static void install(Activity activity, DownloadManager dm, long id, File file) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri = dm.getUriForDownloadedFile(id);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        uri = Uri.fromFile(file);
      }
      intent.setDataAndType(uri, APK_MIME);
      // Needed because the installer is launched as its own task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } catch (Exception e) {
      Log.w(TAG, "could not open the installer: " + e);
      Toast.makeText(activity, "Open DooDooBlox-update.apk from your downloads to install the update.",
          Toast.LENGTH_LONG).show();
    }
  }

  private static void openInBrowser(Activity activity, String apkUrl) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
    } catch (Exception ignored) {}
    busy = false;
  }

  private static void dismiss(ProgressDialog dialog) {
    try {
      dialog.dismiss();
    } catch (Exception ignored) {}
  }

  // True when the installed apk bundles the ARM64 engine library.
  private static boolean hasArm64Libs(Context app) {
    ZipFile zip = null;
    try {
      // getPackageCodePath is the installed base apk. Any error opening it yields false, and then
      // the default apk is requested.
      zip = new ZipFile(app.getPackageCodePath());
      return zip.getEntry("lib/arm64-v8a/libroblox.so") != null;
    } catch (Exception e) {
      return false;
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (Exception ignored) {}
      }
    }
  }

  // md5 of the installed base apk, cached against last update time + size so we re-hash only when
  // the app actually changes.
  private static String installedMd5(Context app) throws Exception {
    File apk = new File(app.getPackageCodePath());
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    // For example, "5000|123456". Reinstalling changes the update time or the size, and either
    // change forces a re-hash.
    String stamp = info.lastUpdateTime + "|" + apk.length();
    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (stamp.equals(prefs.getString("stamp", null))) {
      String cached = prefs.getString("md5", null);
      if (cached != null) {
        return cached;
      }
    }
    String md5 = fileMd5(apk);
    // apply writes in the background, and the value is returned without waiting for the write to
    // finish.
    prefs.edit().putString("stamp", stamp).putString("md5", md5).apply();
    return md5;
  }

  // Lower-case hex md5 of a file.
  private static String fileMd5(File file) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    InputStream in = new FileInputStream(file);
    try {
      byte[] buf = new byte[65536];
      int read;
      while ((read = in.read(buf)) > 0) {
        md.update(buf, 0, read);
      }
    } finally {
      in.close();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest()) {
      // Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes "ff" and the
      // result is always 32 characters.
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  private static String readUrl(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Bounds the time the background thread can wait, at 10 s to connect and 15 s per read.
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(15000);
    // Always ask for a fresh response.
    conn.setUseCaches(false);
    conn.setRequestProperty("Cache-Control", "no-cache");
    try {
      // Any final status other than 200 throws, and check's catch logs it and clears busy.
      if (conn.getResponseCode() != 200) {
        throw new Exception("HTTP " + conn.getResponseCode());
      }
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int read;
      while ((read = in.read(buf)) > 0) {
        out.write(buf, 0, read);
      }
      // The body is decoded as UTF-8 whatever charset the response declares.
      return out.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }
}
