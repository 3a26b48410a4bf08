// Stand-in for the engine library's WebView: a WebView with a JavaScript bridge, client hooks,
// content that is a URL, a path below the local base URL or HTML, and a dialog display mode.
package com.xway.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PowerWebView extends WebView {

    public interface ClientHooks {
        default boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            return false;
        }

        default boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return false;
        }

        default void onHideCustomView() {
        }

        default void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        }

        /** The URL that a path given as content stands for. */
        default String rewriteUrl(String path) {
            return path;
        }

        default void onProgressChanged(WebView view, int progress) {
        }

        default boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            return false;
        }

        default WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return null;
        }
    }

    private ClientHooks hooks = new ClientHooks() {
    };
    private Dialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
    public PowerWebView(Activity act) {
        super(act);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return hooks.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame())
                    hooks.onReceivedError(view, request, error);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                hooks.onProgressChanged(view, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return hooks.onShowFileChooser(view, callback, params);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return hooks.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                hooks.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hooks.onHideCustomView();
            }
        });
    }

    public void setClientHooks(ClientHooks hooks) {
        this.hooks = hooks;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setBridge(JsBridgeBase bridge) {
        addJavascriptInterface(bridge, "bridge");
    }

    /** A URL is loaded, HTML is shown, anything else is a path that the hooks rewrite to a URL. */
    public void loadContent(Activity act, String content, String friendlyMessage) {
        if (content == null || content.isEmpty()) {
            if (friendlyMessage != null)
                loadDataWithBaseURL(null, friendlyMessage, "text/html", "UTF-8", null);
        } else if (content.trim().startsWith("<"))
            loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        else if (content.contains("://"))
            loadUrl(content);
        else
            loadUrl(hooks.rewriteUrl(content));
    }

    /** A page that failed is replaced by this one. */
    public void setErrorRedirectURL(String url) {
        loadUrl(url);
    }

    /**
     * A view in no layout opens in a dialog of the activity that it fills, with its home page (the hooks' URL
     * of "") when it has no content yet; a view in a layout gets the height in dp (0 or less: all of it).
     */
    public void setDisplayMode(Activity act, int height) {
        if (getParent() == null) {
            dialog = new Dialog(act);
            dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.setOnDismissListener(d -> {
                if (dialog != null)
                    destroy();
            });
            dialog.show();
            if (getUrl() == null)
                loadUrl(hooks.rewriteUrl(""));
        } else {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = height > 0 ? (int) (height * getResources().getDisplayMetrics().density)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(lp);
        }
    }

    /** Also closes the dialog that shows it. */
    @Override
    public void destroy() {
        Dialog d = dialog;
        dialog = null;
        if (d != null)
            d.dismiss();
        super.destroy();
    }
}
