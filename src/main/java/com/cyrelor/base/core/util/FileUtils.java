/*
 * Deletes a file tree depth-first and copies one file's bytes to another through NIO channels.
 */
package com.cyrelor.base.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {

    public static void deleteRecursively(File target) throws IOException {
        if (!target.exists()) return;
        // Children are deleted first because File.delete fails on a directory that still has
        // entries. A null from listFiles, which File returns for an unreadable directory, raises
        // the NullPointerException caught below, which becomes an IOException.
        if (target.isDirectory()) {
            try {
                for (File child : target.listFiles()) {
                    if (child != null) deleteRecursively(child);
                }
            } catch (NullPointerException e) {
                Log.w("Files", "failed to delete file=" + target);
                throw new IOException("failed to delete file");
            }
        }
        if (!target.delete()) {
            Log.w("Files", "failed to delete file=" + target);
            throw new IOException("failed to delete file");
        }
    }


    //FileCopy
    public static void copyFile(File fromFile, File toFile) throws IOException {
        // FileOutputStream creates or truncates the target; try-with-resources closes both
        // streams, and the channels taken from them, even when the transfer throws.
        try (FileInputStream fromFileInputStream = new FileInputStream(fromFile);
             FileOutputStream toFileOutputStream = new FileOutputStream(toFile)) {

        FileChannel fromChannel = fromFileInputStream.getChannel();
        FileChannel toChannel = toFileOutputStream.getChannel();

        fromChannel.transferTo(0, fromChannel.size(), toChannel);
        }
    }
}
