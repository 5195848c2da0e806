/*
 * Holds the string constants for running the MNN calculation as an external command and reporting
 * on it. They are grouped into three nested holders: command-line pieces, error texts and status
 * messages. No logic lives here. Callers read values such as MnnML.CML.INPUT directly, because
 * compile-time constants need no enclosing instance even though the holders are inner classes.
 */
package com.fensaza.plugin.mnncpp.logic;

public class MnnML
{

	//Command line inputs and outputs
	public class CML
	{
		/**
		 * Flags ending in '=' are prefixes with the value appended directly, so INPUT plus a path
		 * forms a single --input=<path> argument.
		 */
		public static final String INPUT = "--input=";
		public static final String OUTPUT = "--output=";
		public static final String RUNID = "--runID=";
		public static final String N_NEIGHBORS = "--n_neighbors=";
		public static final String BATCHID = "--batchID=";
		public static final String SETTINGSJSON = "mnn_settings.json";

		public static final String VERBOSE = "-v";
		public static final String ISSEGGEQ = "-s";
		public static final String PIPE = "|";

		public static final String PYTHON = "python";

		public static final String BIN_SH = "/bin/sh";
		public static final String BIN_ZSH = "/bin/zsh";

		public static final String DASH_C = "-c";
		public static final String SLASH_C = "/C";
		public static final String CMD = "CMD";

		public static final String MNN = "MNN";
		public static final String CPP = "CPP";

		/**
		 * ADDPATH is a prefix to which a library search path is appended, while EXPPATH is a
		 * complete shell export statement.
		 */
		public static final String ADDPATH = "DYLD_FALLBACK_LIBRARY_PATH=";
		public static final String EXPPATH = "export DYLD_FALLBACK_LIBRARY_PATH";
		public static final String PLUGIN = "plugin";
		public static final String CSV_EXTENSION = ".csv";
		/**
		 * These are result-name prefixes, and UtilitiesIJT.removePInode finds the plug-in node by
		 * the same MNN_CPP_ID_ text.
		 */
		public static final String RESULTS_MNN = "MNN_CPP_ID_";
		public static final String RESULTS_CH_MNN = "Channel_MNN_CPP_ID_";
		public static final String RESULTS_SC_MNN = "Scale_MNN_CPP_ID_";

	}
	//Command Errors strings
	public class ERR
	{
		public static final String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
		public static final String INVOKE_BLOCKED = "Blocked run again, can only be invoked by opening plugin node.";
		public static final String FAILED_CALCULATE = "Error in calculating MNN";
		public static final String CONTACT_TECH_SUPPORT = "contact Technical Support.";
		public static final String EXCEPTION_EXECUTING = "Exception raised when executing MNN";
		public static final String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
	}
	//Command status messages
	public class MSG
	{
		public static final String MNN_COMPLETED = "MNN completed";
		public static final String MNN = "MNN";
		public static final String INIT_SCRIPT = "Initiate script";
		public static final String END_SCRIPT = "End Executing script";
	}
}
