package com.oblania.app;

import com.xway.web.BaseWebActivity;

/**
 * Shows the "body" extra, or the local page for the "type" extra. A page's message "SwitchToGameStart" or
 * "StartGame" closes it and leaves MainActivity that action for its resume.
 */
public class WebViewActivity extends BaseWebActivity {
    /**
     * Static and null until assigned; getHooks returns it as it is.
     */
    public static Hooks hooks;

    @Override
    protected Hooks getHooks() {
        return hooks;
    }

    @Override
    protected String getContent() {
        String body = super.getContent();
        // A "body" extra takes precedence over "type".
        if (body != null)
            return body;
        // A missing "type" extra reads as 0 and opens center.html. For type 2 the result is
        // baseUrl + webroot_base + "/about.html".
        return LocalHttpServer.getBaseUrl() + getString(R.string.webroot_base) + "/" + page(getIntent().getIntExtra("type", 0));
    }

    @Override
    public void onMessage(String message) {
        if ("SwitchToGameStart".equals(message) || "StartGame".equals(message)) {
            // valueOf works because both accepted messages match PendingAction constant names.
            // finish is posted to the UI thread, since onMessage may be called from another
            // thread.
            MainActivity.pendingAction = MainActivity.PendingAction.valueOf(message);
            runOnUiThread(this::finish);
        }
    }

    private static String page(int type) {
        switch (type) {
            case 2:
                return "about.html";
            case 3:
                return "code.html";
            case 5:
                return "service.html";
            case 6:
                return "help.html";
            case 7:
                return "support.html";
            // Types not listed, such as 1 and 4, also open center.html.
            default:
                return "center.html";
        }
    }
}
