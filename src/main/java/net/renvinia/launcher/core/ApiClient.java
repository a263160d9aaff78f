/*
 * Wraps the account API: every request goes through call(), which posts JSON to origin plus path
 * and turns non-2xx or unreadable replies into ApiError or its subclasses. login and register turn
 * the reply into a Session, and ticket sends that Session's token and returns the ticket with a
 * freshly made run id.
 */
package net.renvinia.launcher.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Client for the account API. Paths are relative to the origin.
 */
public final class ApiClient {
    /** The device hash rides this header on login, register and ticket calls.
     *  Without a hash no header is sent. */
    public static final String HWID_HEADER = "X-ROS-HWID";

    private final String origin;
    private final HttpJson http;
    private final Random random;
    private final String hwid;

    public ApiClient(String origin, HttpJson http) {
        this(origin, http, new Random(), null);
    }

    public ApiClient(String origin, HttpJson http, String hwid) {
        this(origin, http, new Random(), hwid);
    }

    ApiClient(String origin, HttpJson http, Random random) {
        this(origin, http, random, null);
    }

    ApiClient(String origin, HttpJson http, Random random, String hwid) {
        this.origin = origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin;
        this.http = http;
        this.random = random;
        // An empty hash is kept as null, so call() sends no device-hash header for it.
        this.hwid = hwid != null && !hwid.isEmpty() ? hwid : null;
    }

    public Session login(String username, String password, String label)
            throws IOException, ApiError {
        Map<String, Object> reply = call("/v1/login",
                Json.obj("username", username, "password", password), null);
        return session(reply, username, label);
    }

    /**
     * Create an account. {@code captchaToken}, when not null, is sent in the
     * captcha header.
     */
    public Session register(String username, String password, String label,
                            String captchaToken) throws IOException, ApiError {
        // With no token the header name is passed as null, and call() then adds no captcha header.
        Map<String, Object> reply = call("/v1/register",
                Json.obj("username", username, "password", password), null,
                captchaToken == null ? null : "X-ROS-Captcha", captchaToken);
        return session(reply, username, label);
    }

    /** One-shot launch ticket together with its run id. */
    public Ticket ticket(Session session) throws IOException, ApiError {
        // The run id is made before the request and sent in its body, so the returned Ticket pairs
        // the server's ticket with the id it was issued for.
        String runId = newRunId();
        Map<String, Object> reply = call("/v1/tickets",
                Json.obj("run_id", runId), session.token);
        String ticket = Json.str(reply, "ticket");
        if (ticket == null || ticket.isEmpty()) {
            throw new ApiError(502, "The server sent no launch ticket.");
        }
        return new Ticket(ticket, runId);
    }

    /** Release this account's server-side game slot. */
    public void closeGame(String token) throws IOException, ApiError {
        call("/v1/game/close", "{}", token);
    }

    public void logout(Session session) throws IOException, ApiError {
        call("/v1/logout", "{}", session.token);
    }

    /** "m" + current time in milliseconds + a random number below 1000000. */
    public String newRunId() {
        // The random part is not zero-padded, so the id length varies: time 1000 and random 42
        // give "m100042".
        return "m" + System.currentTimeMillis() + random.nextInt(1000000);
    }

    private static Session session(Map<String, Object> reply, String typedUsername, String label)
            throws ApiError {
        // A reply without a non-empty session token or a numeric expires value is reported as 502
        // rather than as a login refusal.
        String token = Json.str(reply, "session");
        Double expires = Json.dbl(reply, "expires");
        if (token == null || token.isEmpty() || expires == null) {
            throw new ApiError(502, "The server sent no session.");
        }
        String username = Json.str(reply, "username");
        if (username == null || username.isEmpty()) username = typedUsername;
        return new Session(username, token, expires, label);
    }

    // POST with the error contract applied: success parses, 428 is captcha,
    // everything else is an ApiError with the server's message.
    Map<String, Object> call(String path, String body, String token) throws IOException, ApiError {
        return call(path, body, token, null, null);
    }

    Map<String, Object> call(String path, String body, String token,
                             String extraHeader, String extraValue) throws IOException, ApiError {
        Map<String, String> headers = null;
        // Only these three paths carry the device hash; closeGame and logout never send it.
        if (hwid != null && (path.equals("/v1/login") || path.equals("/v1/register")
                || path.equals("/v1/tickets"))) {
            headers = new LinkedHashMap<>();
            headers.put(HWID_HEADER, hwid);
        }
        // Both name and value must be non-null; headers stays null when neither the hash nor an
        // extra header applies.
        if (extraHeader != null && extraValue != null) {
            if (headers == null) headers = new LinkedHashMap<>();
            headers.put(extraHeader, extraValue);
        }
        HttpJson.Reply reply = http.post(origin + path, body, token, headers);
        Map<String, Object> json;
        try {
            json = Json.object(reply.body);
        } catch (IllegalArgumentException unreadable) {
            // A body that is not a JSON object is reported as 502 on a 2xx status, since the call
            // worked but gave nothing usable; otherwise the status is kept and 502, 503 and 504
            // get a retry message.
            if (reply.status >= 200 && reply.status < 300) {
                throw new ApiError(502, "The server sent an unreadable reply.");
            }
            String s = reply.status == 502 || reply.status == 503 || reply.status == 504
                    ? "The server is not reachable right now. Please try again."
                    : "Server error (" + reply.status + ").";
            throw new ApiError(reply.status, s);
        }
        if (reply.status >= 200 && reply.status < 300) return json;

        String error = Json.str(json, "error");
        // Non-2xx JSON without an "error" string gets a generic message, e.g. "Server error
        // (500)." for status 500.
        if (error == null || error.isEmpty()) error = "Server error (" + reply.status + ").";
        // The 409 mapping applies to ticket calls only; a 409 on any other path falls through to a
        // plain ApiError.
        if (reply.status == 409 && path.equals("/v1/tickets")) {
            throw new ApiError.AlreadyPlaying(error);
        }
        if (reply.status == 428) {
            throw new ApiError.CaptchaRequired(error, Json.str(json, "captcha_url"),
                    Json.str(json, "challenge"));
        }
        throw new ApiError(reply.status, error);
    }

    public static final class Ticket {
        public final String ticket;
        public final String runId;

        Ticket(String ticket, String runId) {
            this.ticket = ticket;
            this.runId = runId;
        }
    }
}
