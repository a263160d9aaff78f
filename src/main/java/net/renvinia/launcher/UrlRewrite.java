package net.renvinia.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Redirects old game web addresses to their new ones.
 *
 * Used from two places:
 *  - the launcher's own WebViews → {@link #overrideWebViewUrl};
 *  - URLs opened outside the game → {@link #openRewritten}.
 */
public final class UrlRewrite {

    /** host of the old web addresses */
    public static final String OLD_HOST = "rulesofsurvivalgame.com";
    /** host the old host is swapped for */
    public static final String NEW_HOST = "renvinia.com";
    /** the official pages the table points to */
    public static final String SITE     = "https://renvinia.com/";
    public static final String FACEBOOK = "https://www.facebook.com/rosapexofficial";

    /** old URL -> address to open */
    public static final Map<String, String> MAP;
    /** the same table keyed by normalized old URL */
    private static final Map<String, String> NORMALIZED;
    static {
        // target() looks up the normalized copy built below, so keys here only need to normalize
        // to distinct strings. If two keys normalize alike, the later target wins.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("https://www.facebook.com/RulesofSurvival/",
              FACEBOOK);
        m.put("https://www.facebook.com/RulesOfSurvivalPC.VietNam",
              FACEBOOK);
        m.put("fb://profile/100064552907691",
              FACEBOOK);
        m.put("fb://page/100064552907691",
              FACEBOOK);
        m.put("https://www.rulesofsurvivalgame.com/m/share/",
              SITE);
        m.put("https://www.rulesofsurvivalgame.com/m/index.html", SITE);
        m.put("http://www.rulesofsurvivalgame.com/m/memoir/", SITE);

        Map<String, String> n = new LinkedHashMap<>();
        // normalize() reads no static field, so it can run here before MAP and NORMALIZED are
        // assigned.
        for (Map.Entry<String, String> e : m.entrySet()) n.put(normalize(e.getKey()), e.getValue());

        MAP        = Collections.unmodifiableMap(m);
        NORMALIZED = Collections.unmodifiableMap(n);
    }

    /** log tag */
    static final String TAG = "RosObserverPy";

    private UrlRewrite() {}

    /** Canonical form of a URL: trimmed, lowercased, query/fragment and
     *  trailing slashes stripped. http is treated as https, so a page opening
     *  http://…/m/index.html matches the table too. */
    static String normalize(String url) {
        if (url == null) return null;
        String s = url.trim().toLowerCase(Locale.ROOT);
        int cut = s.length();
        int q = s.indexOf('?'), h = s.indexOf('#');
        if (q >= 0) cut = Math.min(cut, q);
        if (h >= 0) cut = Math.min(cut, h);
        s = s.substring(0, cut);
        while (s.endsWith("/") && !s.endsWith("://")) s = s.substring(0, s.length() - 1);
        // Common subdomain prefixes are dropped: treat
        // http://www.host/m/x.html the same as https://host/m/x.html so
        // mobile pages still match the table.
        for (String p : new String[]{ "http://", "https://" }) {
            if (s.startsWith(p)) {
                String rest = s.substring(p.length());
                for (String sub : new String[]{ "www.", "m.", "mobile.", "web." })
                    if (rest.startsWith(sub)) { rest = rest.substring(sub.length()); break; }
                s = "https://" + rest;
                break;
            }
        }
        return s;
    }

    /** Where a URL should go, or null if untouched. */
    static String target(String url) {
        String n = normalize(url);
        if (n == null) return null;
        String t = NORMALIZED.get(n);
        return t != null ? t : hostSwap(url);
    }

    /**
     * Structural fallback: any http(s) URL on the old host — the bare host or
     * any subdomain — maps to the same path on {@link #NEW_HOST}, subdomains
     * included. Explicit table entries still win in {@link #target}.
     */
    static String hostSwap(String url) {
        if (url == null) return null;
        String scheme = scheme(url);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        int hostStart = url.indexOf("://");
        if (hostStart < 0) return null;
        hostStart += 3;
        int hostEnd = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            // The host ends at the first /, ? or #, or at the end of the text.
            if (c == '/' || c == '?' || c == '#') { hostEnd = i; break; }
        }
        String authority = url.substring(hostStart, hostEnd);
        int at = authority.indexOf('@');
        // Userinfo before the @ is left out of the host test and copied back unchanged.
        String host = at >= 0 ? authority.substring(at + 1) : authority;
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // Requiring the "." keeps a host that merely ends in the old name, such as
        // "xrulesofsurvivalgame.com", from matching.
        if (!lowerHost.equals(OLD_HOST) && !lowerHost.endsWith("." + OLD_HOST)) return null;
        String newHost = host.substring(0, host.length() - OLD_HOST.length()) + NEW_HOST;
        String rewritten = url.substring(0, hostStart)
                + (at >= 0 ? authority.substring(0, at + 1) : "")
                + newHost + url.substring(hostEnd);
        return rewritten.equals(url) ? null : rewritten;
    }

    /**
     * If the URL maps, log the redirect and return the mapped address;
     * otherwise return the URL untouched.
     */
    public static String rewrite(String url) {
        String to = target(url);
        // When the target equals the input, nothing is logged and the input is returned.
        if (to != null && !to.equals(url)) {
            Log.i(TAG, "URL_REWRITE " + url + " -> " + to);
            return to;
        }
        return url;
    }

    /** Schemes a page may load in a WebView itself. Anything else (mailto:,
     *  sms:, market:, intent:, … deep links) is handed to the system. */
    static boolean isWebScheme(String s) {
        // scheme() has already lowercased the text, so plain equals suffices.
        return s.equals("http") || s.equals("https") || s.equals("about")
                || s.equals("data") || s.equals("javascript")
                || s.equals("file") || s.equals("blob") || s.equals("content");
    }

    /** URI scheme, lowercased and checked per RFC 3986; "" if the text has
     *  no valid scheme. */
    static String scheme(String url) {
        if (url == null) return "";
        String s = url.trim();
        int colon = s.indexOf(':');
        // No colon, or a colon in the first position, means no scheme.
        if (colon <= 0) return "";
        String scheme = s.substring(0, colon).toLowerCase(Locale.ROOT);
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                      || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok) return "";
        }
        return scheme;
    }

    /**
     * Open the rewritten address of a URL in the system browser, on the main
     * thread.
     *
     * @return true if the URL maps (and was opened, or there is no Context);
     *         false if it does not map or something failed.
     */
    public static boolean openRewritten(final Context context, final String url) {
        try {
            // The lookup runs on the calling thread and only the open is deferred, so true means
            // an open was scheduled, not that a browser started.
            final String to = target(url);
            if (to == null) return false;
            Log.i(TAG, "URL_REWRITE " + url + " -> " + to + " (outside the game)");
            if (context == null) return true;   // counts as handled; has no effect
            Runnable open = new Runnable() {
                @Override public void run() { view(context, to); }
            };
            // An Activity runs the open through runOnUiThread, immediately when already on that
            // thread; any other Context posts it to the main looper.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(open);
            } else {
                new Handler(Looper.getMainLooper()).post(open);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "URL_REWRITE failed: " + t);
            return false;
        }
    }

    /**
     * Shared shouldOverrideUrlLoading logic for the launcher's WebViews: a
     * mapped old address is opened at its new address, and a non-web link is
     * handed to the app that handles it.
     *
     * @return true if the load is consumed here; false if the WebView should
     *         load the URL itself.
     */
    public static boolean overrideWebViewUrl(Context context, final String url) {
        if (url == null || context == null) return false;
        try {
            // A mapped address opens in the system browser, even from an http link, and the
            // WebView load is cancelled.
            final String to = target(url);
            if (to != null) {
                Log.i(TAG, "URL_REWRITE " + url + " -> " + to + " (from the in-game WebView)");
                view(context, to);
                return true;
            }
            // Web URLs and text without a scheme are loaded by the WebView.
            String s = scheme(url);
            if (s.isEmpty() || isWebScheme(s)) return false;

            // A deep link the device can open goes to that app; otherwise it
            // is ignored, leaving the current page untouched — unless it
            // carries an https fallback we can open instead.
            {
                Intent intent;
                if (s.equals("intent")) {
                    // A page link must not pin an explicit component or selector.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Only a non-Activity context needs NEW_TASK; without it startActivity from such a
                // context fails.
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    Log.i(TAG, "URL_EXTERNAL " + s + ": opened by another app");
                } catch (ActivityNotFoundException notInstalled) {
                    // Only intent: links can carry this extra. A plain deep link built above has
                    // no extras, so without an app it is simply ignored.
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (fallback != null && scheme(fallback).equals("https")) {
                        // The fallback passes through rewrite(), so a fallback on the old host
                        // opens at its new address.
                        view(context, rewrite(fallback));
                        Log.i(TAG, "URL_EXTERNAL " + s + ": no app, opened its https fallback");
                    } else {
                        Log.i(TAG, "URL_EXTERNAL " + s + ": no app on this device, link ignored");
                    }
                }
                // The link is consumed whether it opened, fell back or was ignored, so the WebView
                // never tries a non-web scheme.
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "URL_EXTERNAL failed: " + t);
            // A non-web link the WebView cannot load is still reported consumed.
            return true;
        }
    }

    /**
     * Always starts a new BROWSABLE task, so any Context works. Failures are only logged, so
     * callers keep their own return value.
     */
    static void view(Context context, String to) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(to));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app can open " + to);
        } catch (Throwable t) {
            Log.w(TAG, "open " + to + ": " + t);
        }
    }
}
