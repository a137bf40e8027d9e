package org.syvarel.hybridx.utils;

import java.io.File;

public class FileUtils {

    /** Deletes a file or a folder with all it holds. */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    /** Moves the folder src to dst (dst must not exist). */
    public static boolean moveDir(String src, String dst) {
        File to = new File(dst);
        to.getParentFile().mkdirs();
        return new File(src).renameTo(to);
    }
}
