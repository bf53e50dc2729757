package com.lanviza.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileUtils {

    public static String readFile(String path) throws IOException {
        // Malformed UTF-8 bytes become replacement characters rather than an error.
        return new String(readBytes(new File(path)), "UTF-8");
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Replaces the file, making its folder when missing.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // An existing folder skips mkdirs, whose false would otherwise read as a failure.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot make folder " + parent);
        }
        // An existing file is truncated before writing.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
