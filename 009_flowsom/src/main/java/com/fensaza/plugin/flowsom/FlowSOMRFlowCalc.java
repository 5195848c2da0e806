package com.fensaza.plugin.flowsom;

import com.zaldaza.fensaza.engine.utility.RFlowCalculator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the R script of one FlowSOM run into the run folder and runs it with the host's Rscript.
 * The script sets the run's inputs and options, sources FJpipe_methods.R (which FlowSOM has copied
 * into the same folder, with the run ID filled in) and calls its fj_flowsom_run. R writes the
 * per-event cluster CSV returned here, FlowSOM_nClust_<runID>.csv, the map as an RDS file, the MFI
 * table, the PDFs when asked, and Error_Message_from_R.txt when it fails: in the run folder and in
 * its parent, since FlowSOM looks in the parent on a node's first run and in the run folder when the
 * node runs again.
 */
public class FlowSOMRFlowCalc extends RFlowCalculator {

	public static final String methodsFileName = "FJpipe_methods.R";
	public static final String resultFileSuffix = ".FlowSOM.csv";
	public static final String errorFileName = "Error_Message_from_R.txt";
	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";

	/**
	 * Returns the cluster CSV R writes for the sample (header EventNumberDP and the derived
	 * parameter's name, one row per exported event). A result or error message left from an earlier
	 * run is deleted first, so a run is never judged by an old one.
	 */
	public File runRScript(File sampleFile, String sampleName, List<String> parameterNames, Map<String, String> options,
			boolean flowSOMcluster, File outputFolder) {
		File resultFile = new File(outputFolder, sampleName.replaceAll("\\.csv$", "") + resultFileSuffix);
		File[] stale = { resultFile, new File(outputFolder, errorFileName),
				new File(outputFolder.getAbsoluteFile().getParentFile(), errorFileName) };
		for (File f : stale)
			if (f.exists())
				f.delete();

		List<String> quotedNames = new ArrayList<>();
		if (parameterNames != null)
			for (String p : parameterNames)
				quotedNames.add(rString(p));
		List<String> optionItems = new ArrayList<>();
		new TreeMap<>(options).forEach((k, v) -> optionItems.add(rString(k) + " = " + rString(v)));

		StringBuilder script = new StringBuilder();
		script.append("# FlowSOM run on ").append(sampleName.replace('\n', ' ')).append('\n');
		script.append("fj_data_file <- ").append(rString(rPath(sampleFile))).append('\n');
		script.append("fj_sample_name <- ").append(rString(sampleName)).append('\n');
		script.append("fj_output_folder <- ").append(rString(rPath(outputFolder))).append('\n');
		script.append("fj_result_file <- ").append(rString(rPath(resultFile))).append('\n');
		script.append("fj_parameters <- c(").append(String.join(", ", quotedNames)).append(")\n");
		script.append("fj_options <- list(").append(String.join(",\n    ", optionItems)).append(")\n");
		script.append("fj_cluster <- ").append(flowSOMcluster ? TRUE : FALSE).append('\n');
		script.append("source(file.path(fj_output_folder, ").append(rString(methodsFileName)).append("))\n");
		script.append("fj_flowsom_run(fj_data_file, fj_sample_name, fj_parameters, fj_options, fj_cluster, fj_output_folder, fj_result_file)\n");

		fScriptFile = new File(outputFolder, "RScript.FlowSOM." + System.currentTimeMillis() + ".R");
		try {
			Files.write(fScriptFile.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.out.println("Could not write the FlowSOM script " + fScriptFile + ": " + e.getMessage());
			return resultFile;
		}
		executeRBatch(fScriptFile.getName());
		return resultFile;
	}

	/** The file's absolute path with forward slashes, as R takes it on every system. */
	private static String rPath(File f) {
		String path = f.getAbsolutePath();
		return isWindows() ? path.replace('\\', '/') : path;
	}

	/** The value as an R string literal: "a\"b" for a"b. */
	static String rString(String value) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
