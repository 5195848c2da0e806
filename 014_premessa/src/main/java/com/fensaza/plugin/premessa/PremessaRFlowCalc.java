/*
 * Builds an R script from a bundled template and runs it. The placeholders are filled with the
 * sample, the paths and the user's checkbox and text-field choices, and the script is written next
 * to a copy of the bundled app.R in the output folder. runCalc drives the run: it copies app.R,
 * has createScript fill the template into a StringWriter, and then writes and executes the script.
 * rEscape and rLiteral make each inserted value fit both inside an R string and in a regex
 * replacement. Progress, status and the done flag are static fields, so every instance reads and
 * writes the same values.
 */
package com.fensaza.plugin.premessa;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.file.FileUtil;
import com.zaldaza.lib.gui.numberfields.FJFormattedTextField;
import com.zaldaza.lib.gui.swing.FJCheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;

public class PremessaRFlowCalc extends RFlowCalculator {
	
  private static final String PremessaTemplatePath = "r/RScript.Premessa.Template.R";
  private static final String PremessaAppPath = "r/app.R";
  private static File fUIFile = null;
  private static File UIPath = null;
  private static final String TRUE = "TRUE";
  private static final String FALSE = "FALSE";
  private static boolean interrupted = false;
  /**
   * Set to "ya done" only when the script was written and executed without an exception.
   */
  public static String status = "Ready";
  private static int progress = 0;
  private int progressMax = 100;
  private static boolean indeterminate = false;
  public static boolean laceHolder = false;
  /**
   * Becomes true at the end of a successful runCalc and is what getProgress reports.
   */
  public static boolean yaDone = false;
  
	public File runCalc(String filepath, String sampleName, ArrayList<FJCheckBox> checkControl, 
			String applyOn, HashMap<Integer, String> controlID, HashMap<Integer, String> batchID, 
			String outputFolderPath, long timestamp, ArrayList<FJFormattedTextField> batchList) {
	    
		indeterminate = true;
		// Each suffix is removed wherever it occurs, ExtNode first, so "A1.fcs.ExtNode" becomes
		// "A1.fcs" and then "A1"; the escaped dot matches only a literal dot.
		sampleName = sampleName.replaceAll("\\.ExtNode", "").replaceAll("\\.fcs", "").replaceAll("\\.LMD", "").trim();
		File outputFolder = new File(outputFolderPath);
		
		InputStream Appsrc =  this.getClass().getResourceAsStream(PremessaAppPath);
		Path Appdest = Paths.get(outputFolderPath, "app.R");
	    // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when app.R is
	    // already in the folder; as an IOException it is printed and the run goes on with the
	    // existing file.
	    try (InputStream AppIn = Appsrc) { Files.copy(AppIn, Appdest); } catch (IOException e) { e.printStackTrace(); }
	    
	    StringWriter scriptWriter = new StringWriter();
	    File rScriptOutput = createScript(filepath, sampleName, checkControl, applyOn, controlID, 
	    		batchID, scriptWriter, outputFolder, outputFolderPath, timestamp, batchList);
	    // A null from createScript means the template could not be read, so nothing is written or
	    // run.
	    if (rScriptOutput == null) return null;

	    // The name carries the current time in milliseconds rather than the timestamp argument, so
	    // each run writes a separate script file.
	    String scriptFileName = "RScript.Premessa." + System.currentTimeMillis() + ".R";
	    scriptFileName = scriptFileName.replaceAll(" ", "_");
    
	    try {
	    	fScriptFile = new File(outputFolderPath, scriptFileName);
	    	FileUtil.write(fScriptFile, scriptWriter.toString());
	    	// fScriptFile and executeRBatch come from RFlowCalculator; the script must be fully
	    	// written before it is executed by name from the output folder.
	    	executeRBatch(scriptFileName);
	    	status = "ya done";
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// A script that could not be written or run is no result, and the run is not done.
	    	return null;
	    }
	    // Progress rises to 80 only on success; createScript has left it at 70.
	    progress = 80;
	    indeterminate = false;
	    yaDone = true;
	    // Returns the output folder handed back by createScript, not the script file.
	    return rScriptOutput;
	}
	  
	/**
	 * Returns outFile, the output folder. It returns null only when the template reader cannot be
	 * created.
	 */
	private static File createScript(String filePath, String sampleName, ArrayList<FJCheckBox> checkControl, String applyOn, HashMap<Integer, String> controlID, HashMap<Integer, String> batchID, StringWriter scriptWriter, File outputFolder, String outputFolderPath, long timestamp, ArrayList<FJFormattedTextField> batchList) {
	    
		indeterminate = true;
		
		InputStream  scriptStream = PremessaRFlowCalc.class.getResourceAsStream(PremessaTemplatePath);
	    String outFileName = filePath;
	    
	    System.out.println( outFileName );
	    File outFile = outputFolder;
	    outFileName = outFile.getAbsolutePath();
	    String dataFilePath = filePath;
	    System.out.println(dataFilePath);
        try {
          // The mkdir result is ignored.
          Boolean success = new File( outFileName +"/temp" ).mkdir();
        } catch  (Exception e) {
          e.printStackTrace();
        }
		
		// all imputs should come from text fields and checkboxes
		String keyString = null;
		String tabString = null;
		LinkedList<String> listMap01 = new LinkedList<String>();
		// Each checkbox becomes one "name:selected" entry, e.g. a selected box named "C:\d\a.fcs"
		// on Windows gives "C:/d/a.fcs:true"; slashes are flipped before rEscape so they are not
		// doubled.
		for (FJCheckBox el : checkControl) {
			 String nambre = el.getName(); 
			 if (EngineManager.isWindows()) nambre = nambre.replaceAll("\\\\", "/");
			listMap01.add( rEscape( nambre +":"+ String.valueOf( el.isSelected() ) ) );
		}
		
		String keyString02 = null;
		String tabString02 = null;
		LinkedList<String> listMap02 = new LinkedList<String>();
		// Batch fields take the same form, pairing each field's name with its current text, e.g.
		// "batch1:3".
		for (FJFormattedTextField el : batchList) {
			 String nambre = el.getName(); 
			  if (EngineManager.isWindows()) nambre = nambre.replaceAll("\\\\", "/");
			listMap02.add( rEscape( nambre +":"+ el.getText() ) );
		}
		
		 String timer = String.valueOf( timestamp );
		
		
		// Any value other than exactly "NONE" is taken as a name inside the output folder; it
		// becomes that file's absolute path if the file exists and falls back to "NONE" otherwise.
		if ( "NONE".compareTo(applyOn)  != 0 ) {
		  File applyOnFile = new File( outputFolder , applyOn  );
		  if ( applyOnFile.exists() ){ applyOn = applyOnFile.getAbsolutePath(); } else { applyOn = "NONE"; }
		}
								
		 if (EngineManager.isWindows()) outFileName = outFileName.replaceAll("\\\\", "/");
		 if (EngineManager.isWindows()) dataFilePath = dataFilePath.replaceAll("\\\\", "/");
		 // Only on Windows is outputFolderPath rebuilt from outputFolder; elsewhere the argument
		 // is used as passed.
		 if (EngineManager.isWindows()) outputFolderPath = outputFolder.getAbsolutePath().replaceAll("\\\\", "/");
		 
		
		BufferedReader rTemplateReader = null;
		
		try {
			rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    }
	    
		try {
	      String scriptLine;
	      while ((scriptLine = rTemplateReader.readLine()) != null) {
	    	  // Upper-casing the text of isWindows() turns a boolean into R's TRUE or FALSE.
	    	  scriptLine = scriptLine.replaceAll("IS_WINDOWS", String.valueOf(isWindows()).toUpperCase());
	    	  // Each value goes through rLiteral: a path such as C:/a"b is escaped to C:/a\"b for
	    	  // R, then its backslash is doubled so replaceAll writes back a single one and a $ is
	    	  // not read as a group reference.
	    	  scriptLine = scriptLine.replaceAll("FJ_DATA_FILE_PATH", rLiteral(dataFilePath) );
	    	  scriptLine = scriptLine.replaceAll("FJ_CSV_OUPUT_FILE", rLiteral(outFileName));
	    	  scriptLine = scriptLine.replaceAll("FJ_SAMPLE_NAME", rLiteral(sampleName));
	    	  // controlID is inserted as HashMap text, such as {1=ctrl, 2=ref}.
	    	  scriptLine = scriptLine.replaceAll("FJ_HASH", rLiteral(String.valueOf(controlID)));
	    	  scriptLine = scriptLine.replaceAll("FJ_APPLY_ON", rLiteral(applyOn));
	    	  scriptLine = scriptLine.replaceAll("FJ_OUTS_FOLDER", rLiteral(outputFolderPath) );
	    	  progress += 1;
	    	  if ( scriptLine.contains("FJ_FLIP_GRAPH") ) { 
	    		// Entries are already escaped one by one and are joined as "a:true","b:false",
	    		// with the outer quotes added here; an empty checkbox list yields a single empty
	    		// string "".
	    		String parListStr = String.join("\",\"", listMap01) ;
	    		scriptLine = scriptLine.replaceAll("FJ_FLIP_GRAPH", Matcher.quoteReplacement("\"" + parListStr + "\"") );
	    		progress += 1;
	    	  	}	    	 	 
	    	  if ( scriptLine.contains("FJ_TRIM") ) {
		    		String parListStr = String.join("\",\"", listMap02) ;
		    		scriptLine = scriptLine.replaceAll("FJ_TRIM", Matcher.quoteReplacement("\"" + parListStr + "\"") );
		    		progress += 1;
		    	  	}
	    	  
	    	  // The timestamp is only digits, so it needs neither quoting nor quoteReplacement.
	    	  scriptLine = scriptLine.replaceAll("FJ_OVERLAY_PLOTS", timer );
	    	  progress += 1;
	    	  progress = 50; 
	          // Each filled line is appended with a newline, keeping the template's line
	          // structure.
	          scriptWriter.append(scriptLine).append('\n');
	      }
		} catch (Exception e) {
			e.printStackTrace();
			interrupted = true;
        }
		if (rTemplateReader != null) { try { rTemplateReader.close();} catch (Exception e) { e.printStackTrace(); } interrupted = true; }
		
		progress = 70; 
		return outFile;
    
  }
  
    /**
     * Backslash-escapes backslashes, both quote marks, newlines and carriage returns so the value
     * can sit inside an R string literal; null passes through as null.
     */
    private static String rEscape(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String rLiteral(String value) {
        // String.valueOf turns a null from rEscape into the text "null", so a null value is
        // inserted as null rather than throwing.
        return Matcher.quoteReplacement(String.valueOf(rEscape(value)));
    }

    /**
     * Replaces space, slash, backslash, colon, asterisk, question mark, double quote and bar with
     * underscores, e.g. "a b/c?.fcs" becomes "a_b_c_.fcs".
     */
    public static String fixFileName(String fileName) { return fileName.replaceAll(" ", "_").replaceAll("/", "_").replaceAll("\\\\", "_").replaceAll("\\:", "_").replaceAll("\\*", "_").replaceAll("\\?", "_").replaceAll("\"", "_").replaceAll("\\|", "_"); }
    
    /**
     * The flag is static, so this affects every instance.
     */
    public static void interrupt() { interrupted = true; }
  
    public static String getStatus() { return status; }
    
    /**
     * Reports the done flag rather than a number: false until a runCalc has succeeded.
     */
    public boolean getProgress() { return yaDone; }
    public int getProgressMax() { return progressMax; }
    public boolean isIndeterminate() { return indeterminate; }
}
