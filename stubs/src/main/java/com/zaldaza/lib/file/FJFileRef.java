package com.zaldaza.lib.file;

import java.io.File;

/** Stand-in for the host program FensaZa: a reference to a file (local files only here). */
public class FJFileRef {

    private final File file;

    public FJFileRef(File file) {
        this.file = file;
    }

    public File getLocalFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
