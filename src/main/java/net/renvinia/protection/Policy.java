package net.renvinia.protection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Comma-separated {@code id=action} specs parsed into a map of exact check id to action —
 * no wildcards, no prefix rules. The one fixed rule is the {@code *} fallback: any id not
 * named takes its action there instead of warn. Actions are 'allow'/'warn'/'block';
 * anything else is a parse error and leaves the id at the fallback.
 */
public final class Policy {
    /** Advisory checks that are never block-eligible: "block" on these is downgraded to warn. */
    public static final Set<String> NEVER_BLOCK =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("device.emulator")));

    /**
     * Insertion-ordered, so toString lists ids in the order they were first parsed.
     */
    private final Map<String, Action> byId = new LinkedHashMap<>();
    /**
     * Ids no spec names fall back to warn unless a '*' spec sets otherwise.
     */
    private Action fallback = Action.WARN;
    private final List<String> errors = new ArrayList<>();

    private Policy() {
    }

    /** @param line comma-separated {@code id=action} specs; null yields the default policy. */
    public static Policy parse(String line) {
        Policy policy = new Policy();
        if (line == null) return policy;

        // For a repeated id or a repeated '*', the last spec wins.
        for (String raw : line.split(",")) {
            String spec = raw.trim();
            if (spec.isEmpty()) continue;

            int eq = spec.indexOf('=');
            // eq > 0 rejects "=block" and specs with no '='. An empty or unknown action after '='
            // also parses to null.
            Action action = eq > 0 ? Action.parse(spec.substring(eq + 1)) : null;
            String id = eq > 0 ? spec.substring(0, eq).trim() : "";
            if (action == null || id.isEmpty()) {
                // A bad spec is recorded and skipped; the rest of the line still applies.
                policy.errors.add(spec);
                continue;
            }

            // '*' names the fallback for every id no other spec covers.
            if (id.equals("*")) policy.fallback = action;
            else policy.byId.put(id, action);
        }
        return policy;
    }

    public Action actionFor(String id) {
        Action a = byId.get(id);
        // For example, with "root=block,*=allow" root blocks and device.emulator is allowed.
        // Adding "device.emulator=block" only makes it warn.
        if (a == null) a = fallback;
        // An advisory check can never be the reason a user is locked out.
        return (a == Action.BLOCK && NEVER_BLOCK.contains(id)) ? Action.WARN : a;
    }

    /** What to do with a result: OK results are always allowed; only FAIL can block. */
    public Action decide(CheckResult result) {
        // A WARN result never blocks, even under a block action, and an allow action silences a
        // FAIL.
        if (result.result == Result.OK) return Action.ALLOW;
        Action a = actionFor(result.id);
        if (a == Action.ALLOW) return Action.ALLOW;
        return result.result == Result.FAIL && a == Action.BLOCK ? Action.BLOCK : Action.WARN;
    }

    /** Specs that failed to parse. */
    public List<String> errors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Action> e : byId.entrySet())
            out.append(e.getKey()).append('=').append(e.getValue().wire()).append(',');
        // '*' is always printed last, so the output parses back to the same mapping.
        return out.append("*=").append(fallback.wire()).toString();
    }
}
