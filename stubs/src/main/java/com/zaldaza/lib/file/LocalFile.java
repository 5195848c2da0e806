package com.zaldaza.lib.file;

import java.io.File;

/** Stand-in for the host program FensaZa: a reference to a local file. */
public class LocalFile extends FJFileRef {

    public LocalFile(String path) {
        super(new File(path));
    }
}
