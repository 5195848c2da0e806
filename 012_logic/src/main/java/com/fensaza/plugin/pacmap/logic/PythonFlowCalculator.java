/*
 * Extends RFlowCalculator to run external scripts and to post-process their files. For R, it
 * builds the argument list (Rscript executable, --vanilla, script path) from the engine
 * preferences and hands it to FJCommandLineExecuter; executeRBatch(File) must store fScriptFile
 * before the String overload reads it. Shell scripts instead run through /bin/bash, and their
 * standard output is collected and printed. Other methods open a console window for redirected
 * output, delete or rename the script and .Rout files kept in the fields, and expand a sparse
 * cluster file into a per-event CSV.
 */
package com.fensaza.plugin.pacmap.logic;

import com.fensaza.plugin.graphs.violin.MessageConsole;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.net.FJCommandLineExecuter;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.file.FJFileRef;
import com.zaldaza.lib.file.FJFileRefFactory;
import com.zaldaza.lib.parsing.interpreter.ParseUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PythonFlowCalculator extends RFlowCalculator {
    /**
     * This flag only controls whether successful deletions are printed.
     */
    protected static boolean verbose = true;
	protected String fScriptOutput = "";
    /**
     * Set by executeRBatch(File); read for the script path in executeRBatch(String) and by
     * deleteScriptFile.
     */
    protected File fScriptFile;
	/**
	 * Read by deleteROutFile and renameROutFile; the rename replaces it with the renamed file.
	 */
	protected File fOutFile;
	
	public String getScriptOutput() {
		return fScriptOutput;
	}

	/**
	 * The file's name becomes the name given to the command-line executer.
	 */
	public void executeRBatch(File scriptFile) {
		fScriptFile = scriptFile;
		executeRBatch(fScriptFile.getName());
	}

	/**
	 * Nothing happens when showOutput is false; otherwise System.err goes to the text area in red
	 * and System.out in green. DISPOSE_ON_CLOSE closes only this window, and passing null to
	 * setLocationRelativeTo centres it on the screen.
	 */
	public void showConsoleOutputWindow(boolean showOutput) {
		if (showOutput){
			Dimension size = new Dimension(800, 600);
			JTextArea textComponent = new JTextArea();
			textComponent.setBackground(Color.black);
			Font font = new Font("Andale Mono", Font.PLAIN, 16);
			textComponent.setFont(font);
			textComponent.setForeground(new Color(97, 235, 215));
			textComponent.setSize(size);
			MessageConsole mc = new MessageConsole(textComponent);
			mc.redirectErr(Color.RED, null);
			mc.redirectOut(Color.GREEN, null);
			mc.setMessageLines(800);
			JScrollPane scrollPane = new JScrollPane(textComponent);
			JFrame frame = new JFrame("Monocle R Output");
			frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setSize(size);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
	}
	}
	/**
	 * Appends exactly one entry, the Rscript executable, and returns the same list. A non-empty R
	 * executable preference wins over the R path preference.
	 */
	private List<String> inferRScriptPath(List<String> cmds) {
		String rExe = EngineManager.getInstance().getRExe();
		if (!rExe.isEmpty()) {
			if (EngineManager.isWindows() || EngineManager.isWindows7()) {
				// A Windows value without a trailing separator or R.exe name is taken as a folder, e.g. C:\R\bin
				// becomes C:\R\bin\Rscript.exe; on other systems rExe is added unchanged.
				if (!rExe.endsWith(File.separator) && !rExe.endsWith("r.exe") && !rExe.endsWith("R.exe")) { //does not end with separator, add and default to Rscript.exe
					rExe = rExe + File.separator + "Rscript.exe";
				} else { //ends with separator or R.exe, guess exe files
					if(rExe.endsWith("r.exe")) {
						// replaceAll treats the pattern as a regex and replaces every match; for
						// example, C:\R\bin\r.exe becomes C:\R\bin\Rscript.exe.
						rExe = rExe.replaceAll("r.exe", "Rscript.exe");
					} else if(rExe.endsWith("R.exe")) {
						rExe = rExe.replaceAll("R.exe", "Rscript.exe");
					} else {
						// A value ending in the separator, such as C:\R\bin\, becomes
						// C:\R\bin\Rscript.exe.
						rExe = rExe + "Rscript.exe";
					}
				}
			}
			cmds.add(rExe);
		} else {
			String rPath = EngineManager.getInstance().getRPath();
			// On Mac or Linux it warns and falls back to /usr/local/bin/Rscript. On Windows it
			// only warns, and the empty path is still added. Only isWindows is tested in this
			// branch.
			if (rPath.isEmpty()){
				if(EngineManager.isMac() || EngineManager.isLinux()){
					JOptionPane.showMessageDialog(null, "R path is not set, please set R path in Preferences > Diagnostics. Open Terminal, type in which Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
					rPath = "/usr/local/bin/Rscript";
				}
				else if(EngineManager.isWindows())
				{
					JOptionPane.showMessageDialog(null, "R path is not set, please set R path in Preferences > Diagnostics. Open Command Prompt type in where Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
				}
			} else { // if R path is set in Diagnostic tab
				File rBin = new File(rPath.trim());
				// A path that does not exist is added unchanged.
				if(rBin.exists()){
					if(rBin.isDirectory()) { //path refers directly to a folder
						if(EngineManager.isMac() || EngineManager.isLinux()){
							if (!rPath.endsWith(File.separator)){
								rPath = rPath + File.separator;
							}
							rPath = rPath + "Rscript";
						} else if (EngineManager.isWindows() || EngineManager.isWindows7()){
							if (!rPath.endsWith(File.separator)){
								rPath = rPath + File.separator;
							}
							rPath = rPath + "Rscript.exe";
						}
					} else { //set directly refer to R.exe or R
						if(EngineManager.isMac() || EngineManager.isLinux()){
							// Drops the two characters "/R"; for example, /usr/bin/R becomes
							// /usr/bin/Rscript.
							if (rPath.endsWith("/R")){
								rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
							} else if (rPath.endsWith("/r")){
								rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
							}
						} else if (EngineManager.isWindows() || EngineManager.isWindows7()) {
							if(rPath.endsWith("R.exe")){
								// replace is literal but changes every occurrence in the path, not
								// only the suffix.
								rPath = rPath.replace("R.exe", "Rscript.exe");
							} else if (rPath.endsWith("r.exe")){
								rPath = rPath.replace("r.exe", "Rscript.exe");
							}
						}
					}
					}
			}
			System.out.println("Rscript redirected from R path: " + rPath);
			cmds.add(rPath);
		}
		return cmds;
	}
	/**
	 * Argument order is Rscript path, the vanilla flag, then script path; fScriptFile must be
	 * non-null.
	 */
	protected void executeRBatch(String name)
	{
		System.out.println("Initialize R workflow");
		List<String> cmds = new ArrayList<String>();
		//1. infer rscript path
		cmds = inferRScriptPath(cmds);
		//2. add vanilla flag
		cmds.add("--vanilla");
		//3. set script path
		cmds.add(fScriptFile.getAbsolutePath());
		//4. Execute 
		FJCommandLineExecuter executer = new FJCommandLineExecuter(name);
		// toArray keeps the list order, so the executer receives the executable first and the
		// script last.
		String[] cmdArray = new String[cmds.size()];
		cmds.toArray(cmdArray);
		executer.executeFensaZaCommandLine(cmdArray, true);
	}
	protected void executePythonBatch(String name)
	{

	}
	protected void executeScriptBatch(File outputFolder, File scriptFile) throws IOException {
		System.out.println("Star executing script");
		try {
			// Only standard output is read here; the script runs through bash regardless of its
			// permissions.
			Process process = new ProcessBuilder("/bin/bash", scriptFile.getAbsolutePath()).start();
			StringBuffer output = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line= "";
			while((line = reader.readLine())!= null) {
				output.append(line).append("\n");
			}
			// Reads standard output to its end before waiting for the script to exit.
			process.waitFor();
			System.out.println("### " + output);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so code further up can still detect the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * A message is printed only when verbose is set and the deletion succeeds; an unset or missing
	 * file is ignored.
	 */
	public void deleteScriptFile()
	{
		if (fScriptFile != null && fScriptFile.exists())
		{
			if (fScriptFile.delete()){
                if(verbose)
				    System.out.println("Deleted " + fScriptFile.getAbsolutePath());}
		}
	}
	
	public void deleteROutFile()
	{
		if (fOutFile != null && fOutFile.exists())
		{
			if (fOutFile.delete()){
                if(verbose)
                    System.out.println("Deleted " + fOutFile.getAbsolutePath());
			}
		}
	}

	/**
	 * The regex ".Rout" is replaced in the name, so run.Rout becomes run.txt in the same folder.
	 * Returns null when there is no output file.
	 */
	public File renameROutFile()
	{
		if (fOutFile != null && fOutFile.exists())
		{
			String fileName = fOutFile.getName();
			fileName = fileName.replaceAll(".Rout", ".txt");
			File newFile = new File(fOutFile.getAbsoluteFile().getParentFile(), fileName);
			fOutFile.renameTo(newFile);
			fOutFile = newFile;
			return fOutFile;
		}
		return null;
	}

	/**
	 * Expands sparse rows into one line per event. Rows carry a cluster number and a 1-based event
	 * number and are expected to be in ascending event order. For example, with numEvents 5 and
	 * rows (cluster 2, event 2) and (cluster 3, event 4), the lines written are 0, 200, 0, 300, 0.
	 * An event number at or below the current position gets no filler, and its value is written on
	 * the next line.
	 */
	public FJFileRef generateFinalCsvFile(FJFileRef clusterNumFileRef, FJFileRef origEventNumFileRef, int numEvents, String popName, String outputFolder, boolean isMultiColumn)	throws IOException
	{
		// get cluster number and original event number files
		File clusterNumFile = clusterNumFileRef.getLocalFile();
		File origEventNumFile = origEventNumFileRef.getLocalFile();
		// If either input is missing, no output file is created.
		if (!clusterNumFile.exists() || !origEventNumFile.exists())
			return null;
	
		// create the output file
		String noClust = Integer.toString(0);
		// The output is named after the population, for example CD4.EPA.csv inside outputFolder.
		File outFile = new File(outputFolder, popName + ".EPA.csv");
		// read both files in parallel, skipping their header lines
		try (Writer output = new BufferedWriter(new FileWriter(outFile));
			BufferedReader clusterNumFileReader = new BufferedReader(new FileReader(clusterNumFile));
			BufferedReader origEventNumFileReader = new BufferedReader(new FileReader(origEventNumFile)))
		{
			String clusterVal = clusterNumFileReader.readLine();
			String origEventNumVal = origEventNumFileReader.readLine();
			int colCt = 0;
			int columnIndex = 0;
			if(isMultiColumn){
				// StringTokenizer skips empty fields, so consecutive commas do not count as a
				// column. If no header contains EventNumberDP, the index equals the column count,
				// no token matches later, and the whole line is parsed.
				StringTokenizer tokenizer = new StringTokenizer(origEventNumVal,",");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if(token.contains("EventNumberDP")){
						break;
					}
					colCt++;
				}
				columnIndex = colCt;
			}
			int ct = 0;
			while ((clusterVal = clusterNumFileReader.readLine()) != null)
			{
				origEventNumVal = origEventNumFileReader.readLine();
				if(isMultiColumn){
					colCt = 0;
					StringTokenizer tokenizer = new StringTokenizer(origEventNumVal,",");
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if(colCt == columnIndex){
							origEventNumVal = token;
							break;
						}
						colCt++;
					}
				}
				// cluster number at this row
				int clusterNum = (int)ParseUtil.getDouble(clusterVal);

				// original event numbers are 1 based
				int origEventNum = (int)ParseUtil.getDouble(origEventNumVal);
				// fill events without a cluster, then write the scaled cluster number
				for (; ct<origEventNum-1;++ct){
					output.write(noClust);
					output.write("\n");
				}
				// Cluster numbers are scaled by 100, so cluster 3 is written as 300.
				output.write(Integer.toString(clusterNum * 100));
				output.write("\n");
				++ct;
			}
			// Pads with "0" up to numEvents; this writes nothing if the rows already reached that
			// count.
			for(;ct<numEvents;++ct){
				output.write(noClust);
				output.write("\n");
			}
			clusterNumFileReader.close();
			origEventNumFileReader.close();
		}
		// reference the output file and remove the consumed input files
		FJFileRef fjFileRef = null;
		try
		{
			fjFileRef = FJFileRefFactory.make(outFile.getAbsolutePath());
			// The event-number file is kept in multi-column mode. If make throws, both inputs
			// stay, and null is returned.
			if (outFile.exists()) {
				clusterNumFile.delete();
				if(!isMultiColumn){
					origEventNumFile.delete();
				}
			}
		}
		catch (IOException e)
		{
		}
		return fjFileRef;
	}
	
	private boolean fWriteHeaderForDerivedParameterCSVFile = true;
	public void setWriteHeaderForDerivedParameterCSVFile(boolean b)
	{
		fWriteHeaderForDerivedParameterCSVFile = b;
	}
}
