/*
 * Shared separator strings for joining and splitting text and paths; DECIMAL alone is not final,
 * so it can be reassigned.
 */
package com.fensaza.plugin.clusterexplorer;

class SeparatorConstants {
    final static String COMMA = ",";
    final static String NEWLINE = "\n";
    final static String DBLCOLON = "::";
    final static String UNDERLINE = "_";
    final static String SLASH = "/";
    final static String SPACE = " ";
    final static String QUOTE = "\"";
    static String DECIMAL = ".";
    final static String URISPACE = "%20";

};
