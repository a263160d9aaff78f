package net.renvinia.launcher;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.renvinia.launcher.core.Sha256;
import net.renvinia.protection.DeviceProbe;

/** {@link DeviceProbe} on the real Android calls. With a game pid the game's /proc dir is
 *  looked at too. */
final class AndroidDeviceProbe implements DeviceProbe {

    private final Context context;
    private final int gamePid;

    AndroidDeviceProbe(Context context) {
        this(context, 0);
    }

    AndroidDeviceProbe(Context context, int gamePid) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.gamePid = gamePid;
    }

    @Override public String readFile(String path, int maxBytes) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[Math.max(0, maxBytes)];
            int n = 0;
            int read;
            while (n < buf.length && (read = in.read(buf, n, buf.length - n)) > 0) n += read;
            return new String(buf, 0, n, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    @Override public boolean fileExists(String path) {
        return new File(path).exists();
    }

    @Override public boolean localPortOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public String buildField(String fieldName) {
        try {
            Object value = Build.class.getField(fieldName).get(null);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override public String installerPackage() {
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Throwable t) {
            return null;
        }
    }

    @Override public List<String> overlayApps() {
        List<String> apps = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                if (p.requestedPermissions == null || p.packageName.equals(context.getPackageName())
                        || p.applicationInfo == null) continue;
                boolean asks = false;
                for (String perm : p.requestedPermissions) {
                    if ("android.permission.SYSTEM_ALERT_WINDOW".equals(perm)) asks = true;
                }
                if (!asks) continue;
                int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        p.applicationInfo.uid, p.packageName);
                if (mode == AppOpsManager.MODE_ALLOWED) apps.add(p.packageName);
            }
        } catch (Throwable ignored) {
        }
        return apps;
    }

    @Override public List<String> processDirs() {
        List<String> dirs = new ArrayList<>();
        dirs.add(SELF);
        if (gamePid > 0 && gamePid != android.os.Process.myPid()) dirs.add("/proc/" + gamePid);
        return dirs;
    }

    @Override public boolean packageInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public boolean appDebuggable() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override public boolean debuggerAttached() {
        return Debug.isDebuggerConnected();
    }

    @Override public boolean classLoadable(String name) {
        try {
            Class.forName(name, false, AndroidDeviceProbe.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public List<String> signerSha256() {
        List<String> out = new ArrayList<>();
        try {
            Signature[] signatures;
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null
                        : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                for (Signature s : signatures) out.add(Sha256.of(s.toByteArray()));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    @Override public String systemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", String.class).invoke(null, key);
            return value == null || "".equals(value) ? null : (String) value;
        } catch (Throwable t) {
            return null;
        }
    }
}
