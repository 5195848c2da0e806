package com.zaldaza.lib.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: string helpers. */
public class StringUtil {

    private StringUtil() {
    }

    /** Splits a node path ("sample.csv/Lymphocytes/CD4+") into its names. */
    public static List<String> stringToPath(String path) {
        List<String> names = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            return names;
        }
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                names.add(s);
            }
        }
        return names;
    }

    public static String pathToString(List<String> path) {
        return String.join("/", path);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
