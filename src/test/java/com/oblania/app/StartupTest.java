/*
 * Covers what MainActivity does around starting the game. This includes the update, announcement
 * and other-launcher checks that follow result 9, and taking over an older launcher's data through
 * MigrateActivity. It also covers the crash marker around a game launch, bundle install from the
 * bumper file, and the resume, restart, install-result and keyboard-layout handling. Fake
 * launchers are registered with the Robolectric package manager so that launcher queries resolve
 * to them. Requests and answers between the activities go through ShadowActivity's started intents
 * and receiveResult.
 */
package com.oblania.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.xway.app.Bumper;
import com.xway.unity.PlayerActivity;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestSupport {

    private void launcher(String url, String pkg) {
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("stacksapp");
        filter.addDataAuthority("navapp", "8000");
        filter.addDataPath(Uri.parse(url).getPath(), 0);
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * With forceUpdate set, code 9 offers an update whose download the engine refuses. Without it,
     * an announcement is shown first and then the start screen. A launcher answering MIGRATE_URL
     * is asked, in mode 2, to hand its data to MigrateActivity, and after its OK result the old
     * package is offered for removal. A launcher answering REINSTALL_URL is opened in mode 1;
     * after its OK result, accepting removes this app's own package and finishes the activity.
     */
    @Test
    public void startupChecksOfferUpdateOtherLaunchersAndTheStartScreen() throws Exception {
        setField(act, "forceUpdate", true);
        code(9);
        press(BUTTON_POSITIVE); // Update: refused by the engine
        assertEquals("The download failed.", message());
        setField(act, "forceUpdate", false);

        setField(act, "announcement", "<p>News</p>");
        code(9); // nothing installed elsewhere: the announcement, then the start screen
        assertEquals("<p>News</p>", started().getStringExtra("body"));
        assertTrue(shown(R.id.extra_button));
        assertTrue(shown(R.id.hint_text));

        launcher(InstalledApps.MIGRATE_URL, "com.example.old");
        code(9);
        ShadowActivity.IntentForResult migrate = shadowOf(act).getNextStartedActivityForResult();
        // The request names this package, MigrateActivity and the local server base, which lets
        // the old launcher send its data back here.
        assertEquals(2, migrate.intent.getIntExtra("mode", 0));
        assertEquals(act.getPackageName(), migrate.intent.getStringExtra("package"));
        assertEquals(MigrateActivity.class.getName(), migrate.intent.getStringExtra("className"));
        assertEquals(LocalHttpServer.getBaseUrl(), migrate.intent.getStringExtra("baseURL"));
        shadowOf(act).receiveResult(migrate.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("The old launcher is no longer needed. Uninstall it?", message());
        press(BUTTON_POSITIVE);
        Intent uninstall = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.old", uninstall.getDataString());

        launcher(InstalledApps.REINSTALL_URL, "com.example.other");
        code(9);
        assertEquals("Another launcher of this game is installed. Open it?", message());
        press(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult reinstall = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.example.other", reinstall.intent.getComponent().getPackageName());
        assertEquals(1, reinstall.intent.getIntExtra("mode", 0));
        shadowOf(act).receiveResult(reinstall.intent, Activity.RESULT_OK, null);
        settle();
        press(BUTTON_POSITIVE);
        assertEquals("package:com.oblania.app", started().getDataString());
        assertTrue(act.isFinishing());
    }

    /**
     * MigrateActivity copies the file named by the intent data to the bumper path and stores the
     * credential extra, then finishes with RESULT_OK. When the source file is missing, it finishes
     * with RESULT_CANCELED and leaves the stored credential unchanged.
     */
    @Test
    public void migrateActivitySavesTheOlderLaunchersData() throws Exception {
        File bumper = File.createTempFile("bumper", ".apk");
        Files.write(bumper.toPath(), "old bumper".getBytes());
        Intent intent = new Intent().setData(Uri.fromFile(bumper)).putExtra("credential", "old-credential");
        Activity migrate = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(migrate).getResultCode());
        assertTrue(migrate.isFinishing());
        assertEquals("old-credential", Bumper.getCredential(act));
        assertEquals("old bumper", new String(Files.readAllBytes(new File(Bumper.getBumperPath(act)).toPath())));

        // The ".gone" suffix names a file that was never created, while the new credential extra
        // shows whether anything is written on failure.
        intent.setData(Uri.fromFile(new File(bumper.getPath() + ".gone"))).putExtra("credential", "new-credential");
        migrate = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(migrate).getResultCode());
        assertEquals("old-credential", Bumper.getCredential(act));
    }

    /**
     * Code 6 starts PlayerActivity, finishes the main activity and leaves the maycrash marker in
     * the files dir. On the next launch the marker is still there, so a repair-or-start dialog
     * comes up. Repair deletes the listed game files and writes a continue marker before sending
     * the code, which the engine refuses. The continue marker lets the next code 6 skip the dialog
     * once and is removed on use. Creating PlayerActivity with act as the active listener removes
     * maycrash.
     */
    @Test
    public void gameLaunchGuardsAgainstACrashOfThePreviousLaunch() throws Exception {
        File files = act.getFilesDir();
        ShadowEnvironment.addExternalDir(act.getExternalFilesDir(null).getPath() + "/shared"); // for the OBB dir
        code(6);
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(act.isFinishing());
        assertTrue(new File(files, "maycrash").exists());

        launchApp();
        code(6); // the marker is still there: the last launch crashed
        assertEquals("The game stopped unexpectedly last time. Repair its files or start it again?", message());
        // Each file is created first so that its absence after repair proves the repair removed
        // it; the list covers the files dir, the cache, the native library for this ABI and the
        // OBB dir.
        File[] removed = {new File(files, "load.dat"), new File(files, "version.dat"), new File(act.getCacheDir(), "e"),
                new File(files, "lib/" + Bumper.getABIName() + "/libgame.so"), new File(act.getObbDir(), "main.obb")};
        for (File f : removed) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        press(BUTTON_POSITIVE); // repair: refused by the engine
        assertTrue(new File(files, "continue").exists());
        for (File f : removed)
            assertFalse(f.getPath(), f.exists());
        assertEquals("The code is invalid.", message());
        code(6); // the continue marker skips the check once
        assertFalse(new File(files, "continue").exists());
        player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

        Bumper.activeListener = act;
        Robolectric.buildActivity(PlayerActivity.class, player).setup();
        assertFalse(new File(files, "maycrash").exists());
    }

    /**
     * A bumper zip holding an assets/game….bum entry is handed to the engine, which refuses it
     * with one dialog. A zip without such an entry is deleted, and the download-failed message
     * follows. Result -28 shares the device-check message. openWebViewFromUrl passes its HTML as
     * the body extra of FullWebViewActivity.
     */
    @Test
    public void bundleInstallAndRemoteStatus() throws Exception {
        File bumper = new File(Bumper.getBumperPath(act));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bumper))) {
            zip.putNextEntry(new ZipEntry("assets/game0123456789abcdef0123456789abcdef.bum"));
            zip.write("bundle".getBytes());
        }
        int before = dialogs();
        code(5);
        assertEquals(before + 1, dialogs());
        assertEquals("The code is invalid.", message()); // handed to Bumper.fly, refused
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bumper))) {
            zip.putNextEntry(new ZipEntry("assets/readme.txt"));
        }
        code(5);
        assertFalse(bumper.exists());
        assertEquals("The download failed.", message());

        code(-28);
        assertEquals("The device could not be checked.", message());
        call(act, "openWebViewFromUrl", "<p>Status</p>");
        Intent status = started();
        assertEquals(FullWebViewActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("<p>Status</p>", status.getStringExtra("body"));
    }

    /**
     * The about page posts messages through its bridge. "Close" leaves the page open and queues no
     * action. "SwitchToGameStart" finishes the page and queues an action that onResume carries out
     * by showing the start screen. "StartGame" is queued the same way and cleared on resume, where
     * it leads to one refused start. After that, onRestart registers the activity as Bumper's
     * listener again, a canceled install result reaches the install callback as -1, and a covered
     * window shrinks the logo until a new layout uncovers it.
     */
    @Test
    public void resumeActionsStartButtonRestartAndInstallResult() throws Exception {
        String about = served("about.html");
        assertTrue(about.contains("postMessage('SwitchToGameStart')") && about.contains("postMessage('StartGame')"));
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(act, WebViewActivity.class).putExtra("type", 2)).setup().get();
        Object bridge = shadowOf(find(page.getWindow().getDecorView(), PowerWebView.class))
                .getJavascriptInterface("bridge");
        call(bridge, "postMessage", "Close");
        settle();
        assertFalse(page.isFinishing());
        // Neither a page that stays open nor the unknown "Close" message leaves an action for
        // onResume.
        assertEquals(MainActivity.PendingAction.None, MainActivity.pendingAction);
        call(bridge, "postMessage", "SwitchToGameStart");
        settle();
        assertTrue(page.isFinishing());
        // The switch waits for onResume: until then the start screen is not shown.
        assertFalse(shown(R.id.extra_button));
        call(act, "onResume");
        assertTrue(shown(R.id.extra_button));
        call(bridge, "postMessage", "StartGame");
        int before = dialogs();
        call(act, "onResume");
        settle();
        assertEquals(MainActivity.PendingAction.None, MainActivity.pendingAction);
        assertEquals(before + 1, dialogs());
        click(R.id.extra_button);
        assertEquals(before + 2, dialogs());
        assertEquals("The code is invalid.", message());

        Bumper.activeListener = null;
        // A SessionHandler is set so that onRestart has a session to work with before it registers
        // the listener.
        MainActivity.sessionHandle = new SessionHandler();
        act.onRestart(new String[0]);
        assertEquals(act, Bumper.activeListener);

        File apk = new File(Bumper.getDownloadDir(act), "x.apk");
        assertTrue(apk.createNewFile());
        // The start value 1 differs from the expected -1, so the assertion proves the callback
        // ran; a one-element array lets the lambda write it.
        int[] result = {1};
        Bumper.install(act, apk.getPath(), r -> result[0] = r);
        settle();
        // Request code 3001 is the one the install call is expected to wait on; RESULT_CANCELED
        // maps to -1 in the callback.
        act.onActivityResult(3001, Activity.RESULT_CANCELED, null);
        assertEquals(-1, result[0]);

        View decor = act.getWindow().getDecorView();
        View logo = act.findViewById(R.id.logo_view);
        int height = logo.getHeight();
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 1000); // a keyboard covers the lower part
        act.onGlobalLayout();
        // The logo is tagged TRUE while shrunk; the tag returning to null marks that it was
        // restored.
        assertEquals(Boolean.TRUE, logo.getTag()); // the logo shrinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the window is laid out again, uncovered
        assertNull(logo.getTag());
        assertEquals(height, logo.getLayoutParams().height);
        assertEquals(1f, logo.getAlpha(), 0f);
    }
}
