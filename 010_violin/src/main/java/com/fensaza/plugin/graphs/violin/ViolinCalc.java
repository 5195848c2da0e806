/*
 * Builds an R script for violin plots by filling placeholder tokens in a bundled template, then
 * writes it to the output folder under a timestamped name and runs it. runCalc strips suffixes
 * from the sample name and calls createScript, which fills a StringWriter and returns the CSV path
 * the script will create. runCalc then writes and runs the script and returns that path, or null
 * when the template reader could not be created. Names placed inside R string literals pass
 * through rStringEscape, and isSeqGeq sets the application flag in the template.
 */
package com.fensaza.plugin.graphs.violin;

import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.lib.file.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;

public class ViolinCalc extends CMLFlowCalculator {

	/**
	 * No leading slash, so getResourceAsStream looks this up relative to the class's own package.
	 */
	private static final String scriptTemplatePath  = "r/RScript.Violin.Template.R";
	/**
	 * R logical literals, substituted for the boolean placeholders.
	 */
	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";

	
	@SuppressWarnings("unused")
	public File runCalc (
				File sampleFile,
				String sampleName,
				List<String> parameterNames,
				String applyOn,
				boolean fFlipGraph,
				boolean fTrim,
				boolean fJitter,
				boolean fPdf,
				boolean fBg,
				boolean fViolin,
				int fHeight,
				int fWidth,
				int fWidth2,
				int fLegendSize,
				int fJitterSize,
				int fMaxSampleNameLen,
				int fLegendPossition,
				int fJitterDisp,
				int fJitterDodge,
				String outputFolderPath
		)
	{
		
		// The suffixes are removed wherever they occur. For example, "Tube1.fcs" becomes "Tube1".
		sampleName = sampleName.replaceAll("\\.ExtNode","").replaceAll("\\.fcs","").replaceAll("\\.LMD","").trim();
		// The same folder path later receives the generated script file.
		File outputFolder = new File (outputFolderPath);

		// The script is built in memory first, so nothing is written to disk unless createScript
		// returns a file.
		StringWriter scriptWriter = new StringWriter();

		// Create script!
		File rScriptOutput = createScript(sampleFile,
				sampleName,
				parameterNames,
				applyOn,
				fFlipGraph,
				fTrim,
				fJitter,
				fPdf,
				fBg,
				fViolin,
				fHeight,
				fWidth,
				fWidth2,
				fLegendSize,
				fJitterSize,
				fMaxSampleNameLen,
				fLegendPossition,
				fJitterDisp,
				fJitterDodge,
				outputFolder,
				scriptWriter
				);

		// Fail if no output file!
		if (rScriptOutput == null) {
			// null tells the caller that no script was written or run.
			return null;
		}

		// Name of the script file in the output folder
		String scriptFileName = ("RScript.Violin." + System.currentTimeMillis() + ".R" ).replaceAll(" ", "_");

		// The millisecond timestamp in the name keeps separate runs from overwriting each other's
		// script.
		try {
				// Write the script to the output folder and run it from there
			    fScriptFile = new File(outputFolderPath, scriptFileName);
			    FileUtil.write(fScriptFile, scriptWriter.toString());
			    if(fScriptFile != null ){
			    	 if( fScriptFile.exists()){
			    		 // The R script mode is set before the batch run of the file just written.
			    		 runRScriptMode(true);
			    		 executeRBatch(fScriptFile);
			    	 }else {
			  			JOptionPane.showMessageDialog(null,
			  					"Could write script file to run.");
	
			  		}
			    }else {
		  			JOptionPane.showMessageDialog(null,
		  					"Could write script file to run.");

		  		}
		} catch (IOException e) {
		}

		System.out.println("Returning output to plugin");
		// This is the expected CSV path; whether the R run actually produced it is not checked
		// here.
		return rScriptOutput;
	}

	/** Fills the R script template into scriptWriter and returns the CSV file the script will create.
	 */
	private File createScript(File sampleFile,
			String sampleName,
			List<String> parameterNames,
			String applyOn,
			boolean fFlipGraph,
			boolean fTrim,
			boolean fJitter,
			boolean fPdf,
			boolean fBg,
			boolean fViolin,
			int fHeight,
			int fWidth,
			int fWidth2,
			int fLegendSize,
			int fJitterSize,
			int fMaxSampleNameLen,
			int fLegendPossition,
			int fJitterDisp,
			int fJitterDodge,
			File outputFolder,
			StringWriter scriptWriter
			)
	{

		// Returns null when the resource is absent; the reader construction below then throws, and
		// the method returns null.
		InputStream scriptStream = ViolinCalc.class.getResourceAsStream(scriptTemplatePath);

		// Name of file to be created by the script
		String outFileName = sampleName + ".Violin" + ".csv";

		// Deal with no output file specified
	    if(outputFolder == null) {
	    	// With no folder given, the CSV is placed next to the sample file.
	    	outputFolder = sampleFile.getParentFile();
		}
	    File outFile = new File(outputFolder,outFileName);


	    // Get paths for R (need special treatment for Windows paths)
	    String outputFolderName = outputFolder.getAbsolutePath();

	    outputFolderName = windowsRPathCleanIn(outputFolderName);
	    outFileName = outFile.getAbsolutePath();
	    String dataFilePath = sampleFile.getAbsolutePath();
		    
	    // An index below 0 or at or past the array length (e.g. -1) becomes 0, so the
	    // legendPossions lookup further down cannot go out of bounds.
	    if(fLegendPossition < 0 || fLegendPossition >= ViolinBox.legendPossions.length) {
	    		fLegendPossition = 0;
	    }

		dataFilePath = windowsRPathCleanIn(dataFilePath);
			        
		outFileName = windowsRPathCleanOut(outFileName);
		System.err.println("SampleName Calc: "+ sampleName);


		// Read script template
		  // Create script based on script template
	    BufferedReader rTemplateReader = null;

	    try {
	      rTemplateReader =  new BufferedReader(new InputStreamReader(scriptStream));

	    } catch (Exception e) {

	    	return null;
	      // Fails quick if none
	    	}

	    try {

	    String scriptLine;

	    while ((scriptLine = rTemplateReader.readLine()) != null) {

	    		// Paths use the literal String.replace, so backslashes in Windows paths reach the
	    		// script unchanged, with no regex replacement parsing.
	    		scriptLine = scriptLine.replace("FJ_DATA_FILE_PATH", dataFilePath);
		        scriptLine = scriptLine.replace("FJ_CSV_OUPUT_FILE", outFileName);
		        scriptLine = scriptLine.replace("FJ_OUTPUT_DIR", outputFolderName);

		        // quoteReplacement is needed because rStringEscape adds backslashes; e.g. the name
		        // a"b becomes a\"b, which replaceAll would otherwise misread.
		        scriptLine = scriptLine.replaceAll("FJ_SAMPLE_NAME", Matcher.quoteReplacement(rStringEscape(sampleName)));
		        scriptLine = scriptLine.replaceAll("FJ_APPLY_ON", applyOn);
		        scriptLine = scriptLine.replaceAll("FJ_FLIP_GRAPH", fFlipGraph?TRUE:FALSE);
		        scriptLine = scriptLine.replaceAll("FJ_TRIM", fTrim?TRUE:FALSE);
		        scriptLine = scriptLine.replaceAll("FJ_JITTER", fJitter?TRUE:FALSE);
		        // Inverted: black-and-white mode is TRUE when fViolin is false.
		        scriptLine = scriptLine.replaceAll("FJ_BnW", !fViolin?TRUE:FALSE);
		        scriptLine = scriptLine.replaceAll("FJ_PDF", fPdf?TRUE:FALSE);
		        // Inverted: background removal is TRUE when fBg is false.
		        scriptLine = scriptLine.replaceAll("FJ_REMOVE_BG", !fBg?TRUE:FALSE);
		        scriptLine = scriptLine.replaceAll("FJ_HEIGHT", String.valueOf(fHeight));
		        // FJ_WIDTH2 first, FJ_WIDTH is a prefix of it
		        scriptLine = scriptLine.replaceAll("FJ_WIDTH2", String.valueOf(fWidth2));
		        // With fWidth 600 and fWidth2 300, reversing these two lines would turn FJ_WIDTH2
		        // into "6002".
		        scriptLine = scriptLine.replaceAll("FJ_WIDTH", String.valueOf(fWidth));
		        scriptLine = scriptLine.replaceAll("FJ_LEGEND_SIZE", String.valueOf(fLegendSize));
		        scriptLine = scriptLine.replaceAll("FJ_JIT_SIZE", String.valueOf(fJitterSize));
		        scriptLine = scriptLine.replaceAll("FJ_JIT_DISP", String.valueOf(fJitterDisp));
		        scriptLine = scriptLine.replaceAll("FJ_JIT_DODGE", String.valueOf(fJitterDodge));
		        scriptLine = scriptLine.replaceAll("FJ_MAX_SAMPLE_NAME_LEN", String.valueOf(fMaxSampleNameLen));
		        // TRUE whenever the host is not SeqGeq.
		        scriptLine = scriptLine.replaceAll("APP_FENSAZA", !isSeqGeq()?TRUE:FALSE);
		        scriptLine = scriptLine.replaceAll("FJ_LEGEND_POS", ViolinBox.legendPossions[fLegendPossition]);
		        
		        // Each name is escaped and quoted, forming the body of an R character vector: CD3
		        // and CD4 give "CD3","CD4"; an empty list gives "".
		        if(scriptLine.contains("FJ_PARAMS_LIST")) {
		    			List<String> escapedNames = new ArrayList<String>();
		    			for (String parameterName : parameterNames) {
		    				escapedNames.add(rStringEscape(parameterName));
		    			}
		    			String parListStr = String.join("\",\"", escapedNames);
		    			scriptLine = scriptLine.replaceAll("FJ_PARAMS_LIST", Matcher.quoteReplacement("\"" + parListStr + "\""));
		        }



	      // Every line ends with a single \n, whatever line ending the template used.
	      scriptWriter.append(scriptLine).append('\n');

	    }
	    } catch (IOException e) {

	    }

	    // Closing the reader also closes the resource stream.
	    try {rTemplateReader.close();} catch (IOException e) {}

	    // The CSV path is returned even if reading the template stopped early with an IOException.
	    return outFile;
	  }

	/**
	 * Makes a value safe inside either single- or double-quoted R strings; backslashes are doubled
	 * first so the escapes added next are not doubled again; null gives "".
	 */
	private static String rStringEscape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	public static boolean isSeqGeq() {
		// Case-insensitive substring test on the application name; false when there is no instance
		// or no name.
		return FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq");
	}

}
