package com.velsarix.videowatermark.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SDCardUtil {

    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * A file path for a picked Uri: its own path for a file: Uri, the media store's data column
     * for a content: Uri. Never null: a Uri that names no file gives "".
     */
    public static String getphonepath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return path == null ? "" : path;
    }

    /**
     * A new .mp4 path in the app's movies folder; every call gives another name, even within one
     * millisecond.
     */
    public static String getvideoFileName(Context context) {
        return new File(getFolder(context, Environment.DIRECTORY_MOVIES),
                "VID_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + ".mp4").getPath();
    }

    /**
     * Saves the frame as a JPEG in the app's pictures folder and returns its path, or null when it
     * can't be written.
     */
    public static String savePhotoToSD(Bitmap bitmap, Context context) {
        File file = new File(getFolder(context, Environment.DIRECTORY_PICTURES),
                "IMG_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File getFolder(Context context, String type) {
        File folder = context.getExternalFilesDir(type);
        folder.mkdirs();
        return folder;
    }
}
