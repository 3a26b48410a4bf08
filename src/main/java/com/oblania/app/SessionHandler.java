package com.oblania.app;

import android.app.Activity;
import android.content.Context;

import com.xway.app.Bumper;

import java.io.File;

/** The running download's session, held by DownloadService while it runs. */
public class SessionHandler {
    public static final int DOWNLOADING = 1;
    public static final int INSTALLED = 2;

    /** INSTALLED once the game's files are in place (its version.dat written), else DOWNLOADING. */
    public int getState(Context ctx) {
        // Only the file's presence counts, not its contents.
        return new File(ctx.getFilesDir(), "version.dat").exists() ? INSTALLED : DOWNLOADING;
    }

    /** The engine's callbacks go to this activity. */
    public void attach(Activity act) {
        // An activity that is not a listener leaves the previous listener in place.
        if (act instanceof Bumper.Listener)
            Bumper.activeListener = (Bumper.Listener) act;
    }

    public void release() {
        // Clears the shared handle only while it still points here, so releasing an older handler
        // leaves a newer session alone.
        if (MainActivity.sessionHandle == this)
            MainActivity.sessionHandle = null;
    }
}
