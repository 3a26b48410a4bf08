// Stand-in for the engine library's local resource provider: answers WebView requests from local files.
package com.xway.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class LocalResourceProvider {

    /** The local file for a URL, or null when none answers it. */
    public interface Resolver {
        File find(String url);
    }

    private final Resolver resolver;

    public LocalResourceProvider(Resolver resolver) {
        this.resolver = resolver;
    }

    public WebResourceResponse intercept(WebView view, WebResourceRequest req) {
        File f = resolver.find(req.getUrl().toString());
        if (f == null)
            return null;
        try {
            return new WebResourceResponse(mimeType(f.getName()), "UTF-8", new FileInputStream(f));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
