/*
 * Tests the web side of the app: the local HTTP server that serves the unpacked pages and answers
 * WebView requests, and the mapping from page type to page. It also covers the full-screen body
 * view, the startup-link dialog with its JavaScript bridge, and the announcement overlay. Pages
 * are served under PAGES below the server's base URL. Each opened page is checked by building its
 * activity and reading the last URL its PowerWebView loaded.
 */
package com.oblania.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppTestSupport {
    /**
     * Directory under the server base where the unpacked pages are served.
     */
    private static final String PAGES = "stacks_webroot_base/";

    /**
     * The server listens on the loopback address with some port and serves center.html, the
     * fallback page. An unknown page gets a 404, and so does a path that climbs out of the page
     * root with "..". The provider answers local URLs with the page's MIME type and returns null
     * for other hosts, which lets the WebView load those itself.
     */
    @Test
    public void localServerServesTheUnpackedPagesAndAnswersWebViews() throws Exception {
        String base = LocalHttpServer.getBaseUrl();
        assertTrue(base.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(served("center.html").contains("could not be loaded"));
        assertEquals(404, ((HttpURLConnection) new URL(base + PAGES + "missing.html").openConnection())
                .getResponseCode());
        assertEquals(404, ((HttpURLConnection) new URL(base + "../../shared_prefs/bumper.xml").openConnection())
                .getResponseCode());

        WebResourceResponse answer = LocalHttpServer.getProvider().intercept(null, request(base + PAGES + "about.html"));
        assertEquals("text/html", answer.getMimeType());
        assertNull(LocalHttpServer.getProvider().intercept(null, request("http://example.invalid/about.html")));
    }

    /**
     * Each entry point opens its page: about, code help for a short code, service from the -24
     * dialog, help, and support after -16. A type with no page of its own, such as 4, gets
     * center.html. A page that fails to load is replaced by center.html through the client's
     * onReceivedError.
     */
    @Test
    public void pagesOpenByTypeAndAFailedPageIsReplacedByCenter() throws Exception {
        String base = LocalHttpServer.getBaseUrl() + PAGES;
        click(R.id.about_button);
        assertEquals(base + "about.html", loaded(started()));
        click(R.id.code_input, "abc");
        click(R.id.confirm_button);
        assertEquals(base + "code.html", loaded(started()));
        code(-24);
        press(BUTTON_POSITIVE);
        assertEquals(base + "service.html", loaded(started()));
        click(R.id.help_button);
        assertEquals(base + "help.html", loaded(started()));
        code(-16);
        click(R.id.support_button);
        assertEquals(base + "support.html", loaded(started()));
        act.openPage("4");
        Intent other = started();
        assertEquals(4, other.getIntExtra("type", 0));
        assertEquals(base + "center.html", loaded(other));

        Intent broken = new Intent(act, WebViewActivity.class).putExtra("body", "http://127.0.0.1:9/gone.html");
        WebView web = find(Robolectric.buildActivity(WebViewActivity.class, broken).setup().get()
                .getWindow().getDecorView(), PowerWebView.class);
        shadowOf(web).getWebViewClient().onReceivedError(web, request("http://127.0.0.1:9/gone.html"), null);
        assertEquals(base + "center.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Builds the page activity for the intent and returns the URL its PowerWebView was told to
     * load.
     */
    private static String loaded(Intent intent) {
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf(find(page.getWindow().getDecorView(), PowerWebView.class)).getLastLoadedUrl();
    }

    /**
     * openWebViewRemote starts FullWebViewActivity for a result, and the body is loaded as data
     * rather than as a URL. The bridge's close finishes that activity, and its result code, fed
     * back to the main activity, leads into the bundle install.
     */
    @Test
    public void fullWebViewShowsTheBodyAndItsCloseReachesMainActivity() throws Exception {
        call(act, "openWebViewRemote", "<p>Bundle notice</p>");
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        FullWebViewActivity full = Robolectric.buildActivity(FullWebViewActivity.class, request.intent).setup().get();
        WebView web = find(full.getWindow().getDecorView(), PowerWebView.class);
        assertEquals("<p>Bundle notice</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        call(shadowOf(web).getJavascriptInterface("bridge"), "close");
        settle();
        assertTrue(full.isFinishing());
        shadowOf(act).receiveResult(request.intent, shadowOf(full).getResultCode(), null);
        settle();
        assertEquals("The download failed.", message()); // no bumper file to install the bundle from
    }

    /**
     * Without a startup link, code 9 opens no web dialog. When the activity is started with a link
     * as intent data, code 9 opens a dialog whose PowerWebView loads the server base and whose
     * client answers requests for it. The bridge returns the link and the base. LocalHttpLoadURI
     * gives 0 for a served page, which then counts as cached, and -1 for a missing one. load
     * resolves a relative path against the base. The bridge also switches to the start screen,
     * starts the game, which is refused, and closes the dialog.
     */
    @Test
    public void startupLinkOpensAWebDialogWhoseBridgeWorks() throws Exception {
        int before = dialogs();
        code(9); // no link: no dialog
        assertEquals(before, dialogs());

        // A new launch is needed because the link is read from the intent the activity starts
        // with.
        resetStatics();
        act = (MainActivity) launch(new Intent().setData(Uri.parse("oblania://open?q=news"))).get();
        settle();
        code(9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        PowerWebView web = find(dialog.getWindow().getDecorView(), PowerWebView.class);
        String base = LocalHttpServer.getBaseUrl();
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(base)));

        Object bridge = shadowOf(web).getJavascriptInterface("bridge");
        assertEquals("oblania://open?q=news", call(bridge, "getStartupProtocalURL"));
        assertTrue(served("index.html").contains("bridge.getStartupProtocalURL()")); // the page shows its link
        assertEquals(base, call(bridge, "getLocalHttpURLBase"));
        String page = base + PAGES + "help.html";
        assertEquals(false, call(bridge, "IsLocalHttpURICached", page));
        assertEquals(0, call(bridge, "LocalHttpLoadURI", page, false));
        assertEquals(true, call(bridge, "IsLocalHttpURICached", page));
        assertEquals(-1, call(bridge, "LocalHttpLoadURI", base + "missing.html", false));
        call(bridge, "load", PAGES + "help.html", null);
        settle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        call(bridge, "SwitchToStartGame");
        settle();
        assertTrue(shown(R.id.extra_button));
        call(bridge, "StartGame");
        settle();
        assertEquals("The code is invalid.", message());
        call(bridge, "close");
        settle();
        assertFalse(dialog.isShowing());
    }

    /**
     * File progress shows the stop button but adds no web view, because no announcement is set.
     * showAnnouncement puts a PowerWebView with the body at index 0 of the container and hides the
     * logo and main panel. The bridge's close removes it and shows them again, so the child count
     * returns to its start value.
     */
    @Test
    public void announcementOverlayShowsOnlyWithABodyAndClosesThroughItsBridge() throws Exception {
        LinearLayout container = act.findViewById(R.id.web_container);
        int children = container.getChildCount();
        act.onFileProgress(0, 10, 100, 5);
        settle();
        assertTrue(shown(R.id.stop_button));
        assertEquals(children, container.getChildCount()); // the engine has no announcement

        call(act, "showAnnouncement", "<p>Sale</p>");
        PowerWebView web = (PowerWebView) container.getChildAt(0);
        assertEquals("<p>Sale</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertFalse(shown(R.id.logo_view));
        assertFalse(shown(R.id.main_panel));
        call(shadowOf(web).getJavascriptInterface("bridge"), "close");
        settle();
        assertEquals(children, container.getChildCount());
        assertTrue(shown(R.id.logo_view));
        assertTrue(shown(R.id.main_panel));
    }

    /**
     * A minimal main-frame GET request without headers, enough to pass a URL to a WebViewClient or
     * to the server's provider.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
