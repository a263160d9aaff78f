/*
 * Makes the game window ask for the refresh rate saved in the launcher's settings. install
 * registers a lifecycle callback, once per process, that runs apply each time the game client
 * activity resumes. apply reads the "hz" preference, maps it to a display mode through modeIdFor,
 * and writes the window attributes only when they differ. supportedRates lists the rates offered
 * at the panel's current resolution.
 */
package net.renvinia.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Applies the launcher's refresh-rate setting to the game window.
 */
final class DisplayRate {
    static final String TAG = "RenviNiaLauncher";

    /**
     * Set by install while holding the class lock; it stops the callback from being registered
     * twice.
     */
    private static boolean installed;

    private DisplayRate() { }

    /** Applies the refresh-rate setting whenever the game window resumes. */
    static synchronized void install(Application application) {
        // A null application returns without setting installed, so a later call with a real one
        // can still register.
        if (installed || application == null) return;
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle b) { }
                    @Override public void onActivityStarted(Activity a) { }
                    @Override public void onActivityStopped(Activity a) { }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                    @Override public void onActivityDestroyed(Activity a) { }
                    @Override public void onActivityPaused(Activity a) { }

                    @Override public void onActivityResumed(Activity a) {
                        // The resumed game window is visible - apply the
                        // current setting right away.
                        if ("com.netease.neox.Client".equals(a.getClass().getName())) {
                            apply(a);
                        }
                    }
                });
        installed = true;
    }

    /** The mode at the current resolution whose rate is nearest the request and within 1 Hz of it. 0 = none found. */
    static int modeIdFor(Display display, float wantedHz) {
        // Display modes need API 23. Below it the method returns 0, the same as finding no match.
        if (Build.VERSION.SDK_INT < 23) return 0;
        Display.Mode current = display.getMode();
        int best = 0;
        // Starting at 1 means only modes strictly less than 1 Hz away qualify, and a tie keeps the
        // earlier mode. With modes at 60, 90 and 120, asking for 90 picks the 90 mode, while
        // asking for 100 matches nothing and returns 0.
        float bestDelta = 1f;
        for (Display.Mode mode : display.getSupportedModes()) {
            // Modes at another resolution are skipped, so picking a rate never changes the
            // resolution.
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                    || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            float delta = Math.abs(mode.getRefreshRate() - wantedHz);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = mode.getModeId();
            }
        }
        return best;
    }

    /** Platform mode refresh rates on the panel's current resolution, ascending, rounded. */
    static List<Integer> supportedRates(Display display) {
        // The sorted set rounds and merges rates, so 59.94 and 60 appear once as 60, in ascending
        // order. Below API 23 only the current rate is listed.
        TreeSet<Integer> rates = new TreeSet<Integer>();
        if (Build.VERSION.SDK_INT < 23) {
            rates.add(Math.round(display.getRefreshRate()));
        } else {
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                rates.add(Math.round(mode.getRefreshRate()));
            }
        }
        return new ArrayList<Integer>(rates);
    }

    private static void apply(Activity host) {
        try {
            SharedPreferences prefs = host.getSharedPreferences("renvinia_display", Context.MODE_PRIVATE);
            int hz = prefs.getInt("hz", GameSettings.DEFAULT_HZ);
            Window window = host.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            Display display = host.getWindowManager().getDefaultDisplay();
            // hz <= 0 is Auto: mode 0 and rate 0 leave the choice to the system.
            int modeId = hz > 0 ? modeIdFor(display, hz) : 0;
            // When a rate is set but no mode matches, both values fall back to 0, the same as
            // Auto.
            float requested = modeId != 0 ? hz : 0f;
            // Returns early when nothing would change, so each resume does not call setAttributes
            // again.
            if (attributes.preferredRefreshRate == requested
                    && attributes.preferredDisplayModeId == modeId) return;
            attributes.preferredRefreshRate = requested;
            attributes.preferredDisplayModeId = modeId;
            window.setAttributes(attributes);
            int panel = Math.round(display.getRefreshRate());
            Log.i(TAG, "display: game window asks for "
                    + (modeId != 0 ? hz + " Hz" : "the phone's own rate")
                    + " (setting " + (hz > 0 ? hz + " Hz" : "Auto") + ", mode " + modeId
                    + ", panel now " + panel + " Hz)");
        } catch (Throwable t) {
            // Any failure, whether from prefs, the window or the display, is logged by class name
            // only, and the window keeps its previous attributes.
            Log.w(TAG, "display: refresh rate not applied (" + t.getClass().getSimpleName() + ")");
        }
    }
}
