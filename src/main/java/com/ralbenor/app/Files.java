/*
 * Reads and writes whole files as UTF-8 text, so JSON such as meta.json keeps any non-ASCII text
 * intact.
 */
package com.ralbenor.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Whole-file text read/write in UTF-8. */
final class Files {
    private Files() {}

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String s) throws IOException {
        // Creates the file or replaces its content.
        java.nio.file.Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
