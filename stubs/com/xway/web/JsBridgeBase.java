// Stand-in for the engine library's JavaScript bridge base: a page's calls, as window.bridge, go to the Listener.
package com.xway.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public abstract class JsBridgeBase {

    public interface InstallCallback {
        void onResult(int result);
    }

    public interface Listener {
        void install(String path, InstallCallback c);

        void load(String content, String friendlyMessage);

        void close();

        void setDisplay(int height);

        void setOrientation(int orientation);

        void onMessage(String message);

        void onToggle(boolean needReboot);
    }

    protected final PowerWebView web;
    protected final Activity owner;
    protected final Listener listener;

    public JsBridgeBase(PowerWebView web, Activity owner, Listener listener) {
        this.web = web;
        this.owner = owner;
        this.listener = listener;
    }

    /** The result reaches the page as a call of its window.onInstall(result). */
    @JavascriptInterface
    public void install(String path) {
        listener.install(path, r -> owner.runOnUiThread(
                () -> web.evaluateJavascript("window.onInstall && onInstall(" + r + ")", null)));
    }

    @JavascriptInterface
    public void load(String content, String friendlyMessage) {
        owner.runOnUiThread(() -> listener.load(content, friendlyMessage));
    }

    @JavascriptInterface
    public void close() {
        owner.runOnUiThread(listener::close);
    }

    @JavascriptInterface
    public void setDisplay(int height) {
        owner.runOnUiThread(() -> listener.setDisplay(height));
    }

    @JavascriptInterface
    public void setOrientation(int orientation) {
        listener.setOrientation(orientation);
    }

    @JavascriptInterface
    public void postMessage(String message) {
        listener.onMessage(message);
    }

    @JavascriptInterface
    public void toggle(boolean needReboot) {
        listener.onToggle(needReboot);
    }
}
