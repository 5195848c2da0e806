/*
 * Collects the string constants used to run SingletSeeker and report on it. There are three nested
 * groups. CML holds script option prefixes ending in "=", so a value is appended directly to form
 * one argument, plus shell launcher tokens and file-name parts. ERR holds user-facing error texts,
 * and MSG holds status texts. All members are static final constants, referenced as
 * SingletSeekerCML.CML.INPUT.
 */
package com.fensaza.plugin.SingletSeeker.logic;

public class SingletSeekerCML {

	/*
	 * Parameters of the python script
	 */
	public class CML {
		/**
		 * Example: INPUT + "/data/in" yields the single argument "--input=/data/in".
		 */
		public static final String INPUT = "--input="; // Path to input CSV files
		public static final String OUTPUT = "--output="; // Path to output where files should go
		public static final String RUNID = "--runID=";// Run identifier
		public static final String DENSITYCOEFFICIENT = "--den_coef="; // Density coefficient
		public static final String SELECTEDFEATURES= "--selectedFeatures=";
		public static final String PYTHON = "python";
		/**
		 * "/bin/sh -c" and "CMD /C" are the Unix and Windows ways of running a command string
		 * through a shell.
		 */
		public static final String BIN_SH = "/bin/sh";
		public static final String DASH_C = "-c";
		public static final String SLASH_C = "/C";
		public static final String CMD = "CMD";
		public static final String PLUGIN = "plugin";
		public static final String POPNAME = "--fPopName=";
		public static final String CSV_EXTENSION = ".csv";
		public static final String RESULTS_SS = "Results_SS_";

	}

	/**
	 * Plain message texts with no format placeholders.
	 */
	public class ERR {
		public static final String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
		public static final String INVOKE_BLOCKED = "Blocked run again, can only be invoked by opening plugin node.";
		public static final String MISSING_PARAMETERS = "The current file does not contain the required imaging parameters.";
		public static final String FAILED_CALCULATE = "Error in calculating results";
		public static final String CONTACT_TECH_SUPPORT = "contact Technical Support.";
		public static final String EXCEPTION_EXECUTING = "Exception raised when executing plugin"; 
		public static final String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
	}

	public class MSG {
		public static final String SS_COMPLETED = "SingletSeeker completed";
		public static final String SS = "SingletSeeker";
		public static final String INIT_SCRIPT = "Initiate script";
		public static final String END_SCRIPT = "End Executing script";
	}
	
}
