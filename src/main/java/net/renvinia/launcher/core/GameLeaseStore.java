/*
 * Keeps at most one sealed recovery record for a game session, tagged with this store's host and a
 * save time from the injected clock. save seals the lease JSON through the codec into the blob
 * store, and load opens and checks it. Any record that fails to open or parse, or that names
 * another host, is erased rather than returned. Public methods lock the store, and clear reuses
 * load under the same lock.
 */
package net.renvinia.launcher.core;

import java.util.Map;

/** Encrypted recovery lease for a game session, bound to one host. */
public final class GameLeaseStore {

  public static final class Lease {
    public final String gameToken;
    public final String runId;
    public final String host;
    public final long savedAt;

    public Lease(String token, String runId, String host, long savedAt) {
      if (token == null || token.isEmpty() || host == null || host.isEmpty()) {
        throw new IllegalArgumentException("incomplete game lease");
      }
      this.gameToken = token;
      this.runId = runId == null ? "" : runId;
      this.host = host;
      this.savedAt = savedAt;
    }

    String toJson() {
      return Json.obj("v", 1, "game_token", gameToken, "run_id", runId,
          "host", host, "saved_at", savedAt);
    }

    /**
     * Only version 1 with a numeric saved_at is accepted; a missing token or host then fails in
     * the constructor.
     */
    static Lease fromJson(String text) {
      Map<String, Object> object = Json.object(text);
      Long version = Json.lng(object, "v");
      Long savedAt = Json.lng(object, "saved_at");
      if (version == null || version != 1L || savedAt == null) {
        throw new IllegalArgumentException("unknown game lease format");
      }
      return new Lease(Json.str(object, "game_token"), Json.str(object, "run_id"),
          Json.str(object, "host"), savedAt);
    }
  }

  private final SessionStore.Blobs blobs;
  private final SessionCodec codec;
  private final SessionStore.Clock clock;
  private final String host;

  public GameLeaseStore(SessionStore.Blobs blobs, SessionCodec codec,
      SessionStore.Clock clock, String host) {
    this.blobs = blobs;
    this.codec = codec;
    this.clock = clock;
    this.host = host;
  }

  public synchronized boolean save(String token, String runId) {
    try {
      blobs.write(codec.seal(new Lease(token, runId, host,
          clock.nowSeconds()).toJson()));
      return true;
    } catch (Exception corruptOrIoFailure) {
      // This also catches the constructor rejecting an empty token, along with sealing or write
      // errors, and clearing ensures no older lease survives a failed save.
      blobs.clear();
      return false;
    }
  }

  public synchronized Lease load() {
    byte[] sealed = blobs.read();
    if (sealed == null) return null;
    try {
      Lease lease = Lease.fromJson(codec.open(sealed));
      if (host.equals(lease.host)) return lease;
    } catch (Exception corruptSealedLease) {
      // Unreadable recovery state is erased below.
    }
    blobs.clear();
    return null;
  }

  /**
   * A null token clears unconditionally; otherwise a readable lease holding a different token is
   * kept, so clearing with an old token cannot erase a newer session.
   */
  public synchronized void clear(String expectedToken) {
    if (expectedToken != null) {
      Lease current = load();
      if (current != null && !current.gameToken.equals(expectedToken)) return;
    }
    blobs.clear();
  }
}
