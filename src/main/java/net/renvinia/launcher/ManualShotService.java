package net.renvinia.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import net.renvinia.launcher.core.HttpJson;
import net.renvinia.launcher.core.ShotUploader;

/** In-game commands broadcast by the guard process. Polling and protection
 *  run in the :guard process; this class keeps the two pieces that need the
 *  game process: reacting to the disconnect signal, and serving the
 *  on-demand capture of our own window. */
final class ManualShotService {

    static final String TAG = ProtectionService.TAG;

    /** Ensures the receiver is registered only once per process. */
    private static volatile boolean registered;

    private ManualShotService() {}

    /**
     * Each call registers and returns its own tracker. Only the first call in the process wires
     * the receiver, uploader and credentials; later calls' api, bearer, hwid and runId are not
     * used.
     */
    static synchronized ForegroundTracker start(Application app, String api,
                                                String bearer, String hwid, String runId) {
        final ForegroundTracker tracker = new ForegroundTracker();
        app.registerActivityLifecycleCallbacks(tracker);
        // This check comes after the tracker is registered, so every caller still gets a live
        // tracker even when the receiver already exists.
        if (registered) return tracker;
        registered = true;

        final ShotUploader uploader = new ShotUploader(api, new ShotUploader.BinaryPoster() {
            @Override public int post(String url, byte[] body, String contentType,
                                      String bearer, Map<String, String> headers) throws IOException {
                return new HttpJson("RoSApexLauncher/2026101126").timeouts(8000, 8000)
                        .postBytes(url, body, contentType, bearer, headers).status;
            }
        });

        // Broadcasts from the guard process: the disconnect signal, and a
        // capture order (capture + upload on a worker, never the main thread).
        BroadcastReceiver recv = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A null intent or null action matches neither action below and is ignored.
                final String action = i == null ? null : i.getAction();
                if ("net.renvinia.launcher.action.DISCONNECT".equals(action)) {
                    String reason = i.getStringExtra("reason");
                    Log.i(TAG, "disconnect signal" + (reason != null ? " (" + reason + ")" : ""));
                    leaveGame(app, tracker);
                    return;
                }
                // Any other action is ignored. A capture without an "id" extra is dropped, since
                // the id names the worker thread, the log lines and the upload.
                if (!"net.renvinia.launcher.action.CAPTURE".equals(action)) return;
                final String id = i.getStringExtra("id");
                if (id == null) return;
                // Each order gets a fresh thread, so the receiver returns at once. The Throwable
                // catch keeps a failed capture from crashing the game process through an uncaught
                // exception.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            byte[] jpeg = GameShot.capture(tracker.currentWindow());
                            // A null capture is logged as "no window" and nothing is uploaded.
                            if (jpeg == null) {
                                Log.i(TAG, "capture id=" + id + ": no window (not in game?)");
                                return;
                            }
                            boolean ok = uploader.upload(jpeg, bearer, hwid, id, runId);
                            Log.i(TAG, "capture id=" + id + " "
                                    + (ok ? "uploaded" : "upload failed")
                                    + " (" + jpeg.length + " B)");
                        } catch (Throwable x) {
                            Log.w(TAG, "capture id=" + id + ": " + x);
                        }
                    }
                }, "renvinia-shot-" + id).start();
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction("net.renvinia.launcher.action.CAPTURE");
        f.addAction("net.renvinia.launcher.action.DISCONNECT");
        // The receiver-export flag exists from API 33. NOT_EXPORTED limits delivery to broadcasts
        // from this app, and the :guard process is part of this app. Below 33 a signature
        // permission limits senders to apps signed with this app's key.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(recv, f, "net.renvinia.launcher.permission.GAME_SIGNAL", null);
        }
        Log.i(TAG, "in-game command receiver wired (poll + protection run in the :guard process)");
        return tracker;
    }

    /** Finishes the foreground task and ends the game process. */
    private static void leaveGame(final Application app, final ForegroundTracker tracker) {
        // Posted to the main thread so finishAffinity runs there. The process is killed even if
        // finishing throws.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    Activity a = tracker.currentActivity();
                    if (a != null) a.finishAffinity();
                } catch (Throwable ignored) { }
                android.os.Process.killProcess(android.os.Process.myPid());
                // A second means of ending the process, following killProcess.
                System.exit(0);
            }
        });
    }

    /** Tracks the resumed activity; its window is the capture target and it
     *  is finished on disconnect. */
    static final class ForegroundTracker implements Application.ActivityLifecycleCallbacks,
            ProtectionService.WindowProvider {
        /**
         * Weak so the tracked activity can still be collected. Volatile because capture threads
         * read it while the main thread writes it.
         */
        private volatile WeakReference<Activity> current = new WeakReference<Activity>(null);

        @Override public Window currentWindow() {
            Activity a = current.get();
            return a == null ? null : a.getWindow();
        }

        Activity currentActivity() { return current.get(); }

        @Override public void onActivityResumed(Activity a) { current = new WeakReference<Activity>(a); }

        @Override public void onActivityPaused(Activity a) {
            // Clears only when the paused activity is the tracked one, so a late pause of an older
            // activity cannot drop a newer resumed one.
            if (current.get() == a) current = new WeakReference<Activity>(null);
        }

        @Override public void onActivityCreated(Activity a, Bundle s) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle o) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
