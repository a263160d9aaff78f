/*
 * Runs five independent probes and appends a label for every hit: open local Frida ports, known
 * files, needles in each process's memory map, loadable framework classes and installed manager
 * packages. Every probe runs even after a hit, so the failure message lists all the evidence
 * found. Any hit fails the check, and no hits pass it.
 */
package net.renvinia.protection.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Looks for dynamic-instrumentation and hooking frameworks: Frida, Xposed/LSPosed/EdXposed,
 * VirtualXposed, Substrate.
 */
public final class HookFrameworkCheck implements Check {

    public static final String ID = "device.hooks";

    /** Frida server default TCP ports. */
    static final int[] FRIDA_PORTS = {27042, 27043};

    /**
     * These paths are only tested for existence; their contents are never read.
     */
    static final List<String> FILES = Arrays.asList(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/data/local/tmp/frida-gadget.so",
            "/data/adb/lspd",
            "/data/adb/modules/zygisk_lsposed",
            "/data/adb/modules/riru_lsposed",
            "/data/adb/modules/riru_edxposed",
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so");

    /** Substrings that identify an injected module inside a memory map. */
    static final List<String> MAP_NEEDLES = Arrays.asList(
            "frida", "gum-js-loop", "gadget", "xposed", "lspd", "liblspd",
            "edxp", "substrate", "libriru");

    /**
     * Reported when the probe can load one of these classes.
     */
    static final List<String> CLASSES = Arrays.asList(
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "org.lsposed.lspd.core.Main");

    /**
     * Reported when the probe says one of these package names is installed.
     */
    static final List<String> PACKAGES = Arrays.asList(
            "org.lsposed.manager",
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "io.va.exposed",
            "com.solohsu.android.edxp.manager",
            "re.frida.server");

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        List<String> hits = new ArrayList<>();

        // Each hit is labelled "port N"; for example, an open port 27042 adds "port 27042".
        for (int port : FRIDA_PORTS) {
            if (probe.localPortOpen(port)) {
                hits.add("port " + port);
            }
        }
        for (String file : FILES) {
            if (probe.fileExists(file)) {
                hits.add(file);
            }
        }
        // Injected libraries show up in the memory map of whichever process they were injected
        // into. Inspect the game client too, and name the source.
        for (String dir : probe.processDirs()) {
            // An unreadable map (null) skips that directory instead of failing the check.
            String maps = probe.readFile(dir + "/maps", 4194304);
            if (maps == null) {
                continue;
            }
            // The map is lower-cased once, so the needles, all of which are lower case, match
            // whatever case the map uses.
            String lower = maps.toLowerCase(Locale.ROOT);
            String scope = "/proc/self".equals(dir) ? "maps:" : "game maps:";
            // One map can yield several hits; for example, a line containing "libfrida-gadget.so"
            // adds both "maps:frida" and "maps:gadget".
            for (String needle : MAP_NEEDLES) {
                if (lower.contains(needle)) {
                    hits.add(scope + needle);
                }
            }
        }
        for (String cls : CLASSES) {
            if (probe.classLoadable(cls)) {
                hits.add("class " + cls);
            }
        }
        for (String pkg : PACKAGES) {
            if (probe.packageInstalled(pkg)) {
                hits.add(pkg);
            }
        }

        // Unlike the emulator check, any hit here is a failure rather than a warning.
        return hits.isEmpty()
                ? CheckResult.ok(ID, "no hook framework")
                : CheckResult.fail(ID, "hook framework: " + RootCheck.join(hits));
    }
}
