/*
 * Sends GET and POST requests over HttpURLConnection and returns the status code with the whole
 * reply body decoded as UTF-8. Every public method checks the URL with Urls.requireAllowed before
 * connecting. Each then configures the connection through open, adds its own headers, and hands
 * off to finish. finish reads the body from the normal or error stream and always disconnects. The
 * JSON post overloads all funnel into the map-taking one, and timeouts affect only connections
 * opened afterwards.
 */
package net.renvinia.launcher.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/** JSON-in / JSON-out HTTP on HttpURLConnection (no third-party client).
 *  Reply bodies are read byte-capped. */
public final class HttpJson {

  /** Largest reply body accepted. */
  public static final int MAX_BODY = 1 << 20;

  /**
   * status is the HTTP code whatever its value; body is empty when an error reply has no error
   * stream.
   */
  public static final class Reply {
    public final int status;
    public final String body;

    Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final String userAgent;
  private int connectTimeoutMs = 15000;
  private int readTimeoutMs = 20000;

  public HttpJson(String userAgent) {
    this.userAgent = userAgent;
  }

  public HttpJson timeouts(int connectMs, int readMs) {
    this.connectTimeoutMs = connectMs;
    this.readTimeoutMs = readMs;
    return this;
  }

  public Reply get(String url) throws IOException {
    Urls.requireAllowed(url);
    HttpURLConnection connection = open(url);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return finish(connection);
  }

  /** GET with an optional {@code Authorization: Bearer} and arbitrary request
   *  headers. */
  public Reply get(String url, String bearerToken, Map<String, String> headers)
      throws IOException {
    Urls.requireAllowed(url);
    HttpURLConnection connection = open(url);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // Caller headers are applied after Authorization, and setRequestProperty replaces an existing
    // value, so an entry named Authorization overrides the bearer token.
    if (bearerToken != null) {
      connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }
    return finish(connection);
  }

  public Reply post(String url, String json, String bearerToken) throws IOException {
    return post(url, json, bearerToken, null, null);
  }

  /** POST with one extra header. */
  public Reply post(String url, String json, String bearerToken,
      String extraHeader, String extraValue) throws IOException {
    Map<String, String> headers = null;
    // Only a complete name and value pair becomes a header; either being null means a plain POST
    // with no extras.
    if (extraHeader != null && extraValue != null) {
      headers = new LinkedHashMap<>();
      headers.put(extraHeader, extraValue);
    }
    return post(url, json, bearerToken, headers);
  }

  public Reply post(String url, String json, String bearerToken,
      Map<String, String> headers) throws IOException {
    Urls.requireAllowed(url);
    HttpURLConnection connection = open(url);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    if (bearerToken != null) {
      connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }
    connection.setDoOutput(true);
    // The body is encoded as UTF-8, matching the charset used to decode replies.
    byte[] payload = json.getBytes(UTF8);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(payload);
    }
    return finish(connection);
  }

  /** POST raw bytes with the given content type. */
  public Reply postBytes(String url, byte[] payload, String contentType,
      String bearerToken, Map<String, String> headers) throws IOException {
    Urls.requireAllowed(url);
    HttpURLConnection connection = open(url);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", contentType);
    if (bearerToken != null) {
      connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }
    // Declares the exact byte length up front, so the body streams without being buffered first
    // and the server receives a Content-Length.
    connection.setFixedLengthStreamingMode(payload.length);
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(payload);
    }
    return finish(connection);
  }

  private HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeoutMs);
    connection.setReadTimeout(readTimeoutMs);
    // Caching is off and Accept asks for JSON on every request; a null user agent leaves that
    // header to the platform default.
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    if (userAgent != null) {
      connection.setRequestProperty("User-Agent", userAgent);
    }
    return connection;
  }

  private static Reply finish(HttpURLConnection connection) throws IOException {
    try {
      int status = connection.getResponseCode();
      // For statuses of 400 and above getInputStream throws, so their body is read from the error
      // stream instead, which can be null.
      InputStream in = status < 400
          ? connection.getInputStream() : connection.getErrorStream();
      return new Reply(status, in == null ? "" : read(in));
    } finally {
      // disconnect runs even when reading fails, so the connection is released on both paths.
      connection.disconnect();
    }
  }

  /** Reads the whole stream as UTF-8, capped at {@link #MAX_BODY}, and closes it. */
  static String read(InputStream in) throws IOException {
    try (InputStream source = in) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int read;
      while ((read = source.read(chunk)) > 0) {
        // The cap is checked before each append: a body of exactly 1048576 bytes is accepted, and
        // one byte more throws before it is stored.
        if (buffer.size() + read > MAX_BODY) {
          throw new IOException("reply too large");
        }
        buffer.write(chunk, 0, read);
      }
      return new String(buffer.toByteArray(), UTF8);
    }
  }
}
