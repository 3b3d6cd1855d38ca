package com.elsavia.tagent;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps flushed events as encrypted files, one a flush, named by the time it was saved, in the
 * folder that config names under the app's files folder.
 */
public class TagentModel {
    public interface TagentModelListener {
        /**
         * Called when a saved file is ready to upload.
         */
        void onReady();
    }

    /**
     * Must be set before any save or read, since it names the folder.
     */
    String config;
    TagentProvider encryptor;
    /**
     * Must be set before saveToFile, which calls it after every successful save.
     */
    TagentModelListener listener;
    private final Context context;
    private final List<File> readFiles = new ArrayList<>();

    public TagentModel(Context context, TagentProvider provider) {
        this.context = context;
        this.encryptor = provider;
    }

    private File getFolder() {
        return new File(context.getFilesDir(), config);
    }

    public boolean saveToFile(byte[] bytes) {
        File folder = getFolder();
        // The result is ignored. A folder that can't be made fails the write below, which returns
        // false.
        folder.mkdirs();
        long name = System.currentTimeMillis();
        File file;
        // Counting upward keeps two saves in one millisecond apart (N, then N+1) and still in time
        // order.
        while ((file = new File(folder, String.valueOf(name))).exists()) {
            name++;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            // The partial file is removed and the listener is not told.
            file.delete();
            return false;
        }
        listener.onReady();
        return true;
    }

    /**
     * Returns the saved files decrypted, oldest first, and remembers them for deleteReadFiles.
     * A file that does not decrypt is left out.
     */
    public List<String> readFromFile() {
        // Cleared first, so deleteReadFiles deletes only what the latest read returned.
        readFiles.clear();
        List<String> contents = new ArrayList<>();
        File[] files = getFolder().listFiles();
        if (files == null) {
            return contents;
        }
        // Names are millisecond counts of equal length, so sorting by path puts the oldest first.
        Arrays.sort(files);
        for (File file : files) {
            try {
                // A file that can't be read or decrypted stays on disk, because it never joins
                // readFiles.
                String text = encryptor.decrypt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (text != null) {
                    contents.add(text);
                    readFiles.add(file);
                }
            } catch (IOException ignored) {
            }
        }
        return contents;
    }

    /**
     * Deletes the files that the last readFromFile returned.
     */
    void deleteReadFiles() {
        // Files saved after the last read are not in the list and are kept.
        for (File file : readFiles) {
            file.delete();
        }
        readFiles.clear();
    }
}
