package net.renvinia.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/** Arms the in-game tripwire: starts and binds the guard process, and leaves
 *  the game through the disconnect broadcast when the guard stays gone past
 *  the grace window. Also starts the game-process native checks once the
 *  game's client activity shows. */
final class ProcessWatchdog {

    static final String TAG = ProtectionService.TAG;

    private ProcessWatchdog() { }

    /**
     * running makes start() effective once per process; gameChecks makes the game-check start fire
     * once.
     */
    private static volatile boolean running;
    private static volatile boolean gameChecks;

    /** The NEOX client activity's appearance starts the game-process native
     *  checks. Keyed by class name so this never references the game's
     *  class. */
    private static void startGameChecksWhenGameShows(final Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                // The callback stays registered after the first match; every later resume returns
                // here.
                if (gameChecks) return;
                if (!"com.netease.neox.Client".equals(a.getClass().getName())) return;
                gameChecks = true;
                final int period = 30;
                // startGameTick loads the library and creates folders, so it runs off the main
                // thread. Daemon, so it never holds the process open.
                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        NativeProtection.startGameTick(app, period);
                    }
                }, "renvinia-prot-start");
                t.setDaemon(true);
                t.start();
            }
            @Override public void onActivityCreated(Activity a, Bundle s) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Grace window after the guard disconnects or dies before the game is
     *  ended. */
    static final long GRACE_MS = 8_000;

    /** Starts the guard service with the session data and links its death
     *  into the in-game tripwire. */
    static synchronized void start(final Application app, String api, String bearer,
                                   String hwid, boolean active, String sessionId) {
        if (running) return;
        running = true;
        // Carries the session data and this process's pid to the guard.
        final Intent guard = new Intent(app, GuardService.class)
                .putExtra("api", api).putExtra("bearer", bearer)
                .putExtra("hwid", hwid).putExtra("manual", active)
                .putExtra("run", sessionId)
                .putExtra("game_pid", android.os.Process.myPid());
        final Handler main = new Handler(Looper.getMainLooper());
        // The same Runnable instance is posted every time, so one removeCallbacks cancels every
        // pending leave.
        final Runnable leave = new Runnable() {
            @Override public void run() {
                Log.w(TAG, "guard not alive after grace -> leaving game (anti-tamper)");
                app.sendBroadcast(new Intent("net.renvinia.launcher.action.DISCONNECT")
                        .setPackage(app.getPackageName()));
            }
        };
        try {
            // A start failure is only logged; binding is still attempted below.
            app.startService(guard);
        } catch (Throwable t) {
            Log.w(TAG, "start guard: " + t);
        }
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) {
                main.removeCallbacks(leave);    // the guard came back inside the grace
                try {
                    b.linkToDeath(new IBinder.DeathRecipient() {
                        @Override public void binderDied() {
                            // Leave only if the restarted guard does not
                            // reconnect within the grace window.
                            Log.w(TAG, "guard process died");
                            // The timer is armed before the restart. The restarted guard's
                            // reconnect lands in onServiceConnected, which cancels it.
                            main.postDelayed(leave, GRACE_MS);
                            try { app.startService(guard); } catch (Throwable ignored) { }
                        }
                    }, 0);
                } catch (Throwable t) {
                    Log.w(TAG, "linkToDeath: " + t);
                }
            }
            @Override public void onServiceDisconnected(ComponentName n) {
                // binderDied and this callback can both post leave; a single reconnect removes
                // both.
                main.postDelayed(leave, GRACE_MS);
            }
        };
        try {
            // BIND_AUTO_CREATE brings the service back while this binding exists, which is what
            // lets a dead guard reconnect inside the grace window.
            app.bindService(guard, conn, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.w(TAG, "bind guard: " + t);
        }
        startGameChecksWhenGameShows(app);
        Log.i(TAG, "process watchdog armed (guard poll=" + active + ")");
    }

}
