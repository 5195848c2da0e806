/*
 * Gathers string constants in three nested holders: command-line flags and program names, error
 * texts, and status messages. No holder keeps state or behaviour, and each constant is read
 * statically, as in PHATEML.CML.INPUT.
 */
package com.fensaza.plugin.phate.logic;

public class PHATEML {
    /**
     * These are inner rather than static nested classes, yet they may declare static fields
     * because each field is a compile-time constant String.
     */
    public class CML
    {
        /**
         * Flags ending in "=" take their value appended directly, so INPUT + "data.csv" gives
         * "--input=data.csv".
         */
        public static final String INPUT = "--input=";
        public static final String OUTPUT= "--output=";
        public static final String RUNID ="--runID=";
        public static final String N_NEIGHBORS = "--knns=";
        public static final String DECAY = "--decay=";
        public static final String NUM_COMPS = "--n_components=";
        public static final String GAMMA = "--gamma=";
        public static final String METRIC =  "--metric=";
        public static final String NUM_CPUS = "--n_cpus=";
        /**
         * The short flags from here to ISSEGGEQ stand alone and carry no value.
         */
        public static final String BATCH_CORR = "-b";
        public static final String BATCHID = "--batchID=";
        public static final String VERBOSE = "-v";
        public static final String ISSEGGEQ ="-s";

        public static final String PYTHON = "python";
        public static final String BIN_SH = "/bin/sh";
        public static final String BIN_ZSH = "/bin/zsh";

        /**
         * DASH_C and SLASH_C are the options that make sh and CMD run a following command string.
         */
        public static final String DASH_C = "-c";
        public static final String SLASH_C = "/C";
        public static final String CMD = "CMD";
        public static final String PHATE = "PHATE";

        /**
         * Both prefixes end in an underscore, leaving room for a suffix after them.
         */
        public static final String PHATE_X = "PHATE_X_";
        public static final String PHATE_Y = "PHATE_Y_";

        public static final String PLUGIN = "plugin";

        public static final String CSV_EXTENSION = ".csv";

        public static final String RESULTS_PHATE = "Results_PHATE_";
    }

    public class ERR
    {
        public static final String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
        public static final String INVOKE_BLOCKED = "Blocked run again, can only be invoked by opening plugin node.";
        public static final String FAILED_CALCULATE = "Error in calculating PHATE";
        public static final String CONTACT_TECH_SUPPORT = "contact Technical Support.";
        public static final String EXCEPTION_EXECUTING = "Exception raised when executing PHATE";
        public static final String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
    }

    public class MSG
    {
        public static final String PHATE_COMPLETED = "PHATE completed";
        public static final String PHATE = "PHATE";
        public static final String INIT_SCRIPT = "Initiate script";
        public static final String END_SCRIPT = "End Executing script";
    }
}
