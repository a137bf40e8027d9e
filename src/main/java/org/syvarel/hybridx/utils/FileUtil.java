/*
 * Reads, overwrites, appends and deletes UTF-8 text files by bare name in the app's private files
 * directory. Each method returns null or false instead of throwing when the input is missing or
 * the I/O fails. Both writing methods share write and differ only in the open mode.
 */
package org.syvarel.hybridx.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files in the app's private files dir.
 */
public class FileUtil {

    /** The file's text, or null when it cannot be read. */
    public static String readFile(Context context, String fileName) {
        // An empty or null name, or no context, means there is nothing to open, so it returns null
        // at once.
        if (context == null || fileName == null || fileName.isEmpty()) {
            return null;
        }
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Collects every chunk before decoding, so a multi-byte UTF-8 character split across
            // two 8192-byte reads is still decoded whole.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("FileUtil", "read " + fileName + ": " + e);
            return null;
        }
    }

    public static boolean saveFile(Context context, String fileName, String content) {
        // MODE_PRIVATE replaces any existing content.
        return write(context, fileName, content, Context.MODE_PRIVATE);
    }

    public static boolean appendFile(Context context, String fileName, String content) {
        // MODE_APPEND adds to the end of the file, creating it when it is absent.
        return write(context, fileName, content, Context.MODE_APPEND);
    }

    public static boolean removeFile(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            return context.deleteFile(fileName);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean write(Context context, String fileName, String content, int mode) {
        // A null content counts as a failure, not as an empty file.
        if (context == null || fileName == null || fileName.isEmpty() || content == null) {
            return false;
        }
        try (OutputStream out = context.openFileOutput(fileName, mode)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.w("FileUtil", "write " + fileName + ": " + e);
            return false;
        }
    }
}
