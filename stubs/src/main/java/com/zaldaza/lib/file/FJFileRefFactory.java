package com.zaldaza.lib.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/** Stand-in for the host program FensaZa: makes file references from paths and URIs. */
public class FJFileRefFactory {

    private FJFileRefFactory() {
    }

    public static FJFileRef make(String path) throws IOException {
        if (path == null) {
            throw new IOException("No path");
        }
        return new FJFileRef(new File(path));
    }

    public static FJFileRef make(URI uri) throws IOException {
        if (uri == null) {
            throw new IOException("No URI");
        }
        return new FJFileRef(new File(uri));
    }
}
