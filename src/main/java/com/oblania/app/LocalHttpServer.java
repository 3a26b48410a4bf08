package com.oblania.app;

import android.content.Context;

import com.xway.app.LocalResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's web pages: unpacked from an asset archive, served on 127.0.0.1 at a free port and answered to the
 * WebViews from the files; "/" is the web root's index.html. URLs fetched with loadUri are kept in a local cache
 * that the WebViews are answered from too.
 */
public class LocalHttpServer {
    private static File root;
    private static File cache;
    private static String webroot = "";
    private static NanoHTTPD server;
    private static String baseUrl = "";
    /**
     * Resolves URLs through the same find as the server, so WebViews get the same files with or
     * without HTTP.
     */
    private static final LocalResourceProvider provider = new LocalResourceProvider(LocalHttpServer::find);

    /**
     * Must run before installArchive, loadUri or isCached, which need root and cache set.
     */
    public static void init(Context ctx) {
        root = new File(ctx.getFilesDir(), "www");
        cache = new File(ctx.getCacheDir(), "www");
    }

    /** Unpacks the asset archive into the served folder; an entry that would land outside it is skipped. */
    public static void installArchive(Context ctx, String name) throws IOException {
        // The trailing separator keeps a sibling folder such as "www2" from passing the prefix
        // test.
        String top = root.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(ctx.getAssets().open(name))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                File f = new File(root, e.getName());
                // Folders come from mkdirs for each file, so directory entries need no handling. A
                // name like "../x" canonicalises outside root and is skipped.
                if (e.isDirectory() || !f.getCanonicalPath().startsWith(top))
                    continue;
                f.getParentFile().mkdirs();
                // An existing file of the same name is overwritten.
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(zip, out);
                }
            }
        }
    }

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        // Port 0 lets the system pick a free port, which getListeningPort reports after start.
        NanoHTTPD s = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // The session URI starts with "/", so "/a/b.html" becomes baseUrl + "a/b.html",
                // the form find expects.
                File f = find(baseUrl + session.getUri().substring(1));
                if (f == null)
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                try {
                    return newFixedLengthResponse(Response.Status.OK, LocalResourceProvider.mimeType(f.getName()),
                            new FileInputStream(f), f.length());
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
                }
            }
        };
        // The second argument makes the server's threads daemons, so they do not keep the JVM
        // alive.
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        server = s;
        // Until this runs, baseUrl is empty and find only answers from the cache.
        baseUrl = "http://127.0.0.1:" + s.getListeningPort() + "/";
    }

    /** The folder of the unpacked archive that "/" opens. */
    public static void setWebroot(String name) {
        webroot = name;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static LocalResourceProvider getProvider() {
        return provider;
    }

    /** Fetches the URL into the local cache: 0 when it is there, -1 when it could not be fetched. With preload,
     * on a thread of its own, answering 0 at once. */
    public static int loadUri(String url, boolean preload) {
        if (preload) {
            // The thread runs the plain branch and its result is dropped; a failed preload shows
            // only as isCached staying false.
            new Thread(() -> loadUri(url, false)).start();
            return 0;
        }
        File f = cacheFile(url);
        // Written under ".part" and then renamed, so isCached and find never see a half-written
        // file.
        File part = new File(f.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as a failure, and nothing is written.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                return -1;
            cache.mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            return part.renameTo(f) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public static boolean isCached(String url) {
        return cacheFile(url).isFile();
    }

    private static File cacheFile(String url) {
        // A name-based UUID of the URL bytes gives the same fixed-length file name for the same
        // URL every time. Query strings count, so "a?x=1" and "a?x=2" are separate entries.
        return new File(cache, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** The file that answers a URL: below the base URL from the unpacked pages, else from the cache. */
    private static File find(String url) {
        File f = null;
        if (!baseUrl.isEmpty() && url.startsWith(baseUrl)) {
            String path = url.substring(baseUrl.length());
            // For local pages the query is dropped: "index.html?v=2" serves index.html.
            int end = path.indexOf('?');
            path = end < 0 ? path : path.substring(0, end);
            // The bare base URL opens the web root's index page; webroot "game" gives
            // "game/index.html".
            if (path.isEmpty())
                path = webroot + "/index.html";
            f = new File(root, path);
            try {
                // Same containment test as installArchive, against paths such as
                // "../shared_prefs".
                if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                    return null;
            } catch (IOException e) {
                return null;
            }
        } else if (cache != null) {
            f = cacheFile(url);
        }
        // Folders and absent files give null, which serve answers with 404.
        return f != null && f.isFile() ? f : null;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream. Neither stream is closed here; callers own them.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }
}
