package net.renvinia.protection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renvinia.protection.checks.DebuggableCheck;
import net.renvinia.protection.checks.DebuggerCheck;
import net.renvinia.protection.checks.EmulatorCheck;
import net.renvinia.protection.checks.HookFrameworkCheck;
import net.renvinia.protection.checks.InstallerCheck;
import net.renvinia.protection.checks.RootCheck;
import net.renvinia.protection.checks.SignatureCheck;

/**
 * The protection controller: a registered set of checks, a policy, and a log sink.
 * {@link #standard} builds the standard check set; callers may also register their own checks.
 */
public final class Protection {

    /** One report line. */
    public interface Log {
        void line(Result result, String text);
    }

    private final Map<String, Check> checks = new LinkedHashMap<>();
    private final Policy policy;
    private final Log log;
    /**
     * Stamped into every report this controller produces.
     */
    private final int build;

    public Protection(Policy policy, Log log, int build) {
        this.policy = policy;
        this.log = log;
        this.build = build;
    }

    /** The full suite, in run order. {@code signers} is handed to the signature check. */
    public static Protection standard(Policy policy, Log log, int build, List<String> signers) {
        Protection p = new Protection(policy, log, build);
        p.register(new SignatureCheck(signers));
        p.register(new DebuggableCheck());
        p.register(new InstallerCheck());
        p.register(new DebuggerCheck());
        p.register(new RootCheck());
        p.register(new HookFrameworkCheck());
        p.register(new EmulatorCheck());
        return p;
    }

    /**
     * Guarded by this object's lock, as are ids() and the snapshot taken in run.
     */
    public synchronized Protection register(Check check) {
        String id = check.id();
        // "native." ids are reserved, so only caller-sourced results passed to run can carry them.
        if (id == null || id.isEmpty() || id.startsWith("native."))
            throw new IllegalArgumentException("bad check id: " + id);
        // Ids key both this map and policy lookups, so a second check with the same id is refused
        // rather than overwriting the first.
        if (checks.containsKey(id)) throw new IllegalArgumentException("duplicate check id: " + id);
        // Registration order is run order, and the order blocker() searches.
        checks.put(id, check);
        return this;
    }

    public synchronized List<String> ids() {
        return new ArrayList<>(checks.keySet());
    }

    public Policy policy() {
        return policy;
    }

    /** Run every check once against the given probe. A check that throws is recorded as warn,
     *  never as a crash. */
    public ProtectionReport run(DeviceProbe probe) {
        return run(probe, Collections.<CheckResult>emptyList());
    }

    /** Run the checks plus caller-sourced results. */
    public ProtectionReport run(DeviceProbe probe, List<CheckResult> extra) {
        List<Check> snapshot;
        synchronized (this) {
            // Copy under the lock, then run checks without it, so slow checks do not hold up
            // register or ids(). Checks registered meanwhile join the next run.
            snapshot = new ArrayList<>(checks.values());
        }

        // Unix time in seconds.
        ProtectionReport report = new ProtectionReport(build, System.currentTimeMillis() / 1000);
        for (Check check : snapshot) {
            CheckResult result;
            try {
                result = check.run(probe);
                // A check must answer with its own id; anything else is recorded as a warning.
                if (result == null || !check.id().equals(result.id)) {
                    result = CheckResult.warn(check.id(), "check returned no/foreign result");
                }
            } catch (Throwable t) {
                // Catching Throwable means Errors from a check are also reported as warnings.
                result = CheckResult.warn(check.id(), "check error: " + t);
            }
            record(report, result);
        }
        if (extra != null) {
            // Caller-sourced results skip the own-id check and go straight to the policy.
            for (CheckResult result : extra) record(report, result);
        }
        // The summary line is logged as FAIL only when some action is BLOCK.
        if (log != null) log.line(report.blocked() ? Result.FAIL : Result.OK, "report: " + report.summary());
        return report;
    }

    private void record(ProtectionReport report, CheckResult result) {
        Action action = policy.decide(result);
        report.add(result, action);
        if (log != null) log.line(result.result, result.id + ": " + result.result.wire()
                + " -> " + action.wire() + " [" + result.source + "] " + result.detail);
    }
}
