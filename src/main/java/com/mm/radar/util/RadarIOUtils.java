/*
 * Stateless helpers for Radar's log files, which read and write text as UTF-8. Failures in
 * writing, zipping and gzipping are logged and reported as false instead of being thrown. Streams
 * are closed in finally blocks through closeStream, which swallows close errors. Only readStr
 * leaves an IOException to its caller.
 */
package com.mm.radar.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: read, write and append text, zip a directory, gzip a file, delete a tree.
 */
public class RadarIOUtils {

    public static String readStr(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file's length at the time of the call. The loop stops
            // when the buffer is full or a read returns no bytes. Only the bytes actually read are
            // decoded, so a file that shrank meanwhile gives its shorter content.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } finally {
            closeStream(in);
        }
    }

    public static boolean writeStr(File file, String text, boolean append) {
        // Missing parent directories are created first, so a path under a deleted directory can
        // still be written. When append is false, the file is truncated.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            RadarDebugger.printErrStackTrace(e);
            return false;
        } finally {
            closeStream(out);
        }
    }

    /**
     * Takes the text first and the file second, the reverse of writeStr.
     */
    public static boolean appendStr(String text, File file) {
        return writeStr(file, text, true);
    }

    public static void closeStream(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable c : closeables) {
            closeAllQuietly(c);
        }
    }

    public static void closeAllQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Zips every file under dir, with paths relative to dir.
     */
    public static boolean zipDirectory(File dir, String zipPath) {
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
            // The empty prefix makes entry names relative to dir: dir/stack/a.txt becomes
            // "stack/a.txt".
            addToZip(zip, dir, "");
            zip.finish();
            return true;
        } catch (IOException e) {
            RadarDebugger.printErrStackTrace(e);
            return false;
        } finally {
            closeStream(zip);
        }
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory or a non-directory, and then nothing is
        // added.
        if (files == null) return;
        for (File f : files) {
            // Only files get entries, so an empty subdirectory leaves no trace in the archive.
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + f.getName()));
            InputStream in = new BufferedInputStream(new FileInputStream(f));
            try {
                copy(in, zip);
            } finally {
                closeStream(in);
            }
            zip.closeEntry();
        }
    }

    public static boolean compressGZIP(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new GZIPOutputStream(new FileOutputStream(dst));
            copy(in, out);
            return true;
        } catch (IOException e) {
            RadarDebugger.printErrStackTrace(e);
            return false;
        } finally {
            // Closes in first, then out. Closing out writes the GZIP trailer that completes dst.
            closeStream(in, out);
        }
    }

    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children are deleted first because a directory can only be deleted once it is
                // empty. A plain file has no listing and is deleted directly.
                deleteDir(f);
            }
        }
        // Also returns true when the path was already absent.
        return dir.delete() || !dir.exists();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
