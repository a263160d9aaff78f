/*
 * Runs a web security check inside a full-screen dialog and turns its result into a Listener
 * callback. show builds the dialog around a WebView and re-injects WRAP_FETCH after every page
 * load, so the page's /v1/verify reply is recorded in the window. It then polls PROBE on the main
 * looper, and Outcome.read sorts each probe reply into passed, refused or still pending. The
 * finish runnable sets a shared finished flag, dismisses the dialog and destroys the WebView
 * before the Listener is told; the flag also keeps later ticks and late replies from reporting
 * again.
 */
package net.renvinia.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import net.renvinia.launcher.core.Json;
import net.renvinia.launcher.core.Urls;

/**
 * The sign-up security check: loads the check page in a WebView, watches the page's
 * /v1/verify answer and reports how the check ended.
 */
final class CaptchaDialog {
    private static final String TAG = "RenviNiaLauncher";

    private CaptchaDialog() { }

    /**
     * Every call comes on the main thread, after finish has dismissed the dialog and destroyed its
     * WebView.
     */
    interface Listener {
        /** The check passed. */
        void passed();

        /** The user cancelled the check. */
        void cancelled();

        /** Finished without a pass. {@code restart} means the sign-up should start again. */
        void failed(String message, boolean restart);
    }

    /** Wraps fetch so the page's /v1/verify answer is kept in window.__renviniaVerify. */
    private static final String WRAP_FETCH =
            "(function(){if(window.__renviniaWrapped)return 'w';window.__renviniaWrapped=true;"
            + "var f=window.fetch;if(!f)return 'nofetch';"
            + "window.fetch=function(u,o){return f.apply(this,arguments).then(function(r){"
            + "try{if(String(u).indexOf('/v1/verify')>=0){r.clone().json().then(function(v){"
            + "window.__renviniaVerify={status:r.status,ok:!!(v&&v.ok),error:(v&&v.error)||''};"
            + "}).catch(function(){window.__renviniaVerify={status:r.status,ok:false,error:''};});}"
            + "}catch(e){}return r;});};return 'ok';})()";
    /** Polled: verify verdict + the page's own status line. */
    private static final String PROBE = "(function(){var s=document.getElementById('status');"
            + "return JSON.stringify({verify:window.__renviniaVerify||null,status:s?s.textContent:''});})()";

    /** Shows the challenge dialog over {@code activity} and starts polling its result. */
    static Dialog show(final Activity activity, String apiBase, final Listener listener) {
        // The base URL is checked by Urls.requireAllowed before any view or WebView is created.
        // page is kept for the host test in the navigation filter and for the log line.
        Urls.requireAllowed(apiBase);
        final Uri page = Uri.parse(apiBase);

        // The full-screen no-action-bar theme leaves almost the whole screen to the WebView below
        // the title bar.
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_DeviceDefault_NoActionBar);
        // All polling is posted to this main-looper handler, so finish can drop every pending tick
        // with one removeCallbacksAndMessages(null).
        final Handler ui = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous runnables and listeners share and change the same
        // flag. Once it is true, no tick or probe reply reports anything.
        final boolean[] finished = { false };

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B0B0D);
        // dp truncates to whole pixels; at density 2.0, pad is 24 px and the half paddings are 12
        // px.
        int pad = dp(activity, 12);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad / 2, pad / 2, pad / 2);
        TextView title = new TextView(activity);
        title.setText("Security check");
        title.setTextColor(0xFFEDEDED);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bar.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Button cancel = new Button(activity);
        cancel.setText("Cancel");
        cancel.setAllCaps(false);
        bar.addView(cancel);
        root.addView(bar);

        TextView hint = new TextView(activity);
        hint.setText("Complete the check below. Sign-up continues by itself when it passes.");
        hint.setTextColor(0xFF9A9AA2);
        hint.setPadding(pad, 0, pad, pad / 2);
        root.addView(hint);

        // JavaScript is needed both by the check page and by the injected WRAP_FETCH and PROBE
        // scripts. File and content access are off, and mixed content is never loaded.
        final WebView web = new WebView(activity);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Cookies are accepted, including third-party ones for this WebView. The CookieManager
        // setting applies to the whole process, not just this dialog.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String h = request.getUrl().getHost();
                // Only the page's own host and Cloudflare's challenge host may be
                // navigated to; hostless URLs are refused.
                return h == null || !h.equals(page.getHost())
                        && !h.endsWith("challenges.cloudflare.com");
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Each finished navigation brings a fresh window without the wrapper, so it is
                // injected again on every page. The __renviniaWrapped guard makes a repeat call on
                // the same document a no-op. The wrapper clones the response so the page can still
                // read its own body. A verify answer that is not JSON is recorded as not ok, with
                // its HTTP status.
                webView.evaluateJavascript(WRAP_FETCH, null);
            }
        });
        // A height of 0 with weight 1 gives the WebView all the vertical space left after the bar
        // and the hint.
        root.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);

        // Shared teardown for every way the check ends; it runs before any Listener call. Dismiss
        // and destroy sit in separate try blocks so a failure in one still lets the other run.
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                finished[0] = true;
                // Removes queued poll ticks, but a probe already sent to the page can still answer
                // later, which is why the probe callback tests finished again.
                ui.removeCallbacksAndMessages(null);
                try { dialog.dismiss(); } catch (Exception ignored) { }
                try { web.stopLoading(); web.destroy(); } catch (Exception ignored) { }
            }
        };

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish.run();
                listener.cancelled();
            }
        });
        // A back press or other dialog cancel lands here. The finished test keeps a cancel that
        // follows another ending from reporting cancelled a second time.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface canceled) {
                if (!finished[0]) {
                    finish.run();
                    listener.cancelled();
                }
            }
        });

        // Poll until the page reports a pass or a refusal; anything else waits for the next tick.
        final Runnable[] poll = new Runnable[1];
        // The runnable reposts itself through poll[0], so it has to be reachable from inside its
        // own body.
        poll[0] = new Runnable() {
            @Override
            public void run() {
                if (finished[0]) return;
                web.evaluateJavascript(PROBE, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The reply arrives asynchronously on the main thread, and the check may
                        // have ended in the meantime.
                        if (finished[0]) return;
                        Outcome outcome = Outcome.read(value);
                        if (outcome.passed) {
                            Log.i(TAG, "sign-up check passed");
                            finish.run();
                            listener.passed();
                        } else if (outcome.failure != null) {
                            Log.i(TAG,
                                    "sign-up check refused: " + outcome.failure);
                            finish.run();
                            listener.failed(outcome.failure, outcome.restart);
                        } else {
                            // Pending means neither a pass nor a refusal, including an unreadable
                            // reply, so the next probe runs 600 ms later.
                            ui.postDelayed(poll[0], 600);
                        }
                    }
                });
            }
        };

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // Polling starts only once the dialog is visible, with the first probe 700 ms
                // after that.
                ui.postDelayed(poll[0], 700);
            }
        });
        // Only the scheme, host and path are logged, so any query string in apiBase stays out of
        // the log.
        Log.i(TAG, "sign-up check: opening "
                + page.getScheme() + "://" + page.getHost() + page.getPath());
        // The page load starts before the dialog is shown; the poll loop starts from the show
        // listener.
        web.loadUrl(apiBase);
        dialog.show();
        return dialog;
    }

    /** classified outcome of one poll tick. */
    static final class Outcome {
        boolean passed;
        String failure;  // user-facing reason
        boolean restart; // true = the sign-up should start again

        /**
         * Turns one PROBE reply into a verdict. evaluateJavascript returns the script's value as
         * JSON, and PROBE itself returns a JSON.stringify string, so the reply is parsed twice:
         * first to a String, then that String to an object. Any other shape, or any
         * RuntimeException, leaves the Outcome empty, which the poll loop treats as pending.
         */
        static Outcome read(String value) {
            Outcome o = new Outcome();
            try {
                Object parsed = Json.parse(value);
                if (!(parsed instanceof String)) return o;
                Map<String, Object> doc = Json.object((String) parsed);
                Object verifyObj = doc.get("verify");
                String status = Json.str(doc, "status");
                // The recorded verify reply is tested in order: 200 with ok true passes; 410 means
                // expired and asks for a restart; 429 is refused without a restart; 403 with an
                // error containing "same" asks for a restart. A null code or any other case, such
                // as 403 with a different error or 500, falls through to the status-line test.
                if (verifyObj instanceof Map) {
                    Map verify = (Map) verifyObj;
                    Long code = Json.lng(verify, "status");
                    boolean ok = Boolean.TRUE.equals(verify.get("ok"));
                    String error = Json.str(verify, "error");
                    if (code != null && code == 200 && ok) {
                        o.passed = true;
                        return o;
                    } else if (code != null && code == 410) {
                        o.failure = "The security check expired. Press Create account to start again.";
                        o.restart = true;
                        return o;
                    } else if (code != null && code == 429) {
                        o.failure = "Too many tries. Wait a minute, then press Create account again.";
                        return o;
                    } else if (code != null && code == 403 && error != null
                            && error.contains("same")) {
                        o.failure = "The check must be done on the same internet connection as"
                                + " the app. Stay on one network (Wi-Fi or mobile data) and press"
                                + " Create account again.";
                        o.restart = true;
                        return o;
                    }
                }
                // This is the fallback when no coded verdict applied. The page's own status
                // element counts as a pass when it starts with "Done!"; for example, a null verify
                // and the status "Done! ..." give passed.
                if (status != null && status.startsWith("Done!")) {
                    o.passed = true;
                }
            } catch (RuntimeException ignored) { }
            return o;
        }
    }

    /**
     * Scales by the display density and truncates toward zero; for example, 12 dp at density 2.75
     * is 33 px.
     */
    private static int dp(Activity activity, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                activity.getResources().getDisplayMetrics());
    }
}
