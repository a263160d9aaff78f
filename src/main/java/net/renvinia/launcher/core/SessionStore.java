/*
 * Keeps the signed-in Session sealed through a SessionCodec in a blob store. load drops a record
 * that is expired or cannot be opened, so the launcher asks for sign-in again.
 */
package net.renvinia.launcher.core;

import java.util.Map;

/** The sealed store of the launcher's signed-in session. */
public final class SessionStore {

  /** Where one sealed blob lives. */
  public interface Blobs {
    byte[] read();

    void write(byte[] blob);

    void clear();
  }

  /** Unix time in seconds. */
  public interface Clock {
    long nowSeconds();
  }

  public static final Clock SYSTEM = new Clock() {
    @Override public long nowSeconds() {
      return System.currentTimeMillis() / 1000L;
    }
  };

  private final Blobs blobs;
  private final SessionCodec codec;
  private final Clock clock;

  public SessionStore(Blobs blobs, SessionCodec codec, Clock clock) {
    this.blobs = blobs;
    this.codec = codec;
    this.clock = clock;
  }

  /** Seals and keeps the session; false (and nothing kept) when sealing fails. */
  public synchronized boolean save(Session session) {
    try {
      blobs.write(codec.seal(Json.obj("v", 1, "username", session.username,
          "token", session.token, "expires", session.expires, "label", session.label)));
      return true;
    } catch (Exception sealFailure) {
      blobs.clear();
      return false;
    }
  }

  /** The kept session, or null; an expired or unreadable one is erased. */
  public synchronized Session load() {
    byte[] sealed = blobs.read();
    if (sealed == null) return null;
    try {
      Map<String, Object> m = Json.object(codec.open(sealed));
      String token = Json.str(m, "token");
      Double expires = Json.dbl(m, "expires");
      if (token != null && !token.isEmpty() && expires != null
          && expires > clock.nowSeconds()) {
        return new Session(Json.str(m, "username"), token, expires, Json.str(m, "label"));
      }
    } catch (Exception unreadable) {
      // Erased below.
    }
    blobs.clear();
    return null;
  }

  public synchronized void clear() {
    blobs.clear();
  }
}
