/*
 * Closes the game session of the previous run before a new PLAY. The stored lease is cleared once
 * the server has the session closed; a network failure keeps it for the next PLAY.
 */
package net.renvinia.launcher.core;

import java.io.IOException;

/** The pre-PLAY close of a run the launcher started earlier. */
public final class PlayTicket {

  /** One log line. */
  public interface Log {
    void line(String s);
  }

  private PlayTicket() {
  }

  /** Closes the stored run's game session; returns whether nothing is left open. */
  public static boolean closePrevious(ApiClient api, GameLeaseStore store, Log log) {
    GameLeaseStore.Lease lease = store.load();
    if (lease == null) return true;
    try {
      api.closeGame(lease.gameToken);
      log.line("previous game session closed (run " + lease.runId + ")");
    } catch (IOException offline) {
      log.line("previous game session kept for the next PLAY: " + offline);
      return false;
    } catch (ApiError refused) {
      // The server no longer has that session open, so there is nothing left to close.
      log.line("previous game session already closed (" + refused.status + ")");
    }
    store.clear(lease.gameToken);
    return true;
  }
}
