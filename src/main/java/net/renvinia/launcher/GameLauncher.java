package net.renvinia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.renvinia.launcher.core.ApiClient;

/** Starts or resumes the game activities. */
final class GameLauncher {
    static final String TAG = "RenviNiaLauncher";

    static final String GAME_ACTIVITY = "com.netease.neox.Launcher";
    static final String GAME_CLIENT = "com.netease.neox.Client";

    /** Set once the game has been started from this process; cleared when its client finishes. */
    static volatile boolean started = false;

    private GameLauncher() { }

    static Uri ticketUri(ApiClient.Ticket ticket) {
        return new Uri.Builder()
                .scheme("rosmobile")
                .authority("auth")
                .appendQueryParameter("ticket", ticket.ticket)
                .appendQueryParameter("run_id", ticket.runId)
                .build();
    }

    /** Starts the game with a launch ticket URI. */
    static void start(Activity host, ApiClient.Ticket ticket) {
        Intent game = new Intent(Intent.ACTION_VIEW, ticketUri(ticket));
        game.setClassName(host.getPackageName(), GAME_ACTIVITY);
        // Installed before the start so the refresh-rate hook is in place for the game window's
        // first resume.
        DisplayRate.install(host.getApplication());
        Log.i(TAG, "PLAY: starting " + GAME_ACTIVITY + " with a launch ticket (run " + ticket.runId + ")");
        host.startActivity(game);
        // Set only after startActivity returns. If it throws, the exception reaches the caller and
        // the flag is unchanged.
        started = true;
    }

    /**
     * Brings the running game client back to the front; false if it could not be started.
     */
    static boolean resume(Activity host) {
        try {
            Intent again = new Intent();
            DisplayRate.install(host.getApplication());
            again.setClassName(host.getPackageName(), GAME_CLIENT);
            // REORDER_TO_FRONT brings an existing client activity forward instead of stacking a
            // new one.
            again.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            host.startActivity(again);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "resume game: " + e);
            return false;
        }
    }
}
