/*
 * Stand-in for the game's account server (a game's server can't be had here): a small HTTP
 * server on 127.0.0.1 that does the work of the calls the launcher makes, kept in memory.
 * Operator call: POST /stub/manual-check?user=NAME&command=screenshot|disconnect[&reason=R]
 * queues a manual-check command for that account.
 */
package net.renvinia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renvinia.launcher.core.Json;
import net.renvinia.launcher.core.Sha256;

public final class AccountServer implements AutoCloseable {

    public static final class Account {
        final String name;
        public final String password;
        public boolean playing;
        long coins = 1000;
        long diamonds = 50;
        int revision = 1;
        final ArrayDeque<String> commands = new ArrayDeque<>();

        public Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final File files;
    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Account> sessions = new HashMap<>();
    public final Map<String, Boolean> challenges = new HashMap<>();
    final Set<String> purchases = new HashSet<>();
    final List<String> integrity = new ArrayList<>();
    /** The lowest build the update manifest lets play; 0 for none. */
    public volatile long updateMin;

    /** files holds the uploads and the update APK (update.apk, served when present). */
    public AccountServer(File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                try {
                    route(x);
                } catch (RuntimeException e) {
                    send(x, 400, Json.obj("error", "bad request: " + e.getMessage()));
                }
            }
        });
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    private static String token() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return Sha256.hex(b);
    }

    private static void send(HttpExchange x, int status, String body) throws IOException {
        send(x, status, body.getBytes("UTF-8"), "application/json");
    }

    private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private Account bearer(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
    }

    private String session(Account a) {
        String t = token();
        sessions.put(t, a);
        return Json.obj("session", t, "expires", System.currentTimeMillis() / 1000 + 86400,
                "username", a.name);
    }

    private synchronized void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/captcha")) {
            String id = query(x).get("challenge");
            String page = "<html><body><p id='status'>Press the button.</p>"
                    + "<button onclick=\"fetch('/v1/verify',{method:'POST',body:JSON.stringify("
                    + "{challenge:'" + id + "'})}).then(function(r){return r.json();}).then("
                    + "function(v){document.getElementById('status').textContent="
                    + "v.ok?'Done! You can go back.':'Refused: '+v.error;});\">I am a person</button>"
                    + "</body></html>";
            send(x, 200, page.getBytes("UTF-8"), "text/html");
            return;
        }
        if (path.equals("/v1/verify")) {
            String id = Json.str(Json.object(new String(body(x), "UTF-8")), "challenge");
            if (id == null || !challenges.containsKey(id)) {
                send(x, 410, Json.obj("ok", false, "error", "unknown or expired challenge"));
                return;
            }
            challenges.put(id, true);
            send(x, 200, Json.obj("ok", true));
            return;
        }
        if (path.equals("/v1/register") || path.equals("/v1/login")) {
            Map<String, Object> b = Json.object(new String(body(x), "UTF-8"));
            String name = Json.str(b, "username");
            String password = Json.str(b, "password");
            if (path.equals("/v1/login")) {
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    send(x, 401, Json.obj("error", "Wrong username or password."));
                } else {
                    send(x, 200, session(a));
                }
                return;
            }
            String captcha = x.getRequestHeaders().getFirst("X-ROS-Captcha");
            if (captcha == null || !Boolean.TRUE.equals(challenges.remove(captcha))) {
                String id = token();
                challenges.put(id, false);
                send(x, 428, Json.obj("error", "Complete the security check.",
                        "captcha_url", origin() + "/captcha?challenge=" + id, "challenge", id));
                return;
            }
            if (accounts.containsKey(name)) {
                send(x, 409, Json.obj("error", "That username is taken."));
                return;
            }
            Account a = new Account(name, password);
            accounts.put(name, a);
            send(x, 200, session(a));
            return;
        }
        if (path.equals("/stub/manual-check")) {
            Map<String, String> q = query(x);
            Account a = accounts.get(q.get("user"));
            if (a == null) { send(x, 404, Json.obj("error", "no such account")); return; }
            a.commands.add("disconnect".equals(q.get("command"))
                    ? Json.obj("command", "disconnect", "reason", q.get("reason"))
                    : Json.obj("command", "screenshot", "id", token().substring(0, 8)));
            send(x, 200, Json.obj("queued", a.commands.size()));
            return;
        }
        if (path.startsWith("/mobile/update/")) {
            File apk = new File(files, "update.apk");
            if (!apk.isFile()) { send(x, 404, Json.obj("error", "no update")); return; }
            if (path.endsWith("/version.json")) {
                send(x, 200, Json.obj("build", 2026101127L, "apk", "update.apk", "size", apk.length(),
                        "sha256", Sha256.of(apk), "min", updateMin, "notes", "Fixes and improvements."));
            } else {
                send(x, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
            }
            return;
        }
        Account a = bearer(x);
        if (a == null) {
            send(x, 401, Json.obj("error", "Please sign in again."));
            return;
        }
        byte[] raw = body(x);
        if (path.equals("/v1/tickets")) {
            if (a.playing) {
                send(x, 409, Json.obj("error", "A game is already open for this account."));
                return;
            }
            a.playing = true;
            send(x, 200, Json.obj("ticket", token()));
        } else if (path.equals("/v1/game/close")) {
            a.playing = false;
            send(x, 200, "{}");
        } else if (path.equals("/v1/logout")) {
            sessions.values().remove(a);
            send(x, 200, "{}");
        } else if (path.equals("/mobile/integrity")) {
            integrity.add(new String(raw, "UTF-8"));
            send(x, 200, "{}");
        } else if (path.equals("/mobile/manual-check")) {
            String next = a.commands.poll();
            if (next == null) send(x, 204, new byte[0], "application/json");
            else send(x, 200, next);
        } else if (path.equals("/mobile/manual-check/shot")) {
            File dir = new File(files, "shots");
            dir.mkdirs();
            Files.write(new File(dir, a.name + "-" + query(x).get("id") + ".jpg").toPath(), raw);
            send(x, 200, "{}");
        } else if (path.equals("/v1/game/compatibility-state")) {
            state(x, a, Json.object(new String(raw, "UTF-8")));
        } else {
            send(x, 404, Json.obj("error", "not found"));
        }
    }

    private void state(HttpExchange x, Account a, Map<String, Object> b) throws IOException {
        String id = Json.str(b, "request_id");
        if ("purchase".equals(Json.str(b, "operation"))) {
            Long count = Json.lng(b, "count");
            if (id == null || count == null || count <= 0) {
                send(x, 400, Json.obj("error", "bad purchase"));
                return;
            }
            if (purchases.add(id)) {
                boolean diamonds = "diamonds".equals(Json.str(b, "currency"));
                long left = (diamonds ? a.diamonds : a.coins) - count;
                if (left < 0) {
                    purchases.remove(id);
                    send(x, 409, Json.obj("error", "Not enough " + (diamonds ? "diamonds." : "coins.")));
                    return;
                }
                if (diamonds) a.diamonds = left; else a.coins = left;
                a.revision++;
            }
        }
        String account = "{\"revision\":" + a.revision + ",\"value\":"
                + Json.obj("nickname", a.name, "diamonds", a.diamonds, "coins", a.coins) + "}";
        send(x, 200, "{\"profile\":" + Json.quote(a.name) + ",\"documents\":{\"account\":" + account
                + "},\"inventory_transactions\":true,\"poll_seconds\":5"
                + (id == null ? "" : ",\"request_id\":" + Json.quote(id)) + "}");
    }
}
