/*
 * Fails when the probe reports an attached Java debugger, or when the status of any process
 * directory the probe lists shows a non-zero TracerPid. The first cause found ends the check, and
 * its message names it.
 */
package net.renvinia.protection.checks;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/** Fails when a debugger is attached to the app or to the game client process. */
public final class DebuggerCheck implements Check {

    public static final String ID = "device.debugger";

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        if (probe.debuggerAttached()) {
            return CheckResult.fail(ID, "java debugger attached");
        }
        // "/proc/self" is this app; any other directory is labelled with a "game " prefix in the
        // message.
        for (String dir : probe.processDirs()) {
            int pid = tracerPid(probe.readFile(dir + "/status", 8192));
            if (pid > 0) {
                String scope = "/proc/self".equals(dir) ? "" : "game ";
                return CheckResult.fail(ID, scope + "TracerPid=" + pid);
            }
        }
        return CheckResult.ok(ID, "no debugger");
    }

    /** Parses {@code TracerPid:} out of a /proc/&lt;pid&gt;/status dump. Non-zero when traced. */
    static int tracerPid(String status) {
        // An unreadable status (null) is treated as not traced.
        if (status == null) {
            return 0;
        }
        for (String line : status.split("\n")) {
            if (line.startsWith("TracerPid:")) {
                try {
                    // For example, "TracerPid:\t1234" gives 1234. A value that cannot be parsed
                    // gives 0, which also counts as not traced.
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
