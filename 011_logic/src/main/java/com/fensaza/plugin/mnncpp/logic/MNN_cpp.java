/*
 * Runs a native mutual-nearest-neighbors batch-correction executable on a population's exported
 * channel CSV and loads the corrected values back into the workspace. promptForOptions shows a
 * dialog for the parameters, neighbor count and reference policy, and sets runAgain.
 * invokeAlgorithm then runs these steps in order: write mnn_settings.json from a bundled template,
 * extract the executable and its runtime library from the jar, and run them through MNN.sh or CMD.
 * It then either returns the result CSV as is (isSeqGeq) or converts it to scale values, aligns
 * the rows to event numbers and creates derived parameters. The instance fields are shared by
 * every step. getElement and setElement save them under keys suffixed with runID. After a run that
 * produces the result file, runFinish stays set and runAgain is cleared, so both the dialog and
 * later invocations return early.
 */
package com.fensaza.plugin.mnncpp.logic;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.fensaza.plugin.graphs.violin.CMLFlowCalculator;
import com.fensaza.plugin.graphs.violin.Utilities_MVP;
import com.zaldaza.fensaza.application.flowdx.FlowCAPUtil;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.DerivedParameter;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.data.StringUtil;
import com.zaldaza.lib.file.FJFileRef;
import com.zaldaza.lib.file.FJFileRefFactory;
import com.zaldaza.lib.gui.FJList;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.panels.FJPanel;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.parsing.interpreter.ParseUtil;
import com.zaldaza.lib.xml.SElement;
import org.apache.commons.io.FilenameUtils;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Every setting and run flag is an instance field, so the dialog, the run and the saved element
 * must all go through the same instance.
 */
public class MNN_cpp implements PopulationPluginInterface {

    /**
     * Appended to the dialog title in both options dialogs.
     */
    private static final String gVersion = "1.0.0";
    /**
     * Static, so one loaded icon is shared by all instances; getIcon fills it on first success.
     */
    private static Icon gIcon = null;

    /**
     * Holds a single space until getName builds the real name.
     */
    private String pluginName = " ";
    private final String plugin_Icon = "/com/fensaza/plugin/mnncpp/images/UMAP-tiny.png";
    /**
     * Held per instance. It suffixes the saved keys, result file names, derived parameter names
     * and the FJ_RUNID template value.
     */
    private String runID = "1";

    /**
     * Filled by the options dialogs. The order matters: convertToScale maps result CSV column p to
     * entry p, and createClusterParameter finds the source transform through the same index.
     */
    private List<String> parameterNames = new ArrayList<>();
    /**
     * Gets one derived parameter name per result column from convertToScale, at the same index as
     * the parameterNames entry it was built from.
     */
    private List<String> dpparameterNames = new ArrayList<>();

    private static final String MNNExe = "mnn_cpp_ex";
    private static final String MNNScript = "mnn_cpp_v0.1.7.exe";
    private static final String MNNExeLocation = "/com/fensaza/plugin/mnncpp/logic/mnn_cpp_ex";
    private static final String MNNExeLocationExp = "/com/fensaza/plugin/mnncpp/logic/mnn_cpp_v0.1.7.exe";

    // library location outside Windows
    private static final String OSLibLocation = System.getProperty("user.home") +
            File.separator +
            "/FensaZaRemoteFileCache";

    // osx and windows variables
    private static final String[] OSXResources = {"mnn_cpp_ex"};
    /**
     * Runtime library copied by getMNNScript into the cache folder under user.home when not on
     * Windows.
     */
    private static final String[] OSXLibs = {"libiomp5.dylib"};
    private static final String[] WinResources = {"mnn_cpp_v0.1.7.exe"};
    /**
     * Runtime library copied next to the executable on Windows; invokeAlgorithm deletes this copy
     * after a run that is not isSeqGeq.
     */
    private static final String[] WinLibs = {"libomp140.x86_64.dll"};

    /**
     * Classpath resource read by writeJSONScript; its placeholders are replaced with the run
     * settings.
     */
    private final String JSON_temp_Path = "/cpp/mnn_settings_temp.json";
    /**
     * Used by bashscript to build the library search path added in MNN.sh.
     */
    private final String userhome = System.getProperty("user.home");

    /**
     * Absolute path of the exported sample file, set in invokeAlgorithm and saved with the
     * element.
     */
    private String dataFile = " ";
    /**
     * Absolute path of the result CSV, set in invokeAlgorithm; writeJSONScript puts only its base
     * name into the settings.
     */
    private String outputFile = " ";
    private String clustMethod = "Median";
    private String outputFileName = " ";
    /**
     * Batch-identifying parameter chosen in the non-isSeqGeq dialog; the last selected entry wins.
     */
    private String fbatchID = "";
    /**
     * Pixel width given to the html paragraph in each tooltip, so long tips wrap.
     */
    private static final int fixedToolTipWidth = 400;

    /**
     * Written into the JSON as N_NEIGHBORS. The non-isSeqGeq dialog accepts 2 to 200 and the
     * isSeqGeq dialog accepts 0 to 99.
     */
    private int n_neighbors = 15;
    /**
     * Replaced by the chosen combo item text and substituted verbatim for REFPOL in the JSON.
     */
    private String refPol = "MaxRss";

    /**
     * Only saved and restored; no shown step reads it otherwise.
     */
    private boolean verbose = false;
    /**
     * Controls console tracing, and whether executeMNNUNIX keeps MNN.sh after the run.
     */
    private boolean debug = true;
    /**
     * Set by an accepted dialog and cleared after a run; invokeAlgorithm does nothing while it is
     * false.
     */
    private boolean runAgain = false;
    /**
     * Set once the result file exists; with runAgain false it makes the dialog return false at
     * once.
     */
    private boolean runFinish = false;
    /**
     * Set by getName once the runID is chosen, so later calls keep the same name.
     */
    private boolean nameSet = false;
    /**
     * Only saved and restored.
     */
    private boolean showOutput = false;
    /**
     * Set after a successful run; the next getElement clears it and schedules removePInode for
     * theNode.
     */
    private boolean invFlag = false;

    private String citationLink = "https://doi.org/10.1038/nbt.4091";

    /**
     * Parent population node of the query, or the sample node when there is none; set at the end
     * of invokeAlgorithm.
     */
    public PopNode theNode;
    private static final String space = " ";
    private static final String quote = "\"";

    /**
     * Sample element captured after a run; getElement adds it as a child and setElement reads it
     * back from the "Sample" child.
     */
    private SElement selement;

    //Variables for the GUI
    private FJList fParameterNameList;
    /**
     * Replaced by an FJList each time the non-isSeqGeq dialog is built; its selection supplies the
     * batch ID on OK.
     */
    public JList fBECParNameList = new JList(new DefaultListModel());

    /**
     * Must run before anything that uses runID. getElement calls it first, so saving an element
     * also fixes the runID for the file names and keys.
     */
    @Override
    public String getName() {
        // The name is generated once per instance, together with its runID.
        if (!nameSet) {
            // If the salt helper returned "AB12", the name becomes "MNN_CPP_ID_AB12".
            // invokeAlgorithm reuses the same text for the result file MNN_CPP_ID_AB12.csv.
            runID = Utilities_MVP.getSaltString(4);
            pluginName = "MNN_CPP_ID_" + runID;
            nameSet = true;

            if (debug) {
                System.out.println("Set plugin name SET to: " + pluginName);
            }

            return pluginName;
        } else {
            return pluginName;
        }
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    /**
     * Loads the icon lazily into the shared static field. A missing resource returns null and
     * leaves the field empty, so the next call tries again.
     */
    @Override
    public Icon getIcon() {
        if (gIcon == null) {
            URL url = this.getClass().getResource(plugin_Icon);

            if (url == null) {
                if (debug) {
                    System.out.println("Could not find icon in jar");
                }

                return null;
            } else {
                if (debug) {
                    System.out.println("Set icon " + url.getPath());
                }

                gIcon = new ImageIcon(url);
            }

        }
        return gIcon;
    }

    /**
     * Returns the live list, not a copy. convertToScale relies on the result CSV columns following
     * this order.
     */
    @Override
    public List<String> getParameters() {
        return parameterNames;
    }

    @Override
    public ExportFileTypes useExportFileType() {
        // Asks for a channel-value CSV export. That is why convertToScale later turns channel
        // values into scale values, and why the merge step rejects .fcs input.
        return ExportFileTypes.CSV_CHANNEL;
    }

    /**
     * Element named by getName. It holds a "Parameters" child with one "P" entry per name, plus
     * settings stored under keys with runID appended; for runID "AB12", n_neighbors is written as
     * "n_neighborsAB12".
     */
    @Override
    public SElement getElement() {
        SElement result = new SElement(getName());

        //Store Variables for future analysis

        if (!parameterNames.isEmpty()) {
            // Written only when parameters exist; setElement leaves its list unchanged when this
            // child is absent.
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            parameterNames.stream()
                    .map((pName) -> {
                        SElement e = new SElement("P");
                        e.setString("name", pName);
                        return e;
                    }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }
        // Stored without a suffix so setElement can read it first and build every suffixed key
        // from it.
        result.setString("runID", runID);
        result.setString("outputFile" + runID, outputFile);
        result.setBool("debug" + runID, debug);
        result.setString("dataFile" + runID, dataFile);
        result.setInt("n_neighbors" + runID, n_neighbors);
        result.setString("refPol" + runID, refPol);
        result.setString("fbatchID" + runID, fbatchID);
        result.setBool("verbose" + runID, verbose);
        result.setBool("showOutput" + runID, showOutput);
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("runFinish" + runID, runFinish);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("pluginName" + runID, pluginName);
        // Adds the sample element captured by the last run so setElement can restore it.
        result.addContent(selement);

        // Runs only on the first save after a successful run; the flag is cleared here so the node
        // removal is scheduled once.
        if (invFlag) {
            // A single-thread pool takes removePInode off the caller's thread, so getElement
            // returns without waiting for it.
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            FJPluginHelper.getSample(selement);

            invFlag = false;

            try {
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        UtilitiesIJT.UniParameterSelector.removePInode( theNode );
                    }
                });
            } catch (Exception e) {
                System.out.println(e);
            }
            // shutdown lets the submitted task finish and then ends the pool thread.
            threadPool.shutdown();
        }
        // invFlag is false on both paths at this point, so the saved invokeFlag is false.
        result.setBool("invokeFlag" + runID, invFlag);

        return result;
    }

    @Override
    public void setElement(SElement element) {

        // Falls back to the current runID when the element has no runID entry. All suffixed
        // keys below are looked up with that value.
        runID = element.getString("runID",runID);
        // Read with the current values as fallback, so a missing key keeps the field as it is.
        nameSet = element.getBool("nameSet"+runID,nameSet);
        debug = element.getBool("debug"+runID,debug);

        // The parameter list is replaced only when this child exists.
        SElement params = element.getChild("Parameters");

        if (params != null) {
            parameterNames.clear();
            params.getChildren().forEach((elem) -> {
                parameterNames.add(elem.getString("name"));
            });
        }

        outputFile = element.getString("outputFile"+runID,outputFile);
        dataFile = element.getString("dataFile"+runID,dataFile);
        n_neighbors = element.getInt("n_neighbors"+runID,n_neighbors);
        refPol = element.getString("refPol"+runID,refPol);
        fbatchID = element.getString("fbatchID"+runID,fbatchID);
        verbose = element.getBool("verbose"+runID,verbose);
        // These three are read without a fallback, unlike the keys above.
        showOutput = element.getBool("showOutput"+runID);
        runAgain = element.getBool("runAgain"+runID);
        runFinish = element.getBool("runFinish"+runID);
        invFlag = element.getBool("invokeFlag"+runID,invFlag);
        // Replaces selement with the saved "Sample" child, the same slot getElement writes.
        selement = element.getChild("Sample");
    }

    /**
     * Chooses the dialog by host application name: the parameter-set panel when isSeqGeq holds,
     * the list-based dialog otherwise.
     */
    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {

        if(isSeqGeq()) {
            return promptForOptionsSeqGeq(fcmlQueryElement,pNames);
        } else {
            return promptForOptionsFensaZa(fcmlQueryElement,pNames);
        }
    }

    /**
     * List-based dialog. Returns true only on OK, after storing the chosen parameters (batch ID
     * last), neighbor count and reference policy, and setting runAgain.
     */
    public boolean promptForOptionsFensaZa(SElement fcmlQueryElement, List<String> pNames) {
        // A finished run is shown again without a dialog; false tells the host not to proceed.
        if (!runAgain && runFinish){
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return(false);
        }

        // This aliases the host's list, so clearing and refilling parameterNames on OK also
        // changes pNames.
        parameterNames = pNames;
        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
        List<Object> guiObjects = new ArrayList<Object>();

        // FJList
        DefaultListModel dlm = new DefaultListModel();
        ArrayList<Integer> preSelectionList = new ArrayList();
        // Lists each parameter long name except those that fully match a regex in
        // MNNConfig.forbiddenColumns (String.matches needs the whole name to match).
        Arrays.stream(sample.getParameterLongNamesArray(true,false)).forEach(s -> {
            // For example, "Comp-FITC-A :: CD3" is kept unless some pattern matches it, and its
            // "Comp-" prefix gets it preselected.
            if (!MNNConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc))){
                dlm.addElement(s);
                // compensated parameters are preselected
                if (s.startsWith("Comp-"))
                    preSelectionList.add(dlm.size()-1);
            }
        });

        // Multiple-interval mode lets any set of parameters be picked.
        fParameterNameList = new FJList(dlm);
        fParameterNameList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane parListScrollPane = new JScrollPane(fParameterNameList);
        JList list = new JList(dlm);

        // Preselection is applied only when at least one "Comp-" entry was found; otherwise
        // nothing starts selected.
        if (preSelectionList.size() > 0) {
            int indices[] = preSelectionList.stream().mapToInt(i->i).toArray();
            fParameterNameList.setSelectedIndices( indices );
            list.setSelectedIndices( indices );
        }

        //put list in gui Objects
        guiObjects.add(parListScrollPane);

        // nearest number of neighbors for MNN
        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "Sets the number of Nearest Neighbors to use for mutual nearest neighbors.";
        n_neighborsLabel.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                n_neighborsLabelTooltip +
                "</p>" + "</html>");
        // Accepts 2 to 200 and starts from the current n_neighbors, so a reopened dialog shows the
        // last value.
        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(2, 200);
        n_neighborsField.setInt(n_neighbors);
        n_neighborsField.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                n_neighborsLabelTooltip +
                "</p>" + "</html>");
        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));

        // reference batch policy
        String[] refPolFunctions = new String[]{"MaxRSS", "Input", "MaxSize", "MaxVariance"};
        FJLabel refpolLabel = new FJLabel("Reference Policy: ");
        String refpolTooltip = "The method for deciding which batch is selected as an initial reference.";
        refpolLabel.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                refpolTooltip +
                "</p>" + "</html>");
        // Shows the four policy names; on OK the selected text is stored in refPol exactly as
        // written here.
        FJComboBox refPolComboBox = new FJComboBox(refPolFunctions);
        FJPanel refPolicyPanel = new FJPanel();
        refPolComboBox.setName("ReferencePolicyComboBox");
        refPolComboBox.setToolTipText("The way the program chooses the first reference batch when automatically merging.");
        HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), refPolComboBox, Box.createHorizontalGlue());
        refPolicyPanel.add(hboxParameterCB1);

        // horizontal box for the number of neighbors and reference policy
        HBox N_Policy = new HBox(
                Box.createHorizontalGlue(),
                n_neighborsLabel,
                n_neighborsField,
                refpolLabel,
                refPolicyPanel,
                Box.createHorizontalGlue()
        );

        guiObjects.add(N_Policy);

        //list for the batch ID parameter
        FJLabel batchCorrectLabel = new FJLabel("Select the parameter that identifies the batches.");
        GuiFactory.setSizes(batchCorrectLabel, new Dimension(400, 25));

        // Second list for the batch column, filtered with MNNConfig.forbiddenCategoricalColumns
        // instead.
        DefaultListModel dlm2 = new DefaultListModel();
        ArrayList<Integer> preSelectionList2 = new ArrayList();
        Arrays.stream(sample.getParameterLongNamesArray(true,false)).forEach(s -> {
            if (!MNNConfig.forbiddenCategoricalColumns.stream().anyMatch(fbc -> s.matches(fbc))){
                dlm2.addElement(s);
                if (s.startsWith("Batch.*"))
                    preSelectionList2.add(dlm2.size()-1);
            }
        });

        // Replaces the field's JList, so the OK handler reads this list's selection.
        fBECParNameList = new FJList(dlm2);
        // Single-interval mode still allows a contiguous block of items. Each selected item is
        // appended in the loop below, and fbatchID keeps the last one.
        fBECParNameList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        //ToolTip for batch id metaparameter
        String batchIDTooltip = "Select the parameter that identifies the batches.";

        // Fixed at 400x40 below, so only about one row shows and the list scrolls.
        JScrollPane becSelPanel = new JScrollPane(fBECParNameList);
        becSelPanel.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                batchIDTooltip +
                "</p>" + "</html>");
        Dimension dim = new Dimension(400, 40);
        becSelPanel.setMaximumSize(dim);
        becSelPanel.setMinimumSize(dim);
        becSelPanel.setPreferredSize(dim);

        JList list2 = new JList(dlm2);

        if (preSelectionList2.size() > 0) {
            int indices[] = preSelectionList2.stream().mapToInt(i->i).toArray();
            fBECParNameList.setSelectedIndices( indices );
            list2.setSelectedIndices( indices );
        }

        FJLabel batchIDLabel = new FJLabel("Batch ID: ");
        batchIDLabel.setHorizontalAlignment( FJLabel.RIGHT );
        guiObjects.add( new HBox(Box.createHorizontalGlue(),batchCorrectLabel, Box.createHorizontalGlue()) );
        guiObjects.add( new HBox(Box.createHorizontalGlue(),batchIDLabel, becSelPanel, Box.createHorizontalGlue()) );

        becSelPanel.setEnabled(true);
        fBECParNameList.setEnabled(true);
        //label holding the citation text
        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);

        //Add Citation info
        String textToDisplay1 = "<html><body>";

        textToDisplay1 += "<b> Citation </b><br>";
        textToDisplay1 += "<b>MNN was developed by Haghverdi, L., Lun, A., Morgan, M. et al. <br>Batch effects in single-cell RNA-sequencing data are corrected <br>by matching mutual nearest neighbors. Nat Biotechnol 36, 421–427 (2018). </b><br>";

        textToDisplay1 += "</body></html>";
        textToDisplay1 += "</body></html>";
        citationFJLabel.setText(textToDisplay1);
        FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink, citationFJLabel);
        guiObjects.add(citeIt);

        // Modal; the array of components is stacked as the message and nothing continues until the
        // user closes the dialog.
        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "MNN-cpp v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION, null);

        // Parameters are rebuilt from scratch on OK, so a cancel keeps the previous selection.
        if (option == JOptionPane.OK_OPTION) {
            parameterNames.clear();
            fParameterNameList.getSelectedValuesList().forEach(params -> {
                // Display names carry a description after the colon. substring(0, indexOf(":") -
                // 1) also drops the character before the colon. For "FITC-A :: CD3" the colon is
                // at 7, so the result is "FITC-A".
                if (params.toString().contains(":") && !isSeqGeq()) {
                    parameterNames.add(params.toString().substring(0, params.toString().indexOf(":") - 1));
                } else {
                    parameterNames.add(params.toString());
                }
            });

            // the batch ID is added to the end of the parameter list
            for(Object obj : fBECParNameList.getSelectedValuesList()){
                String batchID = "" + obj;
                // For "Batch :: Plate" the index is 5, giving "Batch". The test is > 0, so a name
                // that begins with " :: " is kept whole.
                int parDescIndex = batchID.indexOf(" :: ");
                if (parDescIndex > 0)
                    batchID = batchID.substring(0, parDescIndex);

                // Appended after the measured parameters, so in convertToScale the batch column
                // maps to the last entry.
                parameterNames.add(batchID);
                fbatchID = batchID;
            }


            if (debug) {
                for (String parameterName: parameterNames) {
                    System.out.println(parameterName);
                }
            }


            // get information from the dialog
            runAgain = true;
            // Read from the ranged field, which limits the value to 2 to 200.
            n_neighbors = n_neighborsField.getInt();
            // Stores the combo text verbatim, such as "MaxSize".
            refPol = refPolComboBox.getSelectedItem().toString();
            return (true);
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            System.out.println("User canceled or closed prompt for options, return false.");
            return false;
        }

        return false;
    }

    /**
     * Parameter-set dialog used when isSeqGeq holds. It has no batch list, so fbatchID keeps its
     * previous value, and OK guarantees a "CellId" entry.
     */
    public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {
        if (!runAgain && runFinish){
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return(false);
        }

        // Aliases the host list, as in the other dialog; setSelectedParameters below preselects
        // whatever the host passed in.
        parameterNames = pNames;
        List<Object> guiObjects = new ArrayList<Object>();
        ParameterSelectionPanel pane = null;

        // Without a parameter set manager no panel can be built, so the method returns false
        // before showing anything.
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr( fcmlQueryElement );
        if(  mgr != null) {
            //populate the ParameterSelectionPanel with the parameter set manager
            pane = new ParameterSelectionPanel( mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true );

            //set size of ParameterSelectionPanel
            Dimension dim = new Dimension(300, 300);
            pane.setMaximumSize(dim);
            pane.setMinimumSize(dim);
            pane.setPreferredSize(dim);

            //initialize selected parameters
            pane.setSelectedParameters(parameterNames);

        } else {
            System.out.println("Parameter manager interface is null");
            return false;
        }

        //set the panel into the options dialog
        guiObjects.add( pane );
        //End ParameterSelectionPanel Setup

        // nearest number of neighbors for MNN
        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "Sets the number of Nearest Neighbors used to determine MNN pairs.";
        n_neighborsLabel.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                n_neighborsLabelTooltip +
                "</p>" + "</html>");
        // Accepts 0 to 99 here, a different range from the other dialog.
        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
        n_neighborsField.setInt(n_neighbors);
        n_neighborsField.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                n_neighborsLabelTooltip +
                "</p>" + "</html>");
        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));

        // reference batch policy
        String[] refPolFunctions = new String[]{"MaxRss", "Input", "MaxSize", "MaxVariance"};
        FJLabel refpolLabel = new FJLabel("Reference Policy: ");
        String refpolTooltip = "The method for deciding which batch is selected as an initial reference.";
        refpolLabel.setToolTipText("<html>" +
                "<p width=\"" + fixedToolTipWidth + "\">" +
                refpolTooltip +
                "</p>" + "</html>");
        FJComboBox refPolComboBox = new FJComboBox(refPolFunctions);
        FJPanel refPolicyPanel = new FJPanel();
        refPolComboBox.setName("ReferencePolicyComboBox");
        refPolComboBox.setToolTipText("The way the program chooses the first reference batch when automatically merging.");
        HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), refPolComboBox, Box.createHorizontalGlue());
        refPolicyPanel.add(hboxParameterCB1);

        // horizontal box for the number of neighbors and reference policy
        HBox N_Policy = new HBox(
                Box.createHorizontalGlue(),
                n_neighborsLabel,
                n_neighborsField,
                refpolLabel,
                refPolicyPanel,
                Box.createHorizontalGlue()
        );

        guiObjects.add(N_Policy);

        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);

        //Add Citation info
        String textToDisplay11 = "<html><body>";

        textToDisplay11 += "<b> Citation </b><br>";
        textToDisplay11 += "<b>This plugin uses the C++ library for MNN correction by Aaron Lun.</b>";
        textToDisplay11 += "<b>MNN was developed by Haghverdi, L., Lun, A., Morgan, M. et al. <br>Batch effects in single-cell RNA-sequencing data are corrected <br>by matching mutual nearest neighbors. Nat Biotechnol 36, 421–427 (2018). </b><br>";

        textToDisplay11 += "</body></html>";
        textToDisplay11 += "</body></html>";
        citationFJLabel.setText(textToDisplay11);
        FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink, citationFJLabel);
        guiObjects.add(citeIt);

        int option = JOptionPane.showConfirmDialog( null, guiObjects.toArray(), "MNN-cpp v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION, null );

        // On OK the panel's selection replaces the list and the options are copied into the
        // fields; any other result returns false.
        if ( option == JOptionPane.OK_OPTION ) {
            //clear the list to avoid duplicate parameters
            parameterNames.clear();
            // Takes the panel's current selection in its own order; this order becomes the column
            // mapping used later.
            parameterNames.addAll( pane.getParameterSelection() );
            // "CellId" is added at the end only if the user did not pick it, so it appears once.
            if( !parameterNames.contains("CellId") ) {
                parameterNames.add("CellId");
            }

            if (debug) {
                for (String parameterName : parameterNames) {
                    System.out.println(parameterName);
                }
            }

            // get information from the dialog
            runAgain = true;
            n_neighbors = n_neighborsField.getInt();
            // Same verbatim copy of the combo text into refPol as in the other dialog.
            refPol = refPolComboBox.getSelectedItem().toString();
            return (true);
        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Matches a lowercase substring of the host application name and returns false when the
     * application instance or its name is null.
     */
    public static boolean isSeqGeq(){
        return FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq");
    }

    /**
     * Each run writes its files into outputFolder under names built from runID. Success is judged
     * only by the result CSV existing afterwards, not by the process exit status.
     */
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // Only an accepted dialog sets runAgain, so a re-run the host triggers without one returns
        // empty results.
        if (!runAgain){
            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            return (new ExternalAlgorithmResults());
        }

        // Once a run has finished, later calls return empty results without touching files.
        if (runFinish) {
            return (new ExternalAlgorithmResults());
        }

        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

        sample.getName();
        // With runID "AB12" this is outputFolder/MNN_CPP_ID_AB12.csv, the name writeJSONScript
        // passes to the executable.
        File MNNResults = new File(outputFolder, "MNN_CPP_ID_" + runID + ".csv");
        new File(outputFolder, "Channel_" + "MNN_CPP_ID_" + runID + ".csv");
        // Matches the name convertToScale builds ("Scale_" plus the input name in the same
        // folder), so the merge step reads the file conversion writes.
        File Scale_MNNResults = new File(outputFolder, "Scale_" + "MNN_CPP_ID_" + runID + ".csv");

        // These three fields feed JSONScript. Despite its name, outputFileName holds the output
        // folder path.
        outputFile = MNNResults.getAbsolutePath();
        dataFile = sampleFile.getAbsolutePath();
        // The JSON file and MNN.sh are both written into this folder.
        outputFileName = outputFolder.getAbsolutePath();

        // write the json settings file
        JSONScript(dataFile,n_neighbors,refPol,outputFile,outputFileName);

        // Used only on the Windows path; the UNIX path passes the same JSON path through MNN.sh.
        List<String> args = getArguments();

        // Extraction runs on every platform before the OS branch. On UNIX the returned executable
        // file is not used directly; MNN.sh runs it by path.
        File scriptFile = getMNNScriptDriver(outputFolder);

        if (MNNCPPFlowCalc.isUNIX()){
            try {
                // Writes outputFolder/MNN.sh, which extends the library path and runs the
                // extracted executable with mnn_settings.json.
                bashscript(outputFileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.out.println("Failed to create MNNtxt file.");
            }
            File MNNtxt = new File(outputFolder, "MNN.sh");
            // Executable for all users, because executeMNNUNIX launches the script path directly
            // with no interpreter in front.
            MNNtxt.setExecutable(true, false);

            boolean fileExists = (MNNtxt.exists() && !(MNNtxt.isDirectory()));

            if(fileExists) {
                System.out.println("MNNtxt Exists");
            }
            else {
                System.out.println("MNNtxt does not exist");
            }

            // Blocks until the script exits.
            executeMNNUNIX(MNNtxt);
        } else if (MNNCPPFlowCalc.isWindows()) {
            // Runs the extracted .exe through CMD with the JSON name as argument; the boolean
            // result is not checked.
            executeMNNWindows(scriptFile, args);
        }

        // The result file is the only success test. A missing file shows an error dialog, returns
        // empty results and leaves the flags unchanged so the dialog can run again.
        if (MNNResults.exists()){
            runFinish = true;
            runAgain = false;
            results.setWorkspaceString("MNN completed");
        } else {
            JOptionPane.showMessageDialog(null, "Error in calculating MNN contact Technical Support.");
            return (new ExternalAlgorithmResults());
        }

        // Prefers the query's parent population node and falls back to the sample node; the chosen
        // node is later handed to removePInode from getElement.
        theNode = FJPluginHelper.getParentPopNode(fcmlQueryElement) == null ? (PopNode) sample.getSampleNode() : FJPluginHelper.getParentPopNode(fcmlQueryElement);
        // Captured here so the next getElement saves the sample element.
        selement = sample.getElement();

        // In the isSeqGeq branch the host takes the channel result CSV directly, with no scale
        // conversion or event alignment.
        if(isSeqGeq()) {
            // SeqGeq takes the result file as is
            results.setCSVFile(MNNResults);
            runAgain = false;
            invFlag = true;

            return results;
        } else {
            // convert channel values to scale and merge them into the sample
            convertToScale(MNNResults,sample,parameterNames);
            // Reads the Scale_ file written by convertToScale just above, so the order of these
            // two calls matters.
            mergeCSVFile(fcmlQueryElement, results, Scale_MNNResults, sampleFile, outputFolder);

            // Removes the runtime library that getMNNScript copied into outputFolder on Windows.
            if (EngineManager.isWindows()) {

                try {
                    String dllPath = outputFolder.getAbsolutePath() + "/" + WinLibs[0];
                    System.out.println("DLL" + dllPath);
                    File dllFile = new File(dllPath);
                    dllFile.delete();
                }catch (Error e){
                    System.out.println("Could not delete dll");
                }

            }

            // Clearing runAgain and setting invFlag makes the next getElement schedule node
            // removal; runFinish was already set above.
            runAgain = false;
            invFlag = true;
            return results;
        }
    }

    /**
     * Merges in two stages. First the scaled rows are aligned to event numbers in
     * <sample>.EPA.csv, then MNNCPPFlowCalc turns that into the final file that
     * createClusterParameter imports. An IOException at either stage is swallowed and shows up as
     * a null file.
     */
    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File MNNResults_Scale, File sampleFile, File outputFolder) {
        //Combine scaled CSV file into full parameter set
        File restFile = null;
        try {
            // Events missing from the export get 0.0 in every column of the padding rows.
            restFile = generateDerivedParameterCSVFile(fcmlQueryElement, results, MNNResults_Scale, sampleFile, getName(), outputFolder.getAbsolutePath(), 0.0);
        } catch (IOException e) {
        }
        // A null file covers missing inputs, an .fcs export, no external population element, or an
        // IOException; each ends with the same error message.
        if (restFile == null) {
            results.setErrorMessage("MNN results could not be merged with the sample events.");
            return;
        }

        FJFileRef csvFile = null;
        try {
            csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
        } catch (IOException e) {
        }

        // Total event count of the sample; the second stage uses it to size its output.
        int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);

        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);

        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
        MNNCPPFlowCalc cal = new MNNCPPFlowCalc();
        FJFileRef retFile = null;
        try {
            // Second stage; its output path is what createClusterParameter imports.
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
        } catch (IOException e) {
        }

        if (retFile == null) {
            results.setErrorMessage("MNN results could not be merged with the sample events.");
            return;
        }
        // Passes the sample name as the population name and 0 for maxClusterNumber.
        createClusterParameter(sample, sampleName, 0, retFile.getLocalFile().getPath());
    }

    /**
     * Imports the CSV as derived parameters through FlowCAPUtil, then gives each derived parameter
     * created from the MNN columns the transform of its source parameter, so corrected values
     * display on the same scale.
     */
    public void createClusterParameter(Sample sample, String popName, int maxClusterNumber, String csvFilePath){
        // "importCsv" is passed as the last argument; the matching below needs the derived names
        // written by convertToScale.
        new FlowCAPUtil().createClusterParameter(sample, csvFilePath, popName, "importCsv");
        //get derived parameter then assign with correct transform

        List<DerivedParameter> derivedParameters = sample.getDerivedParameters();

        int dc = 1;
        // Checks every derived parameter of the sample; those not named in dpparameterNames are
        // left unchanged.
        for(DerivedParameter d : derivedParameters){
            if (dpparameterNames.contains(d.getName())) {
                // Each derived parameter whose name came from convertToScale takes the transform
                // of the parameterNames entry its name was made from (the same index).
                String paramString = parameterNames.get(dpparameterNames.indexOf(d.getName())).toString();
                // For example, "MNN-Comp-FITC-A_CD3-AB12" at index 0 of dpparameterNames looks up
                // parameterNames[0], "Comp-FITC-A".
                GParameter parameter = sample.getParameter(paramString);               //could be scatter parameter
                Transform transform = parameter.getTransform();
                d.setTransform(transform);

                continue;
            }

            dc++;
        }
    }

    /**
     * Runs MNN.sh and blocks until it exits. Failures are only printed, and the caller checks for
     * the result file instead.
     */
    private File executeMNNUNIX(File MNNtxt) {
        BufferedReader br = null;

        try {
            ProcessBuilder builder = new ProcessBuilder();
            // inheritIO sends the child's output straight to this JVM's console, so the readers in
            // the debug branch reach end of stream at once.
            builder.inheritIO();

            String MNNtxtPath = MNNtxt.getAbsolutePath();
            builder.command(MNNtxtPath);

            // The script path is the whole command, so MNN.sh must already exist and be
            // executable.
            Process process = builder.start();

            if (debug) {
                BufferedReader stdInput = new BufferedReader(new
                        InputStreamReader(process.getInputStream()));

                BufferedReader stdError = new BufferedReader(new
                        InputStreamReader(process.getErrorStream()));

                // read the output from the command
                String s = null;
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                }
                // read any errors from the attempted command
                while ((s = stdError.readLine()) != null) {
                    System.out.println(s);
                }
            }

            // Waiting here ensures the result file is complete before invokeAlgorithm checks for
            // it.
            process.waitFor();

        } catch (IOException | InterruptedException e) {
            System.err.println("Exception when executing mnn Unix Executable");
            System.out.println(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }

        // The script is kept when debug is on and deleted otherwise.
        if (debug) {
            System.out.println("End Executing script");
        } else {
            MNNtxt.delete();
        }

        return (new File(dataFile));
    }

    /**
     * Runs the executable through CMD /C and returns false only when starting, reading or waiting
     * throws; the script file is deleted in that case.
     */
    private boolean executeMNNWindows(File scriptFile, List<String> arguments) {
        try {
            String allArgs = " ";

            for (String cmd : arguments) {
                allArgs += cmd + " ";
            }

            String MNNFilePath = scriptFile.getAbsolutePath();

            // The third element joins the path as wrapQuotes returns it with the arguments. With
            // args ["mnn_settings.json"], allArgs is " mnn_settings.json ".
            String cmd[] = {"CMD", "/C", CMLFlowCalculator.wrapQuotes(MNNFilePath) + " " + allArgs};

            if (debug) {
                for (int i = 0; i < cmd.length; i++) {
                    System.out.print(cmd[i] + " ");
                }
                System.out.println();
                System.out.println("Initiate script");
            }

            // All parts are joined with spaces before being split again, so the final argument
            // list comes from whitespace splitting alone.
            String allCmds = " ";

            for (String cmdz : cmd) {
                allCmds += cmdz + " ";
            }


            // The command is split on whitespace, as Runtime.exec(String) does.
            Process p = new ProcessBuilder(allCmds.trim().split("\\s+")).redirectErrorStream(true).start();

            // stderr is merged into stdout, so this reader gets both streams and the stderr reader
            // below has nothing to read.
            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(p.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(p.getErrorStream()));

            // read the output from the command
            String s = null;
            // Draining output before waitFor keeps the child from blocking on a full pipe buffer.
            while ((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            // read any errors from the attempted command
            while ((s = stdError.readLine()) != null) {
                System.out.println(s);
            }
                // Returns only after the executable exits, so the result file can be checked next.
                p.waitFor();

        } catch (IOException | InterruptedException e) {
            System.err.println("Error in calculating MNN");
            System.out.println(e);
            scriptFile.delete();
            return false;
        }

        return true;
    }

    /**
     * Writes <sample>.EPA.csv with one row per event. Each plugin row is prefixed by the event
     * number from the sample export, and events missing from the export are filled with padding
     * rows of noVal. Both files are read in lockstep, so row k of the plugin CSV must belong to
     * row k of the export.
     */
    private static File generateDerivedParameterCSVFile(
            SElement fcmlElem
            , ExternalAlgorithmResults algorithmResults
            , File pluginCSVFile
            , File sampleCSVFile
            , String pluginName
            , String outputFolder
            , double noVal) throws IOException {
        // Returns null when either input file is missing; the caller treats null as a merge
        // failure.
        if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
            return null;
        }
        // An FCS export has no text rows to pair, so this stops with an error message.
        if (sampleCSVFile.getName().endsWith(".fcs")) {
            algorithmResults
                    .setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
            return null;
        }
        // Without the external population element this returns null.
        SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);

        if (externalPopNodeElement == null) {
            return null;
        }

        // Upper bound on the rows written: padding never goes past this count.
        int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

        // headers - need to know which column has the cell_event_number
        BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(
                sampleCSVFile));
        // The first line of the export is its header; only the column position is taken from it.
        String sampleCSVLine = sampleCSVFileReader.readLine();
        StringTokenizer tokenizer;
        // Stays -1 when no header contains "EventNumberDP". Then eventNum stays 0, no padding is
        // inserted, and rows are copied in order.
        int eventNumColumnIndex = -1;
        String token;
        int colCt = 0;
        tokenizer = new StringTokenizer(sampleCSVLine, ",");
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            // contains() matches any header holding the text, and a later match overrides an
            // earlier one.
            if (token.contains("EventNumberDP")) {
                eventNumColumnIndex = colCt;
            }

            colCt++;
        }

        BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(
                pluginCSVFile));
        // The plugin header also sets the width of the padding row.
        String pluginCSVLine = pluginCSVFileReader.readLine();

        colCt = 0;
        tokenizer = new StringTokenizer(pluginCSVLine, ",");
        // Starts with one value for the event number column. With 3 plugin columns and noVal 0.0,
        // the padding row becomes " 0.0,0.0,0.0,0.0".
        String noEventLine = " " + noVal + ",";
        while (tokenizer.hasMoreTokens()) {
            noEventLine += noVal + ",";
            token = tokenizer.nextToken();
            colCt++;
        }
        // Drops the trailing comma left by the loop, so the padding row has one value per output
        // column.
        if (noEventLine.endsWith(",")) {
            noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
        }
        noEventLine += "\n";


        // parent path of the population
        String pathString = externalPopNodeElement.getString("path");
        List<String> paths = StringUtil.stringToPath(pathString);
        paths = new ArrayList<String>(paths);
        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
        }
        pathString = " ";
        for (String p : paths) {
            pathString += p + ".";
        }
        // Strips ".fcs" from the sample name; the next branch removes 4 characters for ".csv" or
        // ".txt", the same length.
        String sampleName = FJPluginHelper.getSampleName(fcmlElem);
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length()
                    - ".fcs".length());
        }
        // For example, "Tube1.csv" becomes "Tube1", so the output is "Tube1.EPA.csv".
        if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
            sampleName = sampleName.substring(0, sampleName.length()
                    - ".csv".length());
        }

        // Written into outputFolder and replaced on each run.
        String outFileName = sampleName + ".EPA" + ".csv";
        File outFile = new File(outputFolder, outFileName);

        Writer output = null;

        output = new BufferedWriter(new FileWriter(outFile));

        int ct = 0;
        int eventNum = 0;
        String line;
        // The output header adds "EventNumberDP" ahead of the plugin columns; each data row below
        // also begins with a leading space.
        output.write("EventNumberDP," + pluginCSVLine + "\n");

        // Stops at the end of the shorter file, so extra lines in the longer file are ignored.
        while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null
                && (pluginCSVLine = pluginCSVFileReader.readLine()) != null) {
            tokenizer = new StringTokenizer(sampleCSVLine, ",");
            colCt = 0;
            line = " ";
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                // Only the event number column is copied from the export row; its value is cut to
                // an int.
                if (colCt == eventNumColumnIndex) {
                    eventNum = (int) ParseUtil.getDouble(token); // NOTE - not using arrayIndex
                    line += eventNum + ",";

                }
                colCt++;
            } // end traverse row

            // A negative event number ends the merge early, and the rest is filled by the tail
            // padding below.
            if (eventNum < 0) {
                break;
            }

            // pad rows for events missing from the export
            while (ct < (eventNum - 1) && ct < numEvents

                    ) {
                // Event numbers are treated as 1-based. With ct 2 and eventNum 5, rows 3 and 4 are
                // padded, so ct reaches 4 and this row becomes row 5.
                output.write(noEventLine);
                ct++;
            }
            // The row is the event number followed by the unchanged plugin line.
            line += pluginCSVLine;
            output.write(line);
            output.write("\n");
            ct++;
        } // end line

        // Pads the tail so the file has at least numEvents data rows.
        while (ct < numEvents) {
            output.write(noEventLine);
            ct++;
        }

        pluginCSVFileReader.close();
        sampleCSVFileReader.close();
        output.close();

        return (outFile);
    }

    /**
     * The executable gets the settings file name, plus "-s" when isSeqGeq holds.
     */
    private List<String> getArguments() {
        List<String> args = new ArrayList<String>();

        // A bare name, not a path; writeJSONScript writes the file with this name into the output
        // folder.
        args.add("mnn_settings.json");
        if (isSeqGeq()){
            args.add("-s");
        }

        return args;
    }

    /**
     * Wraps writeJSONScript. If the output file cannot be opened, it shows a dialog and returns
     * null; otherwise it returns the file reference whether or not the file exists.
     */
    public File JSONScript(String dataFile,
                            int n_neighbors,
                            String refPol,
                            String outputFile,
                            String outputFileName){

            File mnnJSON = null;

            // Only FileNotFoundException is caught here; writeJSONScript handles its own
            // IOExceptions.
            try {
                mnnJSON = writeJSONScript(dataFile,n_neighbors,refPol,outputFile,outputFileName);
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(null, "Could not find JSON file, run from Terminal.");
            }

            // The exists test does not change the result: both remaining branches return the same
            // file.
            if (mnnJSON == null) {
                System.out.println("JSON file could not be created at " + outputFile);
                return null;
            } else if (mnnJSON.exists()) {
                return mnnJSON;
            } else {
                return mnnJSON;
            }
        }

    /**
     * Writes outputFileName/mnn_settings.json. It copies the template after its first line and
     * replaces the placeholders with the run settings and file base names.
     */
    protected File writeJSONScript(String dataFile,
                                   int n_neighbors,
                                   String refPol,
                                   String outputFile,
                                   String outputFileName) throws FileNotFoundException {

        System.out.println("What is the state of the export?: ");

        // The same name appears in getArguments and in the command written to MNN.sh, so all three
        // must stay in step.
        String JSONFileName = "mnn_settings" + ".json";
        File outFile = new File(outputFileName, JSONFileName);

        // Resolved from the classpath root because the path starts with "/".
        InputStream jsonStream = MNN_cpp.class.getResourceAsStream(JSON_temp_Path);
        StringWriter jsonWriter = new StringWriter();
        BufferedReader JSONTemplateReader = null;

        try {
            if (jsonStream != null) {
                JSONTemplateReader = new BufferedReader(new InputStreamReader(
                        jsonStream));
            }

        } catch (Exception e) {
            System.out.println("Failed to read JSON");
        }

        // Opened before the template is read; if the folder cannot be written,
        // FileNotFoundException reaches JSONScript.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile.getAbsolutePath())));

        try {

            String scriptLine;

            // the first template line is skipped
            while ((JSONTemplateReader.readLine()) != null) {
                String sampleFilePath = dataFile;
                String outputFolderPath = outputFile + File.separator;
                if (EngineManager.isWindows()) {
                    sampleFilePath = sampleFilePath.replace("\\", "/");
                    outputFolderPath = outputFolderPath.replace("\\", "/");

                }

                // The inner loop reads the rest of the template. The outer readLine then returns
                // null, so the body runs once and only the first line is skipped.
                while ((scriptLine = JSONTemplateReader.readLine()) != null) {

                    // Only base names with ".csv" go into the JSON, e.g. "/out/Sample1.csv"
                    // becomes "Sample1.csv" and "/out/MNN_CPP_ID_AB12.csv" stays "MNN_CPP_ID_AB12.csv".
                    String sdataFile = FilenameUtils.getBaseName(dataFile) + ".csv";
                    String soutputFileName = FilenameUtils.getBaseName(outputFile) + ".csv";

                    // FJ_NAME, FJ_OUTPUT_FILE, FJ_RUNID and FJ_SUMMARY_FILE are replaced as plain
                    // text.
                    scriptLine = scriptLine.replace("FJ_NAME", sdataFile);
                    scriptLine = scriptLine.replace("FJ_OUTPUT_FILE", soutputFileName);
                    scriptLine = scriptLine.replace("FJ_RUNID", runID);
                    scriptLine = scriptLine.replace("FJ_SUMMARY_FILE", "Summary_MNN");
                    String sn_neighbors = String.valueOf(n_neighbors);
                    // replaceAll treats the target as a regex. With the default n_neighbors of 15,
                    // every N_NEIGHBORS becomes 15.
                    scriptLine = scriptLine.replaceAll("N_NEIGHBORS", sn_neighbors);

                    //add in refPol
                    scriptLine = scriptLine.replaceAll("REFPOL", refPol);
                    // In a replaceAll replacement, "\\{" becomes a literal "{", so each
                    // FJ_CURLYBRACKET turns into an opening brace.
                    scriptLine = scriptLine.replaceAll("FJ_CURLYBRACKET", "\\{");
                    jsonWriter.append(scriptLine).append('\n');

                }
                if (bw == null) {
                    System.out.println("Buffered writer is null");
                }
                // Writes the complete buffered text once; the file is closed only after the loop.
                bw.write(jsonWriter.toString());
            }
            bw.close();

        } catch (IOException e) {
            System.out.println("Failed to write JSON");
        }
        System.out.println("Wrote JSON.");

        // The file reference is returned even when writing failed after the file was opened.
        return outFile;
    }

    /**
     * Writes <folder>/MNN.sh with two lines. The first appends the cache folder under user.home to
     * DYLD_LIBRARY_PATH; the second runs <folder>/mnn_cpp_ex with <folder>/mnn_settings.json. The
     * method always returns null.
     */
    protected File bashscript(String outputFileName) throws FileNotFoundException {

        System.out.println("What is the state of the export?: ");

        // Points the macOS dynamic loader at the folder where getMNNScript puts the runtime
        // library outside Windows.
        String dylibPath = "export DYLD_LIBRARY_PATH=$DYLD_LIBRARY_PATH:\"" + userhome + File.separator + "FensaZaRemoteFileCache\"";
        // Called with the output folder from invokeAlgorithm and with the library folder from
        // getMNNScript, so a MNN.sh can exist in both places.
        File shFile = new File(outputFileName + File.separator + "MNN.sh");
        shFile.setExecutable(true, false);
        System.out.println("shFile " + shFile);

        String shContents = "";

        try {
            // For folder /tmp/out the second line is "/tmp/out/mnn_cpp_ex"
            // "/tmp/out/mnn_settings.json"; the quotes keep paths with spaces intact.
            shContents = dylibPath +
                    System.lineSeparator () +
                    "\"" + outputFileName + File.separator + "mnn_cpp_ex\" \"" + outputFileName + File.separator + "mnn_settings.json\"";

            try {
                FileWriter shwriter = new FileWriter(shFile);
                shwriter.write(shContents);
                shwriter.close();
            }catch(Exception ex){
                System.out.println("Failed to write MNN.sh file.");
            }

        } catch (Exception ex) {
            System.out.println("MNN.sh creation failed.");
        }

        System.out.println("Done with MNN.sh");
        // Callers find the script by building its path themselves rather than using this return
        // value.
        return null;
    }

    /**
     * Both branches call getMNNScript; only the printed message differs. The method returns null
     * when extraction throws.
     */
    private File getMNNScriptDriver(File outputFolder){
        File scriptFile = null;
        // Whatever CMLFlowCalculator.isUNIX returns, getMNNScript makes its own Windows check.
        if (CMLFlowCalculator.isUNIX()){
            try {
                scriptFile = getMNNScript(outputFolder);
            } catch (Exception e) {
                System.out.println("Failed to write Mac executable");
            }
        } else {
            try {
                scriptFile = getMNNScript(outputFolder);
            } catch (Exception e) {
                System.out.println("Failed to write Windows executable");
            }
        }

        return scriptFile;
    }

    //Convert channel CSV to scale values
    public void convertToScale(File csvFile, Sample fjsample, List parameterNameList){
        // Writes Scale_<name> next to the input. Its header names each derived parameter, and each
        // value is converted with the transform of its source parameter. Any exception is printed
        // and stops the conversion.
        try {
            //create csv output writer object
            File scaleFile = new File(csvFile.getParentFile(), "Scale_" + csvFile.getName());
            // Replaces a Scale_ file left by an earlier call.
            Writer output = new BufferedWriter(new FileWriter(scaleFile));

            //create buffered reader for input file
            BufferedReader csvFileReader = new BufferedReader(new FileReader(
                    csvFile));

            //read first line and get transforms
            String firstLine = csvFileReader.readLine();
            List<Transform> transformList = new ArrayList<Transform>();
            StringTokenizer tokenizer = new StringTokenizer(firstLine, ",");
            int p = 0;
            // The result CSV must have no more columns than parameterNameList has entries, or
            // get(p) throws and the conversion stops.
            while (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
                // Column p takes its transform from entry p, so a change to the parameter order
                // moves transforms between columns.
                String paramString = parameterNameList.get(p).toString();
                GParameter parameter = fjsample.getParameter(paramString);               //could be scatter parameter
                Transform transform = parameter.getTransform();
                transformList.add(transform);

                //get stain for Parameter Name:
                String stainName = " ";
                try {
                    stainName = parameter.getStain();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "Comp-FITC-A" with stain "CD3" and runID "AB12" gives
                // "MNN-Comp-FITC-A_CD3-AB12"; the runID keeps names from different runs apart.
                String dpParam = "MNN-" + paramString + "_" + stainName +"-"+runID;

                // Recorded so createClusterParameter can match the imported derived parameter back
                // to its source.
                dpparameterNames.add(dpParam);
                output.write(dpParam);
                output.write(",");
                p++;
            }
            //now loop through and convert
            String line = csvFileReader.readLine();
            output.write("\n");
            while (line != null) {
                tokenizer = new StringTokenizer(line, ",");
                int ct = 0;
                while (tokenizer.hasMoreTokens()) {
                    String colString = tokenizer.nextToken();
                    // Every data cell must parse as a double; a non-numeric cell throws and ends
                    // the conversion.
                    double value = Double.parseDouble(colString);
                    Transform transform2 = transformList.get(ct);
                    // Uses the transform collected for the same column index, with 1023 as the
                    // second argument; rows and the header end with a trailing comma.
                    double newValue = transform2.channelToScale(value, 1023);
                    String newValueString = Double.toString(newValue);
                    output.write(newValueString);
                    output.write(",");
                    ct++;
                }
                output.write("\n");
                line = csvFileReader.readLine();
            }
            csvFileReader.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the runtime libraries and then the executable out of the jar, marks them executable
     * and returns the last file written, which is the executable. A missing resource throws after
     * the open streams are closed in finally.
     */
    private File getMNNScript(File outputFolder) throws Exception {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        String[] resources = null;
        File outFile = null;
        String[] libs = null;
        String liblocation1 = null;

        // On Windows the library goes next to the executable in outputFolder; elsewhere it goes to
        // the cache folder that MNN.sh adds to the library path.
        if (EngineManager.isWindows()) {
            resources = WinResources;
            libs = WinLibs;
            liblocation1 = outputFolder.getAbsolutePath();
        } else {
            resources = OSXResources;
            libs = OSXLibs;
            liblocation1 = OSLibLocation;
         }


        // extract the libraries
        try {

            // WinLibs and OSXLibs each hold one name, so this loop runs once.
            for (String resourceName: libs) {
                System.out.println("Lib resource Name " + resourceName);
                try {
                    outFile = new File(liblocation1, resourceName);
                    try{
                        // Also writes a MNN.sh into the library folder; a failure there is only
                        // printed.
                        bashscript(liblocation1);
                    } catch (Exception ex){
                        System.out.println("Failed to modify zshrc.");
                    }
                } catch (Exception ex) {
                    System.out.println("Failed to copy dylib to libs folder.");
                }

                // An existing file is only reported; it is still overwritten below.
                if (outFile.exists()) {
                    System.out.println(outFile.getAbsolutePath() + " already exists, will not be extracting again.");
                }

                // A name without a leading "/" resolves relative to this class's package folder in
                // the jar.
                stream = MNN_cpp.class.getResourceAsStream(resourceName);
                if(stream == null) {
                    throw new Exception("Failed to extract resource \"" + resourceName + "\" from the jar file.");
                }

                int readBytes;
                byte[] buffer = new byte[4096];

                if (!outFile.getParentFile().exists()){
                    outFile.getParentFile().mkdirs();
                }

                // Truncates any existing file before copying.
                resStreamOut = new FileOutputStream(outFile);

                // Copies in 4096-byte chunks until read returns a value of 0 or less, which ends
                // the copy.
                while ((readBytes = stream.read(buffer)) > 0) {
                    resStreamOut.write(buffer, 0, readBytes);
                }

                if (resStreamOut != null) {
                    resStreamOut.close();
                    resStreamOut = null;
                }
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                // Marks the library executable for its owner.
                outFile.setExecutable(true);
            }

        }catch (Exception ex){
            System.out.println("Exception at getting dylib");
            throw ex;

        } finally {
            if (resStreamOut != null) {
                resStreamOut.close();
            }
            if(stream != null) {
                stream.close();
            }
        }

        // extract the MNN executable
        try {

            // Each resource name goes into outputFolder, the folder whose path MNN.sh and the CMD
            // command use.
            for (String resourceName : resources) {
                System.out.println("MNN resource Name " + resourceName);

                // outFile is reassigned here, so after the loop it points at the executable, not
                // the library.
                outFile = new File(outputFolder, resourceName);

                if (outFile.exists()) {
                    System.out.println(outFile.getAbsolutePath() + " already exists, will not be extracting again.");
                }

                // Looked up relative to this class's package, like the libraries.
                stream = MNN_cpp.class.getResourceAsStream(resourceName);
                if(stream == null) {
                    throw new Exception("Failed to extract resource \"" + resourceName + "\" from the jar file.");
                }

                int readBytes;
                byte[] buffer = new byte[4096];

                if(!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                resStreamOut = new FileOutputStream(outFile);

                while ((readBytes = stream.read(buffer)) > 0) {
                    resStreamOut.write(buffer, 0, readBytes);
                }

                if (resStreamOut != null) {
                    resStreamOut.close();
                    resStreamOut = null;
                }
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                // Needed so MNN.sh and CMD can launch the copied file.
                outFile.setExecutable(true);
            }

        } catch(Exception ex)
        {
            System.out.println("Exception at getting MNN");
            throw ex;
        } finally {
            if(resStreamOut != null) {
                resStreamOut.close();
            }
            if(stream != null) {
                stream.close();
            }
        }
        if(debug){
            System.out.println("Wrote MNN script: "+outFile);
        }
        outFile.setExecutable(true);
        // Callers get the executable. On Windows this is the path executeMNNWindows runs.
        return outFile;
    }
}
