// Stand-in for the engine library's web activity: a PowerWebView filling the activity, its bridge, errors and
// requests handed to the subclass's Hooks, showing the content the subclass names (by default the "body" extra).
package com.xway.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xway.app.Bumper;

public abstract class BaseWebActivity extends Activity implements JsBridgeBase.Listener {

    public interface Hooks {
        JsBridgeBase createBridge(PowerWebView web, Activity act, JsBridgeBase.Listener c);

        boolean onError(WebView web, WebResourceRequest req, WebResourceError error);

        WebResourceResponse intercept(WebView view, WebResourceRequest req);
    }

    protected PowerWebView web;

    protected abstract Hooks getHooks();

    protected String getContent() {
        return getIntent().getStringExtra("body");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new PowerWebView(this);
        setContentView(web);
        Hooks hooks = getHooks();
        if (hooks != null) {
            web.setBridge(hooks.createBridge(web, this, this));
            web.setClientHooks(new PowerWebView.ClientHooks() {
                @Override
                public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    return hooks.onError(view, request, error);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return hooks.intercept(view, request);
                }
            });
        }
        web.loadContent(this, getContent(), null);
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3001)
            Bumper.handleActivityResult(this, resultCode);
    }

    @Override
    public void install(String path, JsBridgeBase.InstallCallback c) {
        Bumper.install(this, path, c::onResult);
    }

    @Override
    public void load(String content, String friendlyMessage) {
        web.loadContent(this, content, friendlyMessage);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setDisplay(int height) {
        web.setDisplayMode(this, height);
    }

    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onToggle(boolean needReboot) {
    }
}
