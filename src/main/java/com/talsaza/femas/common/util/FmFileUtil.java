/*
 * Maps names and addresses to files: an app-specific external file, a local file from its address,
 * and a MIME type from a name's extension.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 文件工具
 */
public class FmFileUtil {

    /**
     * 应用外部存储目录下的文件（目录不存在时创建）
     *
     * @param type     目录类型，例如 {@link android.os.Environment#DIRECTORY_DOWNLOADS}
     * @param fileName 文件名
     */
    public static File getExternalFile(Context context, String type, String fileName) {
        File dir = context.getExternalFilesDir(type);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * 本地地址（file:// 链接、绝对路径，或相对应用文件目录的路径）对应的文件，不存在时为 null
     */
    public static File getFileFromUrl(Context context, String url) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        // A relative path such as "docs/a.txt" resolves under the app's files dir.
        File file = path.startsWith("/") ? new File(path) : new File(context.getFilesDir(), path);
        // Directories and missing files both give null.
        return file.isFile() ? file : null;
    }

    /**
     * 按扩展名取 mime 类型，未知时为 null
     */
    public static String getMimeType(String path) {
        // Only the last path segment is searched, so "/a.b/readme" has no extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-casing maps "IMG.JPG" the same as "img.jpg"; a name ending in a dot passes an
        // empty extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
