package net.renvinia.protection.checks;

import java.util.Arrays;
import java.util.List;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Names who installed the launcher: a known store or the system's package installer passes;
 * an unknown source or another installer warns.
 */
public final class InstallerCheck implements Check {

    public static final String ID = "app.installer";

    static final List<String> KNOWN = Arrays.asList(
            "com.android.vending",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller");

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        String installer = probe.installerPackage();
        if (installer == null || installer.isEmpty()) {
            return CheckResult.warn(ID, "installer unknown");
        }
        return KNOWN.contains(installer)
                ? CheckResult.ok(ID, "installed by " + installer)
                : CheckResult.warn(ID, "installed by " + installer);
    }
}
