// Stand-in for the engine library's download task: a file of the game's file list.
package com.xway.app;

public class DownloadTask {

    public static class FileEntry {
        /** 0 plain file, 1 zip holding the file, 2 zip unpacked whole. */
        public int packing;
        /** 1 files dir, 2 the bumper file, 9 and 10 the external files dir. */
        public int target;
        public String fileName;
        public long size;
        public String md5;
    }
}
