/*
 * Groups the string constants for the PaCMAP plugin into three nested holders. CML holds
 * command-line flags and file-name parts, MSG holds status texts and ERR holds error texts. Every
 * constant is a compile-time string, so callers read it as PaCMAPML.CML.INPUT and so on, without
 * creating any instance.
 */
package com.fensaza.plugin.pacmap.logic;

public class PaCMAPML {
    /**
     * CML is a non-static inner class, so an instance would need an enclosing PaCMAPML, but its
     * constant fields are read without one.
     */
    public class CML {
        // command line specific
        public static final String INPUT = "--input=";
        /**
         * Each long flag ends in "=", so a value joined to it forms a single argument token, such
         * as --n_neighbors=10.
         */
        public static final String OUTPUT = "--output=";
        public static final String RUNID = "--runID=";
        public static final String N_NEIGHBORS = "--n_neighbors=";
        public static final String MNRATIO = "--MN_ratio=";
        public static final String FPRATIO = "--FP_ratio=";
        public static final String NUM_DIMS = "--n_dims=";
        /**
         * The single-dash entries are standalone switches and take no value.
         */
        public static final String VERBOSE = "-v";
        public static final String ISSEGGEQ = "-s";
        public static final String PYTHON = "python";
        public static final String BIN_SH = "/bin/sh";
        /**
         * These are the command-string flags of sh and of the Windows cmd shell respectively.
         */
        public static final String DASH_C = "-c";
        public static final String SLASH_C = "/C";
        // plugin specific
        public static final String CMD = "CMD";
        public static final String PACMAP = "PACMAP";
        /**
         * These are prefixes for the names of the two output coordinate columns.
         */
        public static final String PaCMAP_X = "PaCMAP_X_";
        public static final String PaCMAP_Y = "PaCMAP_Y_";
        public static final String PLUGIN = "plugin";
        public static final String CSV_EXTENSION = ".csv";
        public static final String RESULTS_PACMAP = "Results_PaCMAP_";
    }

    public class MSG {
        public static final String UMAP_COMPLETED = "PaCMAP completed";
        public static final String UMAP = "PaCMAP";
        public static final String INIT_SCRIPT = "Initiate script";
        public final static String END_SCRIPT = "End Executing script";
    }
    /**
     * These are fixed error texts; CONTACT_TECH_SUPPORT is lower-case sentence tail text.
     */
    public class ERR {
        public final static String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
        public static final String INVOKE_BLOCKED = "Blocked run again, can only be invoked by opening plugin node.";
        public final static String FAILED_CALCULATE = "Error in calculating PaCMAP";
        public final static String CONTACT_TECH_SUPPORT = "contact Technical Support.";
        public final static String EXCEPTION_EXECUTING = "Exception raised when executing PaCMAP";
        public final static String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
    }
}
