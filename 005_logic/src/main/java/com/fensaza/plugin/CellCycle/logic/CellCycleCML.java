/*
 * Holds the plugin's fixed text as compile-time string constants in three nested groups. CML has
 * command-line argument prefixes, shell and interpreter tokens, and output file-name pieces. ERR
 * has error texts and MSG has progress messages.
 */
package com.fensaza.plugin.CellCycle.logic;

public class CellCycleCML {
    public class CML {
        /**
         * Each prefix ends in "=" so that a value concatenated onto it forms a single key=value
         * argument, for example "--runID=" followed by the run identifier.
         */
        public static final String RUNID = "--runID=";
        public static final String INPUT = "--input=";
        public static final String OUTPUT = "--output=";
        public static final String POPULATION = "--population=";
        public static final String SELECTEDPARAMETERS = "--selectedParams=";
        public static final String PYTHON = "python";
        public static final String BIN_SH = "/bin/sh";
        public static final String DASH_C = "-c";
        public static final String SLASH_C = "/C";
        public static final String CMD = "CMD";
        public static final String PLUGIN = "plugin";
        /**
         * A results file name can be assembled from these as RESULTS_PREFIX, then a name, then
         * CSV_EXTENSION.
         */
        public static final String CSV_EXTENSION = ".csv";
        public static final String RESULTS_PREFIX = "Results_CellCycle_";
    }

    public class ERR {
        public static final String FAILED_CALCULATE = "Error in calculating results";
        public static final String CONTACT_TECH_SUPPORT = "contact Technical Support.";
        public static final String EXCEPTION_EXECUTING = "Exception raised when executing plugin";
        public static final String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
    }

    public class MSG {
        public static final String CELLCYCLE_COMPLETED = "CellCycle completed";
        public static final String INIT_SCRIPT = "Initiate script";
        public static final String END_SCRIPT = "End Executing script";
    }
}
