// Stand-in for the Bumper licence and update engine and its server, which can't be had here.
// Its licence server ALWAYS refuses: no code, key, setting or date passes it. Only its local members
// (credential storage, paths, hashes, result format, device id, cache, APK install) do real work.
package com.xway.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

public class Bumper {

    /** The engine's callbacks to the app. */
    public interface Listener {
        String onApkUpdate(String[] args);

        String onRestart(String[] args);

        String onOptions(String[] args);

        String getBaseUrl();

        void openPage(String type);

        boolean isInteractive();

        void onLaunched();

        void onStatusUnknown();
    }

    public interface Callback {
        void onResult(int code);
    }

    private static final int NOT_ACTIVATED = -3;
    private static final int INVALID_CODE = -16;

    public static Listener activeListener;
    public static int mode;
    public static int flags;
    public static int remainingCount;

    private static Context context;
    private static Callback pendingInstall;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("bumper", Context.MODE_PRIVATE);
    }

    // ---- the licence server: it refuses every request ----

    public static void connect(Context ctx, Listener listener, Callback cb) {
        init(ctx);
        activeListener = listener;
        new Thread(() -> cb.onResult(serverAnswer(NOT_ACTIVATED))).start();
    }

    /** The licence server answers one request at a time. */
    private static synchronized int serverAnswer(int code) {
        return code;
    }

    public static int SetActiveCode(String code) {
        return INVALID_CODE;
    }

    public static int SetUpgradeCode(String code) {
        return INVALID_CODE;
    }

    public static int Start() {
        return INVALID_CODE;
    }

    public static int RetryAtNetworkError() {
        return INVALID_CODE;
    }

    public static int fly(String md5, byte[] content) {
        return INVALID_CODE;
    }

    public static String TryRequest() {
        return "error:" + INVALID_CODE;
    }

    /** No server data. */
    public static String RemoteCall(int id, String args) {
        return "";
    }

    public static int UpdateAPP() {
        return -11;
    }

    /** No update server: calls back -1 on a thread of its own. */
    public static void checkUpdate(Context ctx, String param, Callback cb) {
        new Thread(() -> cb.onResult(-1)).start();
    }

    // ---- local work ----

    public static String getCredential(Context ctx) {
        return prefs(ctx).getString("credential", "");
    }

    public static void saveCredential(Context ctx, String credential) {
        prefs(ctx).edit().putString("credential", credential).apply();
    }

    public static void reset() {
        mode = 0;
        flags = 0;
        remainingCount = 0;
        if (context != null)
            prefs(context).edit().remove("credential").apply();
    }

    /** Option 6 of the server's options: the engine's flags. */
    public static void applyOption(String value) {
        try {
            flags = Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
        }
    }

    public static void notifyRestart(Context ctx) {
        init(ctx);
    }

    public static String getBumperPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + "/bumper.apk";
    }

    public static String getDownloadDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "download");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** MD5 of a file in lower-case hex, or null when it can't be read. */
    public static String getStrongHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                md.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The answer to an engine callback: code|message. */
    public static String makeResult(int code, String message) {
        return code + "|" + message;
    }

    /** Splits at each separator, keeping empty fields. */
    public static String[] split(String s, char separator) {
        ArrayList<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            fields.add(s.substring(start, i));
            start = i + 1;
        }
        fields.add(s.substring(start));
        return fields.toArray(new String[0]);
    }

    public static String getABIName() {
        return Build.SUPPORTED_ABIS[0];
    }

    public static String getDeviceId(Context ctx) {
        String id = prefs(ctx).getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString("device", id).apply();
        }
        return id;
    }

    public static void clearCache(Context ctx) {
        delete(ctx.getCacheDir(), false);
    }

    private static void delete(File f, boolean self) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child, true);
        if (self)
            f.delete();
    }

    /** Opens the system installer for the APK; the callback gets its result (3001) through handleActivityResult. */
    public static void install(Activity act, String path, Callback cb) {
        File f = new File(path);
        if (!f.exists()) {
            cb.onResult(-1);
            return;
        }
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".FileProvider", f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pendingInstall = cb;
        act.runOnUiThread(() -> act.startActivityForResult(intent, 3001));
    }

    public static void handleActivityResult(Activity act, int resultCode) {
        Callback cb = pendingInstall;
        pendingInstall = null;
        if (cb != null)
            cb.onResult(resultCode == Activity.RESULT_OK ? 0 : -1);
    }
}
