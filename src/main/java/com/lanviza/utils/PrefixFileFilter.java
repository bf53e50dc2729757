package com.lanviza.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name starts with the prefix.
 */
public class PrefixFileFilter implements FileFilter {

    private final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        // Folders never match; an empty prefix accepts every file.
        return file.isFile() && file.getName().startsWith(prefix);
    }
}
