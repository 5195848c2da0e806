/*
 * Runs R scripts through Rscript and shell scripts through /bin/bash, keeps track of the script
 * and R output files so they can be deleted or renamed afterwards, and merges cluster results into
 * one CSV line per event. executeRBatch(File) stores the script file first, and the String
 * overload then builds the command from the Rscript path chosen by inferRScriptPath, the --vanilla
 * option and that file's absolute path. generateFinalCsvFile reads a cluster-number file and an
 * event-number file in step and fills gaps with zeros. showConsoleOutputWindow is separate from
 * these runs: it opens a Swing window that mirrors standard output and standard error.
 */
package com.fensaza.plugin.SingletSeeker.logic;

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

/**
 * PythonFlowCalculator launches R and shell scripts from the command line
 * for the plugin
 *
 */
public class PythonFlowCalculator extends RFlowCalculator {
	/**
	 * Static, so every instance shares it; it only controls the "Deleted ..." messages printed by
	 * the two delete methods.
	 */
	protected static boolean verbose = true;
	/** final script execution output */
	protected String fScriptOutput = "";
	/** text file being executed */
	protected File fScriptFile;
	/** R output file */
	protected File fOutFile;
	
	/**
	 * Within this class the field keeps its initial empty string; executeScriptBatch prints its
	 * output instead of storing it.
	 */
	public String getScriptOutput() {
		return fScriptOutput;
	}

	/**
	 * Convenience method for executing R scripts in file f
	 * @param scriptFile the file being executed
	 */
	public void executeRBatch(File scriptFile) {
		this.fScriptFile = scriptFile;
		
		// Only the file name is passed, as the executer's name; the overload reads the script path
		// from fScriptFile, so the assignment above must come first.
		executeRBatch(fScriptFile.getName());
	}
	
	/**
	 * Does nothing when showOutput is false. MessageConsole sends System.err to the text area in
	 * red and System.out in green, with 800 passed to setMessageLines; the frame is centred on
	 * screen and disposed on close.
	 */
	public void showConsoleOutputWindow(boolean showOutput) {
		if (showOutput) {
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
	 * Appends exactly one executable path to cmds and returns the same list. A non-empty R
	 * executable setting wins and is rewritten to Rscript only on Windows, for example
	 * "C:\R\bin\R.exe" becomes "C:\R\bin\Rscript.exe" and the folder "C:\R\bin" becomes
	 * "C:\R\bin\Rscript.exe". On other systems that setting is added unchanged.
	 */
	private List<String> inferRScriptPath(List<String> cmds) {
		String rExe = EngineManager.getInstance().getRExe();
		if (!rExe.isEmpty()) {
			if (EngineManager.isWindows() || EngineManager.isWindows7()) {
				// no mac app check
				if (rExe.endsWith("r.exe")) {
					rExe = rExe.replaceAll("r.exe", "Rscript.exe");
				} else if (rExe.endsWith("R.exe")) {
					rExe = rExe.replaceAll("R.exe", "Rscript.exe");
				} else if (rExe.toLowerCase().endsWith("rscript.exe")) {
					// already names the Rscript executable
				} else if (!rExe.endsWith(File.separator)) {
					rExe = rExe + File.separator + "Rscript.exe";
				} else rExe = rExe +"Rscript.exe";

			}
			cmds.add(rExe);
		} else {
			// Fallback to the R path setting. When it is empty, Mac and Linux show a dialog and
			// default to /usr/local/bin/Rscript, while Windows shows a dialog and the empty string
			// is still added as the executable.
			String rPath = EngineManager.getInstance().getRPath();
			if (rPath.isEmpty()) {
				if (EngineManager.isMac() || EngineManager.isLinux()) {
					JOptionPane.showMessageDialog(null,
							"R path is not set, please set R path in Preferences > Diagnostics. Open Terminal, type in which Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
					rPath = "/usr/local/bin/Rscript";
				} else if (EngineManager.isWindows()) {
					JOptionPane.showMessageDialog(null,
							"R path is not set, please set R path in Preferences > Diagnostics. Open Command Prompt type in where Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
				}
			} else {
				File rBin = new File(rPath.trim());
				// A path that does not exist is passed on as given, with no rewriting.
				if (rBin.exists()) {
					if (!rBin.isDirectory()) {
						if (EngineManager.isMac() || EngineManager.isLinux()) { 
							// swap only the trailing executable name
							if (rPath.endsWith("/R")) {
								// Drops the two characters "/R" or "/r" and appends "/Rscript", so
								// "/usr/bin/R" becomes "/usr/bin/Rscript".
								rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
							} else if (rPath.endsWith("/r")) {
								rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
							}
						} else if (EngineManager.isWindows() || EngineManager.isWindows7()) {
							if (rPath.endsWith("R.exe")) {
								rPath = rPath.replace("R.exe", "Rscript.exe");
							} else if (rPath.endsWith("r.exe")) {
								rPath = rPath.replace("r.exe", "Rscript.exe");
							}
						}
					} else {
						// A directory gets a trailing separator if it lacks one, then the Rscript
						// executable name for the platform.
						if (EngineManager.isMac() || EngineManager.isLinux()) {
							if (!rPath.endsWith(File.separator)) {
								rPath = rPath + File.separator;
							} 
							rPath = rPath + "Rscript";
						} else if (EngineManager.isWindows() || EngineManager.isWindows7()) {
							if (!rPath.endsWith(File.separator)) {
								rPath = rPath + File.separator;
							} 
							rPath = rPath + "Rscript.exe";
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
	 * fScriptFile must already be set. The command has the form [Rscript path, --vanilla,
	 * /abs/script.R].
	 */
	protected void executeRBatch(String name) {
		System.out.println("Initialize R workflow");
		List<String> cmds = new ArrayList<>();	
		// Order matters: the executable comes first, then the options, then the script path.
		cmds = inferRScriptPath(cmds);
		cmds.add("--vanilla");
		cmds.add(fScriptFile.getAbsolutePath());
		FJCommandLineExecuter executer = new FJCommandLineExecuter(name);
		String[] cmdArray = new String[cmds.size()];
		cmds.toArray(cmdArray);

		executer.executeFensaZaCommandLine(cmdArray, true);
	}
	
	/**
	 * Placeholder for executing python scripts; currently does nothing
	 * @param name the name of the batch
	 */
	protected void executePythonBatch(String name) {
	}
	
	/**
	 * convenience method for executing .sh scripts
	 * 
	 * @param outputFolder
	 * @param scriptFile
	 * @throws IOException
	 */
	protected void executeScriptBatch(File outputFolder, File scriptFile) throws IOException {
		System.out.println("Star executing script");
	    try 
        {
            // Only standard output is read; standard error is not consumed here.
            Process process = new ProcessBuilder("/bin/bash", scriptFile.getAbsolutePath()).start();
            // Reads the script's standard output, then waits for the script to exit.
            StringBuffer output = new StringBuffer();
            // The output is read to the end before waitFor, so the script cannot stall on a full
            // output pipe while this thread waits.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = "";
            while ((line = reader.readLine()) != null)
            {
                output.append(line + "\n");
            }
            }
            process.waitFor();
           
            System.out.println("### " + output);
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the interruption as an IOException for
            // the caller.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
	}
	
	
	/**
	 * Prints a message only when the file is set, exists, is actually deleted and verbose is on.
	 */
	public void deleteScriptFile() {
		if (fScriptFile != null && fScriptFile.exists())
			if (fScriptFile.delete()){
				if(verbose) System.out.println("Deleted " + fScriptFile.getAbsolutePath());
			}
	}

	public void deleteROutFile() {
		if (fOutFile != null && fOutFile.exists())
			if (fOutFile.delete()){
				if(verbose) System.out.println("Deleted " + fOutFile.getAbsolutePath());
			}
	}

	/**
	 * Returns null when there is no output file. "run.Rout" becomes "run.txt", while other names
	 * keep their name, and fOutFile is pointed at the new File either way.
	 */
	public File renameROutFile() {
		if (fOutFile != null && fOutFile.exists()) {
			String fileName = fOutFile.getAbsolutePath();
			if (fileName.endsWith(".Rout"))
				fileName = fileName.substring(0, fileName.length() - ".Rout".length()) + ".txt";
			File newFile = new File(fileName);
			fOutFile.renameTo(newFile);
			fOutFile = newFile;
			return fOutFile;
		}
		return null;
	}

	// merges the cluster numbers with the original event numbers into one value per event, written to the output folder
	public FJFileRef generateFinalCsvFile(FJFileRef clusterNumFileRef, FJFileRef origEventNumFileRef, int numEvents, String popName, String outputFolder, boolean isMultiColumn) throws IOException {
		// Returns null without writing anything if either input file is missing locally.
		File clusterNumFile = clusterNumFileRef.getLocalFile();
		File origEventNumFile = origEventNumFileRef.getLocalFile();
		
		if (!clusterNumFile.exists() || !origEventNumFile.exists()) {
			return null;
		}
		
		String noClust = Integer.toString(0);
		
		// The result is written to popName + ".EPA.csv" in outputFolder, replacing any earlier
		// file with that name.
		File outFile = new File(outputFolder, popName + ".EPA.csv");
		
		try (Writer output = new BufferedWriter(new FileWriter(outFile));
				BufferedReader clusterNumFileReader = new BufferedReader(new FileReader(clusterNumFile));
				BufferedReader origEventNumFileReader = new BufferedReader(new FileReader(origEventNumFile))) {
			
			// PRIME THE READ
			String clusterVal = clusterNumFileReader.readLine();  // first line is skipped
			// The first line of each input is consumed as a header and never written.
			String origEventNumVal = origEventNumFileReader.readLine();  // CSV file will have header (assumed)
			
			int colCt = 0;
			int columnIndex = 0;
			// Finds the index of the first header token containing "EventNumberDP";
			// "FSC-A,SSC-A,EventNumberDP" gives 2. If no token matches, the index equals the
			// column count, no row token matches it later, and the whole row is parsed as the
			// event number.
			if (isMultiColumn) {
				StringTokenizer tokenizer = new StringTokenizer(origEventNumVal, ",");

				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (token.contains("EventNumberDP")) {
						break;
					}
					else {
						++colCt;
					}
				}
				
				columnIndex = colCt;
			}
			
			// AND READ
			int ct = 0;
			// Each cluster line is paired with the next event line, so the event file needs at
			// least as many data rows as the cluster file.
			while ((clusterVal = clusterNumFileReader.readLine()) != null) {
				origEventNumVal = origEventNumFileReader.readLine();

				if (isMultiColumn) {
					colCt = 0;
					StringTokenizer tokenizer = new StringTokenizer(origEventNumVal, ",");

					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (colCt == columnIndex) {
							origEventNumVal = token;
							break;
						}
						else {
							++colCt;
						}
					}
				}				

				// Both values are parsed as doubles and truncated, so "3.0" gives 3.
				int clusterNum = (int)ParseUtil.getDouble(clusterVal);
				int origEventNum = (int)ParseUtil.getDouble(origEventNumVal);

				while (ct < origEventNum- 1) {
					output.write(noClust);
					output.write("\n");
					++ct;
				}

				output.write(Integer.toString(clusterNum*100));
				output.write("\n");
				++ct;
			}
			
			// Pads with zeros up to numEvents; if ct has already reached numEvents, nothing is
			// added.
			while (ct < numEvents) {				
				output.write(noClust);
				output.write("\n");
				++ct;
			}
			
			clusterNumFileReader.close();
			origEventNumFileReader.close();
		}
		
		// DONE WITH OUR STREAMS READING & WRITING, NOW GENERATE A NEW FJFILEREF OF SAID FILE AND DELETE THE PREVIOUS FILES
		FJFileRef fjFileRef = null;
		
		try {
			// If make throws, the exception is dropped and null is returned. The cluster file is
			// always deleted, and the event file only in single-column mode.
			fjFileRef = FJFileRefFactory.make(outFile.getAbsolutePath());
			if (outFile.exists()) {
				// NOW DELETE THE ORIGINAL INPUT FILES
				clusterNumFile.delete();
				
				if (!isMultiColumn)  origEventNumFile.delete();
			}
		} catch (IOException e) {}
		
		return fjFileRef;
	}
	
	private boolean fWriteHeaderForDerivedParameterCSVFile=true;
	/**
	 * Defaults to true; no code in this class reads it.
	 */
	public void setWriteHeaderForDerivedParameterCSVFile(boolean writeHeader){
		this.fWriteHeaderForDerivedParameterCSVFile= writeHeader;
	}
}
