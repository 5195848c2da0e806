/*
 * Collects a data folder and PeacoQC settings, runs the R quality check in the background and
 * loads its output into a new workspace. getServerUrl calls FilePicker while runLock is clear.
 * FilePicker shows a folder chooser and then a dialog with the Cytof box and the MAD and IT
 * fields, and on OK starts PeacoQCBatchRFlowCalc.runCalc on a pool thread behind a waiting window.
 * A second pool thread waits for that task, closes the window, adds each plain file of the run's
 * QC subfolder as a sample in a new workspace, opens that folder and checks for the fin.tsv
 * marker.
 */
package com.fensaza.plugin.PeacoQC;

import com.fensaza.plugin.normalization.curateTemplate.Utilities.UtilitiesIJT;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSGroupMgr;
import com.zaldaza.fensaza.application.workspace.manager.WSSampleMgr;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.SampleList;
import com.zaldaza.fensaza.core.nodes.GroupNode;
import com.zaldaza.lib.application.ApplicationInfo;
import com.zaldaza.lib.application.engine.FensaZaServerInterface;
import com.zaldaza.lib.file.FileChooserRequest;
import com.zaldaza.lib.file.LocalFile;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.VBox;
import com.zaldaza.lib.gui.numberfields.FJFormattedTextField;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.i18n.DictKey;
import com.zaldaza.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Implements the server-plugin interface; getElement, openWorkspace and save are its overridden
 * members, and getServerUrl is what starts a batch run.
 */
public class PeacoQCBatch implements FensaZaServerInterface {

    /**
     * Shown with pluginName in the dialog title, giving "PeacoQCBatch v1.5.0".
     */
    public final static String pluginVersion = "1.5.0";
    public final static String pluginName = "PeacoQCBatch";
    /**
     * Sentinel that PeacoQCBatchRFlowCalc.createScript compares with applyOn; createScript also
     * substitutes it when the applyOn file is not in the output folder.
     */
    public final static String NONE = "NONE";
    /**
     * When set and non-empty, the folder chooser starts at this path; otherwise the chooser's own
     * start location is used.
     */
    private String dataLocation = null;

    private List<String> PeacoQCBatchDataset = null;

    public final static int fixedLabelH = 25;
    public final static int fixedFieldW = 60;
    public final static int fixedLabelW2 = 90;
    public final static int fixedLabelW = 65;
    public final static int fixedToolTipW = 300;
    public final static int labelW = 400;
    public final static int labelH = 25;
    public static final int parSelPaneH = 300;
    public static final int parSelPaneW = 400;
    public static final int fixedComboH = 25;
    public static final int fixedComboW = 120;
    public static final int fixedFieldH = 25;

    /**
     * controlID, batchID and sampleID are passed as they are to runCalc; controlID reaches the
     * script in its toString form, and controlID and batchID are replaced by empty maps at the
     * start of each accepted run.
     */
    private HashMap<Integer, String> controlID = new HashMap<>();
    private HashMap<Integer, String> batchID = new HashMap<>();
    private HashMap<Integer, String> sampleID = new HashMap<>();

    private static String sIconName = "images/PeacoQCIcon4.png";
    private static String hqIconName = "images/peacoQC.png";
    private static String LoadingGIF = "images/Logo_3D_Fast.gif";

    /**
     * Dialog widgets, rebuilt each time FilePicker builds the parameter panel and read only after
     * the user presses OK.
     */
    private FJCheckBox Cytof = null;
    private RangedDoubleTextField MAD = null;
    private RangedDoubleTextField IT = null;

    public JPanel componentList = new JPanel(new GridBagLayout());
    /**
     * Each checkbox and text field in these lists becomes a "name:value" entry that createScript
     * joins into the FJ_FLIP_GRAPH and FJ_TRIM placeholders.
     */
    public ArrayList<FJCheckBox> checkControl = new ArrayList<FJCheckBox>();
    public ArrayList<FJFormattedTextField> batchList = new ArrayList();
    /**
     * runLock keeps getServerUrl from re-entering FilePicker; runRan is only reported by
     * getElement, under the key runRun.
     */
    private boolean runRan = false;
    private boolean runLock = false;
    private static ImageIcon loadingIcon = null;
    public boolean finalHasControl = true;

    /**
     * Last accepted Cytof choice; it seeds the checkbox each time the dialog is built.
     */
    public boolean getCytof = false;

    private String opened;
    public boolean stop = false;
    public SElement WorkEl;
    public Workspace Work = new Workspace(true);
    public WSSampleMgr wssm = new WSSampleMgr(Work);
    public File qcFolder;
    public boolean exFinished = false;
    private boolean qcAdded = false;

    /**
     * Defaults of 6.0 for MAD and 0.6 for IT fill the fields on first display; an accepted dialog
     * overwrites them, so a later dialog shows the last used values.
     */
    private double getMAD = 6.0;
    private double getIT = .6;

    /**
     * Bounds given to the RangedDoubleTextField constructors, so both MAD and IT are limited to
     * the range 0 to 100.
     */
    private double MADMin = 0.0;
    private double MADMax = 100;
    private double ITMin = 0.0;
    private double ITMax = 100.0;

    /**
     * Drives one batch run and returns true on every path, which getServerUrl stores in runLock so
     * the dialog is not shown again. Cancelling the folder chooser or the parameter dialog ends
     * the session without starting any work.
     */
    public boolean FilePicker() {
        // With finalHasControl false nothing is shown; runLock is cleared and the session ends.
        if (finalHasControl) {
            FileChooserRequest chooserRequest = new FileChooserRequest();
            chooserRequest.title = new DictKey("Select folder to perform PeacoQC on.");
            chooserRequest.directoriesOnly = true;
            chooserRequest.saveFile = false;
            File dataFolder;
            if (dataLocation != null && !dataLocation.isEmpty()) {
                dataFolder = new File(dataLocation);
                chooserRequest.startLocation = new LocalFile(dataFolder.getAbsolutePath());
            }
            // Only the first chosen folder is used. A cancelled chooser gives null: nothing is run.
            List<File> filepathList = UtilitiesIJT.browseForFiles(chooserRequest);
            if (filepathList == null) {
                endSession();
                return true;
            }
            String filepath = filepathList.get(0).toString();
            System.out.println("String" + filepath);
            // panelMain stays empty when the chosen path is empty, because the widgets are only
            // added inside the check below.
            JPanel panelMain = new JPanel(new BorderLayout());
            panelMain.setSize(6, parSelPaneH);


            if (filepath != null && !filepath.isEmpty()) {
                PeacoQCBatchDataset = new ArrayList<>();
                componentList = new JPanel(new GridBagLayout());

                VBox CytofComponent = new VBox();
                FJLabel cytofLabel = new FJLabel("Cytof ");
                Cytof = new FJCheckBox();
                // Tooltips are wrapped in an HTML paragraph of width fixedToolTipW (300) so long
                // text wraps instead of forming one wide line.
                Cytof.setToolTipText("<html><p width=\"" + fixedToolTipW + "\">Check box to indicate that the data is Cytof data.</p></html>");
                Cytof.setSelected(getCytof);
                Cytof.setHorizontalAlignment(SwingConstants.LEFT);
                GuiFactory.setSizes(cytofLabel, new Dimension(40, 25));
                GuiFactory.setSizes(Cytof, new Dimension(40, 25));
                CytofComponent.add(new HBox(cytofLabel, Cytof));
                componentList.setSize(40, 25);

                VBox MADComponent = new VBox();
                FJLabel MADLabel = new FJLabel("MAD: ");
                MAD = new RangedDoubleTextField(MADMin, MADMax, ApplicationInfo.getApplication().getFormatter());
                MAD.setToolTipText("<html><p width=\"" + fixedToolTipW + "\"> The Mean Absolute Deviation within each of the channels. Lowering the MAD will cause the algorithm to remove more cells.</p></html>");
                MAD.setHorizontalAlignment(SwingConstants.LEFT);
                GuiFactory.setSizes(MADLabel, new Dimension(40, 25));
                GuiFactory.setSizes(MAD, new Dimension(40, 25));
                MAD.setDouble(getMAD);
                MADComponent.add(new HBox(MADLabel, MAD));
                componentList.setSize(40, 25);

                VBox ITComponent = new VBox();
                FJLabel ITLabel = new FJLabel("IT: ");
                IT = new RangedDoubleTextField(ITMin, ITMax, ApplicationInfo.getApplication().getFormatter());
                IT.setToolTipText("<html><p width=\"" + fixedToolTipW + "\"> This value represents the gain limit used in the Isolation Tree. Lowering this limit will cause the algorithm to remove more outliers.</p></html>");
                IT.setHorizontalAlignment(SwingConstants.LEFT);
                GuiFactory.setSizes(ITLabel, new Dimension(40, 25));
                GuiFactory.setSizes(IT, new Dimension(40, 25));
                IT.setDouble(getIT);
                ITComponent.add(new HBox(ITLabel, IT));
                componentList.setSize(40, 25);

                FJLabel spacer = new FJLabel(UtilitiesIJT.makeHTMPar("<br/>&nbsp;", 13, 4, "left", false));
                spacer.setHorizontalTextPosition(SwingConstants.LEFT);
                FJLabel citation = new FJLabel(UtilitiesIJT.makeHTMPar("To learn more about PeacoQC", 8, 9, "left", false));
                FJLabel htmlLink = UtilitiesIJT.makeCLink("https://pubmed.ncbi.nlm.nih.gov/34549881/", citation);
                htmlLink.setHorizontalAlignment(SwingConstants.LEFT);

                // Vertical glue at both ends centres the stacked controls, spacer and reference
                // link inside panelMain.
                VBox concatComponentBox = new VBox(Box.createVerticalGlue(), CytofComponent, MADComponent, ITComponent, spacer, citation, htmlLink, Box.createVerticalGlue());
                panelMain.add(concatComponentBox);
            }
            // Modal OK/Cancel dialog titled with name and version, with the large icon scaled to
            // 250 by 163.
            int option = JOptionPane.showConfirmDialog(null, panelMain, getName() + " v" + getVersion(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, getIcon(hqIconName, 250, 163));
            // 0 equals JOptionPane.OK_OPTION; Cancel or closing the dialog gives another value and
            // skips the whole run.
            if (option == 0) {
                getMAD = MAD.getDouble();
                getIT = IT.getDouble();
                getCytof = Cytof.isSelected();
                controlID = new HashMap<>();
                batchID = new HashMap<>();
                // One millisecond timestamp names the output folder, so a chosen folder /data
                // gives /data/PeacoQCBatch_Dataset_<millis>; the same value is passed to the
                // script for FJ_OVERLAY_PLOTS.
                long timeStamp = System.currentTimeMillis();
                // File name that createScript looks for inside the output folder; if it is not
                // there, the script receives NONE instead.
                String applyOn = ".PeacoQCBatch.csv.viDF.RData";
                PeacoQCBatchRFlowCalc calculator = new PeacoQCBatchRFlowCalc();
                ExecutorService executor = null;

                String outFolder = null;

                // The result of mkdir is discarded, so outFolder is set to the path even if the
                // folder could not be created; only a thrown exception leaves it null.
                try {
                    Boolean.valueOf((new File(filepath + "/PeacoQCBatch_Dataset_" + timeStamp)).mkdir());
                    outFolder = filepath + "/PeacoQCBatch_Dataset_" + timeStamp;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String outputFolderPath = outFolder;
                // Local final copy so both lambdas can capture it; the field of the same name is
                // assigned further down.
                final File qcFolder = new File(filepath + "/PeacoQCBatch_Dataset_" + timeStamp + "/QC");

                // Two threads let the waiting task run alongside the calculation it waits on; with
                // one thread it would only start after the calculation had finished.
                executor = Executors.newFixedThreadPool(2);

                ReentrantLock lock = new ReentrantLock();
                // One-element array because a lambda cannot assign a captured local; the calc task
                // stores the wait window here and the second task disposes of it.
                final JFrame[] waiter = new JFrame[1];

                Future<?> calcTask = executor.submit(() -> {
                    lock.lock();
                    // runCalc sits in the finally block so the R script still runs if opening the
                    // wait window throws; the lock is released only after runCalc returns.
                    try {
                        System.out.println("Do we get to the wait? ");
                        waiter[0] = WaitWin();
                    } finally {
                        // The literal "sampleName" is the sample name the script receives, after
                        // runCalc strips the file-type suffixes.
                        calculator.runCalc(filepath, "sampleName", checkControl, applyOn, controlID, batchID, outputFolderPath, timeStamp, batchList, sampleID, getMAD, getIT, getCytof);
                        lock.unlock();
                    }
                });

                String resultFolder = outFolder;

                executor.submit(() -> {
                    // Waits until the calculation task has ended
                    try {
                        calcTask.get();
                    } catch (Exception e) {
                        // A failure inside the calculation arrives here as an ExecutionException;
                        // it is printed, and the loading steps below still run.
                        e.printStackTrace();
                    }

                    // Closes the wait window the calc task opened; that assignment happened before
                    // runCalc, which calcTask.get() has already waited for.
                    waiter[0].dispose();

                    String[] workspaceArgs = {"open", "sesame"};
                    FJApplication fjApp = new FJApplication(workspaceArgs);
                    // Replaces the shared Work and wssm fields with the new workspace and its
                    // sample manager, from this pool thread.
                    Work = (Workspace) fjApp.newWorkspace();
                    wssm = Work.getSampleMgr();
                    WSGroupMgr gMgr = Work.getGroupMgr();
                    // Creates the blue group "PeacoQCBatch - Normalized"; every sample in the new
                    // workspace's sample manager is added to it below.
                    GroupNode gNode = gMgr.createOrEditGroup(true, null, "PeacoQCBatch - Normalized", Color.blue, Font.getFont("bolditalic"), true, false, null);
                    Group g = gNode.getGroup();

                    // listFiles returns null when the QC folder is absent, and then no samples are
                    // added. Subfolders are skipped; only plain files become samples.
                    qcFolder.setReadable(true);
                    File[] listOfFiles = qcFolder.listFiles();
                    for (File file : listOfFiles != null ? listOfFiles : new File[0]) {
                        if (file.isFile()) {
                            wssm.addSampleFromURI(file.toURI());
                        }
                    }

                    SampleList sList = wssm.getSamples();
                    for (Sample sample : sList) {
                        g.addSample(sample);
                    }
                    try {
                        // Opens the QC folder in the system file browser; IllegalArgumentException
                        // comes when the folder does not exist and IOException when no application
                        // can open it.
                        Desktop.getDesktop().open(qcFolder);
                    } catch (IOException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    try {
                        // fin.tsv in the run's output folder is the completion marker checked
                        // here; when present, it is reported as success and deleted.
                        File finFile = new File(resultFolder + "/fin.tsv");
                        if (!finFile.exists()) {
                            System.out.println("We failed to finish the R Script");
                        }
                        if (finFile.exists()) {
                            finFile.delete();
                            System.out.println("R Script Completed Successfully");
                        }
                    } catch (IllegalArgumentException iae) {
                        System.out.println("Normalization Failed to Calculate - Adjust Inputs and Try Again");
                    }
                });

                // This is the QC subfolder of this run's output folder, which the second task reads
                // after its wait and opens in the system file browser.
                this.qcFolder = qcFolder;

                // These lines run right after both tasks are submitted, without waiting for them,
                // so exFinished becomes true while the R script may still be running; getServerUrl
                // therefore also checks that the QC folder exists.
                WorkEl = getElement();
                // Fresh workspace and sample manager on this thread; the second task assigns its
                // own workspace to the same fields when it reaches that step.
                Work = new Workspace(true);
                wssm = new WSSampleMgr(Work);
                exFinished = true;
                // shutdown lets both submitted tasks finish but accepts no new ones, so the pool
                // threads end once loading is done.
                executor.shutdown();
            }
            // runLock is set whether the dialog was accepted or cancelled.
            runLock = true;
            endSession();
            return true;
        } else {
            runLock = false;
            endSession();
            return true;
        }
    }

    public String getName() {
        return pluginName;
    }

    /**
     * Replaces each space, comma, <, >, & and double quote with an underscore, so "a b,<c>"
     * becomes "a_b__c_"; null or empty input gives an empty string.
     */
    private String sanitize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text.replaceAll(" ", "_").replaceAll(",", "_").replaceAll("<", "_")
                .replaceAll(">", "_").replaceAll("&", "_").replaceAll("\"", "_");
    }

    /**
     * runLock keeps the batch dialog from opening again while it is already set. Once exFinished
     * is set, the first call after the QC folder exists adds it to wssm. The returned URL is always
     * the same fixed local address.
     */
    public String getServerUrl() {
        if (!runLock) {
            runLock = true;
            // The returned element is discarded; the call only prints the current preferences.
            getElement();
            runLock = FilePicker();

        }
        // Before a run qcFolder is null, but exFinished is still false, so the && stops before
        // qcFolder.exists() is reached.
        if (exFinished && !qcAdded && qcFolder.exists()) {
            wssm.addSampleFromFile(qcFolder);
            qcAdded = true;
        }
        return "http://localhost:8080/ServerPluginTest";
    }

    @Override
    public SElement getElement() {
        // Builds a fresh "Prefs" element on each call: opened only when non-empty, plus the
        // current timestamp, runRun from runRan, and stop.
        SElement pluginPrefs = new SElement("Prefs");
        if (opened != null && !opened.isEmpty()) {
            pluginPrefs.setString("opened", this.opened);
        }

        pluginPrefs.setString("TimeStamp", new Timestamp(System.currentTimeMillis()).toString());
        pluginPrefs.setBool("runRun", runRan);
        pluginPrefs.setBool("stop", stop);

        System.out.println(pluginPrefs.toString());
        return pluginPrefs;

    }

    @Override
    public boolean openWorkspace(SElement workspaceElement) {
        System.out.println("You're in the - 'openWorkspace' - method");

        // Returns false for every workspace element without reading it.
        return false;
    }

    @Override
    public void save(SElement workspaceElement) {
        System.out.println("You're in the - 'save' - method");
    }

    public void endSession() {
        System.out.println("You're in the - 'endSession' - method");
    }

    public String getVersion() {
        System.out.println("You're in the - 'getVersion' - method");
        return pluginVersion;
    }

    /**
     * Looks up iconString through the class loader and scales it to xScale by yScale with smooth
     * scaling; returns null when the resource is not found.
     */
    public Icon getIcon(String iconString, int xScale, int yScale) {
        ImageIcon myIcon = null;
        if (myIcon == null) {
            URL url = this.getClass().getClassLoader().getResource(iconString);
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }
        if (myIcon != null) {
            myIcon = new ImageIcon(myIcon.getImage().getScaledInstance(xScale, yScale, Image.SCALE_SMOOTH));
        }
        return myIcon;
    }

    /**
     * Loads the resource unscaled and keeps it in the static loadingIcon; each call replaces the
     * stored icon.
     */
    public static ImageIcon gifIconifier(String iconLocation) {
        URL gifUrl = PeacoQCBatch.class.getClassLoader().getResource(iconLocation);
        loadingIcon = new ImageIcon(gifUrl);

        return loadingIcon;
    }

    /**
     * Shows an always-on-top 400 by 400 window at screen position 600,300 holding the loading
     * image; DISPOSE_ON_CLOSE means closing it only removes the window, and the calculation keeps
     * running.
     */
    public JFrame WaitWin() {
        JFrame waitFrame = new JFrame();
        JLabel waitLabel = new JLabel(gifIconifier(LoadingGIF));
        waitFrame.add(waitLabel);
        waitLabel.setHorizontalAlignment(SwingConstants.CENTER);
        waitFrame.setTitle("Computing Normalized Data - Please Wait");
        waitFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        waitFrame.setAlwaysOnTop(true);
        waitFrame.setSize(400, 400);
        waitFrame.getContentPane().setLocation(400, 400);
        waitFrame.setLocation(600, 300);
        waitFrame.setVisible(true);
        return waitFrame;
    }

}
