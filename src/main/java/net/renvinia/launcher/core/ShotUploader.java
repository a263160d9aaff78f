/*
 * Posts a manual-check capture to the API origin's /mobile/manual-check/shot path, with the
 * command id and run id as query parameters and the device hash as a header.
 */
package net.renvinia.launcher.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Upload of one manual-check capture. */
public final class ShotUploader {

  /** One binary POST; returns the HTTP status. */
  public interface BinaryPoster {
    int post(String url, byte[] body, String contentType, String bearer,
        Map<String, String> headers) throws IOException;
  }

  private final String url;
  private final BinaryPoster poster;

  public ShotUploader(String api, BinaryPoster poster) {
    String base = api == null ? "" : api;
    if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    this.url = base + "/mobile/manual-check/shot";
    this.poster = poster;
  }

  /** True when a 2xx came back. */
  public boolean upload(byte[] jpeg, String bearer, String hwid, String id, String runId) {
    Map<String, String> headers = new LinkedHashMap<>();
    if (hwid != null && !hwid.isEmpty()) headers.put(ApiClient.HWID_HEADER, hwid);
    try {
      String target = url + "?id=" + URLEncoder.encode(id, "UTF-8")
          + (runId == null || runId.isEmpty() ? "" : "&run_id=" + URLEncoder.encode(runId, "UTF-8"));
      int status = poster.post(target, jpeg, "image/jpeg", bearer, headers);
      return status >= 200 && status < 300;
    } catch (UnsupportedEncodingException impossible) {
      throw new IllegalStateException(impossible);
    } catch (IOException failed) {
      return false;
    }
  }
}
