/*
 * Unit tests for the launcher core with no Android runtime. TestKeys gives SessionCodec a fresh
 * AES-256 key, and MemBlobs keeps one blob in memory for SessionStore and GameLeaseStore, so
 * sealing, expiry and clearing can be checked without a device. Other tests cover the Json parser
 * and writer, Sha256 file checks, and PlayTicket and ApiClient against StubHttp. ManualShot and
 * ShotUploader are tested through fake fetch and post callbacks that record what they were given.
 */
package net.renvinia.launcher.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class CoreTest {

  /**
   * callerIv is handed back by callerProvidesIv, so codecBindsLabelAndKey can seal and open in
   * both of SessionCodec's IV modes.
   */
  static final class TestKeys implements SessionCodec.KeySource {
    final SecretKey key;
    final boolean callerIv;

    TestKeys(boolean callerIv) throws GeneralSecurityException {
      KeyGenerator g = KeyGenerator.getInstance("AES");
      g.init(256);
      key = g.generateKey();
      this.callerIv = callerIv;
    }

    @Override public SecretKey key() { return key; }
    @Override public boolean callerProvidesIv() { return callerIv; }
  }

  /**
   * Holds the last written bytes. clear sets them to null, which the store tests read to see
   * whether a blob was dropped.
   */
  static final class MemBlobs implements SessionStore.Blobs {
    byte[] blob;
    @Override public byte[] read() { return blob; }
    @Override public void write(byte[] b) { blob = b; }
    @Override public void clear() { blob = null; }
  }

  @Test public void jsonParsesValuesAndRefusesBadText() {
    Object v = Json.parse("{\"a\":[1,2.5,\"x\\n\\u0041\",true,null],\"b\":{}}");
    Map<?, ?> m = (Map<?, ?>) v;
    List<?> a = (List<?>) m.get("a");
    // Whole numbers parse to Long and fractions to Double, and string escapes, including the
    // Unicode one, are decoded.
    assertEquals(1L, a.get(0));
    assertEquals(2.5, a.get(1));
    assertEquals("x\nA", a.get(2));
    // lng accepts 3.0 as 3 but gives null for 3.5, so a fractional value is not truncated.
    assertEquals(Long.valueOf(3), Json.lng(Json.object("{\"n\":3.0}"), "n"));
    assertNull(Json.lng(Json.object("{\"n\":3.5}"), "n"));
    // obj takes alternating keys and values, writes them in the order given, and escapes the quote
    // inside a string.
    assertEquals("{\"s\":\"q\\\"\",\"n\":1,\"b\":true}", Json.obj("s", "q\"", "n", 1, "b", true));
    // Each of these must throw IllegalArgumentException: empty text, an unclosed object, a missing
    // colon, a trailing comma, an unclosed string, two top-level values and a misspelled literal.
    for (String bad : new String[] {"", "{", "{\"a\" 1}", "[1,]", "\"open", "1 2", "nul"}) {
      try {
        Json.parse(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
    try {
      Json.object("[1]");
      fail();
    } catch (IllegalArgumentException expected) {
      // not an object
    }
  }

  @Test public void sha256VerifiesSizeAndDigest() throws IOException {
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        Sha256.of("abc".getBytes("UTF-8")));
    File f = File.createTempFile("sha", ".bin");
    Files.write(f.toPath(), "abc".getBytes("UTF-8"));
    String sha = Sha256.of(f);
    // verify gives null when size and digest both match. Otherwise it gives a message that starts
    // with what differed, and a missing file gives exactly missing.
    assertNull(Sha256.verify(f, 3, sha));
    assertTrue(Sha256.verify(f, 4, sha).startsWith("size"));
    assertTrue(Sha256.verify(f, 3, Sha256.of(new byte[0])).startsWith("sha256"));
    assertEquals("missing", Sha256.verify(new File(f.getPath() + ".gone"), 3, sha));
  }

  @Test public void codecBindsLabelAndKey() throws Exception {
    for (boolean callerIv : new boolean[] {false, true}) {
      TestKeys keys = new TestKeys(callerIv);
      // Each key mode seals under label a/v1 and opens with the same key and label. Opening with
      // b/v1 must throw GeneralSecurityException, so a sealed blob is tied to its label.
      byte[] sealed = new SessionCodec(keys, "a/v1").seal("secret");
      assertEquals("secret", new SessionCodec(keys, "a/v1").open(sealed));
      try {
        new SessionCodec(keys, "b/v1").open(sealed);
        fail("label must be bound");
      } catch (GeneralSecurityException expected) {
        // refused
      }
    }
  }

  @Test public void sessionStoreDropsExpiredAndUnreadable() throws Exception {
    // A one-element array lets the anonymous Clock return a time the test changes later.
    final long[] now = {1000};
    SessionStore.Clock clock = new SessionStore.Clock() {
      @Override public long nowSeconds() { return now[0]; }
    };
    MemBlobs blobs = new MemBlobs();
    SessionStore store = new SessionStore(blobs, new SessionCodec(new TestKeys(false), "s"), clock);
    // The session expires at 2000 while the clock reads 1000, so load returns it. At 2000 an
    // expiry equal to now counts as expired: load gives null and the blob is cleared.
    assertTrue(store.save(new Session("bob", "tok", 2000, "phone")));
    Session s = store.load();
    assertEquals("bob", s.username);
    assertEquals("tok", s.token);
    now[0] = 2000;
    assertNull(store.load());
    assertNull(blobs.blob);
    // Bytes that cannot be opened also load as null and are cleared.
    blobs.blob = new byte[] {12, 1, 2, 3};
    assertNull(store.load());
    assertNull(blobs.blob);
  }

  @Test public void playTicketKeepsLeaseOnNetworkFailureOnly() throws Exception {
    GameLeaseStore store = new GameLeaseStore(new MemBlobs(),
        new SessionCodec(new TestKeys(false), "l"), SessionStore.SYSTEM, "h");
    PlayTicket.Log log = new PlayTicket.Log() { @Override public void line(String s) { } };
    assertTrue(store.save("tok", "r1"));
    // Port 1 on loopback with 500 ms timeouts makes the close fail to reach a server.
    // closePrevious must then return false and keep the lease, so the close can be retried.
    ApiClient offline = new ApiClient("http://127.0.0.1:1", new HttpJson("t").timeouts(500, 500));
    assertFalse(PlayTicket.closePrevious(offline, store, log));
    assertEquals("tok", store.load().gameToken);
    // A 401 reply still counts as closed: closePrevious returns true after sending the lease's
    // game token as the bearer to /v1/game/close. The lease is then gone at 416.
    try (StubHttp server = new StubHttp(401, "{\"error\":\"closed\"}")) {
      ApiClient api = new ApiClient(server.origin(), new HttpJson("t"));
      assertTrue(PlayTicket.closePrevious(api, store, log));
      assertEquals("/v1/game/close", server.path);
      assertEquals("Bearer tok", server.auth);
    }
    assertNull(store.load());
  }

  @Test public void ticketConflictIsAlreadyPlaying() throws Exception {
    try (StubHttp server = new StubHttp(409, "{\"error\":\"open elsewhere\"}")) {
      ApiClient api = new ApiClient(server.origin(), new HttpJson("t"));
      try {
        // A 409 from the ticket call becomes ApiError.AlreadyPlaying carrying the server's error
        // text. The same status from register stays a plain ApiError with status 409, so only the
        // ticket path maps a conflict to already playing.
        api.ticket(new Session("bob", "tok", 1e12, "x"));
        fail();
      } catch (ApiError.AlreadyPlaying e) {
        assertEquals("open elsewhere", e.serverMessage);
      }
      try {
        api.register("bob", "password1", "x", null);
        fail();
      } catch (ApiError e) {
        assertFalse(e instanceof ApiError.AlreadyPlaying);
        assertEquals(409, e.status);
      }
    }
  }

  @Test public void manualShotReadsCommands() throws IOException {
    // One-element arrays let the test change the fake reply between polls and read what poll sent.
    final String[] body = {""};
    final int[] status = {204};
    final String[] seen = new String[3];
    ManualShot.Fetcher fetcher = new ManualShot.Fetcher() {
      @Override public HttpJson.Reply get(String url, String token, String hwid) {
        seen[0] = url;
        seen[1] = token;
        seen[2] = hwid;
        return new HttpJson.Reply(status[0], body[0]);
      }
    };
    assertNull(ManualShot.poll(fetcher, "http://h/", "b", "w"));
    assertEquals("http://h/mobile/manual-check", seen[0]);
    status[0] = 200;
    body[0] = "{\"command\":\"screenshot\",\"id\":\"c1\"}";
    ManualShot.Command c = ManualShot.poll(fetcher, "http://h", "b", "w");
    assertFalse(c.isDisconnect());
    assertEquals("c1", c.id);
    body[0] = "{\"command\":\"disconnect\",\"reason\":\"check\"}";
    c = ManualShot.poll(fetcher, "http://h", "b", "w");
    assertTrue(c.isDisconnect());
    assertEquals("check", c.reason);
    // A 500 must throw IOException, not return null, so a server error is told apart from having
    // no command.
    status[0] = 500;
    try {
      ManualShot.poll(fetcher, "http://h", "b", "w");
      fail();
    } catch (IOException expected) {
      // server error
    }
  }

  /**
   * upload gives true only for a 2xx status, and false on 500 or on an IOException from the
   * poster. The poster also checks the image/jpeg type and the hwid header.
   */
  @Test public void shotUploaderSaysWhether2xx() {
    final String[] url = new String[1];
    final int[] status = {201};
    ShotUploader up = new ShotUploader("http://h/", new ShotUploader.BinaryPoster() {
      @Override public int post(String u, byte[] body, String type, String bearer,
          Map<String, String> headers) throws IOException {
        url[0] = u;
        if (status[0] < 0) throw new IOException("down");
        assertEquals("image/jpeg", type);
        assertEquals("w", headers.get(ApiClient.HWID_HEADER));
        return status[0];
      }
    });
    assertTrue(up.upload(new byte[] {1}, "b", "w", "c 1", "r1"));
    // id and run_id are URL-encoded into the query, the space in c 1 becoming +, and the base's
    // trailing slash is not doubled.
    assertEquals("http://h/mobile/manual-check/shot?id=c+1&run_id=r1", url[0]);
    status[0] = 500;
    assertFalse(up.upload(new byte[] {1}, "b", "w", "c1", "r1"));
    status[0] = -1;
    assertFalse(up.upload(new byte[] {1}, "b", "w", "c1", "r1"));
  }
}
