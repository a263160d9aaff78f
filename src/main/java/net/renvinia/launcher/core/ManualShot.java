/*
 * Asks the API origin's /mobile/manual-check path for the next manual-check command:
 * 204 or an empty reply means none, {"command":"screenshot","id":..} asks for a capture and
 * {"command":"disconnect","reason":..} sends the player out of the game.
 */
package net.renvinia.launcher.core;

import java.io.IOException;
import java.util.Map;

/** The manual-check command poll. */
public final class ManualShot {

  /** One GET with bearer and device hash. */
  public interface Fetcher {
    HttpJson.Reply get(String url, String token, String hwid) throws IOException;
  }

  /** A command from the queue. */
  public static final class Command {
    public final String id;
    public final String reason;
    private final boolean disconnect;

    Command(String id, String reason, boolean disconnect) {
      this.id = id;
      this.reason = reason;
      this.disconnect = disconnect;
    }

    public boolean isDisconnect() {
      return disconnect;
    }
  }

  private ManualShot() {
  }

  /** Null when no command waits; an error status or an unknown command throws IOException. */
  public static Command poll(Fetcher fetcher, String api, String bearer, String hwid)
      throws IOException {
    String base = api.endsWith("/") ? api.substring(0, api.length() - 1) : api;
    HttpJson.Reply reply = fetcher.get(base + "/mobile/manual-check", bearer, hwid);
    if (reply.status == 204 || reply.status == 404) return null;
    if (reply.status < 200 || reply.status >= 300) {
      throw new IOException("manual-check HTTP " + reply.status);
    }
    if (reply.body == null || reply.body.trim().isEmpty()) return null;
    Map<String, Object> m;
    try {
      m = Json.object(reply.body);
    } catch (IllegalArgumentException unreadable) {
      throw new IOException("manual-check reply unreadable");
    }
    String command = Json.str(m, "command");
    if (command == null || command.isEmpty()) return null;
    if ("disconnect".equals(command)) return new Command(null, Json.str(m, "reason"), true);
    String id = Json.str(m, "id");
    if ("screenshot".equals(command) && id != null && !id.isEmpty()) {
      return new Command(id, null, false);
    }
    throw new IOException("unknown manual-check command " + command);
  }
}
