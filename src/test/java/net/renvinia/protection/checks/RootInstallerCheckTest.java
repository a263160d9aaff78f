/*
 * Tests RootCheck and InstallerCheck against Probe, a DeviceProbe whose answers come from fields
 * the test sets. files and packages feed fileExists and packageInstalled, tags answers buildField
 * for TAGS, secure answers ro.secure, and installer answers installerPackage. Every other call
 * gives a fixed value. From a start of release-keys, secure 1 and nothing installed, the root
 * check passes, while the installer check warns unless the installer is com.android.vending.
 */
package net.renvinia.protection.checks;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import net.renvinia.protection.DeviceProbe;
import net.renvinia.protection.Result;

public class RootInstallerCheckTest {

    static class Probe implements DeviceProbe {
        Set<String> files = new HashSet<>();
        Set<String> packages = new HashSet<>();
        String tags = "release-keys";
        String secure = "1";
        String installer;

        @Override public String readFile(String path, int maxBytes) { return null; }
        @Override public boolean fileExists(String path) { return files.contains(path); }
        @Override public boolean localPortOpen(int port) { return false; }
        @Override public String buildField(String name) { return "TAGS".equals(name) ? tags : null; }
        @Override public String installerPackage() { return installer; }
        @Override public List<String> overlayApps() { return Collections.emptyList(); }
        @Override public List<String> processDirs() { return Collections.singletonList(SELF); }
        @Override public boolean packageInstalled(String pkg) { return packages.contains(pkg); }
        @Override public boolean appDebuggable() { return false; }
        @Override public boolean debuggerAttached() { return false; }
        @Override public boolean classLoadable(String name) { return false; }
        @Override public List<String> signerSha256() { return Collections.emptyList(); }
        @Override public String systemProperty(String key) { return "ro.secure".equals(key) ? secure : null; }
    }

    @Test public void rootCheckNamesEverySignal() {
        Probe probe = new Probe();
        // With no signal the result is OK. After adding a su path, a package, test-keys and
        // ro.secure=0, the detail lists them in that order after root:, comma-joined, and the
        // result is FAIL.
        assertEquals(Result.OK, new RootCheck().run(probe).result);
        probe.files.add("/system/xbin/su");
        probe.packages.add("com.topjohnwu.magisk");
        probe.tags = "test-keys";
        probe.secure = "0";
        assertEquals("root: /system/xbin/su, com.topjohnwu.magisk, test-keys, ro.secure=0",
                new RootCheck().run(probe).detail);
        assertEquals(Result.FAIL, new RootCheck().run(probe).result);
        // join gives an empty string for no items and puts a comma and space between items.
        assertEquals("", RootCheck.join(Collections.<String>emptyList()));
        assertEquals("a, b", RootCheck.join(Arrays.asList("a", "b")));
    }

    @Test public void installerCheckWarnsOnUnknownSources() {
        Probe probe = new Probe();
        // A null installer and an unknown one both warn; only com.android.vending gives OK here.
        assertEquals(Result.WARN, new InstallerCheck().run(probe).result);
        probe.installer = "com.android.vending";
        assertEquals(Result.OK, new InstallerCheck().run(probe).result);
        probe.installer = "com.example.sideloader";
        assertEquals(Result.WARN, new InstallerCheck().run(probe).result);
    }
}
