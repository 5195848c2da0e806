package com.zaldaza.lib.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stand-in for the host program FensaZa: file helpers. */
public class FileUtil {

    private FileUtil() {
    }

    /** Creates the file's parent folders when they are missing. */
    public static boolean ensureParentExists(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /** Writes the text to the file (UTF-8), creating its folder. */
    public static void write(File file, String text) throws IOException {
        ensureParentExists(file);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
