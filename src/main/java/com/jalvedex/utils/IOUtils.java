/*
 * Small file and stream helpers that report failure by returning null or false, or by ignoring it,
 * rather than by throwing. Where they catch a read or write error they log a warning through
 * LogUtils. dataFromStream and linesFromStream close the stream they are given. A helper that
 * opens a stream closes it too, either in its own finally block or by handing the stream to
 * dataFromStream.
 */
package com.jalvedex.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

/**
 * File and stream helpers for the caches.
 */
public class IOUtils {
    public static boolean exist(File f) {
        return f != null && f.exists();
    }

    public static void clearDir(File dir) {
        // listFiles gives null for a missing path or for a path that is not a directory, and
        // either case ends the walk quietly.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Contents are deleted first because File.delete fails on a non-empty directory. The
            // top directory itself is emptied but left in place.
            if (f.isDirectory())
                clearDir(f);
            f.delete();
        }
    }

    /**
     * Replaces any existing file. Returns false for a null argument or for a write error.
     */
    public static boolean writeBytesToFile(File f, byte[] data) {
        if (f == null || data == null)
            return false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(data);
            return true;
        } catch (Exception e) {
            LogUtils.w(e, "failed to write %s", f);
            return false;
        } finally {
            close(out);
        }
    }

    /** The hex MD5 of the text, used as a flat cache file name. */
    public static String md5(String s) {
        StringBuilder sb = new StringBuilder(32);
        // Each of the 16 digest bytes becomes two lower-case hex digits, giving 32 characters in
        // all. For example, byte 0x0a gives "0a".
        for (byte b : util.getmd5(util.utf8_encode(s)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Reads the stream to its end and closes it; null when it can't be read. */
    public static byte[] dataFromStream(InputStream in) {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Only a return of -1 ends the loop, so a short read just loops again.
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            LogUtils.w(e, "failed to read stream");
            return null;
        } finally {
            // The stream is closed even on success, so callers must not reuse it.
            close(in);
        }
    }

    public static void linesFromStream(InputStream in, Collection<String> lines) {
        try {
            // Lines are trimmed and blank ones are dropped. If a read fails, the lines already
            // added stay in the collection.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0)
                    lines.add(line);
            }
        } catch (Exception e) {
            LogUtils.w(e, "failed to read lines");
        } finally {
            close(in);
        }
    }

    public static String decodeData(byte[] data, String charset) {
        if (data == null)
            return null;
        try {
            return new String(data, charset);
        } catch (Exception e) {
            // An unknown charset name falls back to the platform default charset.
            return new String(data);
        }
    }

    public static byte[] dataFromFile(File f) {
        try {
            // A missing or unreadable file gives null. The FileInputStream is closed by
            // dataFromStream.
            return dataFromStream(new FileInputStream(f));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts null and swallows close errors, so it can be called from any finally block.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    private IOUtils() {}
}
