package net.dorrenex.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/** The launcher's loopback broker for hosted game state. */
public final class HostedStateBroker {
    /**
     * Five seconds in nanoseconds; view uses it as the floor of its freshness window.
     */
    static final long VIEW_FRESH_NANOS = 5_000_000_000L;
    /**
     * Caps both an adapter request body and a pending purchase file at 1,048,576 bytes.
     */
    static final int MAX_REQUEST = 1024 * 1024;
    /**
     * Caps an upstream reply at 2 MiB; readLimited is asked for one byte more so that an oversized
     * body can be detected.
     */
    static final int MAX_RESPONSE = 2 * 1024 * 1024;
    /**
     * Sent for every refused request except a purchase whose error carries a message, so upstream
     * detail reaches the adapter only for purchases.
     */
    static final String GENERIC_ERROR =
            "The server could not save this action. Reopen the panel and retry.";
    /**
     * Every upstream call, whether snapshot, purchase or forwarded write, posts to this one path.
     */
    static final String PATH = "/v1/game/compatibility-state";
    /**
     * Each row holds a document name, a cache subdirectory and a suffix appended to the profile
     * name; mirror ignores names not listed here. For profile p, "lobby-supply" is written to
     * hosted-cache/accounts/p.json.lobby-supply.json.
     */
    static final String[][] DOCUMENTS = {
            {"account", "accounts", ".json"},
            {"supply", "accounts", ".json.star-supply.json"},
            {"lobby-supply", "accounts", ".json.lobby-supply.json"},
            {"daily-login", "accounts", ".json.daily-login.json"},
            {"profile", "profiles", ".json"}
    };

    /**
     * request is the only caller; HttpUpstream is the network implementation, and any Reply status
     * other than 200 is treated as failure.
     */
    public interface Upstream {
        Reply post(String path, byte[] body, String token) throws IOException;
    }

    /**
     * May be null, in which case log drops every message.
     */
    public interface Log {
        void line(String message);
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Carries the upstream HTTP status, or 0 when HttpUpstream could not complete the exchange at
     * all.
     */
    static final class RemoteError extends IOException {
        final int status;

        RemoteError(String message, int status) {
            super(message);
            this.status = status;
        }

        /**
         * Status 0 (no exchange), 408, 429 and 500/502/503/504 count as transient; start keeps
         * retrying on these, and maintainSnapshot backs off briefly instead of waiting 30 seconds.
         */
        boolean retryable() {
            return status == 0 || status == 408 || status == 429
                    || status == 500 || status == 502 || status == 503 || status == 504;
        }
    }

    /**
     * Guards profile, documents, the capability flags, pollSeconds, verifiedAt, writeActive and
     * writeEpoch. No upstream call is made while it is held, but mirror does write files under it.
     */
    private final Object lock = new Object();
    /**
     * Held for each non-view dispatch so writes, purchases and acknowledgements run one at a time.
     */
    private final Object ioLock = new Object();
    /**
     * Guards only the refreshing flag and is released right away, so a second refresh caller
     * returns false instead of waiting.
     */
    private final Object refreshLock = new Object();
    private final Upstream api;
    private final String apiOrigin;
    private final String gameToken;
    private final File stateDir;
    private final File cache;
    /**
     * Pending purchase records live under this root rather than the cache, so they are independent
     * of stateDir.
     */
    private final File pendingRoot;
    /**
     * Floor on the refresh interval that applies whatever poll_seconds the server sends.
     */
    private final double minimumPollSeconds;
    private final Log log;
    /**
     * 32 random bytes in unpadded base64url, 43 characters; the adapter must send exactly "Bearer
     * " plus this value.
     */
    private final String secret;
    /**
     * Latest wrapper map per document name: its "value" is mirrored to disk and its "revision" is
     * sent back in conditional snapshots. Insertion order is kept, so revisions are listed in the
     * order documents first arrived.
     */
    private final Map<String, Object> documents = new LinkedHashMap<String, Object>();
    private ServerSocket server;
    private volatile boolean stopped;
    /**
     * Null until the first accepted snapshot; after that, a snapshot naming a different profile is
     * rejected.
     */
    private String profile;
    /**
     * Both flags are replaced from each accepted snapshot, and a missing or non-true field reads
     * as false.
     */
    private boolean inventoryTransactions;
    private boolean conditionalSnapshots;
    private double pollSeconds = 1.0;
    /**
     * nanoTime of the last accepted snapshot or purchase; null makes every view fail until the
     * next success.
     */
    private Long verifiedAt;
    /**
     * True while a non-view dispatch is running; refresh neither starts nor applies a result
     * during that time.
     */
    private boolean writeActive;
    /**
     * Raised at the start and at the end of every write, so a refresh that captured the value
     * before a write can tell that one overlapped, even if it has already finished.
     */
    private int writeEpoch;
    private boolean refreshing;

    /**
     * Does no I/O; the secret is made here and stays the same for the life of the broker.
     */
    public HostedStateBroker(Upstream api, String apiOrigin, String gameToken, File stateDir,
            File pendingRoot, double minimumPollSeconds, Log log) {
        this.api = api;
        this.apiOrigin = apiOrigin;
        this.gameToken = gameToken;
        this.stateDir = stateDir;
        cache = new File(stateDir, "hosted-cache");
        this.pendingRoot = pendingRoot;
        this.minimumPollSeconds = minimumPollSeconds;
        this.log = log;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 bytes encode to 43 characters: ten full 3-byte groups give 40, and the 2 leftover
        // bytes give 3.
        secret = base64UrlEncode(bytes);
    }

    /**
     * timeoutMillis bounds only the first-snapshot phase. With 3000 ms and repeated 503 replies,
     * roughly three attempts a second apart are made before it returns false.
     */
    public boolean start(long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1000000L;
        while (true) {
            try {
                // refresh returns false when another refresh or a write is in progress; the loop
                // then sleeps a second and tries again.
                if (refresh()) {
                    break;
                }
            } catch (Exception error) {
                // Non-retryable statuses and any other exception, such as an invalid profile or a
                // reply that cannot be parsed, end start at once.
                boolean retry = error instanceof RemoteError && ((RemoteError) error).retryable();
                log("hosted state: initial snapshot failed: " + error.getMessage());
                if (!retry || System.nanoTime() > deadline) {
                    return false;
                }
            }
            sleep(1000);
            if (System.nanoTime() > deadline) {
                return false;
            }
        }
        try {
            // Port 0 lets the system choose a free port, backlog 64, and the socket is bound to
            // the IPv4 loopback address only, so other hosts cannot connect.
            server = new ServerSocket(0, 64, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        } catch (IOException error) {
            log("hosted state: loopback server failed: " + error);
            return false;
        }
        // Accepting begins before the adapter file exists, so a client that learns the port from
        // the file always finds the server listening.
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "ros-hosted-state");
        acceptor.setDaemon(true);
        acceptor.start();
        try {
            // The adapter file is how the local client learns the port and secret; atomicWrite
            // means a reader never sees half a file, and a failure here shuts the server down.
            Map<String, Object> adapter = new LinkedHashMap<String, Object>();
            adapter.put("port", server.getLocalPort());
            adapter.put("secret", secret);
            adapter.put("profile", profile);
            adapter.put("cache", cache.getPath());
            adapter.put("inventory_transactions", inventoryTransactions);
            atomicWrite(adapterFile(), MiniJson.write(adapter));
        } catch (IOException error) {
            log("hosted state: adapter file failed: " + error);
            stop();
            return false;
        }
        // The refresh loop starts only after setup succeeds and is what keeps views inside their
        // freshness window.
        Thread maintainer = new Thread(new Runnable() {
            public void run() {
                maintainSnapshot();
            }
        }, "ros-hosted-refresh");
        maintainer.setDaemon(true);
        maintainer.start();
        log("hosted state ready: profile=" + profile + " port=" + server.getLocalPort()
                + " documents=" + documents.keySet() + " inventory_transactions="
                + inventoryTransactions);
        return true;
    }

    /**
     * stopped is set before closing, so acceptLoop treats the resulting accept exception as
     * expected and stays quiet; no threads are joined.
     */
    public void stop() {
        stopped = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }

    public File adapterFile() {
        return new File(stateDir, "hosted-state-adapter.json");
    }

    /**
     * Call only after start returned true, because both paths are built from profile, which the
     * first snapshot sets.
     */
    public Map<String, Object> environment() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ROS_HOSTED_STATE_ADAPTER", adapterFile().getPath());
        result.put("ROS_LOCAL_ACCOUNT_STATE_PATH",
                new File(new File(cache, "accounts"), profile + ".json").getPath());
        result.put("ROS_LOCAL_MEET_PROFILE_PATH",
                new File(new File(cache, "profiles"), profile + ".json").getPath());
        result.put("ROS_REMOTE_STATE_BRIDGE", "1");
        return result;
    }

    /**
     * A successful pass waits max(minimumPollSeconds, pollSeconds). Retryable RemoteErrors wait 2,
     * 4, 8, 8… seconds (2 raised to min(failures, 3), capped at 8); other failures wait 30. A
     * refresh that returns false because it is busy still counts as success and resets the count.
     */
    private void maintainSnapshot() {
        int failures = 0;
        while (!stopped) {
            double delay;
            try {
                refresh();
                if (failures > 0) {
                    log("hosted state: connected again after " + failures + " failure(s)");
                }
                failures = 0;
                synchronized (lock) {
                    delay = Math.max(minimumPollSeconds, pollSeconds);
                }
            } catch (RemoteError error) {
                failures += 1;
                delay = error.retryable() ? Math.min(Math.pow(2.0, Math.min(failures, 3)), 8.0) : 30.0;
                // Logs the first three consecutive failures and then every 30th, so a long outage
                // does not flood the log.
                if (failures <= 3 || failures % 30 == 0) {
                    log("hosted state: refresh failed (" + failures + ", status " + error.status
                            + "): " + error.getMessage());
                }
            } catch (Exception error) {
                failures += 1;
                delay = 30.0;
                log("hosted state: refresh error: " + error);
            }
            // An interrupt ends the sleep early; the loop keeps running until stopped is set.
            sleep((long) (delay * 1000.0));
        }
    }

    /**
     * On a non-200 reply, the body's "error" field becomes the message when the body parses as an
     * object; otherwise the default stays, and it is cut to 256 characters. A 200 body that fails
     * to parse escapes as a RuntimeException.
     */
    private Object request(Map<String, Object> body) throws IOException {
        Reply response = api.post(
                PATH,
                MiniJson.write(body).getBytes(StandardCharsets.UTF_8),
                gameToken);
        String text = new String(response.body, StandardCharsets.UTF_8);
        if (response.status != 200) {
            String message = "Remote request failed.";
            try {
                Object value = MiniJson.parseObject(text).get("error");
                if (value != null) {
                    message = String.valueOf(value);
                }
            } catch (RuntimeException ignored) {
            }
            if (message.length() > 256) {
                message = message.substring(0, 256);
            }
            throw new RemoteError(message, response.status);
        }
        return MiniJson.parseObject(text);
    }

    /**
     * Every caller holds lock. A wrapper that MiniJson.same finds equal to the stored one causes
     * no disk write, and a wrapper without "value" is stored but leaves the cached file as it was.
     */
    private void mirror(String document, Object wrapper) throws IOException {
        String[] spec = document(document);
        if (spec == null) {
            return;
        }
        Map<?, ?> snapshot = (Map<?, ?>) wrapper;
        if (MiniJson.same(documents.get(document), snapshot)) {
            return;
        }
        Object value = snapshot.get("value");
        // Example: document "account" with profile p is written to hosted-cache/accounts/p.json.
        if (value != null) {
            File target = new File(new File(cache, spec[1]), profile + spec[2]);
            atomicWrite(target, MiniJson.write(value));
        }
        documents.put(document, snapshot);
    }

    /**
     * Worked window: with pollSeconds 1 and a floor of 0.5 it is max(5 s, 2 s) = 5 s; with
     * pollSeconds 10 it is 20 s. The stored wrapper map is returned as is, not its "value" alone.
     */
    private Object view(String document) throws IOException {
        synchronized (lock) {
            // Fresh for 5 seconds, or for two poll intervals when the server polls slower, so a
            // view does not lapse between polls.
            long fresh = Math.max(VIEW_FRESH_NANOS,
                    (long) (2e9 * Math.max(minimumPollSeconds, pollSeconds)));
            // serve turns this exception into a 409 carrying GENERIC_ERROR.
            if (stopped || !documents.containsKey(document) || verifiedAt == null
                    || System.nanoTime() - verifiedAt > fresh) {
                throw new IOException("Hosted presentation state is unavailable");
            }
            return documents.get(document);
        }
    }

    /**
     * Returns true only when a snapshot was fetched and applied. It returns false without a
     * network call when a refresh or write is already running or the broker is stopped, and also
     * when a write overlapped the fetch.
     */
    boolean refresh() throws IOException {
        synchronized (refreshLock) {
            if (refreshing) {
                return false;
            }
            refreshing = true;
        }
        try {
            int epoch;
            Map<String, Object> request = new LinkedHashMap<String, Object>();
            synchronized (lock) {
                if (writeActive || stopped) {
                    return false;
                }
                // The epoch captured here is compared after the reply to detect a write that began
                // or completed meanwhile.
                epoch = writeEpoch;
                request.put("operation", "snapshot");
                // When the last snapshot allowed it, the revision of every held document is sent
                // with the request.
                if (conditionalSnapshots) {
                    Map<String, Object> revisions = new LinkedHashMap<String, Object>();
                    for (Entry<String, Object> entry : documents.entrySet()) {
                        revisions.put(entry.getKey(),
                                ((Map<?, ?>) entry.getValue()).get("revision"));
                    }
                    request.put("revisions", revisions);
                }
            }
            Map<?, ?> response;
            try {
                response = (Map<?, ?>) request(request);
                synchronized (lock) {
                    // A write that overlapped may have mirrored newer data than this snapshot
                    // holds, so the snapshot is dropped and the call returns false.
                    if (stopped || writeEpoch != epoch || writeActive) {
                        return false;
                    }
                    Object remoteProfile = response.get("profile");
                    // The profile becomes a file name in the cache and pending directories, so it
                    // must be non-empty and free of either path separator and of a leading dot.
                    if (!(remoteProfile instanceof String)
                            || ((String) remoteProfile).isEmpty()
                            || ((String) remoteProfile).contains("/")
                            || ((String) remoteProfile).contains("\\")
                            || ((String) remoteProfile).startsWith(".")) {
                        throw new IOException("Hosted state has no valid profile");
                    }
                    // A mismatch throws, which reaches the catch below and clears verifiedAt, so
                    // views stop answering.
                    if (profile != null && !profile.equals(remoteProfile)) {
                        throw new IOException("Hosted state identity changed");
                    }
                    profile = (String) remoteProfile;
                    inventoryTransactions = Boolean.TRUE.equals(
                            response.get("inventory_transactions"));
                    Object remoteDocuments = response.get("documents");
                    if (remoteDocuments instanceof Map<?, ?>) {
                        for (Entry<?, ?> entry : ((Map<?, ?>) remoteDocuments).entrySet()) {
                            mirror((String) entry.getKey(), entry.getValue());
                        }
                    }
                    // Read after this request was built, so the new setting applies from the next
                    // snapshot onward; documents missing from the reply keep their earlier
                    // entries.
                    conditionalSnapshots = Boolean.TRUE.equals(
                            response.get("conditional_snapshots"));
                    Object delay = response.get("poll_seconds");
                    // Clamped to 1–60 seconds: 0.2 becomes 1.0, 120 becomes 60, and a missing or
                    // non-numeric value becomes 1.0.
                    pollSeconds = delay instanceof MiniJson.Num
                            ? Math.max(1.0, Math.min(60.0, ((MiniJson.Num) delay).doubleValue()))
                            : 1.0;
                    verifiedAt = System.nanoTime();
                    return true;
                }
            } catch (IOException | RuntimeException error) {
                synchronized (lock) {
                    if (writeEpoch == epoch && !writeActive && !stopped) {
                        verifiedAt = null;
                    }
                }
                throw error;
            }
        } finally {
            synchronized (refreshLock) {
                refreshing = false;
            }
        }
    }

    String dispatch(Map<String, Object> body) throws IOException {
        // Views skip ioLock, so they never wait behind a write, but they only answer from a
        // snapshot verified within the last 5 seconds, or two poll intervals when longer.
        if ("view".equals(body.get("operation"))) {
            // The key set must be exactly operation and document; any extra key is refused.
            if (!body.keySet().equals(set("operation", "document"))) {
                throw new IOException("Invalid presentation request");
            }
            return MiniJson.write(view(String.valueOf(body.get("document"))));
        }
        // Raising the epoch under lock before any I/O invalidates a refresh that is already in
        // flight.
        synchronized (ioLock) {
            synchronized (lock) {
                if (stopped) {
                    throw new IOException("Hosted state is closed");
                }
                writeEpoch += 1;
                writeActive = true;
            }
            try {
                if ("purchase".equals(body.get("operation"))) {
                    return MiniJson.write(purchase(body));
                }
                // Needs exactly operation and request_id. With no pending file, the purchase
                // counts as already acknowledged and success is still returned.
                if ("purchase-ack".equals(body.get("operation"))) {
                    if (!body.keySet().equals(set("operation", "request_id"))) {
                        throw new IOException("Invalid purchase acknowledgement");
                    }
                    File pending = pendingFile();
                    if (pending.exists()) {
                        Object recorded = MiniJson.parseObject(readText(pending)).get("request_id");
                        if (!MiniJson.same(recorded, body.get("request_id"))) {
                            throw new IOException("Purchase acknowledgement identity changed");
                        }
                        if (!pending.delete()) {
                            throw new IOException("Purchase acknowledgement was not saved");
                        }
                    }
                    Map<String, Object> result = new LinkedHashMap<String, Object>();
                    result.put("acknowledged", Boolean.TRUE);
                    return MiniJson.write(result);
                }
                // Any other operation, unknown ones included, is sent upstream as received; the
                // reply is mirrored only when the body names a listed document.
                Object result = request(body);
                synchronized (lock) {
                    Object document = body.get("document");
                    if (document instanceof String && document((String) document) != null) {
                        mirror((String) document, result);
                    }
                }
                return MiniJson.write(result);
            } finally {
                // Runs even when the operation throws, so writeActive never stays set and
                // refreshes can resume.
                synchronized (lock) {
                    writeEpoch += 1;
                    writeActive = false;
                }
            }
        }
    }

    /**
     * Needs inventory transactions enabled and exactly the five keys operation, kind, item_id,
     * count and currency. Only one purchase may be unconfirmed per origin and profile, and it
     * stays on disk until a matching purchase-ack deletes it.
     */
    @SuppressWarnings("unchecked")
    private Object purchase(Map<String, Object> body) throws IOException {
        synchronized (lock) {
            if (!inventoryTransactions || !body.keySet().equals(
                    set("operation", "kind", "item_id", "count", "currency"))) {
                throw new PurchaseError("Invalid server purchase request");
            }
        }
        File pending = pendingFile();
        Map<String, Object> command = null;
        // An existing record must match this body once request_id is removed; a retry then goes
        // upstream with the same id instead of a fresh one.
        if (pending.exists()) {
            command = (Map<String, Object>) MiniJson.parseObject(readText(pending));
        }
        if (command != null) {
            Map<String, Object> sameCommand = new LinkedHashMap<String, Object>(command);
            sameCommand.remove("request_id");
            if (!MiniJson.same(sameCommand, body)) {
                throw new PurchaseError(
                        "Retry the previous purchase first so its saved result can be confirmed.");
            }
        } else {
            // The 16-byte id becomes 32 hex characters and is written before the request is sent,
            // so it survives a lost reply.
            command = new LinkedHashMap<String, Object>(body);
            byte[] identity = new byte[16];
            new SecureRandom().nextBytes(identity);
            command.put("request_id", hex(identity));
            atomicWrite(pending, MiniJson.write(command));
        }
        Map<String, Object> response;
        try {
            response = (Map<String, Object>) request(command);
        } catch (RemoteError error) {
            // Only 400, 403 and 409 drop the record, which lets a different purchase follow; other
            // statuses keep it, so only the same purchase can be retried.
            if (error.status == 400 || error.status == 403 || error.status == 409) {
                pending.delete();
            }
            throw new PurchaseError(error.getMessage());
        }
        // A successful purchase refreshes the mirrored documents and marks the snapshot verified,
        // so views stay answerable after it.
        synchronized (lock) {
            Object remoteDocuments = response.get("documents");
            if (remoteDocuments instanceof Map<?, ?>) {
                for (Entry<?, ?> entry : ((Map<?, ?>) remoteDocuments).entrySet()) {
                    mirror((String) entry.getKey(), entry.getValue());
                }
            }
            verifiedAt = System.nanoTime();
            return response;
        }
    }

    /**
     * Resolves to pendingRoot/inventory-requests/<first 24 hex digits of SHA-256 of
     * apiOrigin>/<profile>.json, so records are kept apart per origin and per profile.
     */
    private File pendingFile() throws IOException {
        String origin = sha256Hex(apiOrigin.getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        String currentProfile;
        synchronized (lock) {
            currentProfile = profile;
        }
        return new File(new File(new File(pendingRoot, "inventory-requests"), origin),
                currentProfile + ".json");
    }

    /**
     * One daemon thread per connection; the loop ends when accept throws, which closing the server
     * in stop causes.
     */
    private void acceptLoop() {
        while (!stopped) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException error) {
                if (!stopped) {
                    log("hosted state: accept failed: " + error);
                }
                return;
            }
            Thread handler = new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }, "ros-hosted-request");
            handler.setDaemon(true);
            handler.start();
        }
    }

    /**
     * Handles exactly one request per connection and always closes the socket. A head that ends
     * before its blank line closes the socket without any reply.
     */
    void serve(Socket socket) {
        String body;
        int status;
        Map<String, Object> request = null;
        try {
            // 30-second read timeout, so a client that stalls mid-request releases its handler
            // thread.
            socket.setSoTimeout(30000);
            InputStream input = socket.getInputStream();
            Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            String[] line = readHead(input, headers);
            if (line == null) {
                socket.close();
                return;
            }
            String authorization = single(headers, "authorization");
            // Requires POST to /state with no Origin header, which browsers add to cross-site
            // posts, and compares the bearer value with MessageDigest.isEqual.
            if (!"POST".equals(line[0]) || !"/state".equals(line[1])
                    || headers.containsKey("origin") || authorization == null
                    || !MessageDigest.isEqual(
                            authorization.getBytes(StandardCharsets.UTF_8),
                            ("Bearer " + secret).getBytes(StandardCharsets.UTF_8))) {
                throw new IOException("Invalid local adapter authentication");
            }
            String rawLength = single(headers, "content-length");
            // A missing or zero length is refused, and a non-numeric one throws
            // NumberFormatException, which the catch below also turns into a 409.
            int length = rawLength == null ? 0 : Integer.parseInt(rawLength.trim());
            if (length <= 0 || length > MAX_REQUEST) {
                throw new IOException("Invalid adapter request size");
            }
            byte[] bytes = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked, so it repeats until the full declared length
            // arrives.
            while (offset < length) {
                int read = input.read(bytes, offset, length - offset);
                if (read < 0) {
                    throw new IOException("Incomplete adapter request");
                }
                offset += read;
            }
            request = MiniJson.parseObject(new String(bytes, StandardCharsets.UTF_8));
            body = dispatch(request);
            status = 200;
        } catch (Exception error) {
            String message;
            if (request != null && "purchase".equals(request.get("operation"))
                    && error.getMessage() != null) {
                message = error.getMessage().length() > 256
                        ? error.getMessage().substring(0, 256) : error.getMessage();
            } else {
                message = GENERIC_ERROR;
            }
            // Covers a purchase error whose message is the empty string, so the reply always
            // carries some text.
            if (message.isEmpty()) {
                message = "The server could not save this action. Retry the same purchase.";
            }
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("error", message);
            body = MiniJson.write(response);
            status = 409;
            // PurchaseErrors from parsed requests go back to the client and are not logged;
            // everything else is logged.
            if (!(error instanceof PurchaseError) || request == null) {
                log("hosted state: request refused: " + error.getMessage());
            }
        }
        // Any non-200 status is labelled Conflict; write failures are ignored because the socket
        // is closed either way.
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream output = socket.getOutputStream();
            String statusLine = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Conflict")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n";
            output.write(statusLine.getBytes(StandardCharsets.US_ASCII));
            output.write(bytes);
            output.flush();
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads one byte at a time so nothing past the head is taken from the stream, leaving the body
     * for serve. Returns null on end of stream before the blank line, and caps the head at 16 KiB.
     */
    private static String[] readHead(InputStream input, Map<String, List<String>> headers)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int matched = 0;
        // matched counts progress through CR LF CR LF: "\r\n\r\n" moves it 1, 2, 3, 4, while
        // "\r\nX" resets it to 0.
        while (matched < 4) {
            int value = input.read();
            if (value < 0) {
                return null;
            }
            output.write(value);
            if (output.size() > 16 * 1024) {
                throw new IOException("Adapter request head too large");
            }
            if ((value == '\r' && (matched == 0 || matched == 2))
                    || (value == '\n' && (matched == 1 || matched == 3))) {
                matched += 1;
            } else {
                matched = 0;
            }
        }
        // ISO-8859-1 maps each byte to one character, so any header bytes decode without error.
        String[] lines = new String(output.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        // The request line must split on single spaces into exactly method, target and version.
        String[] request = lines[0].split(" ");
        if (request.length != 3) {
            throw new IOException("Bad request line");
        }
        // Header names are trimmed and lower-cased, and repeats are collected in a list; lines
        // with no colon, or a colon first, are skipped.
        for (int index = 1; index < lines.length; index += 1) {
            int colon = lines[index].indexOf(':');
            if (colon > 0) {
                String name = lines[index].substring(0, colon).trim()
                        .toLowerCase(Locale.ROOT);
                List<String> values = headers.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    headers.put(name, values);
                }
                values.add(lines[index].substring(colon + 1).trim());
            }
        }
        return request;
    }

    /**
     * Returns null when the header is absent and throws when it appears more than once, so a
     * duplicated Authorization or Content-Length header is refused.
     */
    private static String single(Map<String, List<String>> headers, String name)
            throws IOException {
        List<String> values = headers.get(name);
        if (values == null) {
            return null;
        }
        if (values.size() != 1) {
            throw new IOException("Duplicate " + name + " header");
        }
        return values.get(0);
    }

    private static String[] document(String name) {
        for (String[] document : DOCUMENTS) {
            if (document[0].equals(name)) {
                return document;
            }
        }
        return null;
    }

    /**
     * Builds the key sets that requests must match exactly; order does not matter.
     */
    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * The temporary file sits in the target's own directory and is synced before the rename; if
     * the rename fails, the finally block removes it.
     */
    static void atomicWrite(File target, String value) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create " + parent);
        }
        File partial = File.createTempFile(".network-state-", ".tmp", parent);
        try {
            FileOutputStream output = new FileOutputStream(partial);
            try {
                output.write(value.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            } finally {
                output.close();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot replace " + target);
            }
        } finally {
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    /**
     * Asks for one byte over the limit, so a file larger than MAX_REQUEST is detected rather than
     * cut short.
     */
    private static String readText(File source) throws IOException {
        FileInputStream input = new FileInputStream(source);
        try {
            byte[] bytes = readLimited(input, MAX_REQUEST + 1);
            if (bytes.length > MAX_REQUEST) {
                throw new IOException("Pending purchase file too large");
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Stops once more than limit bytes are held, so the result can exceed limit by up to one
     * buffer; callers only compare its length against their maximum.
     */
    static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            if (output.size() > limit) {
                break;
            }
        }
        return output.toByteArray();
    }

    /**
     * Returns 64 lowercase hex digits; a missing algorithm is rethrown as IllegalStateException.
     */
    static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Two lowercase digits per byte, with the sign masked off: byte -1 becomes "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            result.append(String.format("%02x", 0xff & value));
        }
        return result.toString();
    }

    /**
     * Unpadded base64url: every 3 bytes give 4 characters. One leftover byte gives 2, so 0xFF
     * gives "_w" (indices 63 and 48), and two leftover bytes give 3.
     */
    private static String base64UrlEncode(byte[] bytes) {
        String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder output = new StringBuilder();
        int index = 0;
        while (index + 3 <= bytes.length) {
            int value = ((0xff & bytes[index]) << 16) | ((0xff & bytes[index + 1]) << 8)
                    | (0xff & bytes[index + 2]);
            output.append(alphabet.charAt((value >> 18) & 63));
            output.append(alphabet.charAt((value >> 12) & 63));
            output.append(alphabet.charAt((value >> 6) & 63));
            output.append(alphabet.charAt(value & 63));
            index += 3;
        }
        if (bytes.length - index == 1) {
            int value = (0xff & bytes[index]) << 16;
            output.append(alphabet.charAt((value >> 18) & 63));
            output.append(alphabet.charAt((value >> 12) & 63));
        } else if (bytes.length - index == 2) {
            int value = ((0xff & bytes[index]) << 16) | ((0xff & bytes[index + 1]) << 8);
            output.append(alphabet.charAt((value >> 18) & 63));
            output.append(alphabet.charAt((value >> 12) & 63));
            output.append(alphabet.charAt((value >> 6) & 63));
        }
        return output.toString();
    }

    private void log(String message) {
        if (log != null) {
            log.line(message);
        }
    }

    /**
     * The interrupt status is restored rather than dropped, and the sleep simply ends early.
     */
    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Talks to the remote API with HttpURLConnection and turns any transport failure into a
     * RemoteError with status 0.
     */
    public static final class HttpUpstream implements Upstream {
        private final String origin;

        public HttpUpstream(String origin) {
            this.origin = origin.replaceAll("/+$", "");
        }

        public String origin() {
            return origin;
        }

        /**
         * Redirects are not followed, and connect and read each time out after 10 seconds.
         */
        public Reply post(String path, byte[] body, String token) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + path)
                    .openConnection();
            // A redirect therefore comes back as its own 3xx status, which request treats as
            // failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setDoOutput(true);
            try {
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.close();
                int status = connection.getResponseCode();
                // Statuses of 400 or above read the error stream; when no stream exists, the body
                // is empty.
                InputStream input = status < 400 ? connection.getInputStream()
                        : connection.getErrorStream();
                byte[] bytes = input == null ? new byte[0]
                        : readLimited(input, MAX_RESPONSE + 1);
                if (bytes.length > MAX_RESPONSE) {
                    throw new RemoteError("Remote response is too large.", status);
                }
                return new Reply(status, bytes);
            } catch (RemoteError error) {
                throw error;
            } catch (IOException error) {
                throw new RemoteError("Cannot reach the remote server over verified HTTPS.", 0);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Marks a purchase failure whose message is returned to the adapter and which serve does not
     * log.
     */
    static final class PurchaseError extends IOException {
        PurchaseError(String message) {
            super(message);
        }
    }
}
