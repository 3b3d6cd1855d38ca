/*
 * Keeps named integer counts and log lines as small text files in the folder that init sets, so
 * init must run before any read or write. addCount reads the file, adds to it and rewrites it. A
 * missing or unreadable file counts as 0, and failed writes are dropped.
 */
package com.elsavia.tagent.monitor;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Debug counts, each kept in a small file under the app's files folder so that it lasts across
 * restarts.
 */
public class MonitorStats {
    private static File folder;

    public static void init(Context context) {
        folder = context.getFilesDir();
    }

    public static int getEventCount() {
        return readCount("on_event.log");
    }

    public static int getSaveCount() {
        return readCount("save_file.log");
    }

    public static int getFetchCount() {
        return readCount("get_file.log");
    }

    /**
     * Synchronized so that two additions can't both read the old value and lose one; writeCount
     * and appendLog are not synchronized.
     */
    public static synchronized void addCount(String name, int count) {
        writeCount(name, readCount(name) + count);
    }

    private static int readCount(String name) {
        try {
            // trim drops a trailing newline, and any failure, such as a missing file or text that
            // is not a number, gives 0.
            return Integer.parseInt(new String(Files.readAllBytes(new File(folder, name).toPath())).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void writeCount(String name, int count) {
        write(name, String.valueOf(count), false);
    }

    public static void appendLog(String name, String line) {
        write(name, line + "\n", true);
    }

    private static void write(String name, String text, boolean append) {
        try (FileWriter writer = new FileWriter(new File(folder, name), append)) {
            writer.write(text);
        } catch (IOException ignored) {
        }
    }
}
