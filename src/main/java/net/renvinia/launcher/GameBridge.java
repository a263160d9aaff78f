package net.renvinia.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Static entry points the game calls into the launcher.
 */
public final class GameBridge {
    static final String EXTRA_BLOCKED = "renvinia.blocked";
    static final String EXTRA_REASON = "renvinia.reason";
    private static final String TAG = "RenviNiaLauncher";

    static final String REASON_GAME_LOGIN = "game-login";
    static final String REASON_ACCOUNT = "account";
    /**
     * Opened in a browser only when the launcher activity can not be started.
     */
    private static final String WEB_LOGIN = "https://game-server.example:19443/login/";

    /** Set when the game asked the launcher for sign-in. */
    static volatile boolean loginRequested = false;

    private GameBridge() { }

    /**
     * The game wants the user to sign in: opens the launcher, or the web sign-in page if the
     * launcher can not be started.
     */
    public static void openLauncher(Context context) {
        try {
            // Set before the start attempt, so it stays true even when the web fallback is used.
            // Volatile so the write is seen from other threads.
            loginRequested = true;
            Intent intent = new Intent(context, LauncherActivity.class);
            intent.putExtra(EXTRA_REASON, REASON_GAME_LOGIN);
            // NEW_TASK is required when context is not an Activity. SINGLE_TOP reuses a launcher
            // already on top, which then gets the intent through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            Log.i(TAG, "game asked for sign-in: launcher opened");
        } catch (Throwable t) {
            Log.e(TAG, "openLauncher failed (" + t + "); falling back to the web sign-in page");
            try {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_LOGIN));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(web);
            } catch (Throwable t2) {
                Log.e(TAG, "web sign-in fallback failed: " + t2);
            }
        }
    }

    /** The game wants the account screen: opens the launcher on it. */
    public static void openAccount(Context context) {
        try {
            Intent intent = new Intent(context, LauncherActivity.class);
            intent.putExtra(EXTRA_REASON, REASON_ACCOUNT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            Log.i(TAG, "game ACCOUNT: launcher account screen opened");
        } catch (Throwable t) {
            Log.e(TAG, "openAccount: " + t);
        }
    }

    /**
     * The game wants to top up: shows a free-to-play notice as a dialog over an activity, or as
     * a Toast otherwise. Nothing is opened and nothing is sent.
     */
    public static void showTopupNotice(final Context context) {
        Log.i(TAG, "game top-up: text notice shown (nothing opened, nothing sent)");
        try {
            // A non-Activity context can not host a dialog, so it gets a Toast on the application
            // context.
            final Activity activity = context instanceof Activity ? (Activity) context : null;
            if (activity == null) {
                Toast.makeText(context.getApplicationContext(),
                        "RoS Apex is free to play \u2014 no top-up needed for now.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The game may call from any thread, and the dialog has to be built on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog is shown over an activity that is closing.
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("Top-Up")
                            .setMessage("RoS Apex is free to play \u2014 no top-up needed for now.")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "showTopupNotice: " + t);
        }
    }

    /**
     * Deletes a leftover Documents/topup_url.txt under {@code dataDir}. Failures are only logged.
     */
    public static void clearTopupFile(Context context, File dataDir) {
        try {
            File file = new File(dataDir, "Documents/topup_url.txt");
            // Only a file that existed and was actually deleted is logged; a missing file is a
            // no-op.
            if (file.exists() && file.delete()) {
                Log.i(TAG, "removed stale " + file);
            }
        } catch (Throwable t) {
            Log.w(TAG, "clearTopupFile: " + t);
        }
    }

    /**
     * Sends the user to the launcher with the given findings, in a fresh task.
     */
    static void block(Context context, String findings) {
        try {
            // CLEAR_TASK with NEW_TASK empties the target task first, so the launcher is the only
            // activity in it.
            Intent intent = new Intent(context, LauncherActivity.class)
                    .putExtra(EXTRA_BLOCKED, findings)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // Newlines are flattened so the findings log as one line.
            Log.w("RosProtection", "BLOCK: " + findings.replace('\n', ' '));
        } catch (Throwable t) {
            Log.e("RosProtection", "block: " + t);
        }
    }
}
