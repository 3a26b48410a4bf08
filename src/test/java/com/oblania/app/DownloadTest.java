/*
 * Robolectric tests of MainActivity's download path, driven by engine result codes and direct
 * callback calls. The serve helper writes files into the local server's folder and points the
 * "resources" preference at it, so downloads go over real HTTP to 127.0.0.1. The tests cover a
 * file list installed by packing kind, an archive whose entry climbs out of its folder, an
 * unreachable server, a file too large for the free space, the foreground service with the
 * notification permission, APK update checks, and the progress texts.
 */
package com.oblania.app;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.xway.app.Bumper;
import com.xway.unity.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {

    /** A resource server on this machine: the app's own local server, serving the files put here. */
    private File serve(String name, byte[] content) throws Exception {
        // The local server's root is filesDir/www, so a file here is answered at baseUrl + "res/"
        // + name.
        File f = new File(act.getFilesDir(), "www/res/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        // commit writes synchronously, so the new server address is stored before the next engine
        // code is handed over.
        act.getSharedPreferences("resources", 0).edit()
                .putString("resource_server", LocalHttpServer.getBaseUrl() + "res/").commit();
        return f;
    }

    private String row(String name, byte[] content, int packing, int target) throws Exception {
        File f = serve(name, content);
        // Builds a file list row of name, byte length, Bumper.getStrongHash of the served file,
        // packing and target. For example, the six bytes of "engine" give "game.bin,6,<hash>,0,1".
        return name + "," + content.length + "," + Bumper.getStrongHash(f.getPath()) + "," + packing + "," + target;
    }

    /**
     * Arguments alternate entry name and content; a name ending in "/" with empty content makes a
     * folder entry.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        File f = File.createTempFile("test", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void resourceCheckDownloadsAndInstallsEachFileThenLaunches() throws Exception {
        // The rows cover three packings, checked below. Packing 0 with target 1 puts game.bin in
        // the files folder as an executable, packing 1 unpacks libgame.so there, and packing 2
        // with target 9 unpacks data/ into the external files folder.
        String list = row("game.bin", "engine".getBytes(), 0, 1) + "\n"
                + row("libgame.so", zip("libgame.so", "native"), 1, 1) + "\n"
                + row("data.zip", zip("data/", "", "data/level1.txt", "level"), 2, 9) + "\n";
        serve("files.txt", list.getBytes());
        code(4);
        // The resource check finishes off the main thread, so the test polls until the player
        // activity's launch is recorded.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        File files = act.getFilesDir();
        assertTrue(new File(files, "game.bin").canExecute());
        assertEquals("native", new String(Files.readAllBytes(new File(files, "libgame.so").toPath())));
        File external = act.getExternalFilesDir(null);
        assertTrue(new File(external, "data/level1.txt").exists());

        assertTrue(new File(files, "game.bin").delete()); // removed: fetched again before the broken archive
        // bad.zip's only entry climbs two folders up. The download must report failure without
        // writing outside the external folder, while rows listed before it still install.
        serve("files.txt", (list + row("bad.zip", zip("../../evil.txt", "x"), 2, 9) + "\n").getBytes());
        code(4);
        waitFor(() -> "The download failed.".equals(message()));
        assertEquals("The download failed.", message());
        assertTrue(new File(files, "game.bin").exists());
        assertFalse(new File(external, "../../evil.txt").exists());

        // Points the resource server at a port with no server behind it here, so the check reports
        // the service as unavailable.
        act.getSharedPreferences("resources", 0).edit().putString("resource_server", "http://127.0.0.1:9/").commit();
        code(4);
        waitFor(() -> message().startsWith("The service"));
        assertEquals("The service is not available right now.", message());
    }

    @Test
    public void tooLittleSpaceAsksAndProceedRetriesWithoutTheCheck() throws Exception {
        // Declares 10^15 bytes. In MB that is 1e15 / 1048576 = 953674316.40625, shown rounded as
        // 953674316.41.
        serve("files.txt", ("huge.bin,1000000000000000,00000000000000000000000000000000,0,1\n").getBytes());
        code(4);
        waitFor(() -> message().startsWith("Not enough"));
        assertEquals("Not enough free space: 953674316.41MB are needed.", message());
        int before = dialogs();
        // Cancelling does not clear the question: a new dialog with the same message appears, so
        // the count rises by one.
        dialog().cancel();
        settle();
        assertEquals(before + 1, dialogs());
        assertTrue(message().startsWith("Not enough"));
        // Proceed retries without the space check. The download then fails, because huge.bin was
        // never served.
        press(BUTTON_POSITIVE);
        waitFor(() -> "The download failed.".equals(message()));
        assertEquals("The download failed.", message());
    }

    @Test
    public void backgroundDownloadRunsInTheForegroundServiceAfterThePermissionQuestion() throws Exception {
        act.onFileProgress(0, 10, 100, 5);
        settle();
        int before = dialogs();
        click(R.id.stop_button); // notifications are on: no question
        assertEquals(before, dialogs());
        assertEquals(DownloadService.class.getName(),
                shadowOf(act.getApplication()).getNextStartedService().getComponent().getClassName());
        // With notifications off, stopping asks first. Accepting requests POST_NOTIFICATIONS, and
        // even a denial still starts the service.
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        click(R.id.stop_button);
        assertEquals("Allow notifications to see the download progress in the background.", message());
        press(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(DownloadService.class.getName(),
                shadowOf(act.getApplication()).getNextStartedService().getComponent().getClassName());

        // Neutral goes on without the permission. Robolectric only records startService, so the
        // recorded intent is built into a running service here by hand.
        click(R.id.stop_button);
        press(BUTTON_NEUTRAL); // continue anyway
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(act.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // onStartCommand has published this instance and created a session handler.
        assertEquals(service.get(), DownloadState.service);
        assertNotNull(MainActivity.sessionHandle);
        act.onDownloadStart(1, 200_000);
        act.onFileProgress(0, 50_000, 200_000, 5);
        settle();
        // Id 1 is the notification DownloadService posts; the 200,000 total passed to
        // onDownloadStart and onFileProgress reaches it as a maximum of 200.
        Notification n = shadowOf(act.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(200, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Stopping the download hides the progress panel and the stop button and stops the
        // service. Destroying the service then clears both statics through onDestroy.
        act.onDownloadStopped();
        settle();
        assertEquals(DownloadService.class.getName(),
                shadowOf(act.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(shown(R.id.progress_panel));
        assertFalse(shown(R.id.stop_button));
        service.destroy();
        assertNull(DownloadState.service);
        assertNull(MainActivity.sessionHandle);
    }

    @Test
    public void apkUpdateIsDownloadedCheckedAndInstalled() throws Exception {
        // The APK is served locally, and its hash is the value the update call compares against.
        File apk = serve("game.apk", "apk-content".getBytes());
        String url = LocalHttpServer.getBaseUrl() + "res/game.apk";
        String md5 = Bumper.getStrongHash(apk.getPath());
        AtomicReference<String> answer = new AtomicReference<>();
        // onApkUpdate waits for the installer's answer, so it runs on its own thread while the
        // test answers the install request.
        new Thread(() -> answer.set(act.onApkUpdate(new String[] {"", "", url, "11", "x", md5}))).start();
        waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult installer = shadowOf(act).getNextStartedActivityForResult();
        // The install request uses code 3001 and the package-archive MIME type; a RESULT_OK reply
        // lets the pending call return "1|".
        assertEquals(3001, installer.requestCode);
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        shadowOf(act).receiveResult(installer.intent, Activity.RESULT_OK, null);
        waitFor(() -> answer.get() != null);
        assertEquals("1|", answer.get());

        // With the hash in the fifth argument, the call answers straight away on the test thread
        // and hands the file to the installer through a content URI, not a file path.
        assertEquals("1|", act.onApkUpdate(new String[] {"", "", url, "11", md5, "y"})); // already there
        assertEquals("content", started().getData().getScheme());

        answer.set(null);
        // When neither the fifth nor the sixth argument matches the file's hash, the answer is
        // "-11|".
        new Thread(() -> answer.set(act.onApkUpdate(new String[] {"", "", url, "11", "x", "y"}))).start();
        waitFor(() -> answer.get() != null);
        assertEquals("-11|", answer.get());
    }

    @Test
    public void progressAndStatusTextsAndTheEndOfTheDownload() throws Exception {
        act.onStatusUnknown();
        settle();
        TextView progress = act.findViewById(R.id.progress_text);
        assertEquals("Waiting for the server…", progress.getText().toString());
        act.onStatusRetry();
        settle();
        assertEquals("Retrying the download…", progress.getText().toString());
        act.onDownloadStart(2, 2048);
        settle();
        assertEquals("Downloading 2 files (2.00KB)", progress.getText().toString());
        act.onFileProgress(0, 1024, 2048, 100);
        settle();
        assertEquals("0Bytes/2.00KB,0.00%  (1.00KB,0Bytes/s)", progress.getText().toString());
        // formatSize steps by 1024 per unit and keeps two decimals: 1536 / 1024 = 1.50KB, and 3 ×
        // 1048576 bytes is 3.00MB.
        assertEquals("1.50KB", MainActivity.formatSize(1536));
        assertEquals("3.00MB", MainActivity.formatSize(3 * 1048576));

        // A leftover temporary.apk and a started service, so code 5 can be seen to delete the file
        // and make the service stop itself.
        File temporary = new File(Bumper.getDownloadDir(act), "temporary.apk");
        assertTrue(temporary.createNewFile());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class)
                .create().startCommand(0, 1);
        code(5);
        assertFalse(temporary.exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
