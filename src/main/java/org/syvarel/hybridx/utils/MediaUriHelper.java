/*
 * Inserts a new, empty entry into the shared images or videos table and returns its content URI,
 * for a camera app to write the capture into. The entry is named with a prefix, the current time
 * in milliseconds and an extension, for example IMG_1700000000000.jpg. It is placed under
 * DCIM/dirName, and null is returned when the insert fails.
 */
package org.syvarel.hybridx.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * A new entry in the shared media store (DCIM/&lt;dirName&gt;) for the camera to write into.
 */
public class MediaUriHelper {

    public static Uri createImageUri(Activity activity, String dirName) {
        return create(activity, dirName, "IMG_", ".jpg", "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Uri createVideoUri(Activity activity, String dirName) {
        return create(activity, dirName, "VID_", ".mp4", "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static Uri create(Activity activity, String dirName, String prefix, String ext, String mime, Uri table) {
        String name = prefix + System.currentTimeMillis() + ext;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // From Android 10 the store places the file by relative path and creates the folder
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + dirName);
        } else {
            // Before Android 10 the entry needs an absolute file path, so the folder is created
            // here first.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        try {
            return activity.getContentResolver().insert(table, values);
        } catch (Exception e) {
            Log.e("MediaUriHelper", Log.getStackTraceString(e));
            return null;
        }
    }
}
