package net.renvinia.protection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A protection run's results plus the decision: {@link #blocked()} is true iff
 * ANY finding's action is {@link Action#BLOCK}.
 */
public final class ProtectionReport {
    /** One recorded result and the action the policy assigned it. */
    public static final class Entry {
        public final CheckResult result;
        public final Action action;

        Entry(CheckResult result, Action action) {
            this.result = result;
            this.action = action;
        }
    }

    /**
     * Kept in record order: registered checks first, then extra results.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final int build;
    private final long atSeconds;

    ProtectionReport(int build, long atSeconds) {
        this.build = build;
        this.atSeconds = atSeconds;
    }

    void add(CheckResult result, Action action) {
        entries.add(new Entry(result, action));
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public boolean blocked() {
        for (Entry e : entries) if (e.action == Action.BLOCK) return true;
        return false;
    }

    /** First finding that triggered the block; null when not blocked. */
    public CheckResult blocker() {
        // First in record order, so with the standard set a signature block is reported ahead of
        // later checks.
        for (Entry e : entries) if (e.action == Action.BLOCK) return e.result;
        return null;
    }

    /** Number of entries with the given result. */
    public int count(Result r) {
        int n = 0;
        for (Entry e : entries) if (e.result.result == r) n++;
        return n;
    }

    public String summary() {
        return entries.size() + " checks: " + count(Result.OK) + " ok, "
                + count(Result.WARN) + " warn, " + count(Result.FAIL) + " fail"
                + "; blocked=" + blocked();
    }

    /** The report as compact JSON, without an id member. */
    public String toJson() {
        return toJson(null);
    }

    /** True when the report contains at least one FAIL result. */
    public boolean confirmed() {
        // Can be true while blocked() is false, when the policy maps a FAIL to warn or allow.
        return count(Result.FAIL) > 0;
    }

    /**
     * A stable fingerprint of the non-OK findings, without the timestamp: an unchanged set of
     * findings yields the same key, any change yields a different one.
     */
    public String findingsKey() {
        // OK entries and the timestamp are left out, so rerunning on an unchanged device gives the
        // same key. A changed action under a new policy changes it.
        StringBuilder out = new StringBuilder(blocked() ? "blocked;" : "open;");
        for (Entry e : entries) {
            if (e.result.result == Result.OK) continue;
            out.append(e.result.id).append('=').append(e.result.result.wire())
                    .append('/').append(e.action.wire()).append(':')
                    .append(e.result.detail).append(';');
        }
        return out.toString();
    }

    /** detail -> wire: control and non-ASCII chars replaced by '?', length capped to 160 chars. */
    static String wireDetail(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(Math.min(s.length(), CheckResult.DETAIL_MAX));
        for (int i = 0; i < s.length() && out.length() < CheckResult.DETAIL_MAX; i++) {
            char c = s.charAt(i);
            // 0x7f and above also become '?', so the wire detail is printable ASCII.
            out.append(c < 0x20 || c >= 0x7f ? '?' : c);
        }
        // Ellipsis only when the input was longer than the cap.
        if (s.length() > CheckResult.DETAIL_MAX) {
            // For example, a 200-char input becomes its first 157 mapped chars plus "...", 160 in
            // total; exactly 160 chars stay as they are.
            out.setLength(CheckResult.DETAIL_MAX - 3);
            out.append("...");
        }
        return out.toString();
    }

    /** Optional {@code id} member; null/empty omits it. */
    public String toJson(String id) {
        StringBuilder out = new StringBuilder(512);
        // Members are written in a fixed order; schema 1 names this layout.
        out.append("{\"schema\":1");
        if (id != null && !id.isEmpty()) {
            out.append(",\"id\":");
            str(out, id);
        }
        out.append(",\"build\":").append(build)
                .append(",\"at\":").append(atSeconds)
                .append(",\"blocked\":").append(blocked())
                .append(",\"ok\":[");
        boolean first = true;
        for (Entry e : entries) {
            // "ok" lists only ids; WARN and FAIL results go to "findings" together with their
            // action.
            if (e.result.result != Result.OK) continue;
            if (!first) out.append(',');
            str(out, e.result.id);
            first = false;
        }
        out.append("],\"findings\":[");
        first = true;
        for (Entry e : entries) {
            if (e.result.result == Result.OK) continue;
            if (!first) out.append(',');
            out.append("{\"id\":");
            str(out, e.result.id);
            out.append(",\"result\":\"").append(e.result.result.wire())
                    .append("\",\"action\":\"").append(e.action.wire())
                    .append("\",\"detail\":");
            // Only the detail is sanitized to ASCII; id and source are escaped but kept as given.
            str(out, wireDetail(e.result.detail));
            out.append(",\"source\":");
            str(out, e.result.source);
            out.append('}');
            first = false;
        }
        return out.append("]}").toString();
    }

    /**
     * s must be non-null; callers pass ids, sources and sanitized details, which the constructor
     * never leaves null.
     */
    static void str(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
