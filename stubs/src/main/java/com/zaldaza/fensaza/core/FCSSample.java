package com.zaldaza.fensaza.core;

import java.io.File;
import java.io.IOException;

/** Stand-in for the host program FensaZa: a sample read from an FCS file. */
public class FCSSample extends Sample {

    protected FCSSample(File file) {
        super(file);
    }

    public static FCSSample read(File file) throws IOException {
        throw new IOException("FCS files are not read yet: " + file);
    }
}
