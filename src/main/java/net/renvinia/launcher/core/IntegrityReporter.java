/*
 * Buffers integrity report JSON strings in a bounded FIFO and sends them in batches to the
 * backend's /mobile/integrity path through an injected Poster. enqueue and flush share the queue
 * under the object lock. The network call in flush runs outside that lock, so reports can keep
 * arriving while a batch is in flight.
 */
package net.renvinia.launcher.core;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Queue of integrity reports for {@code POST /mobile/integrity}. Reports stay
 *  queued until the backend confirms receipt and survive transport failures. */
public final class IntegrityReporter {

  /** One POST attempt; returns the HTTP status. */
  public interface Poster {
    int post(String url, String body, String sessionToken, String appId)
        throws IOException;
  }

  /** Memory bound; the oldest report is dropped first. */
  public static final int MAX_QUEUE = 16;

  /** Most reports sent in one request. */
  public static final int MAX_PER_FLUSH = 8;

  private final String url;
  private final Poster poster;
  private final Deque<String> queue = new ArrayDeque<>();

  public IntegrityReporter(String backendUrl, Poster poster) {
    String base = backendUrl == null ? "" : backendUrl;
    // A single trailing slash is removed so the appended path never doubles it; a null base yields
    // the bare relative path.
    if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    this.url = base + "/mobile/integrity";
    this.poster = poster;
  }

  public synchronized void enqueue(String reportJson) {
    // Null or empty reports are ignored; when the queue is full the oldest entries are dropped
    // first, so the newest 16 remain.
    if (reportJson == null || reportJson.isEmpty()) return;
    while (queue.size() >= MAX_QUEUE) queue.pollFirst();
    queue.addLast(reportJson);
  }

  public synchronized int queued() {
    return queue.size();
  }

  /** Attempt delivery with a session token. Entries leave the queue only
   *  after a 2xx; on any other status or a transport error they are put back.
   *  Returns the number delivered (0 for no session or errors). */
  public int flush(String sessionToken, String appId, String runId) {
    List<String> batch = new ArrayList<>();
    synchronized (this) {
      if (queue.isEmpty() || sessionToken == null || sessionToken.isEmpty()) {
        return 0;
      }
      while (!queue.isEmpty() && batch.size() < MAX_PER_FLUSH) {
        batch.add(queue.pollFirst());
      }
    }
    String body = body(batch, runId);
    boolean delivered;
    try {
      int status = poster.post(url, body, sessionToken, appId);
      delivered = status >= 200 && status < 300;
    } catch (IOException error) {
      delivered = false;
    }
    if (!delivered) {
      // Walking the batch backwards with addFirst restores its original order at the head. If
      // reports enqueued meanwhile have filled the queue, the earliest batch entries are the ones
      // that no longer fit.
      synchronized (this) {
        // Put the batch back in order, bounded by the queue limit.
        for (int i = batch.size() - 1;
             i >= 0 && queue.size() < MAX_QUEUE; i--) {
          queue.addFirst(batch.get(i));
        }
      }
      return 0;
    }
    return batch.size();
  }

  /**
   * Reports are inserted verbatim, so each must already be a JSON value: reports a and b with run
   * id r give {"reports":[a,b],"run_id":"r"}, and run_id is omitted when empty.
   */
  static String body(List<String> reports, String runId) {
    StringBuilder out = new StringBuilder("{\"reports\":[");
    for (int i = 0; i < reports.size(); i++) {
      if (i > 0) out.append(',');
      out.append(reports.get(i));
    }
    out.append(']');
    if (runId != null && !runId.isEmpty()) {
      out.append(",\"run_id\":").append(Json.quote(runId));
    }
    return out.append('}').toString();
  }
}
