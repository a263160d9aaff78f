/*
 * Lets the core tests exercise HTTP code over a real socket. The constructor binds an ephemeral
 * loopback port and starts serving, and origin gives the base URL to hand to ApiClient. After a
 * call, tests read path and auth, then close the server, as try-with-resources does.
 */
package net.renvinia.launcher.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A loopback server answering every request with one status and body; keeps the last path. */
final class StubHttp implements AutoCloseable {
  private final HttpServer server;
  /**
   * volatile because the handler writes these on the server's dispatch thread while the test reads
   * them on its own.
   */
  volatile String path;
  volatile String auth;

  StubHttp(final int status, final String body) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override public void handle(HttpExchange x) throws IOException {
        path = x.getRequestURI().getPath();
        auth = x.getRequestHeaders().getFirst("Authorization");
        byte[] b = body.getBytes("UTF-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
          out.write(b);
        }
      }
    });
    server.start();
  }

  String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override public void close() {
    server.stop(0);
  }
}
