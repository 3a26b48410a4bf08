// Stand-in for the engine library's HTTP downloader: fetches a URL to a file on a thread of its own.
package com.xway.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

    public interface Listener {
        void onError(int failReason, int responseCode, String status);

        int onProgress(int index, long total, long done, long rate);

        void onComplete(int code);
    }

    private static final int FAIL_HTTP = 1;
    private static final int FAIL_IO = 2;

    /** Starts the download; false if it could not start. With resume, a partial file is continued. */
    public static boolean download(String url, String path, int index, boolean resume, Listener listener) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        new Thread(() -> fetch(u, new File(path), index, resume, listener)).start();
        return true;
    }

    private static void fetch(URL url, File file, int index, boolean resume, Listener listener) {
        try {
            long start = resume && file.exists() ? file.length() : 0;
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (start > 0)
                c.setRequestProperty("Range", "bytes=" + start + "-");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onError(FAIL_HTTP, code, c.getResponseMessage());
                return;
            }
            if (code == HttpURLConnection.HTTP_OK)
                start = 0;
            long total = start + c.getContentLengthLong();
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            long begin = System.currentTimeMillis();
            long done = start;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, start > 0)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long ms = Math.max(1, System.currentTimeMillis() - begin);
                    listener.onProgress(index, total, done, (done - start) * 1000 / ms);
                }
            }
            listener.onComplete(code);
        } catch (IOException e) {
            listener.onError(FAIL_IO, 0, e.toString());
        }
    }
}
