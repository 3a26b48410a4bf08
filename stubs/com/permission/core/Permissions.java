// Stand-in for the permission library, on the platform's own permission request through the activity's
// result registry.
package com.permission.core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Permissions {
    private final ComponentActivity activity;
    private final List<String> names = new ArrayList<>();
    private ActivityResultLauncher<String[]> launcher;

    private Permissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public static boolean isGranted(Context ctx, String permission) {
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Permissions with(ComponentActivity activity) {
        return new Permissions(activity);
    }

    public Permissions permission(String name) {
        names.add(name);
        return this;
    }

    public void request(PermissionCallback callback) {
        launcher = activity.getActivityResultRegistry().register(
                "permissions" + System.identityHashCode(this), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher.unregister();
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    for (String name : names)
                        (Boolean.TRUE.equals(result.get(name)) ? granted : denied).add(name);
                    if (denied.isEmpty()) {
                        callback.onGranted(granted, true);
                        return;
                    }
                    boolean never = true;
                    for (String name : denied)
                        never &= !activity.shouldShowRequestPermissionRationale(name);
                    callback.onDenied(denied, never);
                });
        launcher.launch(names.toArray(new String[0]));
    }
}
