/*
 * Extends the engine's R calculator to launch scripts and post-process their output. An Rscript
 * command line is built from the engine's R settings and handed to FJCommandLineExecuter, and
 * separately a shell script can be run through bash and waited on. executeRBatch(File) must come
 * before the String overload, because it stores the script file in the shared field that the
 * command is built from. The remaining methods delete or rename the script and .Rout files, and
 * expand a sparse cluster-number file into a per-event CSV file.
 */
package com.fensaza.plugin.CellCycle.logic;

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
     * Controls only whether successful deletions are logged to standard output.
     */
    protected static boolean verbose = true;

    protected String fScriptOutput = "";
    /**
     * Read by executeRBatch(String) to build the command, so it must be set first or that call
     * throws a NullPointerException.
     */
    protected File fScriptFile;

    /**
     * Used by the delete and rename methods, and a null value makes both do nothing.
     */
    protected File fOutFile;

    public String getScriptOutput() {
        return fScriptOutput;
    }

    /**
     * The path used in the command comes from the stored field, while the file name only labels
     * the executer.
     */
    public void executeRBatch(File scriptFile) {
        fScriptFile = scriptFile;
        executeRBatch(fScriptFile.getName());
    }

    /**
     * Does nothing when false. Otherwise it opens an 800 by 600 window with a MessageConsole that
     * redirects System.err in red and System.out in green, keeping 800 lines.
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

    // resolves the Rscript executable from the configured R settings and appends it to cmds
    private List<String> inferRScriptPath(List<String> cmds) {
        // A non-empty executable setting wins. On Windows, an r.exe or R.exe name is changed to
        // Rscript.exe and a directory gets Rscript.exe appended, so C:\R\bin becomes
        // C:\R\bin\Rscript.exe. On Mac and Linux the value is used exactly as set.
        String rExe = EngineManager.getInstance().getRExe();
        if (!rExe.isEmpty()) {
            if (EngineManager.isWindows() || EngineManager.isWindows7()) {
                if (rExe.endsWith("r.exe")) {
                    rExe = rExe.replaceAll("r.exe", "Rscript.exe");
                } else if (rExe.endsWith("R.exe")) {
                    rExe = rExe.replaceAll("R.exe", "Rscript.exe");
                } else if (!rExe.endsWith(File.separator)) {
                    rExe += File.separator + "Rscript.exe";
                } else {
                    rExe += "Rscript.exe";
                }
            }
            cmds.add(rExe); // this command includes the entire Rscript path, not just the Bin, so we don't need to
                            // include another Rscript below
        } else {
            // An empty R path shows a dialog. On Mac and Linux it then falls back to
            // /usr/local/bin/Rscript, while on Windows it stays empty and that empty string is
            // what gets added.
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
                // Only an existing path is rewritten. A directory gets Rscript or Rscript.exe
                // appended, and a Mac or Linux file ending in /R or /r loses those two characters,
                // so /usr/bin/R becomes /usr/bin/Rscript.
                File rBin = new File(rPath.trim());
                if (rBin.exists()) {
                    if (rBin.isDirectory()) {
                        if (EngineManager.isMac() || EngineManager.isLinux()) {
                            if (!rPath.endsWith(File.separator)) {
                                rPath += File.separator;
                            }
                            rPath += "Rscript";
                        } else if (EngineManager.isWindows() || EngineManager.isWindows7()) {
                            if (!rPath.endsWith(File.separator)) {
                                rPath += File.separator;
                            }
                            rPath += "Rscript.exe";
                        }
                    } else if (EngineManager.isMac() || EngineManager.isLinux()) {
                        if (rPath.endsWith("/R")) {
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
                }
            }
            System.out.println("Rscript redirected from R path: " + rPath);
            cmds.add(rPath); // this command just includes the entire Rscript path, not just the Bin, so we
                             // don't need to include another Rscript below
        }
        return cmds;
    }

    /**
     * The result is an array such as [/usr/local/bin/Rscript, --vanilla, /abs/script.R]. The
     * --vanilla option makes Rscript skip profiles and saved workspaces.
     */
    protected void executeRBatch(String name) {
        System.out.println("Initialize R workflow");
        // The command is built as the Rscript path, then the flag, then the script path.
        List<String> cmds = new ArrayList<>();
        cmds = inferRScriptPath(cmds);
        cmds.add("--vanilla");
        cmds.add(fScriptFile.getAbsolutePath());
        FJCommandLineExecuter executer = new FJCommandLineExecuter(name);
        String[] cmdArray = new String[cmds.size()];
        cmds.toArray(cmdArray);
        executer.executeFensaZaCommandLine(cmdArray, true);
    }

    protected void executePythonBatch(String name) {
    }
    
    protected void executeScriptBatch(File outputFolder, File scriptFile) throws IOException {
        System.out.println("Star executing script");
        try {
            // Runs the script with bash and blocks until it exits. Only standard output is read,
            // and it is read before waiting for the process to exit.
            ProcessBuilder pb = new ProcessBuilder("/bin/bash", scriptFile.getAbsolutePath());
            Process process = pb.start();

            // collect the script's standard output
            StringBuffer output = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            // Waiting only after standard output reaches end of stream means the whole output has
            // been collected before the method returns.
            process.waitFor();
            System.out.println("### " + output);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }

    }

    /**
     * A missing file is skipped, and the log line appears only when the delete succeeded and
     * verbose is on.
     */
    public void deleteScriptFile() {
        if (fScriptFile != null && fScriptFile.exists()) {
            if (fScriptFile.delete() && verbose) {
                System.out.println("Deleted " + fScriptFile.getAbsolutePath());
            }
        }
    }

    public void deleteROutFile() {
        if (fOutFile != null && fOutFile.exists()) {
            if (fOutFile.delete() && verbose) {
                System.out.println("Deleted " + fOutFile.getAbsolutePath());
            }
        }
    }

    /**
     * Renames a file in the same directory, for example job.Rout to job.txt, and repoints the
     * field so later deleteROutFile calls target the new name. Returns null when there is no file.
     */
    public File renameROutFile() {
        if (fOutFile != null && fOutFile.exists()) {
            String fileName = fOutFile.getName();
            fileName = fileName.replace(".Rout", ".txt");
            File newFile = new File(fOutFile.getAbsoluteFile().getParentFile(), fileName);
            fOutFile.renameTo(newFile);
            fOutFile = newFile;
            return fOutFile;
        } else {
            return null;
        }
    }

    /**
     * Both inputs are read line by line in step, each after a header line. The result, popName +
     * ".EPA.csv", has no header and one value per event: 0 for unclustered events and the cluster
     * number times 100 otherwise. Example with numEvents 5 and rows (cluster 2, event 2) and
     * (cluster 1, event 4): the lines are 0, 200, 0, 100, 0.
     */
    public FJFileRef generateFinalCsvFile(FJFileRef clusterNumFileRef, FJFileRef origEventNumFileRef, int numEvents,
            String popName, String outputFolder, boolean isMultiColumn) throws IOException {
        File clusterNumFile = clusterNumFileRef.getLocalFile();
        File origEventNumFile = origEventNumFileRef.getLocalFile();
        // Returns null without writing anything if either input file is missing.
        if (clusterNumFile.exists() && origEventNumFile.exists()) {
            // value written for events without a cluster
            String noClust = Integer.toString(0);

            File outFile = new File(outputFolder, popName + ".EPA.csv");
            try (Writer output = new BufferedWriter(new FileWriter(outFile));
                    BufferedReader clusterNumFileReader = new BufferedReader(new FileReader(clusterNumFile));
                    BufferedReader origEventNumFileReader = new BufferedReader(new FileReader(origEventNumFile))) {
                // The cluster header is discarded because the loop below overwrites clusterVal.
                // The event-number header is kept only for finding the column.
                String clusterVal = clusterNumFileReader.readLine(); // read header
                String origEventNumVal = origEventNumFileReader.readLine();

                int colCt = 0;
                int columnIndex = 0;

                // Finds the index of the first header token containing "EventNumberDP", so the
                // header a,b,EventNumberDP gives 2. With no match the index equals the token
                // count, no row token matches later, and the whole line is then parsed.
                if (isMultiColumn){
                    StringTokenizer tokenizer = new StringTokenizer(origEventNumVal, ",");

                    // find the column for the original event number
                    while(tokenizer.hasMoreTokens()){
                        String token = tokenizer.nextToken();
                        if (token.contains("EventNumberDP")){
                            break;
                        }
                        colCt++;
                    }

                    columnIndex = colCt;
                }
                
                int ct = 0;
                while ((clusterVal = clusterNumFileReader.readLine()) != null){
                    origEventNumVal = origEventNumFileReader.readLine();

                    // Replaces the line with its token at the header's index. StringTokenizer
                    // skips empty fields, so in 1,,3 the value 3 sits at index 1.
                    if (isMultiColumn){
                        colCt = 0;
                        StringTokenizer tokenizer = new StringTokenizer(origEventNumVal, ",");

                        // find the column for the original event number
                        while(tokenizer.hasMoreTokens()){
                            String token = tokenizer.nextToken();
                            if (colCt == columnIndex) {
                                origEventNumVal = token;
                                break;
                            }
                            colCt++;
                        }
                    }
                    
                    // expand the data
                    int clusterNum = (int)ParseUtil.getDouble(clusterVal);
                    int origEventNum = (int)ParseUtil.getDouble(origEventNumVal);
                    // Event numbers are 1-based and must ascend. Zeros pad up to the line before
                    // this event, and an event number not above the count written so far adds no
                    // padding.
                    for (; ct < origEventNum - 1; ct++) {
                        output.write(noClust);
                        output.write("\n");
                    }
                    // the cluster number is written scaled by 100
                    output.write(Integer.toString(clusterNum * 100));
                    output.write("\n");
                    ct++;
                }
                // fill the rest of the events out with non-clusters
                for (; ct < numEvents; ct++) {
                    output.write(noClust);
                    output.write("\n");
                }
                clusterNumFileReader.close();
                origEventNumFileReader.close();
            }

            // Once the output exists, the cluster file is deleted. The event-number file is kept
            // in multi-column mode and deleted otherwise, and neither delete result is checked.
            FJFileRef fjFileRef = FJFileRefFactory.make(outFile.getAbsolutePath());
            if (outFile.exists()) {
                clusterNumFile.delete();
                if (!isMultiColumn){
                    origEventNumFile.delete();
                }
            }
            return fjFileRef;
        } else {
            return null;
        }
    }

    /**
     * Defaults to true, and the setter below is the only code shown that changes it.
     */
    private boolean fWriteHeaderForDerivedParameterCSVFile = true;

    public void setWriteHeaderForDerivedParameterCSVFile(boolean b) {
        fWriteHeaderForDerivedParameterCSVFile = b;
    }
}
