// Stand-in for the engine library's resource updater: the game's files from a resource server.
// The server's address is the setting "resource_server" (preferences "resources"), by default
// the app's R.string.resource_server on this machine. Its files.txt lists one file a line:
// name,size,md5,packing,target. Each file is fetched from <server><name>.
package com.xway.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblania.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ResourceUpdater {

    public interface Listener {
        void onDownloadStart(int filesCount, long total);

        void onFileList(ArrayList<String[]> rows);

        void onFileProgress(int index, long received, long size, long rate);

        void onFileStatus(int index, DownloadTask.FileEntry f, DownloadSession.State state, int reserved);

        void onFileState(DownloadTask.FileEntry f, int a, int b, int c, int d);

        boolean onFileDownloaded(DownloadTask.FileEntry f, String path);

        void onFileRetry(DownloadTask.FileEntry f, int index, int retryCount);

        void onStatusRetry();

        void onDownloadStopped();
    }

    private static final int ALL_IN_PLACE = 6;
    private static final int NO_SPACE = 7;
    private static final int DOWNLOAD_FAILED = -11;
    private static final int NO_SERVER = -24;

    private static long requiredSpace;

    /** Brings every listed file in place (its MD5 stored and, for targets 1 and 2, its file there); answers 6,
     * 7 (too little space), -11 or -24. */
    public static int check(Context ctx, Listener listener) {
        return update(ctx, listener, true);
    }

    /** As check, without the free space check: the user chose to proceed. */
    public static int retry(Context ctx, Listener listener) {
        return update(ctx, listener, false);
    }

    public static long getRequiredSpace() {
        return requiredSpace;
    }

    private static int update(Context ctx, Listener listener, boolean checkSpace) {
        SharedPreferences prefs = ctx.getSharedPreferences("resources", Context.MODE_PRIVATE);
        String server = prefs.getString("resource_server", ctx.getString(R.string.resource_server));
        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<DownloadTask.FileEntry> missing = new ArrayList<>();
        long total = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(server + "files.txt").openStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] row = line.trim().split(",");
                if (row.length < 5)
                    continue;
                rows.add(row);
                DownloadTask.FileEntry f = new DownloadTask.FileEntry();
                f.fileName = row[0];
                f.size = Long.parseLong(row[1]);
                f.md5 = row[2].toLowerCase();
                f.packing = Integer.parseInt(row[3]);
                f.target = Integer.parseInt(row[4]);
                File installed = f.target == 1 ? new File(ctx.getFilesDir(), f.fileName)
                        : f.target == 2 ? new File(Bumper.getBumperPath(ctx)) : null;
                if (!f.md5.equals(prefs.getString(f.fileName, "")) || installed != null && !installed.exists()) {
                    missing.add(f);
                    total += f.size;
                }
            }
        } catch (IOException | RuntimeException e) {
            return NO_SERVER;
        }
        requiredSpace = total;
        if (missing.isEmpty())
            return ALL_IN_PLACE;
        if (checkSpace && ctx.getFilesDir().getUsableSpace() < total)
            return NO_SPACE;

        listener.onDownloadStart(missing.size(), total);
        listener.onFileList(rows);
        try {
            String dir = Bumper.getDownloadDir(ctx);
            for (int i = 0; i < missing.size(); i++) {
                DownloadTask.FileEntry f = missing.get(i);
                String path = dir + "/" + f.fileName + ".part";
                listener.onFileStatus(i, f, DownloadSession.State.Downloading, 0);
                boolean fetched = fetch(server + f.fileName, path, i, false, f, listener);
                if (!fetched) {
                    listener.onFileRetry(f, i, 1);
                    listener.onStatusRetry();
                    fetched = fetch(server + f.fileName, path, i, true, f, listener);
                }
                if (!fetched || !listener.onFileDownloaded(f, path)) {
                    listener.onFileStatus(i, f, DownloadSession.State.Failed, 0);
                    return DOWNLOAD_FAILED;
                }
                prefs.edit().putString(f.fileName, f.md5).apply();
                listener.onFileStatus(i, f, DownloadSession.State.Completed, 0);
            }
        } finally {
            listener.onDownloadStopped();
        }
        return ALL_IN_PLACE;
    }

    /** Downloads one file and checks its size and MD5. */
    private static boolean fetch(String url, String path, int index, boolean resume, DownloadTask.FileEntry f,
            Listener listener) {
        boolean[] ok = {false};
        CountDownLatch done = new CountDownLatch(1);
        boolean started = HttpDownloader.download(url, path, index, resume, new HttpDownloader.Listener() {
            @Override
            public void onError(int failReason, int responseCode, String status) {
                done.countDown();
            }

            @Override
            public int onProgress(int i, long size, long received, long rate) {
                listener.onFileProgress(i, received, size, rate);
                return 0;
            }

            @Override
            public void onComplete(int code) {
                File file = new File(path);
                ok[0] = file.length() == f.size && f.md5.equals(Bumper.getStrongHash(path));
                done.countDown();
            }
        });
        if (!started)
            return false;
        try {
            done.await();
        } catch (InterruptedException e) {
            return false;
        }
        return ok[0];
    }
}
