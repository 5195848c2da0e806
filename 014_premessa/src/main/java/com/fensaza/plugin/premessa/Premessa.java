/*
 * Hosts a plugin that, on its first getServerUrl call, asks for a data folder and shows an info
 * dialog. After OK it creates a timestamped output folder and runs PremessaRFlowCalc.runCalc on
 * one pool thread behind a wait window. A second pool thread waits for that run, builds a new
 * workspace whose group receives the samples loaded from the QC subfolder, opens that folder and
 * checks for a fin.tsv marker. The fields runLock, stop, exFinished, qcFolder, Work and wssm are
 * shared between FilePicker, the background task and later getServerUrl calls. The static
 * readFCSHeader reads $PnN/$PnS keywords from a file's first line and maps given parameter names
 * to "name :: stain" labels.
 */
package com.fensaza.plugin.premessa;

import com.fensaza.plugin.normalization.curateTemplate.Utilities.UtilitiesIJT;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSGroupMgr;
import com.zaldaza.fensaza.application.workspace.manager.WSSampleMgr;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.SampleList;
import com.zaldaza.fensaza.core.nodes.GroupNode;
import com.zaldaza.lib.application.engine.FensaZaServerInterface;
import com.zaldaza.lib.file.FileChooserRequest;
import com.zaldaza.lib.file.LocalFile;
import com.zaldaza.lib.gui.FJList;
import com.zaldaza.lib.gui.VBox;
import com.zaldaza.lib.gui.numberfields.FJFormattedTextField;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.i18n.DictKey;
import com.zaldaza.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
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
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * FensaZa server plugin. getServerUrl starts the single Premessa run through FilePicker, and the
 * runLock and stop flags keep later calls from starting it again.
 */
public class Premessa implements FensaZaServerInterface {

    /**
     * Shown in the confirm dialog title as getName() + " v" + getVersion().
     */
    public static final String pluginVersion = "1.0.3";
    public static final String pluginName = "Premessa";
    public static final String NONE = "NONE";
    /**
     * When non-null and non-empty, FilePicker opens the folder chooser at this path; otherwise the
     * chooser uses its own default.
     */
    private String dataLocation = null;
    /**
     * FilePicker replaces this with a new empty list each time a non-empty folder path is chosen.
     */
    private List<String> PremessaDataset = null; // The files picked to be exported
    public static final int fixedLabelH = 25;
    public static final int fixedFieldW = 60;
    public static final int fixedLabelW2 = 90;
    public static final int fixedLabelW = 65;
    public static final int fixedToolTipW = 300;
    /**
     * Citation labels in FilePicker use labelW / 3, which integer division makes 133 pixels.
     */
    public static final int labelW = 400;
    public static final int labelH = 25;
    public static final int parSelPaneH = 300;
    public static final int parSelPaneW = 400;
    public static final int fixedComboH = 25;
    public static final int fixedComboW = 120;
    public static final int fixedFieldH = 25;
    /**
     * controlID and batchID are replaced with new empty maps before each run and passed to
     * runCalc, so nothing carries over from an earlier run.
     */
    private HashMap<Integer, String> controlID = new HashMap<Integer, String>();
    private HashMap<Integer, String> batchID = new HashMap<Integer, String>();
    private HashMap<Integer, String> sampleID = new HashMap<Integer, String>();

    private static Icon myHiResIcon = null; // TODO: What does this do?
    /**
     * Both names are loaded through getIcon, which resolves them from the class loader root;
     * hqIconName is drawn at 160 by 160 in the confirm dialog.
     */
    private static String sIconName = "images/PremessaIcon.png";
    private static String hqIconName = "images/Premessa.png";
    /**
     * Resolved by gifIconifier through Premessa.class.getResource, so a name without a leading
     * slash is looked up in this class's package.
     */
    private static String LoadingGIF = "Logo_3D_Fast.gif";
    private FJCheckBox fControlCheckbox = null;
    private FJCheckBox Cytof = null;
    private FJComboBox fPlotChannelsCombo = null;
    private RangedDoubleTextField MAD = null;
    private RangedDoubleTextField IT = null;
    private FJFormattedTextField textfield = null;
    private boolean fControl = false;
    public static final String Failed = "Failed";
    public static final String NoRepeat = "Cannot repeat";
    public static final String cellIdParName = "CellId";
    /**
     * readFCSHeader sets this to true on every call, so all of its trace printing runs whatever
     * the field held before.
     */
    public static boolean debug = true;
    protected String fRoutFile = "";
    public JPanel componentList = new JPanel(new GridBagLayout());
    private FJList fParameterNameList = new FJList(new DefaultListModel());
    public ArrayList<FJCheckBox> checkControl = new ArrayList<>();
    public ArrayList<FJFormattedTextField> batchList = new ArrayList<>();
    private String opened;
    /**
     * Only read by getElement, which stores it under the key "runRun".
     */
    private boolean runRan = false; // Don't quite know what to do with this
    private boolean runLock = false;
    private boolean interrupted = false; // TODO: I THINK WE SHOULD FIND A WAY TO INTERRUPT Premessa
    private static ImageIcon dankCon = null; // Dankest of Icons
    private Object InputStream;
    /**
     * FilePicker does its work only while this is true; it starts true and nothing in this class
     * changes it.
     */
    public boolean finalHasControl = true;
    public boolean getCytof = false;
    /**
     * Set to true on the first getServerUrl call and never reset here, so getServerUrl starts
     * FilePicker at most once per instance.
     */
    public boolean stop = false;
    public SElement WorkEl;
    /**
     * Replaced twice per run: once on the calling thread right after the tasks are submitted, and
     * again by the background task once the calculation ends.
     */
    public Workspace Work = new Workspace(true);
    public WSSampleMgr wssm = new WSSampleMgr(Work);
    public File qcFolder;
    /**
     * Set as soon as both tasks are submitted; getServerUrl checks it together with qcFolder,
     * which is assigned just before it.
     */
    public boolean exFinished = false;
    private boolean qcAdded = false;

    // The Following are attributes we set up to keep our findings the same.
    private double getMAD = 6.0;
    /**
     * Stored defaults with their bounds; the shown methods never read them.
     */
    private double getIT = 0.6;
    private double MADMin = 0.0;
    private double MADMax = 100.0;
    private double ITMin = 0.0;
    private double ITMax = 100.0;

    // Asks for a data folder, runs the Premessa R script on it and loads the results into a new workspace.
    public boolean FilePicker() {
        // The whole run sits behind finalHasControl; every path ends by calling endSession and
        // returning true.
        if (finalHasControl == true) {
            // Set before any dialog opens, so the lock is already held while the user is choosing
            // a folder.
            runLock = true;
            FileChooserRequest r = new FileChooserRequest();
            r.title = new DictKey("Select folder to perform Premessa on.");
            r.directoriesOnly = true;
            r.saveFile = false;
            // Only a non-empty dataLocation becomes the start location, turned into an absolute
            // path first.
            if (dataLocation != null && !dataLocation.isEmpty()) {
                File f = new File(dataLocation);
                r.startLocation = new LocalFile(f.getAbsolutePath());
            }
            List<File> filepathList = UtilitiesIJT.browseForFiles(r);
            // A cancelled chooser gives null: nothing is run.
            if (filepathList == null) {
                endSession();
                return true;
            }
            // Only the first returned entry is used; because the chooser was asked for
            // directories, this is the folder that is processed.
            String filepath = filepathList.get(0).getAbsolutePath();
            System.out.println("String" + filepath);
            // If the path were empty the panel stays blank, but the confirm dialog below is shown
            // either way.
            JPanel panelMain = new JPanel(new BorderLayout());
            panelMain.setSize(66, 300);
            if (filepath != null && !filepath.isEmpty()) {
                PremessaDataset = new ArrayList<>();
                componentList = new JPanel(new GridBagLayout());
                // These one-element arrays would let lambdas change the values; nothing below
                // reads them.
                int[] GBY = {0};
                int[] newGBY = {0};
                String[] DATE = {""};
                new ArrayList<FJFormattedTextField>();
                JButton DontShowMe = new JButton("DONT SHOW ME");
                boolean[] bbDate = {false};
                boolean[] clickOnce = {false};
                boolean[] ranOnce = {false};
                // TODO: get betterer citation using UtilitiesIJT.makeHTMPar, which does forward xml parsing,
                // plus picture, pic link, addLink, and iconGenerator (look up first and second)
                FJLabel space00 = new FJLabel(UtilitiesIJT.makeHTMPar("<br/>&nbsp;", labelW / 3, 4, "left", false));
                space00.setHorizontalTextPosition(SwingConstants.LEFT);
                FJLabel citation = new FJLabel(UtilitiesIJT.makeHTMPar(
                        "To learn more about Premessa, visit its website!", labelW / 3, 9, "left", false));
                // makeCLink is given the citation label together with the project address; its
                // result is placed under the citation.
                FJLabel HTML = UtilitiesIJT.makeCLink("https://github.com/ParkerICI/premessa", citation);
                HTML.setHorizontalAlignment(SwingConstants.LEFT);
                VBox concatComponentBox = new VBox(
                        new Component[]{
                                Box.createVerticalGlue(),
                                space00,
                                citation,
                                HTML,
                                Box.createVerticalGlue()
                        });
                panelMain.add(concatComponentBox);
            }

            // The result is 0 only for OK (JOptionPane.OK_OPTION); Cancel or closing the window
            // skips the run and falls through to endSession.
            int option = JOptionPane.showConfirmDialog(null, panelMain, getName() + " v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getIcon(hqIconName, 160));
            if (option == 0) {
                controlID = new HashMap<Integer, String>();
                batchID = new HashMap<Integer, String>();
                // The millisecond time names the output folder, e.g.
                // <folder>/Premessa_Dataset_<millis>, so each run writes to its own folder; the
                // same value is also passed to runCalc.
                long timeStamp = System.currentTimeMillis();
                String applyOn = ".Premessa.csv.viDF.RData";
                PremessaRFlowCalc calculator = new PremessaRFlowCalc();
                String OutPath = null;
                try {
                    // OutPath is set whether or not mkdir created the folder, because mkdir
                    // reports failure by returning false; the catch only sees thrown exceptions.
                    File outDir = new File(filepath + "/Premessa_Dataset_" + timeStamp);
                    outDir.mkdir();
                    OutPath = filepath + "/Premessa_Dataset_" + timeStamp;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String outputFolderPath = OutPath;
                // Only the path is built here, nothing is created; the background task lists
                // whatever files exist there after the calculation.
                final File qcFolder = new File(filepath + "/Premessa_Dataset_" + timeStamp + "/QC");
                // Two threads, so the second task can block on calcTask.get() while the first one
                // is still running.
                ExecutorService executor = Executors.newFixedThreadPool(2);
                // Created for this run only and taken only by the first task, so it orders nothing
                // against the second task or the calling thread.
                ReentrantLock lock = new ReentrantLock();
                // A one-element array lets the first task hand its frame to the second task from
                // inside a lambda.
                JFrame[] waiter = new JFrame[1];
                Future<?> calcTask = executor.submit(() -> {
                    // Runs the R script while the wait window is shown.
                    lock.lock();
                    // runCalc sits in the finally block, so it runs even if building or showing
                    // the wait window throws.
                    try {
                        // WaitWin already makes the frame visible, so the setVisible call that
                        // follows changes nothing.
                        waiter[0] = WaitWin();
                        waiter[0].setVisible(true);
                    } finally {
                        calculator.runCalc(filepath, "sampleName", checkControl, applyOn, controlID, batchID, outputFolderPath, timeStamp, batchList);
                        lock.unlock();
                    }
                });
                // OutPath is assigned twice, so a lambda cannot capture it; resultFolder and
                // outputFolderPath are copies that it can.
                String resultFolder = OutPath;
                // Waits for the first task to end, then reads waiter[0], which that task set.
                // Work and wssm are replaced here with the new workspace's managers.
                executor.submit(() -> {
                    // Then do whatever should happen once the first task finishes.
                    try {
                        // Blocks until the calculation task ends; an exception from runCalc
                        // arrives as an ExecutionException and is only printed, so the steps below
                        // still run.
                        calcTask.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reads the frame stored by the first task; calcTask.get() above makes sure
                    // that task has finished before this line.
                    waiter[0].dispose();
                    String[] workspaceArgs = {"open", "sesame"};
                    // A fresh application object is created for this run, and its new workspace
                    // supplies the sample and group managers used below.
                    FJApplication fjApp = new FJApplication(workspaceArgs);
                    Work = (Workspace) fjApp.newWorkspace();
                    wssm = Work.getSampleMgr();
                    WSGroupMgr gMgr = Work.getGroupMgr();
                    // Font.getFont looks up a system property of that name and yields null when
                    // none is set.
                    GroupNode gNode = gMgr.createOrEditGroup(true, null, "Premessa - Normalized", Color.blue, Font.getFont("bolditalic"), true, false, null);
                    Group g = gNode.getGroup();
                    // qcFolder is built before both tasks are submitted, so this task sees this
                    // run's folder. listFiles returns null when the QC folder is absent, and then
                    // no samples are added.
                    qcFolder.setReadable(true);
                    File[] listOfFiles = qcFolder.listFiles();
                    for (File file : listOfFiles != null ? listOfFiles : new File[0]) {
                        if (file.isFile()) {
                            wssm.addSampleFromURI(file.toURI());
                        }
                    }
                    // Every sample in the new workspace's manager joins the group, which after the
                    // loop above means the QC files.
                    SampleList sList = wssm.getSamples();
                    for (Sample ts : sList) {
                        g.addSample(ts);
                    }
                    try {
                        // Opens the QC folder in the desktop's file browser; a missing folder
                        // (IllegalArgumentException) or no associated application (IOException) is
                        // only printed.
                        Desktop.getDesktop().open(qcFolder);
                    } catch (IOException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    try {
                        // fin.tsv serves as the completion marker: if it is missing a failure is
                        // printed, and if it is present it is deleted and success is printed.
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
                // Stored so getServerUrl can add the QC folder to wssm once it exists.
                this.qcFolder = qcFolder;
                // Keeps a snapshot of the prefs as they are right after submission, with the
                // runLock and stop flags set.
                WorkEl = getElement();
                // Runs on the calling thread straight after submission; the background task writes
                // its own workspace into Work and wssm only after the calculation ends.
                Work = new Workspace(true);
                wssm = new WSSampleMgr(Work);
                // TODO We should like to "calculated" this as soon as the R script kicks up.
                exFinished = true;
                // shutdown lets both submitted tasks finish but accepts no new ones; FilePicker
                // returns without waiting for them.
                executor.shutdown();
            }
            // Reached after both OK and Cancel, so the lock stays held either way.
            runLock = true;
            endSession();
            return true;
        }
        // Reached only when finalHasControl is false: no dialog is shown and no run is started.
        endSession();
        return true;
    }

    /**
     * Returns the same text as pluginName.
     */
    public String getName() {
        return "Premessa";
    }

    /**
     * Replaces each space, comma, <, >, & and double quote with an underscore, e.g. "a b,c"
     * becomes "a_b_c"; null or empty input gives "".
     */
    private String sanitize(String text) {
        // Handle unhappy characters like spaces, commas, etc.
        text = null != text && !text.isEmpty()
                ? text
                .replaceAll(" ", "_")
                .replaceAll(",", "_")
                .replaceAll("<", "_")
                .replaceAll(">", "_")
                .replaceAll("&", "_")
                .replaceAll("\"", "_")
                : "";
        return text;
    }

    /**
     * Called by the host; the first call blocks on FilePicker's dialogs, and FilePicker returns
     * once the background tasks are submitted, not when they finish.
     */
    public String getServerUrl() {
        // The following if statement exists as a front for our initial garbage
        if (runLock == false && stop == false) {
            runLock = true;
            stop = true;
            // The returned element is discarded; the call only builds and prints the current
            // prefs.
            getElement();
            // FilePicker returns true on every path, so runLock remains set after this call.
            runLock = FilePicker();
        }
        // exFinished is set as soon as the two tasks are submitted, not when R finishes. The QC
        // folder is added to wssm once, on the first call after it exists.
        if (this.exFinished == true && !qcAdded && qcFolder.exists()) {
            wssm.addSampleFromFile(qcFolder);
            qcAdded = true;
        }
        // The same fixed local address comes back on every call, whether or not a run took place.
        return "http://localhost:8080/ServerPluginTest";
    }

    /**
     * Builds a "Prefs" element holding opened (only if set), the current Timestamp text, and the
     * runRan, stop and runLock flags, then prints it.
     */
    public SElement getElement() {
        final SElement pluginPrefs = new SElement("Prefs");
        if (opened != null && !opened.isEmpty()) {
            pluginPrefs.setString("opened", opened);
        }
        String timeStamp = new Timestamp(System.currentTimeMillis()).toString();
        pluginPrefs.setString("TimeStamp", timeStamp);
        // The key is "runRun" even though the field is runRan, so anything reading these prefs
        // must use "runRun".
        pluginPrefs.setBool("runRun", runRan);
        pluginPrefs.setBool("stop", stop);
        pluginPrefs.setBool("runLock", runLock);
        System.out.println(pluginPrefs.toString());
        return pluginPrefs;
    }

    /**
     * Only prints a trace and returns false for any element it is given.
     */
    public boolean openWorkspace(SElement workspaceElement) {
        System.out.println("You're in the - 'openWorkspace' - method");
        return false;
    }

    public void save(SElement workspaceElement) {
        System.out.println("You're in the - 'save' - method");
    }

    /**
     * FilePicker calls this on every exit path; here it only prints a trace.
     */
    public void endSession() {
        System.out.println("You're in the - 'endSession' - method");
    }

    /**
     * Prints a trace on every call, including the one FilePicker makes to build the dialog title.
     */
    public String getVersion() {
        System.out.println("You're in the - 'getVersion' - method");
        return pluginVersion;
    }

    /**
     * Loads tagName from the class loader root and scales it to a square of imScale pixels, e.g.
     * 160 gives 160 by 160; returns null when the resource is not found.
     */
    public Icon getIcon(String tagName, final int imScale) {
        ImageIcon myIcon = null;
        // myIcon is a fresh local set to null just above, so this branch runs on every call and
        // nothing is cached.
        if (myIcon == null) {
            final URL url = this.getClass().getClassLoader().getResource(tagName);
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }
        if (myIcon != null) {
            final Image img = myIcon.getImage();
            myIcon = new ImageIcon(img.getScaledInstance(imScale, imScale, java.awt.Image.SCALE_SMOOTH));
        }
        return myIcon;
    }

    // TODO: Get gif working under normal conditions for the kept GIF image.
    public static ImageIcon gifIconifier(String dankness) {
        // Each call creates a new icon and also stores it in the static dankCon, replacing any
        // earlier one.
        java.net.URL cellUrl = Premessa.class.getResource(dankness);
        dankCon = new ImageIcon(cellUrl);
        return dankCon;
    }
    /**
     * Returns a 400 by 400, always-on-top frame that is already visible at screen position
     * 600,300; the caller must dispose of it, as the second task in FilePicker does.
     */
    public JFrame WaitWin() {
        JFrame waitFrame = new JFrame();
        JLabel waitGif = new JLabel(gifIconifier(LoadingGIF));
        waitFrame.add(waitGif);
        waitGif.setHorizontalAlignment(SwingConstants.CENTER);
        waitFrame.setTitle("Computing Normalized Data - Please Wait");
        waitFrame.setAlwaysOnTop(true);
        waitFrame.setSize(400, 400);
        waitFrame.getContentPane().setLocation(400, 400);
        waitFrame.setLocation(600, 300);
        waitFrame.setVisible(true);
        return waitFrame;
    }

    //    The following method reads in the FCS file header, in the event that we still
//    need to do the renaming.
    public static HashMap<String, String> readFCSHeader(File file, HashMap<Integer, String> parMap) throws IOException {

        // Detects the delimiter from the first 80 characters, then reparses the first line and
        // maps parMap's names to labels.
        debug = true;
        HashMap<Integer, String> exampleParameterNames = new HashMap<>();
        HashMap<Integer, String> exampleParameterSName = new HashMap<>();
        HashMap<String, String> exampleToReturn = new HashMap<>();
        int parNCnt = 0;
        int parSCnt = 0;
        boolean takeNextName = false;
        boolean takeNextStain = false;
        try {
            // Index 0 is chosen when a | appears, 1 when a form feed appears, and 2 otherwise; the
            // name text itself is only compared.
            String[] FileTypes = {"barDelFile", "retCarFile", "bSlash"};
            boolean caseZero = false;
            boolean caseOne = false;
            String FCSTypeTest = "";
            BufferedReader testerbr = null;
            // read may fill fewer than 80 chars, leaving the rest as '\0', which matches neither
            // test below.
            char[] cbuf = new char[80];
            try {
                testerbr = new BufferedReader(new FileReader(file));
                testerbr.read(cbuf, 0, 80);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The | test runs first, so a file whose first 80 characters hold both | and a form
            // feed is treated as bar-delimited.
            String charOfInt = "|"; // Char I'm interested in.
            for (char z : cbuf) {
                // We should like to know if we have found a first legible char.
                if (charOfInt.equals(String.valueOf(z))) {
                    //We've found our | delimited FCS file
                    caseZero = true;
                    caseOne = false;
                    break;
                }
            }
            if (caseZero != true) {
                charOfInt = "\f"; // What we should like to know if we have this character.
                for (char z : cbuf) {
                    // We should like to know if we have found a first legible char.
                    if (charOfInt.equals(String.valueOf(z))) {
                        caseOne = true;
                        break;
                    }
                }
            }

            if (caseZero) {
                FCSTypeTest = FileTypes[0];
            } else if (caseOne) {
                FCSTypeTest = FileTypes[1];
            } else {
                FCSTypeTest = FileTypes[2];
            }
            // With assertions off, the null check below still guards close; a file that fails to
            // open ends in the back-slash branch, where it fails to open again and nothing is
            // parsed.
            assert testerbr != null;
            if (testerbr != null) testerbr.close();
            if (FCSTypeTest.equals(FileTypes[0])) {
//             First case: The FCS file is bar-delimited
                if (debug)
                    System.out.println("we are dealing with the first file type! (bar delimited)");
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException o) {
                    o.printStackTrace();
                }
                try {
                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();
                        // Only text before the first line break is parsed; split drops trailing
                        // empty tokens, and a leading | gives an empty first token.
                        String[] flParse = firstLine.split("\\|");
                        int takeANumber = 0;
                        boolean stop = false; // We should like to know when to turn off the stuff
                        if (debug) {
                            System.out.println("\n\n========\n\n============");
                            System.out.println("\n\n========\n\n============");
                        }
                        for (String parseString : flParse) {
                            if (debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }
                            // Each value is stored under the number from the keyword token just
                            // before it. For the tokens "$P1N", "FSC-A", "$P1S", "CD3/FITC", the
                            // names map gets 1 to "FSC-A" and the stains map gets 1 to "CD3_FITC".
                            int yourNumber = takeANumber;
                            // The following statement is how we ensure that we don't grab parameter names
                            if (parseString.equals("\\$ENDDATA")) {
                                // equals compares this text literally, a backslash followed by
                                // $ENDDATA; once that token is seen, no later token is stored or
                                // treated as a keyword.
                                stop = true;
                            }
                            // Slashes become underscores, and in this branch both names and stains
                            // are stored in this form.
                            String modParsedString = parseString.replaceAll("/", "_");
                            if (takeNextName == true && stop == false) {
                                takeNextName = false;
                                exampleParameterNames.put(yourNumber,modParsedString);
                                parNCnt++;
                            }
                            // matches must cover the whole token, so "$P12N" qualifies but
                            // "$P12NAME" does not.
                            if (parseString.matches("^(\\$P)[0-9]+(N)") && stop == false) {
                                takeNextName = true;
                                // Dropping $ and every letter leaves only the digits, e.g. "$P12N"
                                // becomes "12".
                                String parInt = parseString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true && stop == false) {
                                takeNextStain = false;
                                exampleParameterSName.put(yourNumber,modParsedString);
                                parSCnt++;
                            }
                            if (modParsedString.matches("^(\\$P)[0-9]+(S)") && stop == false) {
                                takeNextStain = true;
                                String parInt = modParsedString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                        }
                        if (debug) {
                            System.out.println("\n\n========\n\n============");
                            System.out.println("\n\n========\n\n============");
                        }
                    }
                } catch (IOException t) {
                    t.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }
            } else if (FCSTypeTest.equals(FileTypes[1])) {
                // Same keyword pairing as above, but without the $ENDDATA cutoff, and with stains
                // stored as read, keeping their slashes.
                if (debug)
                    System.out.println("We are dealing with the secondary file type (return carriage delimited)!");
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException o) {
                    o.printStackTrace();
                }
                try {
                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();
                        // readLine also stops at a carriage return or newline, so only the header
                        // before the first line break is split on form feeds.
                        String[] flParse = firstLine.split("\f");
                        int takeANumber = 0;
                        for (String parseString : flParse) {
                            if (debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }
                            String modParsedString = parseString.replaceAll("/", "_");
                            int yourNumber = takeANumber;
                            if (takeNextName == true) {
                                takeNextName = false;
                                exampleParameterNames.put(yourNumber,modParsedString);
                                parNCnt++;
                            }
                            if (parseString.matches("^(\\$P)[0-9]+(N)")) {
                                takeNextName = true;
                                String parInt = parseString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true) {
                                takeNextStain = false;
                                exampleParameterSName.put(yourNumber,parseString);
                                parSCnt++;
                            }
                            if (parseString.matches("^(\\$P)[0-9]+(S)")) {
                                takeNextStain = true;
                                String parInt = parseString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                        }
                    }
                } catch (IOException t) {
                    t.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }
            } else {
                // The default branch, also taken when the first 80 characters hold neither a | nor
                // a form feed.
                if (debug)
                    System.out.println("We are dealing with the third file type (back-slash delimited)!");
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException o) {
                    o.printStackTrace();
                }
                try {
                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();
                        // The Java literal is two backslashes, which the regex in split reads as
                        // one literal backslash.
                        String charHere = "\\\\";
                        String[] flParse = firstLine.split(charHere);
                        int takeANumber = 0;
                        for (String parseString : flParse) {
                            if (debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }
                            String modParsedString = parseString.replaceAll("/", "_");
                            int yourNumber = takeANumber;
                            if (takeNextName == true) {
                                takeNextName = false;
                                exampleParameterNames.put(yourNumber,modParsedString);
                                parNCnt++;
                            }
                            if (parseString.matches("^(\\$P)[0-9]+(N)")) {
                                takeNextName = true;
                                String parInt = parseString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true) {
                                takeNextStain = false;
                                exampleParameterSName.put(yourNumber,parseString);
                                parSCnt++;
                            }
                            if (parseString.matches("^(\\$P)[0-9]+(S)")) {
                                takeNextStain = true;
                                String parInt = parseString.replaceAll("\\$","").replaceAll("[a-zA-Z]","");
                                takeANumber = Integer.valueOf(parInt);
                            }
                        }
                    }
                } catch (IOException t) {
                    t.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }
            }
        } catch (IOException e) {
            // The closes in the finally blocks sit inside this try, so an IOException from closing
            // is also caught and printed here.
            e.printStackTrace();

        }
        if (debug) {
            System.out.println("What is the parameter name hashmap?: ");
            for (String pName : exampleParameterNames.values()) {
                System.out.println(pName);
            }
            System.out.println("What is the parameter stain hashmap?: ");
            for (String pStain : exampleParameterSName.values()) {
                System.out.println(pStain);
            }
            System.out.println("What is the parameter initial hashmap?: ");
            for (String par : parMap.values()) {
                System.out.println(par);
            }
        }

        // Maps each parMap value with a leading "Comp-" removed to the original value, e.g.
        // "Comp-CD3" gives "CD3" mapped to "Comp-CD3". If two values reduce to the same text, only
        // one is kept, and which one depends on HashMap order.
        HashMap<String, String> parMapUpdate = new HashMap<>();
        for (Integer r : parMap.keySet()) {
            String str = parMap.get(r);
            // contains looks anywhere in the text, but the replacement removes "Comp-" only at the
            // start, so a "Comp-" found elsewhere is kept.
            if (str.contains("Comp-")) {
                str = str.replaceAll("^Comp-", "");
            }
            parMapUpdate.put(str, parMap.get(r));
        }

        // Header entries are matched to parMap by name text, not by parameter number; header names
        // that match no reduced parMap name are left out of the result.
        for (Integer parItter : exampleParameterNames.keySet()) {
            String parName = exampleParameterNames.get(parItter);
            String parSName = exampleParameterSName.get(parItter);
            if (parMapUpdate.keySet().contains(parName)) {
                String fullParName;
                // With no stain, or an empty one, the label is just the name; otherwise it is
                // "name :: stain".
                if (parSName == null || parSName.isEmpty()) {
                    fullParName = parName;
                } else {
                    fullParName = parName + " :: " + parSName;
                }
                // A stain of a single space gives "FSC-A ::  ", which this trims back to "FSC-A".
                fullParName = fullParName.replaceAll("( ::  )$", "");
                exampleToReturn.put(parMapUpdate.get(parName), fullParName);
            }
        }
        // Keys are parMap's original values, "Comp-" prefix included, and values are the header
        // labels; an unreadable header yields an empty map.
        return exampleToReturn;

    }
}
