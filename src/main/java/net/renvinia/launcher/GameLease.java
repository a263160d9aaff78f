/*
 * Keeps the access token of the game run the launcher started, so that server session can be
 * closed when the game ends. started saves the token and run id through a lazily built
 * GameLeaseStore, then installs a one-time lifecycle watch. When the game client activity is
 * destroyed while finishing, a background thread hands the store and a fresh ApiClient to
 * PlayTicket.closePrevious. forget drops the stored token.
 */
package net.renvinia.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import net.renvinia.launcher.core.ApiClient;
import net.renvinia.launcher.core.GameLeaseStore;
import net.renvinia.launcher.core.HttpJson;
import net.renvinia.launcher.core.PlayTicket;
import net.renvinia.launcher.core.SessionCodec;
import net.renvinia.launcher.core.SessionStore;

/**
 * Keeps the token of the game session the launcher started, so that session can be closed
 * when the game exits or on the next PLAY.
 */
public final class GameLease {
    private static final String TAG = "RenviNiaLauncher";

    /**
     * Built on first use by store(context) and shared by the whole process from then on.
     */
    private static GameLeaseStore store;

    /**
     * Routes PlayTicket's progress lines to logcat under the launcher tag.
     */
    static final PlayTicket.Log LOG = new PlayTicket.Log() {
        @Override
        public void line(String s) {
            Log.i(TAG, s);
        }
    };

    private GameLease() { }

    static synchronized GameLeaseStore store(Context context) {
        // Lazy creation under the class lock, so concurrent callers all get the same store.
        if (store == null) {
            // With Keystore available, the blob goes to preferences under "game_lease_blob";
            // otherwise KeystoreSecrets.memoryBlobs is used instead.
            SessionStore.Blobs blobs = KeystoreSecrets.available()
                    ? KeystoreSecrets.prefsBlobs(context, "game_lease_blob")
                    : KeystoreSecrets.memoryBlobs();
            store = new GameLeaseStore(blobs,
                    new SessionCodec(new KeystoreSecrets(), "renvinia-game-lease/v1"),
                    SessionStore.SYSTEM, "game-server.example");
        }
        return store;
    }

    /**
     * Builds a new client on every call; the two numbers are the timeouts passed to HttpJson.
     */
    static ApiClient api() {
        return new ApiClient(LauncherActivity.apiOrigin(),
                new HttpJson("RoSApexLauncher/2026101126"
                        + " (Android " + Build.VERSION.RELEASE + ")")
                        .timeouts(8000, 10000));
    }

    /** Keeps the token of a started game run; failures are only logged. */
    public static void started(Context context, String accessToken, String runId) {
        try {
            // save reports whether the token was kept, and the exit watch is installed either way.
            boolean saved = GameLease.store(context).save(accessToken, runId);
            Log.i(TAG, "game session started (run " + runId + "): token "
                    + (saved ? "kept Keystore-encrypted" : "NOT kept (no secure storage)")
                    + " so a killed run can be closed on the next PLAY");
            watchCleanExit(context);
        } catch (Throwable t) {
            Log.w(TAG, "game lease: " + t.getClass().getSimpleName());
        }
    }

    /** Drops the stored token. */
    static void forget(Context context) {
        // Any failure is ignored.
        try { store(context).clear(null); } catch (Throwable ignored) { }
    }

    private static boolean watching;

    /**
     * Closes the stored game session in the background once the game client finishes.
     */
    private static synchronized void watchCleanExit(Context context) {
        // The watch is installed once per process. If the application context is not an
        // Application, watching stays false and the next started call tries again.
        if (watching) return;
        final Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) return;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the game client's final destroy counts; a destroy where isFinishing is
                // false, such as during a configuration change, is ignored.
                if (!"com.netease.neox.Client".equals(activity.getClass().getName()) || !activity.isFinishing()) return;
                Log.i(TAG, "game exited: closing its game session");
                // Cleared before closing, so the launcher stops treating the game as started.
                GameLauncher.started = false;
                Thread close = new Thread(new Runnable() {
                    @Override public void run() {
                        PlayTicket.closePrevious(api(), store(appContext), LOG);
                    }
                }, "renvinia-game-close");
                // Closing runs on its own thread rather than the main thread where lifecycle
                // callbacks arrive, and as a daemon thread it does not keep the JVM alive.
                close.setDaemon(true);
                close.start();
            }
        });
        watching = true;
    }
}
