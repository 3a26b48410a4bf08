// Stand-in for the permission library, on the platform's own permission request through the activity's
// result registry. Its name "android.permission.NOTIFICATION_SERVICE" means "this app may post notifications".
package com.permission.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Permissions {
    private static final String NOTIFICATIONS = "android.permission.NOTIFICATION_SERVICE";
    private final ComponentActivity activity;
    private final List<String> names = new ArrayList<>();
    private ActivityResultLauncher<String[]> launcher;

    private Permissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public static boolean isGranted(Context ctx, String permission) {
        if (NOTIFICATIONS.equals(permission))
            return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Permissions with(ComponentActivity activity) {
        return new Permissions(activity);
    }

    public Permissions permission(String name) {
        names.add(name);
        return this;
    }

    /** Notifications are asked for as POST_NOTIFICATIONS where the SDK has it (33 and later), and count as granted
     * when they are then enabled. */
    public void request(PermissionCallback callback) {
        List<String> asked = new ArrayList<>();
        for (String name : names)
            if (!NOTIFICATIONS.equals(name))
                asked.add(name);
            else if (Build.VERSION.SDK_INT >= 33)
                asked.add("android.permission.POST_NOTIFICATIONS");
        launcher = activity.getActivityResultRegistry().register(
                "permissions" + System.identityHashCode(this), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher.unregister();
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    for (String name : names) {
                        boolean ok = NOTIFICATIONS.equals(name) ? isGranted(activity, name)
                                : Boolean.TRUE.equals(result.get(name));
                        (ok ? granted : denied).add(name);
                    }
                    if (denied.isEmpty()) {
                        callback.onGranted(granted, true);
                        return;
                    }
                    boolean never = true;
                    for (String name : denied)
                        never &= !activity.shouldShowRequestPermissionRationale(name);
                    callback.onDenied(denied, never);
                });
        launcher.launch(asked.toArray(new String[0]));
    }
}
