/*
 * Holds one check's outcome as an immutable record whose constructor rejects a missing id or
 * result and normalizes detail and source, so the Policy and ProtectionReport code reading these
 * fields never sees null there; the factories build results tagged with the "java" source.
 */
package net.renvinia.protection;

/** One check outcome. */
public final class CheckResult {
    /** Max kept detail length. */
    public static final int DETAIL_MAX = 160;

    public final String id;
    public final Result result;
    public final String detail;
    public final String source;

    public CheckResult(String id, Result result, String detail, String source) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("check id required");
        if (result == null) throw new IllegalArgumentException("result required");
        this.id = id;
        this.result = result;
        // A null detail becomes empty, and a longer one keeps only its first DETAIL_MAX chars, so
        // a 200-char detail is stored as 160.
        String full = detail == null ? "" : detail;
        this.detail = full.length() > DETAIL_MAX ? full.substring(0, DETAIL_MAX) : full;
        // A null source falls back to the same "java" tag the factories pass.
        this.source = source == null ? "java" : source;
    }

    public static CheckResult ok(String id, String detail) {
        return new CheckResult(id, Result.OK, detail, "java");
    }

    public static CheckResult warn(String id, String detail) {
        return new CheckResult(id, Result.WARN, detail, "java");
    }

    public static CheckResult fail(String id, String detail) {
        return new CheckResult(id, Result.FAIL, detail, "java");
    }

    @Override
    public String toString() {
        return id + ": " + result.wire() + " (" + detail + ")";
    }
}
