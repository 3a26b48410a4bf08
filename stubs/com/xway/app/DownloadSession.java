// Stand-in for the engine library's download session: the states a file passes through.
package com.xway.app;

public class DownloadSession {

    public enum State {
        Downloading, Completed, Failed
    }
}
