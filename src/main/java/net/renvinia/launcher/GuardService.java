package net.renvinia.launcher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renvinia.launcher.core.HttpJson;
import net.renvinia.launcher.core.IntegrityReporter;
import net.renvinia.launcher.core.ManualShot;

/** Resident guard process: keeps watching while the game is open.
 *   1. Protection — periodically runs the shared {@link ProtectionService} checks
 *      with the game's PID and the results the game's native checks write to a file.
 *   2. Manual-shot poll — with the session config passed over the intent, polls
 *      the manual-check queue for screenshot/disconnect commands and signals the game.
 *  Signals are package-scoped broadcasts ("net.renvinia.launcher.action.CAPTURE" /
 *  ".DISCONNECT" with "id" and "reason" extras). The guard stops itself when
 *  the game's process dies. */
public final class GuardService extends Service {
  static final String TAG = "RosProtection";
  public static final String ACTION_CAPTURE = "net.renvinia.launcher.action.CAPTURE";
  public static final String ACTION_DISCONNECT = "net.renvinia.launcher.action.DISCONNECT";
  public static final String EX_ID = "id";
  public static final String EX_REASON = "reason";

  static final String EX_API = "api", EX_BEARER = "bearer", EX_HWID = "hwid",
      EX_MANUAL = "manual", EX_RUN = "run", EX_GAME_PID = "game_pid";

  private volatile boolean started;
  private final IBinder token = new Binder();

  @Override public IBinder onBind(Intent intent) { return token; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Repeated start commands are ignored so only one poll loop and one protection loop ever run.
    // START_NOT_STICKY keeps the system from restarting the guard with a null intent.
    if (started || intent == null) return START_NOT_STICKY;
    started = true;
    String api = intent.getStringExtra(EX_API);
    String bearer = intent.getStringExtra(EX_BEARER);
    String hwid = intent.getStringExtra(EX_HWID);
    boolean manual = intent.getBooleanExtra(EX_MANUAL, false);

    // Polling needs the manual flag plus both bearer and hwid.
    if (manual && bearer != null && hwid != null) startPollLoop(api, bearer, hwid);

    Reporter reporter = null;
    // Reporting needs api and bearer; hwid and the run id may be null.
    if (api != null && bearer != null) {
      reporter = new Reporter(api, bearer, hwid, intent.getStringExtra(EX_RUN));
    }
    startProtectionLoop(gamePid(intent), reporter);

    watchGame();

    // Always 30, the interval startProtectionLoop sleeps; keep the two in step.
    int protectionSeconds = 30;
    android.util.Log.i(TAG, "guard process up (poll=" + manual
        + ", protection every " + protectionSeconds + "s)");
    return START_NOT_STICKY;
  }

  /** Bind to GameAnchorService and die when its process dies: a death
   *  recipient on its binder fires as soon as the game's process is gone. */
  private void watchGame() {
    try {
      bindService(new Intent(this, GameAnchorService.class), new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
          try {
            binder.linkToDeath(new IBinder.DeathRecipient() {
              @Override public void binderDied() {
                android.util.Log.i(TAG, "guard: game process gone -> stopping guard");
                // The guard ends together with the game instead of outliving it.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
              }
            }, 0);
          } catch (Throwable ignored) {}
        }
        @Override public void onServiceDisconnected(ComponentName name) {}
      }, BIND_AUTO_CREATE);
    } catch (Throwable t) {
      android.util.Log.w(TAG, "watchGame: " + t);
    }
  }

  /** Send a signal as a broadcast restricted to this app's package. */
  private void toGame(String action, String id, String reason) {
    // setPackage limits delivery to receivers inside this app.
    Intent i = new Intent(action).setPackage(getPackageName());
    if (id != null) i.putExtra(EX_ID, id);
    if (reason != null) i.putExtra(EX_REASON, reason);
    sendBroadcast(i);
  }

  /** Polls the manual-check queue and forwards screenshot commands to the game;
   *  a disconnect command is forwarded and ends the poll. */
  private void startPollLoop(final String api, final String bearer, final String hwid) {
    final HttpJson gw = new HttpJson("RoSApexGuard/2026101126").timeouts(8000, 8000);
    final ManualShot.Fetcher fetcher = new ManualShot.Fetcher() {
      @Override public HttpJson.Reply get(String url, String token, String hwid) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        if (hwid != null && !hwid.isEmpty()) headers.put("X-ROS-HWID", hwid);
        return gw.get(url, token, headers);
      }
    };
    Thread poller = new Thread(new Runnable() {
      public void run() {
        // The sleep comes first, so the first poll happens about 4 s after start.
        int millis = 4000;
        while (true) {
          try {
            Thread.sleep(millis);
          } catch (InterruptedException stop) {
            return;
          }
          try {
            ManualShot.Command cmd = ManualShot.poll(fetcher, api, bearer, hwid);
            // No command: wait for the next interval.
            if (cmd == null) continue;
            if (cmd.isDisconnect()) {
              android.util.Log.i(TAG, "guard: disconnect command"
                  + (cmd.reason != null ? " (" + cmd.reason + ")" : ""));
              toGame(ACTION_DISCONNECT, null, cmd.reason);
              // After a disconnect no further commands are fetched; the thread ends.
              return;
            }
            android.util.Log.i(TAG, "guard: screenshot command id=" + cmd.id);
            toGame(ACTION_CAPTURE, cmd.id, null);
          } catch (Throwable t) {
            android.util.Log.w(TAG, "guard poll: " + t);
          }
        }
      }
    }, "renvinia-guard-poll");
    // Daemon threads do not keep the process alive on their own.
    poller.setDaemon(true);
    poller.setPriority(Thread.MIN_PRIORITY);
    poller.start();
  }

  /** The native checks run inside the game's process, so the guard reads their
   *  latest output instead. A results file that stops updating is reported as
   *  a warning rather than replaying stale verdicts. */
  static List<net.renvinia.protection.CheckResult> gameResults(File file, int intervalSeconds) {
    List<net.renvinia.protection.CheckResult> all = new ArrayList<>();
    if (!file.isFile()) return all;
    long ageSeconds = (System.currentTimeMillis() - file.lastModified()) / 1000L;
    // With a 30 s interval, a file older than 100 s is reported as a single warning instead of its
    // contents.
    if (ageSeconds > intervalSeconds * 3L + 10L) {
      all.add(new net.renvinia.protection.CheckResult("native.game",
          net.renvinia.protection.Result.WARN,
          "game-process checks stopped (" + ageSeconds + " s old)", "native"));
      return all;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      java.io.InputStream in = new java.io.FileInputStream(file);
      try {
        byte[] buf = new byte[4096];
        int read;
        while (out.size() < 65536 && (read = in.read(buf)) > 0) out.write(buf, 0, read);
      } finally { in.close(); }
      // A read or parse failure is logged, and the list stays as built so far (empty here).
      all.addAll(NativeProtection.latestPerId(
          NativeProtection.parse(new String(out.toByteArray(), "UTF-8"))));
    } catch (Throwable t) {
      android.util.Log.w(TAG, "game results: " + t);
    }
    return all;
  }

  /** The game's PID: from the intent, otherwise the running process with this
   *  package's name. 0 = unknown. */
  private int gamePid(Intent intent) {
    // A missing or non-positive extra falls back to searching for the process named after the
    // package.
    int pid = intent.getIntExtra(EX_GAME_PID, 0);
    if (pid > 0) return pid;
    try {
      ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
        if (getPackageName().equals(p.processName)) return p.pid;
      }
    } catch (Throwable ignored) {}
    return 0;
  }

  /** Periodic protection cycle. Findings go to the backend report (when
   *  configured) and a block disconnects the game. */
  private void startProtectionLoop(final int gamePid, final Reporter reporter) {
    final int seconds = 30;
    final AndroidDeviceProbe probe = new AndroidDeviceProbe(getApplicationContext(), gamePid);
    final File gameResults = NativeProtection.resultFile(this);
    // Deleted before the first cycle, so every result read later was written during this session.
    gameResults.delete();   // a leftover file from a previous game session is not evidence
    android.util.Log.i(TAG, "guard: checks cover this process + game pid " + gamePid
        + " (game status readable: "
        + (gamePid > 0 && probe.readFile("/proc/" + gamePid + "/status", 64) != null)
        + "; maps inside the game come from its native checks)");
    Thread loop = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            // The first check runs only after the first 30 s sleep.
            Thread.sleep(seconds * 1000L);
          } catch (InterruptedException stop) {
            return;
          }
          try {
            net.renvinia.protection.ProtectionReport report =
                ProtectionService.create().run(probe, gameResults(gameResults, seconds));
            // The report is handed to the backend before any disconnect, so a blocking verdict is
            // queued too.
            if (reporter != null) reporter.maybeSend(report);
            // A block sends one disconnect and ends the loop; no further checks run.
            if (report.blocked()) {
              android.util.Log.w(TAG, "guard: protection block -> leave game");
              toGame(ACTION_DISCONNECT, null,
                  ProtectionService.blockMessage(report.blocker()));
              return;
            }
          } catch (Throwable t) {
            android.util.Log.w(TAG, "guard protection: " + t);
          }
        }
      }
    }, "renvinia-guard-prot");
    loop.setDaemon(true);
    loop.setPriority(Thread.MIN_PRIORITY);
    loop.start();
  }

  /** Report channel to the backend. */
  static final class Reporter {
    private final IntegrityReporter channel;
    private final String bearer, hwid, runId;
    private String lastKey;

    Reporter(String api, final String bearer, final String hwid, String runId) {
      final HttpJson gw = new HttpJson("RoSApexGuard/2026101126").timeouts(8000, 8000);
      this.channel = new IntegrityReporter(api, new IntegrityReporter.Poster() {
        @Override public int post(String url, String token, String report,
            String hwidHeader) throws IOException {
          Map<String, String> headers = new LinkedHashMap<>();
          if (hwidHeader != null && !hwidHeader.isEmpty()) headers.put("X-ROS-HWID", hwidHeader);
          return gw.post(url, token, report, headers.isEmpty() ? null : headers).status;
        }
      });
      this.bearer = bearer;
      this.hwid = hwid;
      this.runId = runId;
    }

    /** Queue a report when the findings change; anything unsent is retried. */
    void maybeSend(net.renvinia.protection.ProtectionReport report) {
      String key = report.findingsKey();
      // lastKey starts null, so the first report always counts as changed.
      boolean changed = !key.equals(lastKey);
      // Unchanged findings only trigger a flush when something is still queued, which retries
      // without enqueuing a duplicate.
      if (!changed && channel.queued() == 0) return;
      if (changed) {
        lastKey = key;
        channel.enqueue(report.toJson());
      }
      // A sent count above zero is logged as sent; otherwise the queue keeps the report for the
      // next cycle.
      int sent = channel.flush(bearer, hwid, runId);
      android.util.Log.i(TAG, "guard: report " + (sent > 0 ? "sent" : "kept for retry")
          + " (" + report.summary() + ")");
    }
  }
}
