package com.oblania.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;

/** Other launchers of the game on this device, found through the package manager, never this app itself. */
public class InstalledApps {
    /** The links that launchers able to reinstall, or to hand over their data, answer. */
    public static final String REINSTALL_URL = "stacksapp://navapp:8000/reinstall";
    public static final String MIGRATE_URL = "stacksapp://navapp:8000/migrate";

    public static class Entry {
        public final ActivityInfo activityInfo;

        Entry(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }
    }

    public interface Callback {
        void onFound(ArrayList<Entry> reinstallers, ArrayList<Entry> migrators);
    }

    /** True when apps were found and the callback got them. */
    public static boolean find(Context ctx, Callback callback) {
        // Both queries always run. An app answering both links appears in both lists.
        ArrayList<Entry> reinstallers = query(ctx, REINSTALL_URL);
        ArrayList<Entry> migrators = query(ctx, MIGRATE_URL);
        // With both lists empty the callback is never called, and the caller only sees false.
        if (reinstallers.isEmpty() && migrators.isEmpty())
            return false;
        callback.onFound(reinstallers, migrators);
        return true;
    }

    private static ArrayList<Entry> query(Context ctx, String url) {
        ArrayList<Entry> found = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // MATCH_DEFAULT_ONLY keeps activities that accept CATEGORY_DEFAULT, as an implicit start
        // needs. This app answers the same links, so its own package is filtered out.
        for (ResolveInfo r : ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
            if (!r.activityInfo.packageName.equals(ctx.getPackageName()))
                found.add(new Entry(r.activityInfo));
        return found;
    }
}
