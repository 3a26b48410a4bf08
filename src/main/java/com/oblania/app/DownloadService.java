/*
 * Keeps a download alive as a foreground service with a progress notification. onStartCommand sets
 * up the channel and an indeterminate notification, goes foreground, publishes the instance in
 * DownloadState.service so other code can reach updateNotification, and creates a session handler
 * if none is set. onDestroy clears that static and releases MainActivity's handler.
 */
package com.oblania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.xway.app.Strings;

/** The foreground service that keeps the game's download going while MainActivity is in the background. */
public class DownloadService extends Service {
    private static final String CHANNEL = "download";
    private static final int NOTIFICATION = 1;

    private NotificationCompat.Builder builder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(Strings.downloading))
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true);
        // The service is promoted to the foreground with notification id 1, the same id that
        // updateNotification later replaces.
        startForeground(NOTIFICATION, builder.build());
        DownloadState.service = this;
        if (MainActivity.sessionHandle == null)
            MainActivity.sessionHandle = new SessionHandler();
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    public void updateNotification(int totalKB, int doneKB) {
        // Calls that arrive before onStartCommand has built the notification are dropped.
        if (builder == null)
            return;
        // Switches from indeterminate to determinate progress, with the total in KB as the maximum
        // and the amount done in KB as the position.
        builder.setProgress(totalKB, doneKB, false);
        getSystemService(NotificationManager.class).notify(NOTIFICATION, builder.build());
    }

    @Override
    public void onDestroy() {
        DownloadState.service = null;
        MainActivity.releaseHandler();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
