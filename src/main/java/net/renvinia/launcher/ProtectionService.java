package net.renvinia.launcher;

import android.content.Context;
import android.util.Log;
import android.view.Window;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.renvinia.launcher.core.IntegrityReporter;
import net.renvinia.launcher.core.ShotUploader;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.Policy;
import net.renvinia.protection.Protection;
import net.renvinia.protection.ProtectionReport;
import net.renvinia.protection.Result;
import net.renvinia.protection.checks.OverlayCheck;

/** Wires the client-side protection suite (net.renvinia.protection) to the
 *  launcher: the policy, the log sink, the report channel, the pre-play run
 *  and the periodic in-game monitor. Native results are merged into the
 *  monitor's report, see {@link NativeProtection}. */
final class ProtectionService {

    static final String TAG = "RosProtection";

    private ProtectionService() { }

    /** The visible activity, supplied so remote capture can target OUR window
     *  (ManualShotService owns foreground tracking). Null when nothing of ours
     *  is on screen — a capture then reports "no window". */
    interface WindowProvider { Window currentWindow(); }

    /**
     * Written by enableReporting and read on the monitor thread, hence volatile. Reporting does
     * nothing until a reporter is set.
     */
    private static volatile IntegrityReporter reporter;
    private static volatile ShotUploader shotUploader;
    private static volatile WindowProvider windowProvider;
    private static volatile String reportSession;
    private static volatile String reportHwid;
    private static volatile String reportRun;
    private static volatile Thread monitor;

    /** Enables the report channel for the current session. */
    static void enableReporting(IntegrityReporter ir, ShotUploader su,
                                WindowProvider wp,
                                String bearer, String hwid, String sessionId) {
        reporter = ir;
        shotUploader = su;
        windowProvider = wp;
        // reportSession holds the bearer and is passed to flush as-is.
        reportSession = bearer;
        reportHwid = hwid;
        reportRun = sessionId;
    }

    private static String newReportId() {
        // Eight random bytes become 16 lowercase hex characters; for example, bytes 0x0a, 0xff
        // give "0aff".
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        StringBuilder hex = new StringBuilder(16);
        for (byte x : b) {
            // The mask is needed because the byte is sign-extended: 0xff >> 4 is -1, and & 0xf
            // makes it 15.
            hex.append(Character.forDigit((x >> 4) & 0xf, 16))
                    .append(Character.forDigit(x & 0xf, 16));
        }
        return hex.toString();
    }

    /** Enqueues a report into the report channel and flushes it. Confirmed
     *  reports carry a random report id. */
    static void reportRun(ProtectionReport r) {
        IntegrityReporter ir = reporter;
        if (ir == null) return;
        try {
            // Only confirmed reports get an id; others pass null. Each enqueue is flushed at once.
            // Throwables are logged, so a failing channel never stops the monitor.
            ir.enqueue(r.toJson(r.confirmed() ? newReportId() : null));
            ir.flush(reportSession, reportHwid, reportRun);
        } catch (Throwable t) {
            Log.w(TAG, "report channel: " + t);
        }
    }

    static Protection create() {
        // Only app.signature blocks; every other check warns. Unparsable entries are logged and
        // skipped.
        Policy policy = Policy.parse("app.signature=block,*=warn");
        for (Object err : policy.errors()) {
            Log.w(TAG, "policy entry ignored: " + err);
        }
        // Signing-cert pin list: comma-separated SHA-256 hex entries, any
        // entry matching passes.
        List<String> expected = new ArrayList<String>();
        // Entries are trimmed, and blank entries from stray commas are skipped.
        for (String e : "8d4f6105e28f8ceec563d27c47273cd16d6092620b9c32f8f7f0f54f62409d20".split(",")) {
            if (!e.trim().isEmpty()) expected.add(e.trim());
        }
        Protection protection = Protection.standard(policy, new Protection.Log() {
            @Override public void line(Result result, String message) {
                if (result == Result.OK) Log.i(TAG, message);
                else Log.w(TAG, message);
            }
        }, 2026101126, expected);
        // OverlayCheck is added on top of the standard set.
        protection.register(new OverlayCheck());
        return protection;
    }

    /** Pre-launch run without native results. Returns the report; the caller
     *  decides from {@link ProtectionReport#blocked()} whether play may start. */
    static ProtectionReport runBeforePlay(Context ctx) {
        Log.i(TAG, "pre-play run, policy " + Policy.parse("app.signature=block,*=warn"));
        // An empty native list is passed, so pre-play verdicts come from the Java checks only.
        return create().run(new AndroidDeviceProbe(ctx), Collections.<CheckResult>emptyList());
    }

    /** Starts the periodic in-game monitor. Each tick runs the checks together
     *  with the native results, sends the report, and blocks the game when
     *  the report is blocked. */
    static synchronized void startMonitor(Context ctx) {
        // One monitor per process. The field is never cleared, so a later call returns even after
        // the thread has ended.
        if (monitor != null) return;
        final int seconds = 30;
        final Context app = ctx.getApplicationContext();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                final Protection p = create();
                final AndroidDeviceProbe probe = new AndroidDeviceProbe(app);
                boolean nativeStarted = false;
                while (true) {
                    try {
                        // The sleep comes first, so the first tick runs 30 s after start.
                        Thread.sleep(seconds * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        // The native checks start on the first tick, on this thread. The flag is
                        // set even when start() returned early without the library, so it is tried
                        // once.
                        if (!nativeStarted) {
                            NativeProtection.start(seconds);
                            nativeStarted = true;
                        }
                        ProtectionReport report = p.run(probe,
                                NativeProtection.drainOrRun());
                        reportRun(report);
                        // A blocked report ends the thread; no further ticks run.
                        if (report.blocked()) {
                            CheckResult block = report.blocker();
                            String why = blockMessage(block);
                            GameBridge.block(app, why);
                            return;
                        }
                    } catch (Throwable t) {
                        // Any other failure is logged and the loop goes on to the next tick.
                        Log.w(TAG, "monitor: " + t);
                    }
                }
            }
        }, "renvinia-protection");
        t.setDaemon(true);
        // Low priority: the ticks run alongside the live game.
        t.setPriority(Thread.MIN_PRIORITY);
        monitor = t;
        t.start();
        Log.i(TAG, "in-game monitor started (every " + seconds + " s)");
    }

    /** Player-facing reason for the in-game block dialog. */
    static String blockMessage(CheckResult block) {
        String base = "RoS Apex cannot start on this device: ";
        // A signature block gets its own reinstall text. Any other blocker reads as "RoS Apex
        // cannot start on this device: <id> (<detail>)." and a null blocker as "...: protection
        // check failed."
        if (block != null && "app.signature".equals(block.id)) {
            return "This copy of RoS Apex is not the official app (it was modified or re-signed).\n\n"
                    + "Please uninstall it and install RoS Apex again from the official download.";
        }
        return base + (block == null ? "protection check failed"
                : block.id + " (" + block.detail + ")") + ".";
    }

}
