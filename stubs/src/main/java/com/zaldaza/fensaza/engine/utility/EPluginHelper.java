package com.zaldaza.fensaza.engine.utility;

import java.io.File;

/** Stand-in for the host program FensaZa: EPluginHelper, links to a plug-in's files. */
public class EPluginHelper {

    /** A link to the local file that a workspace can store and open: its file: URL. */
    public static String makeHttpRef(String path) {
        return new File(path).toURI().toString();
    }
}
