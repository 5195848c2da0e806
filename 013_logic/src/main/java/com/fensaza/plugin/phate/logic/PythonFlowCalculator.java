/*
 * Runs external scripts and manages the files they use: Rscript is started through
 * FJCommandLineExecuter, and bash scripts through ProcessBuilder. fScriptFile and fOutFile are
 * shared by the run, delete and rename methods, so executeRBatch(File) must set the script before
 * executeRBatch(String) reads it. generateFinalCsvFile expands a sparse list of cluster numbers
 * keyed by event number into one row per event.
 */
package com.fensaza.plugin.phate.logic;

import com.fensaza.plugin.graphs.violin.MessageConsole;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.net.FJCommandLineExecuter;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.file.FJFileRef;
import com.zaldaza.lib.file.FJFileRefFactory;
import com.zaldaza.lib.parsing.interpreter.ParseUtil;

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
     * Static, so one setting covers every instance; here it gates only the deletion messages.
     */
    protected static boolean verbose = true;
    protected String fScriptOutput = "";

    /**
     * Null until executeRBatch(File) sets it; the delete check allows for null.
     */
    protected File fScriptFile;
    protected File fOutFile;

    public String getScriptOutput() {
        return this.fScriptOutput;
    }

    /**
     * Stores the script first, because the String overload builds its command from fScriptFile;
     * the file name becomes the executer's name.
     */
    public void executeRBatch(File scriptFile) {
        this.fScriptFile = scriptFile;
        this.executeRBatch(this.fScriptFile.getName());
    }


    /**
     * Does nothing when showOutput is false; otherwise it opens an 800 by 600 black window whose
     * text area is passed to MessageConsole, with red for standard error and green for standard
     * output.
     */
    public void showConsoleOutputWindow(boolean showOutput) {
        if (showOutput) {
            Dimension size = new Dimension(800, 600);
            JTextArea textComponent = new JTextArea();
            textComponent.setBackground(Color.black);
            Font font = new Font("Andale Mono", 0, 16);
            textComponent.setFont(font);
            textComponent.setForeground(new Color(97, 235, 215));
            textComponent.setSize(size);
            MessageConsole mc = new MessageConsole(textComponent);
            mc.redirectErr(Color.RED, null);
            mc.redirectOut(Color.GREEN, null);
            mc.setMessageLines(800);
            JScrollPane scrollPane = new JScrollPane(textComponent);
            JFrame frame = new JFrame("Monocle R Output");
            frame.getContentPane().add(scrollPane, "Center");
            frame.setDefaultCloseOperation(2);
            frame.setSize(size);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        }
    }

    /**
     * Appends exactly one executable path to cmds and returns the same list. A non-empty R
     * executable setting wins; otherwise the R path setting is used.
     */
    private List<String> inferRScriptPath(List<String> cmds){
        String rExe = EngineManager.getInstance().getRExe();
        if (!rExe.isEmpty()) {
            // On Windows the setting becomes Rscript.exe: "C:/R/bin" turns into "C:/R/bin" plus
            // separator plus "Rscript.exe", and "C:/R/bin/R.exe" turns into
            // "C:/R/bin/Rscript.exe". On other systems it is used as given.
            if (EngineManager.isWindows() || EngineManager.isWindows7()) {
                if (!rExe.endsWith(File.separator) && !rExe.endsWith("r.exe") && !rExe.endsWith("R.exe")) {
                    rExe = rExe + File.separator + "Rscript.exe";
                } else if (rExe.endsWith("r.exe")) {
                    rExe = rExe.replaceAll("r.exe", "Rscript.exe");
                } else if (rExe.endsWith("R.exe")) {
                    rExe = rExe.replaceAll("R.exe", "Rscript.exe");
                } else {
                    rExe = rExe + "Rscript.exe";
                }
            }

            cmds.add(rExe);
        } else {
            String rPath = EngineManager.getInstance().getRPath();
            // When the R path is empty, Mac and Linux fall back to /usr/local/bin/Rscript; Windows
            // shows the dialog and adds the empty path.
            if (rPath.isEmpty()) {
                if (!EngineManager.isMac() && !EngineManager.isLinux()) {
                    if (EngineManager.isWindows()) {
                        JOptionPane.showMessageDialog(null, "R path is not set, please set R path in Preferences > Diagnostics. Open Command Prompt type in where Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "R path is not set, please set R path in Preferences > Diagnostics. Open Terminal, type in which Rscript, paste this to the R path in preferences. Note: R must be installed from internet.");
                    rPath = "/usr/local/bin/Rscript";
                }
            } else {
                File rBin = new File(rPath.trim());
                if (rBin.exists()) {
                    // A directory gets the Rscript name appended after a separator; for example,
                    // /usr/lib/R/bin becomes /usr/lib/R/bin/Rscript on Mac or Linux.
                    if (rBin.isDirectory()) {
                        if (!EngineManager.isMac() && !EngineManager.isLinux()) {
                            if (EngineManager.isWindows() || EngineManager.isWindows7()) {
                                if (!rPath.endsWith(File.separator)) {
                                    rPath = rPath + File.separator;
                                }

                                rPath = rPath + "Rscript.exe";
                            }
                        } else {
                            if (!rPath.endsWith(File.separator)) {
                                rPath = rPath + File.separator;
                            }

                            rPath = rPath + "Rscript";
                        }
                    } else if (!EngineManager.isMac() && !EngineManager.isLinux()) {
                        if (EngineManager.isWindows() || EngineManager.isWindows7()) {
                            if (rPath.endsWith("R.exe")) {
                                rPath = rPath.replace("R.exe", "Rscript.exe");
                            } else if (rPath.endsWith("r.exe")) {
                                rPath = rPath.replace("r.exe", "Rscript.exe");
                            }
                        }
                    } else if (rPath.endsWith("/R")) {
                        rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
                    } else if (rPath.endsWith("/r")) {
                        rPath = rPath.substring(0, rPath.length() - 2) + "/Rscript";
                    }
                }
            }

            System.out.println("Rscript redirected from R path: " + rPath);
            cmds.add(rPath);
        }
        return cmds;
    }

    /**
     * Builds the command as Rscript, then --vanilla, then the script path. fScriptFile must
     * already be set, or getAbsolutePath throws a NullPointerException.
     */
    protected void executeRBatch(String name){
        System.out.println("Initialize R workflow");
        List<String> cmds = new ArrayList<>();
        // Argument order matters: the Rscript executable comes first, then the option, then the
        // script path.
        cmds = inferRScriptPath(cmds);
        cmds.add("--vanilla");
        cmds.add(this.fScriptFile.getAbsolutePath());

        FJCommandLineExecuter executer = new FJCommandLineExecuter(name);
        String[] cmdArray = new String[cmds.size()];
        cmds.toArray(cmdArray);
        executer.executeFensaZaCommandLine(cmdArray, true);
    }


    protected void executePythonBatch(String name){

    }

    /**
     * Runs the script with /bin/bash and sends its standard error straight to this process's error
     * stream. Standard output is collected and printed once, prefixed by "### ", after the script
     * exits.
     */
    protected void executeScriptBatch(File outputFolder, File scriptFile) throws IOException {
        System.out.println("Star executing script");
        try {
            ProcessBuilder builder = new ProcessBuilder("/bin/bash", scriptFile.getAbsolutePath());
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);

            Process p = builder.start();

            StringBuffer output = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Drain the output before waiting so a full pipe cannot block the script
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }

            p.waitFor();

            System.out.println("### " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }


    public void deleteScriptFile() {
        // The && chain short-circuits: deletion is tried only on an existing file, and the message
        // is printed only on success with verbose on.
        if (this.fScriptFile != null && this.fScriptFile.exists() && this.fScriptFile.delete() && verbose) {
            System.out.println("Deleted " + this.fScriptFile.getAbsolutePath());
        }

    }


    public void deleteROutFile() {
        if (this.fOutFile != null && this.fOutFile.exists() && this.fOutFile.delete() && verbose) {
            System.out.println("Deleted " + this.fOutFile.getAbsolutePath());
        }

    }


    /**
     * Swaps a trailing .Rout for .txt, so run.Rout becomes run.txt; any other name is kept.
     * Returns the updated fOutFile, or null when there is none.
     */
    public File renameROutFile() {
        if (this.fOutFile != null && this.fOutFile.exists()) {
            String fileName = this.fOutFile.getAbsolutePath();
            if (fileName.endsWith(".Rout")) {
                fileName = fileName.substring(0, fileName.length() - ".Rout".length()) + ".txt";
            }
            File newFile = new File(fileName);
            this.fOutFile.renameTo(newFile);
            this.fOutFile = newFile;
            return this.fOutFile;
        } else {
            return null;
        }
    }


    /*
    Write the per-event cluster CSV file into the output folder
    */
    public FJFileRef generateFinalCsvFile(FJFileRef clusterNumFileRef, FJFileRef origEventNumFileRef, int numEvents, String popName, String outputFolder, boolean isMultiColumn) throws IOException {
        // Expects both inputs to start with a header line and their rows to pair up in order.
        // Writes popName.EPA.csv with no header: each listed event's row holds its cluster number
        // times 100, and every other row holds 0. Returns null if either input is missing.
        File clusterNumFile = clusterNumFileRef.getLocalFile();
        File origEventNumFile = origEventNumFileRef.getLocalFile();
        if (clusterNumFile.exists() && origEventNumFile.exists()) {
            String noClust = Integer.toString(0);
            File outFile = new File(outputFolder, popName + ".EPA.csv");
            try(Writer output = new BufferedWriter(new FileWriter(outFile));
                BufferedReader clusterNumFileReader = new BufferedReader(new FileReader(clusterNumFile));
                BufferedReader origEventNumFileReader = new BufferedReader(new FileReader(origEventNumFile))) {
                // Both first reads consume header lines; the cluster header is dropped, and the
                // event header is used only to locate the column.
                String clusterVal = clusterNumFileReader.readLine();
                String origEventNumVal = origEventNumFileReader.readLine();
                int colCt = 0;
                int columnIndex = 0;

                if (isMultiColumn) {
                    // Finds the first header field containing EventNumberDP; for example,
                    // "CD3,CD4,EventNumberDP" gives 2. With no match, the index equals the field
                    // count, and each row keeps its whole line as the value.
                    StringTokenizer tokenizer = new StringTokenizer(origEventNumVal, ",");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        if (token.contains("EventNumberDP")) break; // stop at the EventNumberDP column to get its index
                        colCt++;
                    }
                    columnIndex = colCt;
                }

                int ct = 0;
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
                            colCt++;
                        }
                    }
                    // Values are parsed as doubles and truncated by the cast, so "3.0" becomes 3.
                    int clusterNum = (int) ParseUtil.getDouble(clusterVal);
                    int origEventNum = (int) ParseUtil.getDouble(origEventNumVal);

                    // Event numbers are 1-based, and ct counts the rows written. Trace with
                    // numEvents 5 and rows (cluster 2, event 2) and (cluster 3, event 4): the
                    // output is 0, 200, 0, 300, then the tail loop adds 0.
                    for (; ct < origEventNum - 1; ct++) {
                        output.write(noClust);
                        output.write("\n");
                    }

                    // An event number not above ct, such as a duplicate, writes no gap rows but
                    // still appends a line, which shifts later rows down.
                    output.write(Integer.toString(clusterNum * 100));
                    output.write("\n");
                    ct++;
                }

                // Pads with 0 up to numEvents; nothing is added if ct has already reached it.
                for (; ct < numEvents; ct++) {
                    output.write(noClust);
                    output.write("\n");
                }

                clusterNumFileReader.close();
                origEventNumFileReader.close();
            }

            FJFileRef fjFileRef = null;

            // The inputs are deleted only once the output exists, and the multi-column event file
            // is kept. An IOException from FJFileRefFactory is swallowed, and null is returned.
            try {
                fjFileRef = FJFileRefFactory.make(outFile.getAbsolutePath());
                if (outFile.exists()) {
                    clusterNumFile.delete();
                    if (!isMultiColumn) origEventNumFile.delete();
                }
            } catch (IOException ignored) { }

            return fjFileRef;
        } else {
            return null;
        }
    }


    private boolean fWriteHeaderForDerivedParameterCSVFile = true;

    public void setWriteHeaderForDerivedParameterCSVFile(boolean writeHeader) {
        this.fWriteHeaderForDerivedParameterCSVFile = writeHeader;
    }

}
