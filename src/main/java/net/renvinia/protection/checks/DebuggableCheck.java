/*
 * Fails when the probe reports that the app's own debuggable flag is set, and passes otherwise;
 * the check keeps no state and asks the probe a single question.
 */
package net.renvinia.protection.checks;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/** Fails when the app itself is marked android:debuggable. */
public final class DebuggableCheck implements Check {

    public static final String ID = "app.debuggable";

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        return probe.appDebuggable()
                ? CheckResult.fail(ID, "android:debuggable is set")
                : CheckResult.ok(ID, "not debuggable");
    }
}
