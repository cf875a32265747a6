package com.velvenia.print;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps a copy of what is sent to printers, under APPLICATION_DIRECTORY/debug/DOCUMENT_ID/, when
 * the JVM runs with -Dvelvenia.debugFiles=true.
 */
@Singleton
public class DebugFilesRepository {
    public static final boolean ENABLED = Boolean.getBoolean("velvenia.debugFiles");

    /**
     * A file that can't be written is logged; printing goes on.
     */
    public void saveFile(String documentId, String name, byte[] bytes) {
        Path directory = Environment.APPLICATION_DIRECTORY.resolve("debug").resolve(documentId);
        try {
            Files.createDirectories(directory);
            Files.write(directory.resolve(name), bytes);
        } catch (IOException e) {
            Log.warn(e, "debug_file_not_saved", kv("documentId", documentId), kv("name", name));
        }
    }
}
