package com.frank.ffmpeg.util;

import java.io.File;

/**
 * Stand-in for the FFmpeg library's file helper.
 */
public class FileUtil {

    /**
     * Deletes the file if there is one; a null path does nothing.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
