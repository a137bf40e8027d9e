/*
 * Unpacks a downloaded H5 package into a fresh temp folder beside it, which checks both that the
 * zip can be read and that it holds files. The check fails on any I/O error, on any entry whose
 * path resolves outside temp, or when no regular file comes out.
 */
package org.syvarel.hybridx.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Checks a downloaded H5 package: it must unpack, into dir/temp, to at least one file. */
public class FileVerifier {

    public static boolean verify(String dir, String fileName) {
        File temp = new File(dir, "temp");
        // Clears earlier output, so files left by a previous check are neither counted nor mixed
        // in.
        FileUtils.delete(temp);
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, fileName)))) {
            // The trailing separator stops a sibling such as "temp2" from passing the prefix test.
            String root = temp.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(temp, entry.getName());
                // Resolving ".." in the entry name before the comparison means that an entry like
                // "../x" fails the whole check.
                if (!out.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
                // Only regular files are counted, so an archive that holds only folders fails.
                files++;
            }
        } catch (Exception e) {
            Log.e("FileVerifier", "", e);
            return false;
        }
        return files > 0;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
