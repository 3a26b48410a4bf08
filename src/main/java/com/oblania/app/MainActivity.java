/*
 * Drives the launcher's start-up screen. It boots a local HTTP server for bundled web content and
 * connects through Bumper, either directly or after a login handed off to another app. It then
 * reacts to integer result codes in handleResultCode, the hub almost every step returns to. Long
 * calls run on plain threads and post their codes back with runOnUiThread, so each step ends by
 * choosing the next dialog, screen or background task. Download callbacks feed a per-file progress
 * map and an atomic byte counter that drive the progress bar, speed text and service notification,
 * while files on disk carry state between steps and launches.
 */
package com.oblania.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.permission.core.PermissionCallback;
import com.permission.core.Permissions;
import com.xway.app.Bumper;
import com.xway.app.Colors;
import com.xway.app.DownloadSession;
import com.xway.app.DownloadTask;
import com.xway.app.ErrorDialogs;
import com.xway.app.HttpDownloader;
import com.xway.app.LocalResourceProvider;
import com.xway.app.RemoteConfig;
import com.xway.app.ResourceUpdater;
import com.xway.app.ResultLauncher;
import com.xway.app.Strings;
import com.xway.unity.PlayerActivity;
import com.xway.web.BaseWebActivity;
import com.xway.web.DefaultJsBridge;
import com.xway.web.FullWebViewActivity;
import com.xway.web.JsBridgeBase;
import com.xway.web.PowerWebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher,
        Bumper.Listener, ResourceUpdater.Listener {

    /**
     * Returns the URI captured in onCreate from a launch intent whose "q" query parameter was
     * non-empty, and null otherwise. It is static, so it keeps the last value for the process;
     * tryShowWebDialog and the page-side JsBridge both read it.
     */
    public static String getStartupUrl() {
        return startupUrl;
    }

    /**
     * Static and best-effort: does nothing while sessionHandle is null and swallows any exception
     * thrown by release.
     */
    public static void releaseHandler() {
        try {
            if (sessionHandle != null)
                sessionHandle.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds a placeholder until onCreate overwrites it with the webroot_base string resource. It
     * then names the archive installed as webrootBase + ".zip" and the webroot directory, and it
     * forms the error-page path used by WebViewActivity's hooks.
     */
    private static String webrootBase = "stacks_webroot_base";

    /**
     * Static guard for result code -3. The first -3 in a process tries a remote token or the code
     * check; any later -3 only opens the about page, so that attempt happens at most once per
     * process.
     */
    private static boolean connectAttempted = false;

    /**
     * Deferred work that onResume performs once and then resets to None.
     */
    public enum PendingAction {
        None, SwitchToGameStart, StartGame
    }

    /**
     * Public and static so it can be set before this activity resumes; onResume clears it before
     * acting, so each value triggers its action a single time.
     */
    public static PendingAction pendingAction = PendingAction.None;

    /**
     * Latest reported size, received byte count and rate for one file, kept in progressMap under
     * the file index passed to onFileProgress.
     */
    private class DownloadProgress {
        public long size;
        public long received;
        public long rate;
    }

    /**
     * Optional shared session object. Every use here checks it for null first, and
     * runStartupChecks treats null as "not installed".
     */
    public static SessionHandler sessionHandle = null;

    /**
     * Set by the -3 branch just before startCheck. onStartAfterCheck consumes it, so that a result
     * code 3 coming back from that check runs startCheck once more instead of being dispatched.
     */
    private boolean awaitingStartCheck = false;
    /**
     * Text from option 3 in onOptions. When non-null, runStartupChecks shows it in a notice dialog
     * but still continues with its other checks.
     */
    private String warningMessage;
    /**
     * Text from option 1 in onOptions. When non-empty, it enables the contact button and makes
     * openAnnouncementView do something.
     */
    private String announcement;
    private static String startupUrl;

    public ResultLauncher<Intent, ActivityResult> getResultLauncher() {
        return resultLauncher;
    }

    /**
     * Built in a field initializer, so it already exists when onCreate and the install, migrate,
     * uninstall and login flows use it.
     */
    protected final ResultLauncher<Intent, ActivityResult> resultLauncher = ResultLauncher.register(this);

    /**
     * Switches to the start screen first, so that on return from the about page (type 2) the
     * activity no longer shows the loading panel.
     */
    public void openAboutPage() {
        showStartScreen();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", 2);
        this.startActivity(intent);
    }

    /**
     * Does nothing when no announcement has been received; several flows rely on this as their
     * quiet fallback.
     */
    public void openAnnouncementView() {
        if (announcement != null && announcement.length() > 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("body", announcement);
            this.startActivity(intent);
        }
    }

    /**
     * Set by option 2 in onOptions. runStartupChecks then shows only the force-update dialog and
     * skips every other check.
     */
    private boolean forceUpdate = false;
    private LinearLayout rootLayout;
    private EditText codeInput;
    private LinearLayout inputContainer;
    private ImageView clearButton;
    private LinearLayout mainPanel;
    private LinearLayout progressPanel;
    private TextView statusText;
    private TextView progressText;
    private ZzHorizontalProgressBar progressBar;
    private TextView versionText;
    private TextView hintText;
    private ImageButton closeButton;
    private ImageView logoView;
    private LinearLayout webContainer;
    private LinearLayout extraPanel;
    private TextView extraText;
    private Button startButton;
    private Button aboutButton;
    private Button helpButton;
    private Button stopButton;
    private Button checkUpdateButton;
    private Button contactButton;

    private LinearLayout buttonPanel;
    private Button confirmButton;
    private Button repairButton;
    private LinearLayout secondaryPanel;
    private Button supportButton;
    private Button offlineButton;
    private Button extraButton;
    /**
     * Logo size captured when the keyboard appears, so onGlobalLayout can grow the logo back to it
     * when the keyboard hides.
     */
    private int savedHeight, savedWidth;
    /**
     * The one logo resize animation in flight; a new keyboard change cancels it before starting
     * its own.
     */
    private ValueAnimator logoAnimator;
    /**
     * Request code used by openWebViewForResult; onActivityResult answers it by installing the
     * bundled package.
     */
    private final int webRequestCode = 10008;
    private final DownloadState downloadState = new DownloadState();
    /**
     * Per-file progress keyed by file index, touched only inside updateDownloadProgress on the UI
     * thread. Its sums give the total size and the bytes in flight.
     */
    private HashMap<Integer, DownloadProgress> progressMap = new HashMap<>();
    /**
     * Becomes true once the first progress callback of a download arrives, so the stop button is
     * shown and the announcement fetched only once. setLayoutMode resets it.
     */
    private boolean downloading = false;
    private PowerWebView webView = null;

    /**
     * Expected total bytes announced by onDownloadStart. Progress uses it as a floor when the
     * per-file sizes reported so far add up to less.
     */
    private long totalSize = 0;
    /**
     * Bytes of files already finished and moved into place, added by onFileDownloaded and reset by
     * onDownloadStart. It is an AtomicLong so the UI-thread reader and the adders need no lock.
     */
    private final AtomicLong bytesCompleted = new AtomicLong();
    /**
     * Together with lastSpeedBytes and speed this forms a sampling window: speed is recomputed
     * only once at least a second has passed since the last sample.
     */
    private long lastSpeedTime = 0;
    private long lastSpeedBytes = 0;
    private long speed = 0;

    @Override
    public void onFileProgress(int index, long received, long size, long rate) {
        // Snapshots totalSize before posting, so the UI task uses the total that applied when this
        // callback fired even if onDownloadStart changes the field first.
        final long expectedTotal = this.totalSize;
        runOnUiThread(() -> updateDownloadProgress(index, size, received, rate, expectedTotal));
    }

    /**
     * Same reset as in stopDownloadService, but without stopping the service or touching the stop
     * button; downloadApk uses it when the APK step ends.
     */
    private void resetProgressUi() {
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("");
    }

    /**
     * Each step has its own try, so a failure in one does not skip the next. A forced update
     * returns before anything else, and the warning dialog does not stop the flow. A shown startup
     * web view ends it; otherwise install state decides whether other launchers or the
     * announcement are offered before the start screen appears.
     */
    private void runStartupChecks() {
        try {
            if (forceUpdate) {
                runOnUiThread(this::showForceUpdateDialog);
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            if (warningMessage != null) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(Strings.title_notice))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(warningMessage)
                        .setNegativeButton(getString(Strings.ok), (dlg, i) -> {
                        })
                        .create()
                        .show();
            }
        } catch (Exception ignored) {
        }
        try {
            if (tryShowWebDialog())
                return;
        } catch (Exception ignored) {
        }
        // Defaults to true, so a throwing getState is treated like a missing installation.
        boolean needsInstall = true;
        try {
            needsInstall = sessionHandle == null || sessionHandle.getState(this) != SessionHandler.INSTALLED;
        } catch (Exception ignored) {
        }
        try {
            if (needsInstall) {
                if (!findOtherLaunchers())
                    openAnnouncementView();
            }
        } catch (Exception ignored) {
        }
        showStartScreen();
    }

    /**
     * Returns what InstalledApps.find reports. When it finds matches, it hands the two lists to
     * handleInstalledPackages; a false result lets runStartupChecks fall back to the announcement.
     */
    private boolean findOtherLaunchers() {
        if (InstalledApps.find(this,
                (reinstallers, migrators) -> {
                    handleInstalledPackages(reinstallers, migrators);
                }))
            return true;

        return false;
    }

    /**
     * Reinstall entries take priority: a dialog is offered for the first entry whose dialog can be
     * built, and the loop returns after it. Migration entries are used only when no reinstall
     * entry exists and the bumper file is absent; then the first migrator that launches wins. If
     * both lists are empty, nothing happens.
     */
    private void handleInstalledPackages(ArrayList<InstalledApps.Entry> reinstallers,
            ArrayList<InstalledApps.Entry> migrators) {

        if (reinstallers.size() > 0) {
            for (final InstalledApps.Entry reinstaller : reinstallers) {
                try {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(getString(Strings.title_installed_app))
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(getString(Strings.msg_installed_app))
                            .setPositiveButton(getString(Strings.open),
                                    (dlg, i) -> {
                                        launchInstalledApp(reinstaller, dlg, i);
                                    }
                            )
                            .setNegativeButton(getString(Strings.cancel), (dlg, i) -> {
                            })
                            .create()
                            .show();
                    // Only one dialog is ever shown; later entries are tried only if building this
                    // one threw.
                    return;
                } catch (Exception ignored) {
                }
            }
        } else if (migrators.size() > 0) {

            // Migration targets are launched only when the local bumper archive is missing;
            // otherwise the user just sees the announcement.
            if (isBumperMissing()) {
                for (final InstalledApps.Entry migrator : migrators) {
                    try {
                        // Explicit component from the resolved activity, with mode 2 plus this
                        // app's package and MigrateActivity class name, so the other app can call
                        // back into this one.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName(migrator.activityInfo.packageName,
                                migrator.activityInfo.name));
                        intent.putExtra("mode", 2);
                        intent.putExtra("baseURL", LocalHttpServer.getBaseUrl());
                        intent.putExtra("package", getPackageName());
                        intent.putExtra("className", MigrateActivity.class.getName());
                        // With a launcher the outcome reaches onMigrateResult; without one the
                        // activity is started blind and no uninstall prompt follows.
                        if (resultLauncher != null) {
                            resultLauncher.launch(intent, (ActivityResult result) -> {
                                onMigrateResult(migrator, result);
                            });
                        } else
                            this.startActivity(intent);
                        // Stops after the first successful launch. A failure falls through to the
                        // next migrator and, after the last one, to the announcement.
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
            // Reached when migration was skipped or every migrator failed to launch.
            openAnnouncementView();
        }
    }

    /**
     * Mode 1 hands the other app the local server base URL; a RESULT_OK reply goes to
     * onReinstallResult.
     */
    private void launchInstalledApp(InstalledApps.Entry reinstaller, DialogInterface dlg, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(reinstaller.activityInfo.packageName, reinstaller.activityInfo.name));
        intent.putExtra("mode", 1);
        intent.putExtra("baseURL", LocalHttpServer.getBaseUrl());
        if (resultLauncher != null) {
            resultLauncher.launch(intent, this::onReinstallResult);
        } else
            this.startActivity(intent);
    }

    /**
     * Only an OK result offers removal of the migrated-from package; anything else ends the flow
     * silently.
     */
    private void onMigrateResult(InstalledApps.Entry migrator, ActivityResult result) {
        if (result.getResultCode() != RESULT_OK)
            return;
        showMigrateUninstallDialog(migrator.activityInfo.packageName);
    }

    /**
     * After a successful hand-off, the prompt targets this app's own package, not the other one.
     */
    private void onReinstallResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK)
            return;
        String packageName = getPackageName();
        showReinstallDialog(packageName);
    }

    /**
     * Reports missing only when the path resolves and the file is absent; an exception from
     * getBumperPath counts as present.
     */
    private boolean isBumperMissing() {
        try {
            String bumperPath = Bumper.getBumperPath(this);
            File bumper = new File(bumperPath);
            if (!bumper.exists())
                return true; /* missing bumper */
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Every outcome (uninstall result, cancel or a launch failure) ends in openAnnouncementView.
     */
    private void showMigrateUninstallDialog(String packageName) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_uninstall))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_uninstall))
                .setPositiveButton(getString(Strings.uninstall),
                        (dlg, i) -> {
                            uninstallWithResult(packageName, dlg, i);
                        }
                )
                .setNegativeButton(getString(Strings.cancel), (dlg, i) -> {
                    onUninstallCancel(dlg, i);
                })
                .create()
                .show();
    }

    /**
     * The uninstall result itself is ignored; only its arrival matters, since onUninstallResult
     * just opens the announcement.
     */
    private void uninstallWithResult(String packageName, DialogInterface dlg, int i) {
        try {
            resultLauncher.launch(buildUninstallIntent(packageName), (ActivityResult result) -> {
                onUninstallResult(result);
            });
        } catch (Exception e) {
            openAnnouncementView();
        }
    }

    private void onUninstallCancel(DialogInterface dlg, int i) {
        openAnnouncementView();
    }

    /**
     * Unlike the migrate variant, both buttons end the activity: uninstall starts the system
     * prompt and finishes, while cancel just finishes.
     */
    private void showReinstallDialog(String packageName) {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_uninstall))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_uninstall))
                .setPositiveButton(getString(Strings.uninstall),
                        (dlg, i) -> {
                            uninstallAndExit(packageName, dlg, i);
                        }
                )
                .setNegativeButton(getString(Strings.cancel), (dlg, i) -> {
                    finishOnClick(dlg, i);
                })
                .create()
                .show();

    }

    private void finishOnClick(DialogInterface dlg, int i) {
        finish();
    }

    /**
     * The activity finishes whether or not the uninstall screen could be started.
     */
    private void uninstallAndExit(String packageName, DialogInterface dlg, int i) {
        try {
            Intent intent = buildUninstallIntent(packageName);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    private void onUninstallResult(ActivityResult ignored) {
        openAnnouncementView();
    }

    /**
     * ACTION_DELETE with a "package:" URI asks the system to show its uninstall prompt for that
     * package name.
     */
    public static Intent buildUninstallIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    @Override
    public void onFileStatus(int index, DownloadTask.FileEntry f, DownloadSession.State state, int reserved) {
    }

    @Override
    public void onFileState(DownloadTask.FileEntry f, int a, int b, int c, int d) {
    }

    /**
     * Expects at least six arguments: the URL in args[2], the size in args[3] and the two accepted
     * hashes in args[4] and args[5]; a non-numeric size throws. downloadApk blocks on latches
     * released by UI-thread tasks, so this callback must not run on the main thread.
     */
    @Override
    public String onApkUpdate(String[] args) {
        int result = downloadApk(args[2], args[4], args[5],
                Integer.parseInt(args[3]));
        return Bumper.makeResult(result, "");
    }

    /**
     * Reattaches the session, when one exists, before telling Bumper about the restart, and
     * answers with an empty string.
     */
    @Override
    public String onRestart(String[] args) {
        if (sessionHandle != null)
            sessionHandle.attach(this);
        Bumper.notifyRestart(this);
        return "";
    }

    /**
     * The first argument is a comma-separated list of key:value pairs. For example, "2:x,6:abc"
     * sets forceUpdate and passes "abc" to Bumper.applyOption. A pair without a colon, such as
     * "2", is skipped, and keys other than 1, 2, 3, 6 and 8 are ignored. Values for keys 1, 3 and
     * 8 are Base64 text decoded as UTF-8.
     */
    @Override
    public String onOptions(String[] args) {
        try {
            if (args.length > 0) {
                String[] values = args[0].split(",");
                for (String value : values) {
                    String[] params = value.split(":");
                    if (params.length > 1) {
                        // A non-numeric key throws out of the loop into the outer catch, so the
                        // pairs after it are not applied.
                        int opt = Integer.parseInt(params[0]);
                        switch (opt) {
                            case 1:
                                try {
                                    byte[] decode = Base64.decode(params[1], Base64.DEFAULT);
                                    this.announcement = new String(decode, StandardCharsets.UTF_8);
                                } catch (Exception exception) {
                                }
                                break;
                            case 2:
                                this.forceUpdate = true;
                                break;
                            case 3:
                                try {
                                    byte[] decode = Base64.decode(params[1], Base64.DEFAULT);
                                    this.warningMessage = new String(decode, StandardCharsets.UTF_8);
                                } catch (Exception exception) {
                                }
                                break;
                            case 6:
                                Bumper.applyOption(params[1]);
                                break;
                            case 8:
                                try {
                                    byte[] decode = Base64.decode(params[1], Base64.DEFAULT);
                                    RemoteConfig.apply(new String(decode, StandardCharsets.UTF_8));
                                } catch (Exception exception) {
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
        // Always answers with result 0, whatever was applied.
        return Bumper.makeResult(0, "");
    }

    /**
     * Resets the finished-bytes counter and the expected total before the first progress callback
     * of the new download can read them.
     */
    @Override
    public void onDownloadStart(int filesCount, long total) {
        bytesCompleted.set(0);
        totalSize = total;
        runOnUiThread(() -> showDownloadStart(filesCount, total));
    }

    @Override
    public void onStatusUnknown() {
        runOnUiThread(this::showUnknownText);
    }

    @Override
    public void onStatusRetry() {
        runOnUiThread(this::showRetryText);
    }

    @Override
    public void onDownloadStopped() {
        // Marshalled onto the UI thread because stopDownloadService changes views.
        runOnUiThread(this::stopDownloadService);
    }

    @Override
    public void onFileList(ArrayList<String[]> al) {
        runOnUiThread(() -> showDownloadList(al));
    }

    @Override
    public String getBaseUrl() {
        return LocalHttpServer.getBaseUrl();
    }

    /**
     * The string must be an integer page type; a non-numeric value throws NumberFormatException to
     * the caller.
     */
    @Override
    public void openPage(String s) {
        Intent intent = new Intent(this, WebViewActivity.class);
        int type = Integer.parseInt(s);
        intent.putExtra("type", type);
        this.startActivity(intent);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * Deletes the "maycrash" marker that handleContinueFlag creates, so a start that reaches this
     * callback is not reported as a crash next time.
     */
    @Override
    public void onLaunched() {
        try {
            String filesDir = getFilesDir().getAbsolutePath();
            File marker = new File(filesDir + "/maycrash");
            if (marker.exists())
                marker.delete();
        } catch (Exception ignored) {
        }
    }

    private void showUnknownText() {
        progressText.setText(Strings.progress_unknown);
    }

    private void showRetryText() {
        progressText.setText(Strings.progress_retry);
    }

    /**
     * Keeps the activity alive in the background instead of finishing it; startDownloadService
     * relies on this to send the app away after starting the service.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // webRequestCode comes back from the full-screen web view opened by openWebViewForResult
        // and continues with the bundled package; 3001 is passed to Bumper unchanged.
        if (requestCode == webRequestCode) {
            installBundledBum();
        } else if (requestCode == 3001) {
            Bumper.handleActivityResult(this, resultCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action is reset to None before it runs, so a later resume does not repeat it.
        switch (pendingAction) {
            case SwitchToGameStart:
                pendingAction = PendingAction.None;
                showStartScreen();
                break;
            case StartGame:
                pendingAction = PendingAction.None;
                startGameDownload();
                break;
            default:
                break;
        }
    }

    /**
     * Views are bound first because every later step may post UI updates. Then the startup URI is
     * captured, both web activity hook sets are installed, and the local server is prepared and
     * started. Finally the connection begins: directly when a credential is saved or no app
     * handles the service URL, otherwise after the login hand-off in tryOpenService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        initViews();

        try {
            Uri uri = getIntent().getData();
            // Only a URI with a non-empty "q" parameter is kept, and it is stored whole, query
            // included.
            if (uri != null) {
                String q = uri.getQueryParameter("q");
                if (q != null) {
                    if (q.length() > 0)
                        startupUrl = uri.toString();
                }
            }
        } catch (Exception e) {
        }

        webrootBase = getString(R.string.webroot_base);
        Bumper.init(this);
        // Static hooks used by FullWebViewActivity: its load errors are left to the default
        // handling, and requests are served by the local provider when one exists.
        FullWebViewActivity.hooks = new BaseWebActivity.Hooks() {
            @Override
            public JsBridgeBase createBridge(PowerWebView web, Activity act, JsBridgeBase.Listener c) {
                return new DefaultJsBridge(web, act, c);
            }

            @Override
            public boolean onError(WebView web, WebResourceRequest req, WebResourceError error) {
                return false;
            }

            @Override
            public WebResourceResponse intercept(WebView view, WebResourceRequest req) {
                LocalResourceProvider cp = LocalHttpServer.getProvider();
                return cp == null ? null : cp.intercept(view, req);
            }
        };
        // Hooks for WebViewActivity: on a load error the view is blanked and pointed at
        // center.html under the local webroot, and the error is reported as handled.
        WebViewActivity.hooks = new BaseWebActivity.Hooks() {
            @Override
            public JsBridgeBase createBridge(PowerWebView web, Activity act, JsBridgeBase.Listener c) {
                return new DefaultJsBridge(web, act, c);
            }

            @Override
            public boolean onError(WebView web, WebResourceRequest req, WebResourceError error) {
                String baseDir = getBaseUrl() + webrootBase + "/center.html";
                if (web instanceof PowerWebView) {
                    PowerWebView wb = (PowerWebView) web;
                    wb.loadData("<html></html>", "text/html", "UTF-8");
                    wb.setErrorRedirectURL(baseDir);
                } else {
                    web.loadUrl(baseDir);
                }
                return true;
            }

            @Override
            public WebResourceResponse intercept(WebView view, WebResourceRequest req) {
                LocalResourceProvider cp = LocalHttpServer.getProvider();
                return cp == null ? null : cp.intercept(view, req);
            }
        };

        // Server setup runs in order: init, unpack the archive named after webrootBase, start,
        // then set the webroot. Archive and start failures are ignored, so the app still reaches
        // the connect step.
        LocalHttpServer.init(getBaseContext());

        try {
            String archiveName = webrootBase + ".zip";
            LocalHttpServer.installArchive(this, archiveName);
        } catch (Exception ignored) {
        }

        try {
            LocalHttpServer.start();
        } catch (Exception ignored) {
        }

        LocalHttpServer.setWebroot(webrootBase);

        String sessionData = Bumper.getCredential(this);

        // Short-circuit order matters: with a saved credential, tryOpenService is never called.
        // When it is called and finds a handling app it returns true, and connecting then waits
        // for onLoginResult.
        if (sessionData.length() > 0 || !tryOpenService(this, resultLauncher, (status) -> {
            onLoginResult(status);
        })) {
            Bumper.connect(this, this, (code) -> {
                postActionResult(code);
            });
        }
    }

    /**
     * Binds every view, wires this activity as the single click, focus, text and layout listener,
     * shows the version and starts the loading animation.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        closeButton = findViewById(R.id.close_button);
        this.logoView = findViewById(R.id.logo_view);

        inputContainer = findViewById(R.id.input_container);
        codeInput = findViewById(R.id.code_input);
        clearButton = findViewById(R.id.clear_button);
        webContainer = findViewById(R.id.web_container);
        confirmButton = findViewById(R.id.confirm_button);
        helpButton = findViewById(R.id.help_button);

        buttonPanel = findViewById(R.id.button_panel);
        startButton = findViewById(R.id.start_button);
        repairButton = findViewById(R.id.repair_button);
        offlineButton = findViewById(R.id.offline_button);

        supportButton = findViewById(R.id.support_button);
        secondaryPanel = findViewById(R.id.secondary_panel);
        extraButton = findViewById(R.id.extra_button);

        aboutButton = findViewById(R.id.about_button);
        stopButton = findViewById(R.id.stop_button);
        checkUpdateButton = findViewById(R.id.check_update_button);
        contactButton = findViewById(R.id.contact_button);
        hintText = findViewById(R.id.hint_text);
        extraPanel = findViewById(R.id.extra_panel);
        extraText = findViewById(R.id.extra_text);

        versionText = findViewById(R.id.version_text);
        // Falls back to "1.0" if the package lookup fails. The ".94" suffix is always appended, so
        // versionName "2.3" is shown as the prefix string followed by "2.3.94".
        String version = "1.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        version += ".94";
        versionText.setText(getString(Strings.version_prefix) + version);

        closeButton.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        offlineButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        checkUpdateButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);

        // The global layout listener is how keyboard show and hide are detected; see
        // onGlobalLayout.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        codeInput.setOnFocusChangeListener(this);
        codeInput.addTextChangedListener(this);

        mainPanel = findViewById(R.id.main_panel);
        ImageView iv = findViewById(R.id.splash_image);
        Glide.with(this).load(R.drawable.loading).into(iv);

        statusText = findViewById(R.id.status_text);
        statusText.setText(Strings.loading);

        progressPanel = findViewById(R.id.progress_panel);
        progressText = findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * The login status is not inspected: connecting starts whether the hand-off succeeded or the
     * list of login apps was exhausted.
     */
    private void onLoginResult(String status) {
        Bumper.connect(this, this, (code) -> {
            postRetryResult(code);
        });
    }

    /**
     * Both connect paths post the code to the UI thread before dispatching, because
     * handleResultCode builds dialogs and changes views.
     */
    private void postRetryResult(int code) {
        runOnUiThread(() -> {
            onConnectRetryResult(code);
        });
    }

    private void postActionResult(int code) {
        runOnUiThread(() -> {
            onConnectResult(code);
        });

    }

    private void onConnectResult(int code) {
        handleResultCode(code);
    }

    private void onConnectRetryResult(int code) {
        handleResultCode(code);
    }

    /**
     * Central dispatcher for every result code. Negative codes mostly show an error dialog or
     * screen. Non-negative codes start the next step, often on a new thread whose own code comes
     * back here through runOnUiThread. Code 0 does nothing, and any code without a case, such as
     * -1, ends in the force-update dialog.
     */
    private void handleResultCode(int code) {
        switch (code) {
            case -28:
                showStartScreen();
                Bumper.activeListener = this;
                // The remote call runs on a new thread; its reply opens a web view, and an empty
                // reply becomes error -7.
                new Thread(() -> {
                    fetchRemoteStatus();
                }).start();
                break;
            case -27: {
                // Runs on the calling thread. A token of at least five characters is activated in
                // the background, while a shorter or null one is handled as -5.
                String credential = Bumper.RemoteCall(2, "");
                if (credential != null && credential.length() >= 5) {
                    new Thread(() -> applyRemoteCodeAsync(credential)).start();
                    return;
                }
                handleResultCode(-5);
                break;
            }
            // These codes share showErrorDialog for the message and then return the screen to the
            // loading layout.
            case -26:
            case -25:
            case -11:
            case -7:
            case -6:
                showErrorDialog(code);
                setLayoutMode(false);
                break;
            case -24:
                runOnUiThread(() -> {
                    onErrorCode(code);
                });
                break;
            case -21:
                // Removing init.dat before retrying makes the retry start without that file.
                deleteInitFile();
                new Thread(() -> {
                    retryAfterNetworkError();
                }).start();
                break;
            // Code-check failures: the message depends on the exact code, and the upgrade-code
            // screen is shown so a new code can be entered.
            case -18:
            case -17:
            case -16:
                showErrorCodeDialog(code);
                showSetupScreen();
                break;
            case -15:
            case -14:
            case -13:
            case -8:
            case -5:
            case -4:
                // One shared dialog for these codes; its button leads to the about page.
                ErrorDialogs.showError(this, R.mipmap.ic_launcher, code,
                        (DialogInterface dlg, int i) -> onErrorDialogClick(dlg, i));
                break;
            case -10:
                // Clears Bumper state and the active code with ":" before asking the user to
                // reactivate.
                Bumper.reset();
                Bumper.SetActiveCode(":");
                ErrorDialogs.showReactivate(this, R.mipmap.ic_launcher, (dlg, i) -> onContinueClick(dlg, i));
                break;
            case -3: {
                // Second and later -3 results in the process only open the about page. The first
                // tries a remote token; without one it flags awaitingStartCheck and runs
                // startCheck, so that the code 3 it produces triggers one more check.
                if (connectAttempted) {
                    openAboutPage();
                    return;
                }
                connectAttempted = true;
                String token = Bumper.RemoteCall(2, "");
                if (token != null && token.length() >= 5) {
                    new Thread(() -> applyActiveCodeAsync(token)).start();
                    return;
                }
                awaitingStartCheck = true;
                startCheck();
                break;
            }
            case -2:
                showErrorDialog(code);
                break;
            case 0:
                break;
            case 3:
                // Example: with mode 1 the remaining-uses dialog appears. Otherwise flags 2 has
                // bit 0 clear and shows the start options, while flags 3 has it set and falls
                // through to startBumperUpdate like code 8.
                if (Bumper.mode == 1) {
                    showRemainingDialog();
                    break;
                }
                if ((Bumper.flags & 1) == 0) {
                    showStartOptionsDialog();
                    break;
                }
                // falls through
            case 8:
                startBumperUpdate();
                break;
            case 4:
                // activeListener is set before the thread starts so the updater's callbacks reach
                // this activity.
                Bumper.activeListener = this;
                new Thread(() -> checkResources()).start();
                break;
            case 5:
                // Clears the shared download state and any leftover temporary.apk before asking
                // for bundle info.
                DownloadState.reset();
                deleteTemporaryApk();
                Bumper.activeListener = this;
                new Thread(() -> {
                    fetchBundleInfo();
                }).start();
                break;
            case 6:
                // Runs the crash check before launching the player.
                handleContinueFlag();
                break;
            case 7:
                runOnUiThread(() -> {
                    showSizeInfo();
                });
                break;
            case 9:
                runStartupChecks();
                break;
            case -23:
                // Like -21 it removes init.dat, but then shows the force-update dialog instead of
                // retrying.
                deleteInitFile();
                // falls through
            default:
                showForceUpdateDialog();
                break;
        }
    }

    /**
     * Best-effort delete; a missing file and errors are both ignored.
     */
    private void deleteInitFile() {
        try {
            String path = getFilesDir() + "/init.dat";
            File initFile = new File(path);
            if (initFile.exists())
                initFile.delete();
        } catch (Exception ignored) {
        }
    }

    // A "continue" marker skips the crash check once; otherwise a "maycrash" marker is created
    // and, if it already existed, the previous launch is assumed to have crashed.
    private void handleContinueFlag() {
        File filesDir = getFilesDir();
        File file = new File(filesDir.getAbsoluteFile() + "/continue");
        if (file.exists()) {
            file.delete();
        } else {
            try {
                if (!new File(filesDir.getAbsoluteFile() + "/maycrash").createNewFile()) {
                    showCrashDialog();
                    return;
                }
            } catch (IOException ignored) {
            }
        }
        launchPlayer();
    }

    /**
     * Passes on the "unity" extra of the intent that started this activity and finishes this one,
     * so the player replaces the launcher in the task.
     */
    private void launchPlayer() {
        String unity = getIntent().getStringExtra("unity");
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("unity", unity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Repair rebuilds local files via prepareReinstall on a thread, Start launches the player
     * anyway, and the cancel listener reopens the dialog.
     */
    private void showCrashDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_error))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_crash))
                .setPositiveButton(getString(Strings.repair),
                        (DialogInterface dlg, int idx) -> {
                            onRepairClick(dlg, idx);
                        })
                .setNegativeButton(getString(Strings.start),
                        (DialogInterface dlg, int idx) -> {
                            onLaunchClick(dlg, idx);
                        })
                .setOnCancelListener(dlg -> onCrashDialogCancel(dlg))
                .create()
                .show();
    }

    private void onLaunchClick(DialogInterface dlg, int idx) {
        launchPlayer();
    }

    private void onCrashDialogCancel(DialogInterface dlg) {
        showCrashDialog();
    }

    /**
     * -16, -17 and -18 get their own messages; any other code uses the default error text.
     * Cancelling reopens the dialog with the same code.
     */
    private void showErrorCodeDialog(int code) {
        String msg = getString(R.string.error_default);
        switch (code) {
            case -16:
                msg = getString(Strings.error_code_invalid);
                break;
            case -17:
                msg = getString(Strings.error_code_expired);
                break;
            case -18:
                msg = getString(Strings.error_code_occupied);
                break;
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_error))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(msg)
                .setPositiveButton(getString(Strings.ok),
                        (DialogInterface dlg, int i) -> {
                        })
                .setOnCancelListener(dlg -> onErrorDialogCancel(code, dlg))
                .create()
                .show();
    }

    private void onErrorDialogCancel(int code, DialogInterface dlg) {
        showErrorCodeDialog(code);
    }

    private void onErrorDialogClick(DialogInterface dlg, int i) {
        openAboutPage();
    }

    private void onContinueClick(DialogInterface dlg, int i) {
        openAboutPage();
    }

    private void onStartClick(DialogInterface dlg, int i) {
        startBumperUpdate();
    }

    private void onEnterCodeClick(DialogInterface dlg, int i) {
        showSetupScreen();
    }

    /**
     * Enter code leads to the upgrade-code screen, and Start goes straight to startBumperUpdate.
     * Cancelling reopens this dialog.
     */
    private void showStartOptionsDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_notice))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_start_options))
                .setNeutralButton(getString(Strings.enter_code),
                        (DialogInterface dlg, int i) -> {
                            onEnterCodeClick(dlg, i);
                        })
                .setPositiveButton(getString(Strings.start), (DialogInterface dlg, int idx) -> {
                            onStartClick(dlg, idx);
                        }
                )
                .setOnCancelListener(dlg -> onStartOptionsCancel(dlg))
                .create()
                .show();
    }

    /**
     * Shows Bumper.remainingCount in the formatted message. Start begins the update, and Details
     * opens the about page.
     */
    private void showRemainingDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_notice))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(String.format(getString(Strings.msg_remaining_format), Bumper.remainingCount))
                .setPositiveButton(getString(Strings.start),
                        (DialogInterface dlg, int i) -> {
                            onStartTrialClick(dlg, i);
                        })
                .setNeutralButton(getString(Strings.details),
                        (DialogInterface dlg, int i) -> {
                            onDetailsClick(dlg, i);
                        })
                .create()
                .show();
    }

    /**
     * Update runs Bumper.UpdateAPP on a worker thread and dispatches its code; Exit ends the whole
     * process with System.exit(0).
     */
    private void showForceUpdateDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_update))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_update))
                .setPositiveButton(getString(Strings.update),
                        (DialogInterface dlg, int i) -> {
                            onUpdateConfirm(dlg, i);
                        })
                .setNegativeButton(getString(Strings.exit),
                        (DialogInterface dlg, int i) -> {
                            System.exit(0);
                        })
                .create()
                .show();
    }

    /**
     * Example: -3 without a token sets the flag. startCheck gets "success:" and activateCode
     * returns 3, so startCheck runs again with the flag cleared, and a second 3 is dispatched
     * normally.
     */
    private void onStartAfterCheck(int code) {
        if (awaitingStartCheck && code == 3) {
            awaitingStartCheck = false;
            startCheck();
        } else {
            handleResultCode(code);
        }
    }

    private void onStartOptionsCancel(DialogInterface dlg) {
        showStartOptionsDialog();
    }

    /**
     * Returns 1 when an existing or newly downloaded APK was handed to the installer successfully,
     * and 0 when Bumper.install reported failure. It returns -11 for a failed download or a size
     * or hash mismatch. It blocks its thread three times: while the UI is prepared, for the whole
     * download, and inside onComplete while the bar is filled.
     */
    private int downloadApk(String url, String hashA, String hashB, int size) {
        String path = Bumper.getDownloadDir(this);

        String localPath = path + "/temporary.apk";

        // check if the apk already exists
        File apk = new File(localPath);

        // A stale file is reused only if its length matches and its strong hash equals either
        // accepted value, ignoring case; otherwise it is deleted before downloading.
        if (apk.exists()) {

            if (apk.length() == size) {
                String hash = Bumper.getStrongHash(apk.getAbsolutePath());
                if (hash.toLowerCase().compareTo(hashA.toLowerCase()) == 0
                        || hash.toLowerCase().compareTo(hashB.toLowerCase()) == 0) {
                    installApk(localPath);
                    return 1; // already existed
                }
            }
            apk.delete();
        }

        // Single-element array so the listener callbacks can set the result that this method
        // returns after the latch opens.
        int[] result = {-11};

        // initialize the UI
        CountDownLatch apkLatch = new CountDownLatch(1);
        // The latch makes the download wait until the progress panel is visible and the bar's
        // maximum is 10000.
        runOnUiThread(() -> resetDownloadProgressUi(apkLatch));
        try {
            apkLatch.await();
        } catch (InterruptedException ignored) {
        }

        CountDownLatch downloadLatch = new CountDownLatch(1);
        // Every end path of this listener counts downloadLatch down exactly once, so the await
        // below returns.
        boolean initialized = HttpDownloader.download(url, localPath, 0, false, new HttpDownloader.Listener() {
            @Override
            public void onError(int failReason, int responseCode, String status) {
                result[0] = -11;
                downloadLatch.countDown();
            }

            @Override
            public int onProgress(int index, long total, long done, long rate) {
                runOnUiThread(() -> publishProgress(done, total, rate));
                return 0;
            }

            // Example: done 5,242,880 of a total of 20,971,520 at 1,048,576 per second shows
            // "(5.00MB/20.00MB,25.00%,1.00MB/s)" and sets the bar to 2500 of 10000.
            private void publishProgress(long done, long total, long rate) {
                double percentage;
                if (done > 0) {
                    percentage = (double) done / total * 100.0;
                } else {
                    percentage = 0.0;
                }
                String str = String.format("(%s/%s,%.2f%%,%s/s)", formatSize(done),
                        formatSize(total),
                        percentage, formatSize(rate));

                progressText.setText(str);
                progressBar.setProgress((int) ((double) done / total * 10000.0));
            }

            @Override
            public void onComplete(int code) {
                // Waits until the bar reads full before checking the file, so the UI shows
                // completion first.
                CountDownLatch finishLatch = new CountDownLatch(1);
                runOnUiThread(() -> finishProgress(finishLatch));
                try {
                    finishLatch.await();
                } catch (InterruptedException ignored) {
                }
                File downloaded = new File(localPath);
                if (!downloaded.exists()) {
                    downloadLatch.countDown();
                    return;
                }
                if (downloaded.length() != size) {
                    downloadLatch.countDown();
                    return;
                }

                // Only the first 32 characters of the strong hash are compared,
                // case-insensitively, against either accepted value; the hash must be non-null.
                String hash = Bumper.getStrongHash(localPath);
                if (hash != null && (hash.substring(0, 32).toLowerCase().compareTo(hashA.toLowerCase()) == 0
                        || hash.substring(0, 32).toLowerCase().compareTo(hashB.toLowerCase()) == 0)) {
                    // The latch is released from the install callback, so the method's result
                    // reflects the install outcome: 1 for a non-negative result, 0 otherwise.
                    Bumper.install(MainActivity.this, localPath, (installResult) -> {
                        result[0] = installResult >= 0 ? 1 : 0;
                        downloadLatch.countDown();
                    });
                    return;
                }
                downloadLatch.countDown();
            }

            private void finishProgress(CountDownLatch finishLatch) {
                progressBar.setProgress(10000);
                progressText.setText(getString(Strings.download_complete));
                finishLatch.countDown();
            }
        });

        // If the download could not start, no callback will come, so the latch is released here to
        // avoid waiting forever; the result stays -11.
        if (!initialized) {
            downloadLatch.countDown();
        }
        try {
            downloadLatch.await();
        } catch (InterruptedException ignored) {
        }
        // Hides and clears the progress panel whatever the result.
        runOnUiThread(() -> resetProgressUi());
        return result[0];
    }

    /**
     * Prepares a 0..10000 bar and the "preparing" text, then releases the waiting download thread.
     */
    private void resetDownloadProgressUi(CountDownLatch apkLatch) {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        progressText.setText(getString(Strings.download_preparing));
        progressPanel.setVisibility(View.VISIBLE);
        apkLatch.countDown();
    }

    /**
     * Returns false without starting anything when the file is absent.
     */
    public boolean installApk(String filePath) {
        File f = new File(filePath);
        if (!f.exists())
            return false;

        return openApkInstaller(filePath);
    }

    /**
     * Always returns 0; errors are only printed.
     */
    public int deleteTemporaryApk() {

        try {
            String path = Bumper.getDownloadDir(this);
            String newPath = path + "/temporary.apk";
            File file = new File(newPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * From Android N on, the file is shared through the app's FileProvider, with packageName +
     * ".FileProvider" as authority and a read grant. Earlier versions use a file URI and require
     * the file to exist. Returns true once the installer activity has been started.
     */
    private boolean openApkInstaller(String pathname) {

        File f = new File(pathname);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            data = FileProvider.getUriForFile(getBaseContext(),
                    getPackageName() + ".FileProvider", f);

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (!f.exists())
                return false;
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            data = Uri.fromFile(f);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.setAction(Intent.ACTION_VIEW);
        this.startActivity(intent);

        return true;
    }

    private void showAnnouncement(String remoteBody) {
        showWebOverlay(remoteBody);
    }

    /**
     * Close finishes the activity, the input and clear buttons act on the code field, and confirm
     * submits it. Help (type 6) and support (type 7) are the only buttons that reach the shared
     * WebViewActivity start at the end. Every other branch returns on its own, and unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        if (id == R.id.close_button) {
            finish();
        } else if (id == R.id.code_input) {
            codeInput.setFocusableInTouchMode(true);
            codeInput.requestFocus();
        } else if (id == R.id.clear_button) {
            codeInput.setText(null);
        } else if (id == R.id.confirm_button) {
            submitCode();
        } else {
            int type;
            if (id == R.id.help_button) {
                showStartScreen();
                intent = new Intent(this, WebViewActivity.class);
                type = 6;
            } else if (id == R.id.start_button) {
                startCheck();
                return;
            } else if (id == R.id.repair_button) {
                submitManualCode();
                return;
            } else if (id == R.id.offline_button) {
                setLayoutMode(false);
                startBumperUpdate();
                return;
            } else if (id == R.id.support_button) {
                showStartScreen();
                intent = new Intent(this, WebViewActivity.class);
                type = 7;
            } else if (id == R.id.extra_button) {
                startGameDownload();
                return;
            } else if (id == R.id.about_button) {
                openAboutPage();
                return;
            } else if (id == R.id.stop_button) {
                checkNotificationAndStart();
                return;
            } else if (id == R.id.check_update_button) {
                // The button stays disabled with "checking" text until onUpdateCheckResult
                // restores it on the UI thread.
                checkUpdateButton.setEnabled(false);
                checkUpdateButton.setText(Strings.checking_update);
                Bumper.checkUpdate(this, getString(R.string.update_check_param), (code) -> {
                    postUpdateCheckResult(code);
                });
                return;
            } else if (id != R.id.contact_button) {
                return;
            } else {
                openAnnouncementView();
                return;
            }
            intent.putExtra("type", type);
            this.startActivity(intent);
        }
    }

    private void postUpdateCheckResult(int code) {
        runOnUiThread(() -> onUpdateCheckResult(code));
    }

    /**
     * Restores the button first; any negative code shows a failure dialog, and other codes show
     * nothing.
     */
    private void onUpdateCheckResult(int code) {
        checkUpdateButton.setText(Strings.check_update);
        checkUpdateButton.setEnabled(true);
        if (code < 0)
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(Strings.title_error))
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(Strings.check_update_failed))
                    .setPositiveButton(getString(Strings.ok),
                            (DialogInterface dlg, int i) -> {
                            })
                    .create()
                    .show();
    }

    /**
     * When the permission is missing, the user is asked first. Granting, denying and "continue
     * anyway" all still start the service, while dismiss starts nothing.
     */
    private void checkNotificationAndStart() {
        if (!Permissions.isGranted(this, "android.permission.NOTIFICATION_SERVICE")) {
            runOnUiThread(() -> requestPermissionDialog());
            return;
        }
        startDownloadService();
    }

    private void requestPermissionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_notice))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(Strings.msg_notification_permission))
                .setPositiveButton(getString(Strings.proceed),
                        (DialogInterface dlg, int i) -> {
                            requestNotificationPermission(dlg, i);
                        })
                .setNeutralButton(getString(Strings.continue_anyway),
                        (DialogInterface dlg, int i) -> {
                            startServiceOnClick(dlg, i);
                        })
                .setNegativeButton(getString(Strings.dismiss),
                        (DialogInterface dlg, int i) -> {
                        })
                .create()
                .show();

    }

    private void startServiceOnClick(DialogInterface dlg, int i) {
        startDownloadService();
    }

    /**
     * Android O and later require startForegroundService. After starting, the activity moves
     * itself to the back; failures are ignored.
     */
    private void startDownloadService() {
        try {
            Intent serviceIntent = new Intent(this, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);

            onBackPressed();
        } catch (Exception ignored) {
        }
    }

    private void requestNotificationPermission(DialogInterface dlg, int i) {
        Permissions.with(this)
                .permission("android.permission.NOTIFICATION_SERVICE")
                .request(new PermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        startDownloadService();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        startDownloadService();
                    }
                });
    }

    /**
     * Runs on a worker thread. The updater reports progress through this activity as listener, and
     * its final code is dispatched on the UI thread.
     */
    private void checkResources() {
        int result = ResourceUpdater.check(this, this);
        runOnUiThread(() -> onResourceCheckResult(result));
    }

    private void onResourceCheckResult(int result) {
        handleResultCode(result);
    }

    /**
     * Moves or unpacks a finished file and reports success. Packing 0 renames the file, packing 1
     * extracts one named entry from a zip, and packing 2 extracts a whole zip. Target decides the
     * destination: 1 is the files directory with the executable bit, 2 is the bumper path, and 9
     * or 10 (packing 2 only) is external files. Other targets return true untouched, and unknown
     * packing returns false; placed files add their size to bytesCompleted.
     */
    @Override
    public boolean onFileDownloaded(DownloadTask.FileEntry f, String downloadedPath) {
        File target;
        boolean renamed;
        switch (f.packing) {
            case 0:
                if (f.target == 1) {
                    String targetPath = getFilesDir() + "/" + f.fileName;
                    target = new File(targetPath);
                    // Any old file is removed first, so the rename has a free destination.
                    if (target.exists()) {
                        target.delete();
                    }
                    renamed = new File(downloadedPath).renameTo(target);
                    // setExecutable is applied only when the rename succeeded; a failed rename is
                    // returned as false after the counter update at the end.
                    if (renamed) {
                        target.setExecutable(true);
                    }
                } else if (f.target == 2) {
                    String filePath = Bumper.getBumperPath(this);
                    target = new File(filePath);
                    renamed = new File(downloadedPath).renameTo(target);
                } else {
                    return true;
                }
                break;
            case 1:
                if (f.target == 1) {
                    String targetPath = getFilesDir() + "/" + f.fileName;
                    File targetFile = new File(targetPath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    try {
                        ZipFile zip = new ZipFile(downloadedPath);
                        try {
                            // The entry looked up is the target's last path component, so a
                            // fileName "a/b.bin" is taken from the zip entry "b.bin" and written
                            // to a/b.bin under the files directory.
                            if (!extractEntry(zip, targetFile.getName(), targetPath))
                                return false;
                            targetFile.setExecutable(true);
                            // Adds the extracted size itself and returns early, skipping the
                            // shared counter update at the end.
                            bytesCompleted.addAndGet(targetFile.length());
                            new File(downloadedPath).delete();
                        } finally {
                            zip.close();
                        }
                        return true;
                    } catch (Exception e2) {
                        return false;
                    }
                }
                if (f.target != 2) {
                    return true;
                }
                String filePath = Bumper.getBumperPath(this);
                target = new File(filePath);
                renamed = new File(downloadedPath).renameTo(target);
                break;
            case 2:
                if (f.target == 9 || f.target == 10) {
                    // Extracted below the app's external files directory. The archive is deleted
                    // only after a full extraction, and a -1 from extractZip reports failure.
                    String dataDir = getExternalFilesDir(null).getAbsoluteFile() + "/";

                    try {
                        ZipFile zip = new ZipFile(new File(downloadedPath), ZipFile.OPEN_READ);
                        try {
                            long size = extractZip(zip, dataDir);
                            if (size >= 0) {
                                bytesCompleted.addAndGet(size);
                                new File(downloadedPath).delete();
                            } else {
                                return false;
                            }
                        } finally {
                            zip.close();
                        }
                    } catch (Exception e2) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }

        // Reached for packing 0 with target 1 or 2 and for packing 1 with target 2. The counter
        // grows by the destination's current length, whatever the rename returned.
        bytesCompleted.addAndGet(target.length());
        return renamed;
    }

    /**
     * Extracts every entry of the archive below outPath and returns the total size
     * written, or -1 if there is an error.
     */
    private long extractZip(ZipFile zip, String outPath) {
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            long size = 0;
            File baseDir = new File(outPath);
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Each entry path is resolved under outPath and checked before anything is
                // written; one escaping entry aborts the whole extraction with -1.
                File f = new File(outPath + "/" + entry.getName());
                if (!isInsideDirectory(baseDir, f))
                    throw new IOException("Entry outside of target directory: " + entry.getName());

                // Directory entries only create the directory and add nothing to the size.
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }

                InputStream is = zip.getInputStream(entry);
                if (is == null)
                    continue;

                // Parent directories are created on demand, because a file entry can come without
                // a preceding directory entry.
                File parent = f.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();

                // Copies in 512 KiB chunks until the declared entry size has been reached or the
                // stream ends.
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
                    int limit = (int) entry.getSize();
                    int readLimit = 512 * 1024;
                    byte[] buffer = new byte[readLimit];
                    int count;
                    for (int currentRead = 0; currentRead < limit; currentRead += count) {
                        count = is.read(buffer, 0, readLimit);
                        if (count < 0)
                            break;
                        out.write(buffer, 0, count);
                    }
                    out.flush();
                }
                is.close();

                // The returned total is the sum of the written file lengths on disk.
                size += f.length();
            }
            return size;
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example: base
     * /data/out and entry "../x" resolve to /data/x, which lacks the prefix /data/out/ and is
     * rejected. The appended separator keeps a sibling such as /data/outer from passing a plain
     * prefix test.
     */
    private static boolean isInsideDirectory(File baseDir, File f) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Returns false when the entry is absent or anything fails; an existing output file is removed
     * before writing.
     */
    private boolean extractEntry(ZipFile zip, String name, String output) {
        try {

            ZipEntry entry = zip.getEntry(name);
            if (entry == null)
                return false;

            InputStream is = zip.getInputStream(entry);
            if (is == null)
                return false;

            File f = new File(output);
            if (f.exists())
                f.delete();

            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                int limit = (int) entry.getSize();
                int readLimit = 512 * 1024;

                byte[] buffer = new byte[readLimit];
                int count;
                for (int currentRead = 0; currentRead < limit; currentRead += count) {
                    count = is.read(buffer, 0, readLimit);
                    if (count < 0)
                        break;

                    out.write(buffer, 0, count);
                }
                out.flush();
            }
            is.close();
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the UI thread for each progress callback. The bar shows finished bytes over the
     * larger of the summed file sizes and expectedTotal. The text adds bytes in flight and a speed
     * sampled at most once a second, and the service notification gets both totals in thousands of
     * bytes.
     */
    private void updateDownloadProgress(int index, long size, long received, long rate, long expectedTotal) {

        // First callback of a download: show the stop button and fetch the announcement once.
        if (!downloading) {
            downloading = true;
            stopButton.setVisibility(View.VISIBLE);
            fetchAnnouncementAsync();
        }

        if (!progressMap.containsKey(index)) {
            DownloadProgress p = new DownloadProgress();
            p.size = size;
            p.received = received;
            p.rate = rate;
            progressMap.put(index, p);
        } else {
            DownloadProgress p = progressMap.get(index);
            p.size = size;
            p.received = received;
            p.rate = rate;
        }

        // completed counts finished files only; pendingSize sums the received bytes of the files
        // reported in progressMap.
        long completed = bytesCompleted.get();
        long totalBytes = 0;
        long pendingSize = 0;
        for (DownloadProgress p : progressMap.values()) {
            totalBytes += p.size;
            pendingSize += p.received;
        }
        if (totalBytes < expectedTotal)
            totalBytes = expectedTotal;

        long now = System.currentTimeMillis();
        if (lastSpeedTime == 0) {
            lastSpeedTime = now;
        } else {
            // Example: a sample 2000 ms after the last one, with transferred grown from 3,000,000
            // to 5,000,000, gives 2,000,000 / 2.0 = 1,000,000 bytes per second, shown as
            // "976.56KB/s". If transferred did not grow, speed keeps its previous value.
            long timeInSpan = now - lastSpeedTime;
            if (timeInSpan >= 1000) {
                long transferred = completed + pendingSize;
                lastSpeedTime = now;
                if (transferred > lastSpeedBytes) {
                    long delta = transferred - lastSpeedBytes;
                    if (delta == 0)
                        speed = 0;
                    else
                        speed = (long) (delta / (timeInSpan / 1000.0d));
                }

                lastSpeedBytes = transferred;
            }
        }
        // Example: 25 MB finished of a 100 MB total sets the bar to 2500 of the 10000 set in
        // showDownloadStart and shows 25.00%.
        double p = (double) completed / totalBytes;
        progressBar.setProgress((int) (10000.0d * p));

        String text = String.format("%s/%s,%.2f%%  (%s,%s/s)", formatSize(completed), formatSize(totalBytes),
                (completed > 0 ? p * 100.0 : 0.0), formatSize(pendingSize), formatSize(speed));
        progressText.setText(text);
        try {
            DownloadService service = DownloadState.service;
            if (service != null) {
                // Values are divided by 1000 so they fit the int parameters; a missing service or
                // an exception is ignored.
                service.updateNotification((int) (totalBytes / 1000), (int) (completed / 1000));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the unit by the thresholds 1024 and 1048576, with two decimals and no space: 1023
     * gives "1023Bytes", 1536 gives "1.50KB" and 1048576 gives "1.00MB". String.format uses the
     * default locale, so the decimal mark may differ.
     */
    public static String formatSize(long size) {
        StringBuilder builder;
        String unit;
        if (size < 1024L) {
            builder = new StringBuilder();
            builder.append(String.format("%d", size));
            unit = "Bytes";
        } else if (size < 1048576L) {
            builder = new StringBuilder();
            builder.append(String.format("%.2f", size / 1024.0));
            unit = "KB";
        } else {
            builder = new StringBuilder();
            builder.append(String.format("%.2f", size / 1048576.0));
            unit = "MB";
        }
        return builder.append(unit).toString();
    }

    /**
     * true shows the activation-code entry and false the loading screen. Both modes hide the
     * repair, secondary, hint, extra and stop controls and reset the downloading flag, so the next
     * progress callback starts a fresh announcement fetch.
     */
    private void setLayoutMode(boolean codeEntry) {
        hideKeyboard();

        if (codeEntry) {
            ImageView iv = findViewById(R.id.splash_image);

            Glide.with(this).clear(iv);
            mainPanel.setVisibility(View.GONE);
            codeInput.setHint(Strings.hint_code);
            inputContainer.setVisibility(View.VISIBLE);

            confirmButton.setVisibility(View.VISIBLE);

            buttonPanel.setVisibility(View.VISIBLE);

            checkUpdateButton.setVisibility(View.VISIBLE);
            aboutButton.setVisibility(View.VISIBLE);
            if (announcement != null && announcement.length() > 0)
                contactButton.setVisibility(View.VISIBLE);

            // With trial uses left, the extra panel shows the count and the start button's label
            // changes accordingly.
            if (Bumper.remainingCount > 0) {
                extraPanel.setVisibility(View.VISIBLE);
                String remain = String.format(getString(Strings.remaining_format), Bumper.remainingCount);
                extraText.setText(remain);
                startButton.setText(Strings.start_remaining);
            } else {

                startButton.setText(Strings.start_game);

            }
        } else {

            mainPanel.setVisibility(View.VISIBLE);
            statusText.setText(Strings.loading);
            ImageView iv = findViewById(R.id.splash_image);
            Glide.with(this).load(R.drawable.loading).into(iv);
            inputContainer.setVisibility(View.GONE);

            confirmButton.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.GONE);

            checkUpdateButton.setVisibility(View.GONE);
            aboutButton.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);

            extraPanel.setVisibility(View.GONE);
        }

        repairButton.setVisibility(View.GONE);
        secondaryPanel.setVisibility(View.GONE);

        hintText.setVisibility(View.GONE);
        extraButton.setVisibility(View.GONE);

        stopButton.setVisibility(View.GONE);

        downloading = false;
    }

    /**
     * Resets to the loading layout first, then turns it into the upgrade-code entry; the repair
     * button submits the field through submitManualCode and SetUpgradeCode.
     */
    private void showSetupScreen() {
        hideKeyboard();
        setLayoutMode(false);
        ImageView iv = findViewById(R.id.splash_image);
        Glide.with(this).clear(iv);
        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
        codeInput.setHint(Strings.hint_upgrade_code);
        repairButton.setVisibility(View.VISIBLE);
        secondaryPanel.setVisibility(View.VISIBLE);
        extraButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        checkUpdateButton.setVisibility(View.VISIBLE);
        aboutButton.setVisibility(View.VISIBLE);
        if (announcement != null && announcement.length() > 0)
            contactButton.setVisibility(View.VISIBLE);
    }

    /**
     * In mode 1 with uses left, the code check is skipped. Otherwise the start button stays
     * disabled until handleCodeResult re-enables it after TryRequest returns.
     */
    private void startCheck() {

        if (Bumper.mode == 1 && Bumper.remainingCount > 0) {
            setLayoutMode(false);
            startBumperUpdate();
            return;
        }
        startButton.setEnabled(false);
        new Thread(() -> tryRequest()).start();
    }

    /**
     * Shows the loading layout and retries through Bumper on a worker thread, dispatching the
     * result code.
     */
    private void startGameDownload() {
        setLayoutMode(false);

        new Thread(() -> checkRetryNetwork()).start();
    }

    private void checkAppUpdate() {
        int result = Bumper.UpdateAPP();
        runOnUiThread(() -> onAppUpdateResult(result));
    }

    private void onAppUpdateResult(int result) {
        handleResultCode(result);
    }

    private void checkRetryNetwork() {
        int result = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> onGameResult(result));
    }

    private void onGameResult(int result) {
        handleResultCode(result);
    }

    private void tryRequest() {
        String response = Bumper.TryRequest();
        runOnUiThread(() -> onTryResult(response));
    }

    private void onTryResult(String response) {
        handleCodeResult(response);
    }

    /**
     * Example: "error:-16" parses to -16 and shows the invalid-code dialog, while "error:x"
     * becomes -1. "success:" followed by at least five characters activates that credential in the
     * background, and a shorter one gives -7. Empty, null or other text gives -1, which has no
     * case and ends in the force-update dialog.
     */
    private void handleCodeResult(String response) {
        startButton.setEnabled(true);
        if (response != null && response.length() != 0) {
            if (response.startsWith("error:")) {
                try {
                    String err = response.substring(6);
                    handleResultCode(Integer.parseInt(err));
                    return;
                } catch (Exception ignored) {
                    handleResultCode(-1);
                    return;
                }
            }

            if (response.startsWith("success:")) {
                String credential = response.substring(8);
                if (credential != null && credential.length() >= 5) {
                    setLayoutMode(false);
                    new Thread(() -> activateCode(credential)).start();
                } else {
                    handleResultCode(-7);
                }
                return;
            }

            handleResultCode(-1);
        } else
            handleResultCode(-1);
    }

    /**
     * Its code goes through onStartAfterCheck rather than straight to the dispatcher, so the
     * awaitingStartCheck re-check can happen.
     */
    private void activateCode(String code) {
        int result = Bumper.SetActiveCode(code);
        runOnUiThread(() -> onStartAfterCheck(result));
    }

    /**
     * Fewer than five characters opens help page type 3 instead of submitting; otherwise the
     * loading layout appears and the code is activated on a worker thread.
     */
    private void submitCode() {

        String value = codeInput.getText().toString();

        if (value.length() < 5) {

            showStartScreen();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 3);
            this.startActivity(intent);
            return;
        }
        setLayoutMode(false);
        new Thread(() -> setActiveCodeAsync(value)).start();
    }

    /**
     * Same length rule as submitCode, but too short a value only shows a toast, and a valid one
     * goes to SetUpgradeCode.
     */
    private void submitManualCode() {
        String value = codeInput.getText().toString();

        if (value.length() < 5) {
            Toast.makeText(this, getString(Strings.code_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        setLayoutMode(false);
        new Thread(() -> applyUpgradeCode(value)).start();
    }

    /**
     * activeListener is set before the thread starts, so callbacks during Bumper.Start reach this
     * activity.
     */
    private void startBumperUpdate() {
        Bumper.activeListener = this;
        new Thread(() -> startBumper()).start();
    }

    private void startBumper() {
        int result = Bumper.Start();
        runOnUiThread(() -> onStartCodeResult(result));
    }

    private void onStartCodeResult(int code) {
        handleResultCode(code);
    }

    /**
     * setActiveCodeAsync, applyActiveCodeAsync and applyRemoteCodeAsync each call SetActiveCode on
     * the worker thread and end in handleResultCode; they differ only in which UI handler relays
     * the code.
     */
    private void setActiveCodeAsync(String actionCode) {
        int result = Bumper.SetActiveCode(actionCode);
        runOnUiThread(() -> onSubmitCodeResult(result));
    }

    private void onSubmitCodeResult(int result) {
        handleResultCode(result);
    }

    private void applyActiveCodeAsync(String token) {
        int result = Bumper.SetActiveCode(token);
        runOnUiThread(() -> onActiveCodeResult(result));
    }

    private void applyRemoteCodeAsync(String token) {
        int result = Bumper.SetActiveCode(token);
        runOnUiThread(() -> onRemoteCodeResult(result));
    }

    private void onRemoteCodeResult(int result) {
        handleResultCode(result);
    }

    /**
     * Upgrade codes use SetUpgradeCode, but the returned code is dispatched the same way.
     */
    private void applyUpgradeCode(String token) {
        int result = Bumper.SetUpgradeCode(token);
        runOnUiThread(() -> onUpgradeResult(result));
    }

    private void onUpgradeResult(int result) {
        handleResultCode(result);
    }

    private void onActiveCodeResult(int result) {
        handleResultCode(result);
    }

    private void onRetryCodeResult(int result) {
        handleResultCode(result);
    }

    private void onDetailsClick(DialogInterface dlg, int idx) {
        openAboutPage();
    }

    /**
     * Asks ResourceUpdater for the space it needs and shows it in the confirmation dialog.
     */
    private void showSizeInfo() {
        long size = ResourceUpdater.getRequiredSpace();
        showSizeDialog(size);
    }

    /**
     * The template's "{0}" is replaced by the formatted size. Proceed retries the resource update
     * on a worker thread, Exit ends the process, and cancelling reopens the dialog with the same
     * size.
     */
    private void showSizeDialog(long size) {
        String sizeStr = formatSize(size);
        String requiredFormat = getString(Strings.space_required_format);
        String message = requiredFormat.replace("{0}", sizeStr);

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_notice))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setPositiveButton(getString(Strings.proceed),
                        (DialogInterface dlg, int idx) -> {
                            retryDownloadClick(dlg, idx);
                        })
                .setNegativeButton(getString(Strings.exit),
                        (DialogInterface dlg, int idx) -> {
                            System.exit(0);
                        })
                .setOnCancelListener(dlg -> onSizeDialogCancel(size, dlg))
                .create()
                .show();

    }

    private void retryDownloadClick(DialogInterface dlg, int idx) {
        new Thread(() -> retryUpdateAsync()).start();
    }

    private void retryUpdateAsync() {
        int result = ResourceUpdater.retry(this, this);
        runOnUiThread(() -> onRetryUpdateResult(result));
    }

    private void onRetryUpdateResult(int result) {
        handleResultCode(result);
    }

    private void onSizeDialogCancel(long size, DialogInterface dlg) {
        showSizeDialog(size);
    }

    /**
     * Called once per download from the first progress update; a non-empty reply is shown in the
     * web overlay.
     */
    private void fetchAnnouncementAsync() {
        new Thread(() -> fetchAnnouncement()).start();
    }

    private void fetchAnnouncement() {
        String ret = Bumper.RemoteCall(1012, "");
        if (ret != null && ret.length() > 0) {
            runOnUiThread(() -> showAnnouncement(ret));
        }
    }

    /**
     * OK switches to the start screen and opens page type 5.
     */
    private void showServiceDialog(int code) {
        String message = getString(Strings.msg_service);

        new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(Strings.title_service))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setPositiveButton(getString(Strings.ok),
                        (DialogInterface dlg, int idx) -> {
                            openServicePage(dlg, idx);
                        })
                .create().show();
    }

    private void openServicePage(DialogInterface dlg, int idx) {
        showStartScreen();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", 5);
        this.startActivity(intent);
    }

    /**
     * More info opens the about page, Retry runs RetryAtNetworkError on a worker thread, and Exit
     * ends the process. Cancelling re-shows the dialog for the same code.
     */
    private void showInstallErrorDialog(String message, int code) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(Strings.title_error))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNeutralButton(getString(Strings.more_info),
                        (DialogInterface dlg, int idx) -> {
                            onMoreInfoClick(dlg, idx);
                        })
                .setPositiveButton(getString(Strings.retry),
                        (DialogInterface dlg, int idx) -> {
                            onRetryNetwork(dlg, idx);
                        })
                .setNegativeButton(getString(Strings.exit),
                        (DialogInterface dlg, int idx) -> {
                            System.exit(0);
                        })
                .setOnCancelListener(dlg -> onErrorCancel(code, dlg))
                .create()
                .show();
    }

    private void onMoreInfoClick(DialogInterface dlg, int idx) {
        openAboutPage();
    }

    private void onRepairClick(DialogInterface dlg, int idx) {
        new Thread(() -> repairAsync()).start();
    }

    private void onRetryNetwork(DialogInterface dlg, int idx) {
        new Thread(() -> retryNetworkFromDialog()).start();
    }

    private void onErrorCancel(int code, DialogInterface dlg) {
        showErrorDialog(code);
    }

    /**
     * Callable from worker threads such as fetchRemoteStatus, since it only reads strings there
     * and posts the dialog to the UI thread. -6, -7, -11, -25 and -26 have their own messages;
     * others use the default text.
     */
    private void showErrorDialog(int code) {
        String message = getString(R.string.error_default);
        switch (code) {
            case -6:
                message = getString(Strings.error_check_code);
                break;
            case -7:
                message = getString(Strings.error_check_env);
                break;
            case -11:
                message = getString(Strings.error_download_update);
                break;
            case -25:
                message = getString(Strings.error_bumper_killed);
                break;
            case -26:
                message = getString(Strings.error_remote_update);
                break;
        }

        String finalMessage = message;
        runOnUiThread(() -> showInstallErrorDialog(finalMessage, code));
    }

    private void openWebViewRemote(String body) {
        openWebViewForResult(body);
    }

    /**
     * Started for a result with webRequestCode, so closing that page leads onActivityResult to
     * installBundledBum.
     */
    private void openWebViewForResult(String body) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", body);

        startActivityForResult(intent, webRequestCode);
    }

    private void openWebViewFromUrl(String body) {
        openFullWebView(body);
    }

    /**
     * Plain start without a result; used for the page opened by the -28 remote status call.
     */
    private void openFullWebView(String body) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", body);
        this.startActivity(intent);
    }

    private void retryNetworkFromDialog() {
        int result = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> onRetryCodeResult(result));
    }

    private void retryAfterNetworkError() {
        int result = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> onRetryResult(result));
    }

    private void onRetryResult(int result) {
        handleResultCode(result);
    }

    /**
     * Runs the file cleanup and retry on this worker thread, then dispatches the code on the UI
     * thread.
     */
    private void repairAsync() {
        int result = prepareReinstall();
        runOnUiThread(() -> onRepairResult(result));
    }

    private void onRepairResult(int result) {
        handleResultCode(result);
    }

    private void onErrorCode(int code) {
        showServiceDialog(code);
    }

    /**
     * The "continue" marker makes the next handleContinueFlag skip its crash check once. Then
     * load.dat, version.dat, the files in lib/ for Bumper's ABI name and the files in the OBB
     * directory are removed. Finally the Bumper cache is cleared and a network retry is run, whose
     * code is returned.
     */
    private int prepareReinstall() {
        String appDir = getFilesDir().getAbsolutePath();
        try {
            new File(appDir + "/continue").createNewFile();
        } catch (IOException ignored) {
        }

        File loadFile = new File(appDir + "/load.dat");
        if (loadFile.exists())
            loadFile.delete();
        File versionFile = new File(appDir + "/version.dat");
        if (versionFile.exists())
            versionFile.delete();

        String path = appDir + "/lib/" + Bumper.getABIName() + "/";

        File cacheDir = new File(path);

        if (cacheDir.exists()) {
            // Only direct files are removed, since File.delete fails on a directory that is not
            // empty.
            File[] cacheFiles = cacheDir.listFiles();
            for (File cacheFile : cacheFiles)
                cacheFile.delete();
        }

        // delete obb directory
        File obbDir = getObbDir();

        if (obbDir.exists()) {
            File[] obbFiles = obbDir.listFiles();
            for (File obbFile : obbFiles)
                obbFile.delete();
        }

        Bumper.clearCache(this);

        return Bumper.RetryAtNetworkError();
    }

    private void onStartTrialClick(DialogInterface dlg, int i) {
        startBumperUpdate();
    }

    private void onUpdateConfirm(DialogInterface dlg, int i) {
        new Thread(() -> checkAppUpdate()).start();
    }

    @Override
    public void onFileRetry(DownloadTask.FileEntry f, int index, int retryCount) {
    }

    /**
     * Looks for activities that handle the service URL. If any exist, the login hand-off is posted
     * to the UI thread starting with the first one, true is returned, and cb later gets the
     * outcome. False means no handler or an error, and the caller connects directly.
     */
    public static boolean tryOpenService(Activity act, ResultLauncher<Intent, ActivityResult> launcher,
            ResultCallback cb) {
        try {
            String service = getServiceUrl();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(service);
            intent.setData(uri);
            PackageManager pm = act.getPackageManager();
            List<ResolveInfo> rs = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rs.size() > 0) {
                act.runOnUiThread(() -> launchLoginFromList(act, launcher, rs, 0, cb));
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public interface ResultCallback {

        void onResult(String status);
    }

    /**
     * Tries the resolved login activities one by one; an index past the end reports null to cb. A
     * successful reply saves the credential, reports to cb and stops. A non-OK reply carrying
     * "code" reports null and stops; any other reply or a launch failure moves on to the next
     * index.
     */
    private static void launchLoginFromList(Activity act, ResultLauncher<Intent, ActivityResult> launcher,
            List<ResolveInfo> rs, int index, ResultCallback cb) {
        if (rs == null || index < 0 || index >= rs.size()) {
            if (cb != null)
                cb.onResult(null);
            return;
        }
        try {
            ResolveInfo r = rs.get(index);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
            intent.putExtra("action", "login");
            intent.putExtra("app", act.getString(R.string.app_id));
            intent.putExtra("appName", act.getString(R.string.app_name));
            intent.putExtra("did", Bumper.getDeviceId(act));
            intent.putExtra("baseURL", LocalHttpServer.getBaseUrl());

            launcher.launch(intent, (ActivityResult result) -> {
                boolean success = false;
                try {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null && data.hasExtra("code")) {
                        String msg = data.getStringExtra("result");
                        if (msg != null && msg.length() > 0) {
                            // Example: result "1|abc|def" saves "abc" as credential, resets the
                            // active code with ":" and then activates "def". "1|abc" skips the
                            // last step, and "0|abc" counts as failure and tries the next app.
                            String[] fields = Bumper.split(msg, '|');
                            if (fields.length > 0) {
                                boolean waiting = Integer.parseInt(fields[0]) == 1;
                                if (waiting && fields.length > 1 && fields[1].length() > 0) {
                                    Bumper.saveCredential(act, fields[1]);
                                    Bumper.SetActiveCode(":");

                                    if (fields.length > 2 && fields[2].length() > 0) {
                                        Bumper.SetActiveCode(fields[2]);
                                    }
                                    success = true;
                                    act.runOnUiThread(() -> {
                                        if (cb != null)
                                            cb.onResult(msg);
                                    });
                                }
                            }
                        }
                    } else if (data != null && data.hasExtra("code")) {
                        // An explicit refusal ends the search instead of trying further apps.
                        act.runOnUiThread(() -> {
                            if (cb != null)
                                cb.onResult(null);
                        });
                        return;
                    }
                } catch (Exception ignored) {
                }
                if (!success) {
                    act.runOnUiThread(() -> launchLoginFromList(act, launcher, rs, index + 1, cb));
                }
            });

        } catch (Exception ignored) {
            act.runOnUiThread(() -> launchLoginFromList(act, launcher, rs, index + 1, cb));
        }
    }

    /**
     * Fixed URI whose resolvable activities tryOpenService uses for the login hand-off.
     */
    public static String getServiceUrl() {
        return "stacksapp://navapp:8000/service";
    }

    /**
     * Stops the service (errors ignored), clears the progress UI and the stop button, and removes
     * any overlay.
     */
    private void stopDownloadService() {

        try {
            Intent intent = new Intent(this, DownloadService.class);
            this.stopService(intent);
        } catch (Exception ignored) {
        }
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("");

        stopButton.setVisibility(View.GONE);

        hideWebOverlay();

    }

    private void showDownloadList(ArrayList<String[]> al) {
        // Shows only the number of files in the list.
        progressText.setText(String.format(getString(Strings.file_count_format), al.size()));
    }

    private void showDownloadStart(int total, long size) {
        progressBar.setProgress(0);
        // Sets the bar maximum to 10000, the scale that updateDownloadProgress and downloadApk
        // both use.
        progressBar.setMax(10000);
        progressPanel.setVisibility(View.VISIBLE);
        statusText.setText(Strings.downloading);
        progressText.setText(String.format(getString(Strings.download_start_format), total, formatSize(size)));

    }

    /**
     * Replaces any overlay with a new web view placed first in the web container, hiding the logo
     * and main panel. Its size is 600 by 200 dp with a -20 dp top margin, so at density 2.0 it is
     * 1200 by 400 pixels pulled up 40 pixels. Its bridge can install packages, load content,
     * resize, and close the overlay on the UI thread.
     */
    private void showWebOverlay(String body) {
        hideWebOverlay();
        logoView.setVisibility(View.GONE);
        mainPanel.setVisibility(View.GONE);

        webView = new PowerWebView(this);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (600 * dp),
                (int) (200 * dp));
        lp.topMargin = (int) (-20 * dp);
        webView.setLayoutParams(lp);
        webContainer.addView(webView, 0);

        webView.setBridge(new DefaultJsBridge(webView, this, new JsBridgeBase.Listener() {
            @Override
            public void install(String path, JsBridgeBase.InstallCallback c) {
                Bumper.install(MainActivity.this, path, (r) -> {
                    if (c != null)
                        c.onResult(r);
                });
            }

            @Override
            public void load(String content, String friendlyMessage) {
                webView.loadContent(MainActivity.this, content, friendlyMessage);
            }

            private void closeOverlay() {
                hideWebOverlay();
            }

            @Override
            public void close() {
                runOnUiThread(() -> closeOverlay());
            }

            @Override
            public void setDisplay(int height) {
                webView.setDisplayMode(MainActivity.this, height);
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
        }));
        webView.loadContent(this, body, null);
    }

    /**
     * Restores the logo and main panel even when no overlay exists; an existing web view is
     * detached before it is destroyed.
     */
    private void hideWebOverlay() {
        logoView.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.VISIBLE);

        if (webView != null) {
            webView.setVisibility(View.GONE);
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Stops the loading animation and shows the start-game, update-check, about and hint controls;
     * the contact button appears only with an announcement.
     */
    private void showStartScreen() {

        ImageView iv = findViewById(R.id.splash_image);

        Glide.with(this).clear(iv);
        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.GONE);

        confirmButton.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.GONE);
        repairButton.setVisibility(View.GONE);

        secondaryPanel.setVisibility(View.GONE);
        extraButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        checkUpdateButton.setVisibility(View.VISIBLE);
        aboutButton.setVisibility(View.VISIBLE);

        hintText.setVisibility(View.VISIBLE);
        if (announcement != null && announcement.length() > 0)
            contactButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on a worker thread. An empty reply or an exception shows error -7; otherwise the reply
     * opens in the full-screen web view.
     */
    private void fetchRemoteStatus() {
        try {
            String result = Bumper.RemoteCall(1014, "");

            if (result == null || result.length() == 0) {
                showErrorDialog(-7);
                return;
            }
            runOnUiThread(() -> openWebViewFromUrl(result));
        } catch (Exception ignored) {
            showErrorDialog(-7);
        }
    }

    /**
     * Both paths end at installBundledBum: directly on an empty reply or an error, or through
     * onActivityResult after the web view opened for the reply closes.
     */
    private void fetchBundleInfo() {
        try {
            String result = Bumper.RemoteCall(1013, "");

            if (result == null || result.length() == 0) {
                installBundledBum();
                return;
            }
            runOnUiThread(() -> openWebViewRemote(result));

        } catch (Exception ignored) {
            installBundledBum();
        }

    }

    /**
     * Opens the bumper archive and takes the first entry directly under assets/ whose lowercased
     * name ends in ".bum", reading it fully into memory. The hash taken from its name is handed
     * with the bytes to Bumper.fly on a worker thread. If no entry qualifies or the archive can't
     * be read, the bumper file is deleted and error -11 is shown.
     */
    private void installBundledBum() {

        try {
            String bumpfile = Bumper.getBumperPath(this);

            try (ZipFile zipFile = new ZipFile(bumpfile)) {
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName().toLowerCase();

                    if (!entryName.endsWith(".bum")
                            || !entryName.startsWith("assets/"))
                        continue;

                    String bumpName = entryName.substring(7); // remove 'assets/'

                    // Example: "assets/a.bum" qualifies, while "assets/sub/a.bum" does not.
                    if (bumpName.indexOf('/') < 0 /* must be directly inside assets/ */) {

                        InputStream input = new BufferedInputStream(zipFile.getInputStream(entry));

                        ByteArrayOutputStream s = new ByteArrayOutputStream();

                        byte[] buffer = new byte[16384];

                        int len;
                        while ((len = input.read(buffer, 0, buffer.length)) != -1) {

                            s.write(buffer, 0, len);
                        }

                        byte[] originalContent = s.toByteArray();

                        // the 32 characters before the extension are the file's hash
                        String fileMD5 = bumpName.substring(bumpName.length() - 4 - 32, bumpName.length() - 4)
                                .toLowerCase();
                        // activeListener is set before the thread starts, so callbacks during
                        // Bumper.fly reach this activity.
                        Bumper.activeListener = this;
                        new Thread(() -> processPackage(fileMD5, originalContent)).start();

                        return;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        try {
            String bumpfile = Bumper.getBumperPath(this);
            File fbump = new File(bumpfile);
            fbump.delete();
        } catch (Exception ignored) {
        }
        showErrorDialog(-11);
    }

    private void processPackage(String fileMD5, byte[] originalContent) {
        int result = Bumper.fly(fileMD5, originalContent);
        runOnUiThread(() -> onBundleResult(result));
    }

    private void onBundleResult(int result) {
        handleResultCode(result);
    }

    /**
     * Keyboard visibility is inferred from the gap between the root view's height and the visible
     * frame's bottom, with 300 pixels as the threshold and the logo's tag as the current state.
     * Example: height 2000 and bottom 1200 give 800, so the logo saves its size, then shrinks and
     * fades to zero; once the gap drops below 300 it grows back. A gap of exactly 300 changes
     * nothing.
     */
    @Override
    public void onGlobalLayout() {
        ImageView view = logoView;
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootLayout.getRootView().getHeight();
        // Calculate the height of the keyboard
        int keypadHeight = screenHeight - r.bottom;

        ValueAnimator animator;

        // Keyboard is visible
        if (keypadHeight > 300 && view.getTag() == null) {

            int height = view.getHeight();
            int width = view.getWidth();

            savedHeight = height;
            savedWidth = width;

            view.setTag(Boolean.TRUE); // flag keyboard visible

            animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setDuration(400)
                    .setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (height * value);
                params.width = (int) (width * value);
                view.requestLayout();
                view.setAlpha(value);
            });

            // Cancels the running animation; the new one is stored and started below.
            if (logoAnimator != null && logoAnimator.isRunning()) {
                logoAnimator.cancel();
            }
        }

        // Keyboard is hidden
        else if (keypadHeight < 300 && view.getTag() != null) {
            int height = savedHeight;
            int width = savedWidth;

            view.setTag(null); // clear flag

            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(400)
                    .setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (height * value);
                params.width = (int) (width * value);
                view.requestLayout();
                view.setAlpha(value);
            });

            if (logoAnimator != null && logoAnimator.isRunning()) {
                logoAnimator.cancel();
            }
        } else
            return;
        logoAnimator = animator;
        animator.start();
    }

    /**
     * Uses a throwaway view when nothing has focus, so the call always has a view to read a window
     * token from; errors are ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            focus = focus == null ? new View(this) : focus;
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v.getId() == R.id.code_input) {
            if (hasFocus) {
                inputContainer.setActivated(true);
            }
        } else {
            if (hasFocus) {
                inputContainer.setActivated(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable edt) {

        // Trimmed text decides the state, so a field of only spaces counts as empty: the clear
        // button becomes invisible and confirm looks inactive.
        String code = codeInput.getText().toString().trim();
        clearButton.setVisibility(code.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(code)) {// 输入框中有值

            confirmButton.setBackgroundResource(R.drawable.button_active);
            confirmButton.setTextColor(getResources().getColor(Colors.text_active));
        } else {
            confirmButton.setBackgroundResource(R.drawable.button_inactive);
            confirmButton.setTextColor(getResources().getColor(Colors.text_inactive));
        }
    }

    /**
     * Bridge used by the startup web view built in createWebView; its annotated methods are
     * callable from page JavaScript. WebView calls such methods on a background thread, so the two
     * that change the UI post their work with runOnUiThread.
     */
    private class JsBridge extends JsBridgeBase {
        public JsBridge(PowerWebView bridge, Activity owner, JsBridgeBase.Listener listener) {
            super(bridge, owner, listener);
        }

        @JavascriptInterface
        public String getStartupProtocalURL() {
            return MainActivity.getStartupUrl();
        }

        @JavascriptInterface
        public String getLocalHttpURLBase() {
            return LocalHttpServer.getBaseUrl();
        }

        @JavascriptInterface
        public int LocalHttpLoadURI(String url, boolean preload) {
            // Passes the URL and preload flag to LocalHttpServer and returns its result unchanged.
            return LocalHttpServer.loadUri(url, preload);
        }

        @JavascriptInterface
        public boolean IsLocalHttpURICached(String url) {
            return LocalHttpServer.isCached(url);
        }

        @JavascriptInterface
        public void StartGame() {
            runOnUiThread(() -> startGameDownload());

        }

        @JavascriptInterface
        public void SwitchToStartGame() {
            runOnUiThread(() -> showStartScreen());
        }
    }

    /**
     * Only acts when a startup URL was captured in onCreate; a true return makes runStartupChecks
     * stop before the install check and start screen.
     */
    private boolean tryShowWebDialog() {
        String url = getStartupUrl();
        if (url == null || url.length() < 1)
            return false;

        PowerWebView wb = createWebView();
        if (wb == null)
            return false;
        wb.setDisplayMode(this, 15);

        return true;
    }

    /**
     * Returns null if building the view or its bridge throws. The bridge maps orientation 1 to
     * sensor portrait and 2 to sensor landscape and ignores other values. Page URLs are rewritten
     * against the local server, requests go to the local provider when present, and the activity
     * title follows the page title once loading reaches 100.
     */
    private PowerWebView createWebView() {
        try {
            PowerWebView w = new PowerWebView(this);
            JsBridge bridge = new JsBridge(w, this, new JsBridgeBase.Listener() {
                @Override
                public void setOrientation(int orientation) {
                    runOnUiThread(() -> {
                        switch (orientation) {
                            case 1:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                break;
                            case 2:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                break;

                        }
                    });
                }

                @Override
                public void install(String path, JsBridgeBase.InstallCallback c) {
                    Bumper.install(MainActivity.this, path, (r) -> {
                        if (c != null)
                            c.onResult(r);
                    });
                }

                @Override
                public void load(String content, String friendlyMessage) {
                    w.loadContent(MainActivity.this, content, friendlyMessage);
                }

                @Override
                public void close() {
                    w.destroy();
                }

                @Override
                public void setDisplay(int height) {
                    w.setDisplayMode(MainActivity.this, height);
                }

                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onToggle(boolean needReboot) {

                }

            });
            w.setBridge(bridge);
            w.setClientHooks(new PowerWebView.ClientHooks() {

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {
                    return false;
                }

                @Override
                public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture,
                        Message resultMsg) {
                    return false;
                }

                @Override
                public void onHideCustomView() {

                }

                @Override
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                }

                @Override
                public String rewriteUrl(String data) {
                    return resolveBaseUrl(data);

                }

                @Override
                public void onProgressChanged(WebView view, int progress) {

                    if (progress == 100) {
                        String title = view.getTitle();
                        MainActivity.this.setTitle(title);
                    }
                }

                @Override
                public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    LocalResourceProvider cp = LocalHttpServer.getProvider();

                    return cp == null ? null : cp.intercept(view, request);
                }

            });
            return w;
        } catch (Exception ignored) {
        }
        return null;

    }

    /**
     * Adds "/" only when the base does not end with one and the path does not start with one; for
     * example, base "b" and path "p.html" give "b/p.html".
     */
    private String resolveBaseUrl(String path) {
        String baseUrl = LocalHttpServer.getBaseUrl();
        return baseUrl.endsWith("/") || path.startsWith("/") ? (baseUrl + path) : (baseUrl + "/" + path);
    }

}
