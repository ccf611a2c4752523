/*
 * Static helpers that log a failure instead of throwing it. They cover putting a JSON key, moving
 * a named file from one directory to another, and deleting a file or a whole directory tree.
 */
package com.ralnevio.documentreader.api.utils;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

public final class Common {

    public static void safePutKeyValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            RegulaLog.e(e);
        }
    }

    public static void moveFile(String inputPath, String fileName, String outputPath) {
        try {
            // The target directories are made first, because Files.move fails when the target's
            // parent does not exist.
            new File(outputPath).mkdirs();
            Files.move(new File(inputPath, fileName).toPath(), new File(outputPath, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            RegulaLog.e(e);
        }
    }

    /**
     * True when the file is gone afterwards (deleted, or never there).
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static void deleteDirectory(String path) {
        // listFiles gives null for a missing path or a plain file, which then goes straight to the
        // final delete.
        File[] children = new File(path).listFiles();
        if (children != null)
            for (File child : children) {
                // Children are removed first, because File.delete does not remove a directory that
                // still has entries.
                if (child.isDirectory()) deleteDirectory(child.getPath());
                else child.delete();
            }
        new File(path).delete();
    }
}
