package com.oblania.app;

/** The state of the game's download: the foreground service that keeps it going, while it runs. */
public class DownloadState {
    public static DownloadService service = null;

    /** The download is over: its service stops. */
    public static void reset() {
        // Read once, since onDestroy may clear the field meanwhile.
        DownloadService s = service;
        if (s != null)
            s.stopSelf();
    }
}
