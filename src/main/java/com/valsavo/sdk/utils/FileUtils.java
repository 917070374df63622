/*
 * Small blocking file helpers that swallow IO errors: mkdir reports its result as a boolean,
 * writeFile only prints the stack trace and readFile returns an empty string.
 */
package com.valsavo.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Creates the directory and its missing parents. Returns whether it exists afterwards.
     */
    public static boolean mkdir(String dirPath) {
        File dir = new File(dirPath);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists; a plain file at the path makes both false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Replaces the file's content with text (UTF-8). A write error is only logged.
     */
    public static void writeFile(String path, String text) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's content as UTF-8 text, or "" when it is missing or cannot be read.
     */
    public static String readFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The buffer is sized from the length at open time, so bytes appended later are not
            // read, and a file that shrank ends the loop early at -1.
            byte[] data = new byte[(int) new File(path).length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            // Decoding only the first n bytes drops the unfilled tail of the buffer.
            return new String(data, 0, n, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
