/*
 * Runs the PaCMAP dimensionality-reduction executable, bundled as a jar resource, as a population
 * plugin. The host exports the chosen channels as CSV. invokeAlgorithm copies the executable into
 * the output folder, runs it with arguments built from the dialog settings, and turns its result
 * CSV into plugin output. All settings and run state are saved to an SElement and read back from
 * it under keys ending in runID. The flags runAgain and runFinish control the calls: OK in the
 * dialog sets runAgain, and a successful run sets runFinish. Once runFinish is set,
 * invokeAlgorithm returns empty results and the dialog is skipped. After a finished run, invFlag
 * makes the next getElement start a background removePInode task.
 */
package com.fensaza.plugin.pacmap.logic;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.fensaza.plugin.graphs.violin.CMLFlowCalculator;
import com.fensaza.plugin.graphs.violin.Utilities_MVP;
import com.fensaza.plugin.mnncpp.logic.UtilitiesIJT;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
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
import com.zaldaza.lib.gui.numberfields.IntlFormatter;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.xml.SElement;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

/**
 * Population plugin that runs a bundled PaCMAP executable on the exported CSV channel data. In
 * FensaZa it merges the result back by event number; in SeqGeq it hands the result CSV straight to
 * the host.
 */
public class PaCMAP implements PopulationPluginInterface {

    /**
     * Shown in the dialog title after "PaCMAP v".
     */
    private static final String gVersion = "1.0.0";
    /**
     * Static, so the icon is loaded at most once and then shared by every instance; while the
     * resource can't be found it stays null and the lookup is repeated on each getIcon call.
     */
    private static Icon gIcon = null;
    /**
     * Stays " " until the first getName call replaces it with "PaCMAP_ID_" plus runID; setElement
     * can also restore it.
     */
    private String pluginName = " ";
    /**
     * Classpath resource read with getClass().getResource, so the leading slash makes it absolute
     * within the jar.
     */
    private final String plugin_Icon = "/com/fensaza/plugin/pacmap/images/UMAP-tiny.png";
    /**
     * Each instance holds its own ID. It is the suffix of every saved key, the results file name
     * and the names passed to removePInode.
     */
    private String runID = "1";
    /**
     * Returned to the host by getParameters. promptForOptions replaces it with the caller's pNames
     * list and then clears and refills that same list object on OK.
     */
    private List<String> parameterNames = new ArrayList<>();
    /**
     * On UNIX the resource at umapExeLocation is copied to the output folder under umapExe; on any
     * other system umapExeLocationExp is copied under umapScript (see getUMAPScriptDriver).
     */
    private static final String umapExe = "PaCMAP_FJ";
    private static final String umapScript = "PaCMAP_FJ.exe";
    private static final String umapExeLocation = "/com/fensaza/plugin/pacmap/scripts/PaCMAP_FJ";
    private static final String umapExeLocationExp = "/com/fensaza/plugin/pacmap/scripts/PaCMAP_FJ.exe";
    /**
     * Absolute paths set at the start of each run and passed as --input and --output; both start
     * as " " and are persisted with the runID suffix.
     */
    private String dataFile = " ";
    private String outputFile = " ";
    /**
     * Pixel width placed in the html p width attribute of the tooltips so that long tooltip text
     * wraps.
     */
    private static final int fixedToolTipWidth = 400;
    /**
     * Defaults shown in the dialog; the fields then limit input to 0.10–5.00 for mn_ratio,
     * 1.00–5.00 for fp_ratio, 2–20 for n_dim and 2–999 for n_neighbor.
     */
    private double mn_ratio = 0.5;
    private double fp_ratio = 2.0;
    private int n_dim = 2;
    private int n_neighbor = 15;
    private boolean verbose = false;
    /**
     * When true, prints progress, reads and echoes the process output, and keeps the exported
     * sample file and the UNIX executable copy instead of deleting them.
     */
    private boolean debug = true;
    /**
     * Set on OK in the dialog and cleared after a successful run; invokeAlgorithm does nothing
     * unless it is set.
     */
    private boolean runAgain = false;
    /**
     * Set when a run produces its results file; from then on invokeAlgorithm returns empty
     * results.
     */
    private boolean runFinish = false;
    private boolean nameSet = false;
    private boolean showOutput = false;
    /**
     * Set after a successful run so that the next getElement starts the removePInode task once; it
     * is cleared before that task is submitted.
     */
    private boolean invFlag = false;
    private String citationLink = "https://arxiv.org/pdf/2012.04456.pdf";
    /**
     * Set after a successful run to the parent population node, or to the sample node when there
     * is no parent, for the removePInode call in getElement.
     */
    public PopNode theNode;
    private final static String space = " ";
    /**
     * Sample element captured after a run; getElement adds it as a child and reads the sample from
     * it for removePInode, and setElement restores it from the "Sample" child.
     */
    private SElement selement;

    private FJList fParameterNameList;

    @Override
    public String getName() {
        // The first call fixes runID, and with it every persisted key suffix and file name. Later
        // calls, and calls after setElement has restored nameSet, return the stored name. For
        // example, if getSaltString returns AB12, the name is PaCMAP_ID_AB12.
        if (!nameSet) {
            runID = Utilities_MVP.getSaltString(4);
            pluginName = "PaCMAP_ID_" + runID;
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

    @Override
    public Icon getIcon() {

        // The cache is filled only when the resource is found, so a missing icon returns null
        // without caching anything.
        if (gIcon == null) {

            URL url = getClass().getResource(plugin_Icon);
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

    @Override
    public List<String> getParameters() {
        return parameterNames;
    }

    @Override
    public ExportFileTypes useExportFileType() {
        return ExportFileTypes.CSV_CHANNEL;
    }

    @Override
    public SElement getElement() {
        // getName runs first, so a fresh instance fixes its runID before any suffixed key is
        // written.
        SElement result = new SElement(getName());

        // One P child per parameter name, in list order; forEachOrdered keeps that order in the
        // saved element.
        if (!parameterNames.isEmpty()) {
            SElement e = new SElement("Parameters");
            result.addContent(e);

            parameterNames.stream().map((pName) -> {
                SElement e1 = new SElement("P");
                e1.setString("name", pName);
                return e1;
            }).forEachOrdered((e1) -> {
                e.addContent(e1);
            });
        }

        // runID is stored without a suffix because setElement must read it before it can build any
        // of the other keys.
        result.setString("runID", runID);
        result.setString("outputFile" + runID, outputFile);
        result.setBool("debug" + runID, debug);
        result.setString("dataFile" + runID, dataFile);
        result.setInt("n_neighbors" + runID, n_neighbor);
        result.setDouble("MN_ratio" + runID, mn_ratio);
        result.setDouble("FP_ratio" + runID, fp_ratio);
        result.setInt("n_dims" + runID, n_dim);
        result.setBool("verbose" + runID, verbose);
        result.setBool("showOutput" + runID, showOutput);
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("runFinish" + runID, runFinish);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("pluginName" + runID, pluginName);
        result.addContent(selement);

        // One-shot cleanup after a finished run. The flag is cleared before submitting, so a later
        // save won't submit the task again. The single-thread pool is shut down right after
        // submission; shutdown still lets the submitted task finish but accepts no new ones, so
        // getElement returns without waiting.
        if (invFlag) {
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            Sample sample = FJPluginHelper.getSample(selement);

            invFlag = false;
            try {
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        UtilitiesIJT.UniParameterSelector.removePInode("PaCMAP_1_" + runID, "PaCMAP_2_" + runID, sample, theNode);
                    }
                });
            } catch (Exception e) {
                System.out.println(e);
            }
            threadPool.shutdown();

        }
        // Written after the flag may have been cleared, so a save that started the task persists
        // false.
        result.setBool("invokeFlag" + runID, invFlag);
        return result;
    }

    @Override
    public void setElement(SElement element) {

        // runID must be read first, because every key below is built from it; each read falls back
        // to the current field value when its key is absent.
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet" + runID, nameSet);
        pluginName = element.getString("pluginName" + runID, pluginName);
        debug = element.getBool("debug" + runID, debug);
        // The parameter list is replaced only when a Parameters child exists; otherwise the
        // current names stay.
        SElement e = element.getChild("Parameters");

        if (e != null) {
            parameterNames.clear();
            e.getChildren().forEach((elem) -> {
                parameterNames.add(elem.getString("name"));
            });
        }

        outputFile = element.getString("outputFile" + runID, outputFile);
        dataFile = element.getString("dataFile" + runID, dataFile);
        n_neighbor = element.getInt("n_neighbors" + runID, n_neighbor);
        mn_ratio = element.getDouble("MN_ratio" + runID, mn_ratio);
        fp_ratio = element.getDouble("FP_ratio" + runID, fp_ratio);
        n_dim = element.getInt("n_dims" + runID, n_dim);
        verbose = element.getBool("verbose" + runID, verbose);
        showOutput = element.getBool("showOutput" + runID);
        runAgain = element.getBool("runAgain" + runID);
        runFinish = element.getBool("runFinish" + runID);
        invFlag = element.getBool("invokeFlag" + runID, invFlag);
        // Restores the sample element that getElement wrote, so the removePInode task can find its
        // sample after a reload.
        selement = element.getChild("Sample");
    }

    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
        // Picks the dialog by host: the SeqGeq variant uses the host's parameter-set panel, the
        // other builds its own list from the sample's long parameter names.
        if (isSeqGeq()) {
            return promptForOptionsSeqGeq(fcmlQueryElement, pNames);
        } else {
            return promptForOptionsFensaZa(fcmlQueryElement, pNames);
        }
    }

    @SuppressWarnings("empty-statement")
    public boolean promptForOptionsFensaZa(SElement fcmlQueryElement, List<String> pNames) {

        // After a finished run that was not re-enabled, no dialog is shown and false is returned.
        if (!runAgain && runFinish) {
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return false;
        }
        // From here parameterNames is the caller's list, so the clear and add calls on OK change
        // that list as well.
        parameterNames = pNames;

        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
        List<Object> guiObjects = new ArrayList<>();
        DefaultListModel dlm = new DefaultListModel<String>();
        ArrayList<Integer> preSelectionList = new ArrayList<>();
        // Names that fully match any pattern in PaCMAPConfig.forbiddenColumns (String.matches) are
        // left out. Names starting with "Comp-" are preselected, using the index of the element
        // just added. Example: if "FSC-A", "Comp-CD3" and "Comp-CD4" survive the filter, indices 1
        // and 2 are selected.
        Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach((s) -> {
            if (!(PaCMAPConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc)))) {
                dlm.addElement(s);
                if (s.startsWith("Comp-")) {
                    preSelectionList.add(dlm.size() - 1);
                }
            }
        });
        fParameterNameList = new FJList(dlm);

        fParameterNameList.setSelectionMode(2);
        JScrollPane parListScrollPane = new JScrollPane(fParameterNameList);

        // Second list on the same model, kept in step with the selection of fParameterNameList
        JList list = new JList(dlm);

        // The same preselected indices go to both lists, so they start with the same selection.
        if (preSelectionList.size() > 0) {
            int[] selected = preSelectionList.stream().mapToInt(Integer::intValue).toArray();
            fParameterNameList.setSelectedIndices(selected);
            list.setSelectedIndices(selected);
        }
        guiObjects.add(parListScrollPane);

        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "The number of neighbors to use to approximate geodesic distance. "
                + "Larger numbers induce more global estimates of the manifold that can miss finer detail, while smaller "
                + "values will focus on fine manifold structure to the detriment of the larger picture.";

        n_neighborsLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");
        // The field limits the neighbor count to 2–999 and starts from the saved value.
        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(2, 999);
        n_neighborsField.setInt(n_neighbor);
        n_neighborsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");

        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
        HBox n_neighborsBox = new HBox(Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue());
        guiObjects.add(n_neighborsBox);

        FJLabel mnRatioLabel1 = new FJLabel("Mid-Near Ratio:");
        String mnRatioTooltip1 = "The ratio of mid-near points to nearest neighbors. "
                + "Recommended to keep this at 0.5. Larger values are computationally expensive and "
                + "may be detrimental to global structure.";
        mnRatioLabel1.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + mnRatioTooltip1 + "</p></html>");
        // Two-decimal formatting, with the range 0.10–5.00.
        RangedDoubleTextField mnRatioField = new RangedDoubleTextField(0.10, 5.00, new IntlFormatter(2));
        mnRatioField.setDouble(mn_ratio);
        mnRatioField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + mnRatioTooltip1 + "</p></html>");
        GuiFactory.setSizes(mnRatioField, new Dimension(50, 25));

        HBox mnRatioBox1 = new HBox(Box.createHorizontalGlue(), mnRatioLabel1, mnRatioField, Box.createHorizontalGlue());
        guiObjects.add(mnRatioBox1);

        FJLabel fpRatioLabel1 = new FJLabel("FP Ratio:");
        String fpRatioTooltip1 = "Ratio of further points to nearest neighbors. Changes to "
                + "further points also changes the low dimensional structure. Larger values may "
                + "result in improvements to local structure by pushing neighboring structures further apart.";
        fpRatioLabel1.setToolTipText(fpRatioTooltip1);
        // The lower bound of 1.00 keeps the FP ratio from going below one.
        RangedDoubleTextField fpRatioField = new RangedDoubleTextField(1.00, 5.00, new IntlFormatter(2));
        fpRatioField.setDouble(fp_ratio);
        fpRatioField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + fpRatioTooltip1 + "</p></html>");
        GuiFactory.setSizes(fpRatioField, new Dimension(50, 25));

        HBox fpRatioBox1 = new HBox(Box.createHorizontalGlue(), fpRatioLabel1, fpRatioField, Box.createHorizontalGlue());
        guiObjects.add(fpRatioBox1);

        FJLabel numComponentsLabel = new FJLabel("Number of Components:");
        String numComponentsTooltip1 = "Choose the number of derived parameters, or PaCMAP\n"
                + " components to generate. These components can be used\n like principal components"
                + " for more refined clustering";

        // The number of output dimensions passed as --n_dims is limited to 2–20.
        RangedIntegerTextField numComponentsField = new RangedIntegerTextField(2, 20);
        numComponentsField.setInt(n_dim);
        numComponentsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip1 + "</p></html>");
        GuiFactory.setSizes(numComponentsField, new Dimension(50, 25));
        HBox numComponentsBox1 = new HBox(Box.createHorizontalGlue(), numComponentsLabel, numComponentsField, Box.createHorizontalGlue());
        guiObjects.add(numComponentsBox1);

        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);
        String textToDisplay11 = "<html><body>";
        textToDisplay11 += "<b> Citation </b><br>";
        textToDisplay11 += "<b>PaCMAP is developed by Yingfan Wang,<br>Haiyang Huang, Cynthia Rudin, Yaron Shaposhnik<br>"
                + "Understanding How Dimension Reduction Tools Work: <br>An Empirical Approach to Deciphering t-SNE, UMAP, TriMap, "
                + "<br>and PaCMAP for Data Visualization</b><br>Journal of Machine Learning Research 2021, 22-201,1-73<br><br";
        textToDisplay11 += "</body></html>";
        citationFJLabel.setText(textToDisplay11);
        FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink, citationFJLabel);
        guiObjects.add(citeIt);

        // Modal dialog that blocks until closed; the components are stacked in the order they were
        // added to guiObjects.
        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "PaCMAP v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        switch (option) {
            case JOptionPane.OK_OPTION:
                // The names are rebuilt only from the current selection. For a long name with a
                // colon, the text before the colon is kept minus one more character, which removes
                // the space before it: "CD3 : FITC-A" has its colon at index 4, so substring(0, 3)
                // gives "CD3".
                parameterNames.clear();
                fParameterNameList.getSelectedValuesList().forEach((params) -> {
                    if (params.toString().contains(":") && !isSeqGeq()) {
                        parameterNames.add(params.toString().substring(0, params.toString().indexOf(":") - 1));
                    } else {
                        parameterNames.add(params.toString());
                    }
                });
                if (debug) {
                    for (String parameterName : parameterNames) {
                        System.out.println(parameterName);

                    }
                }
                // Settings are copied from the fields only on OK, so cancel or close keeps the
                // previous values; setting runAgain lets invokeAlgorithm run.
                runAgain = true;
                fp_ratio = fpRatioField.getDouble();
                mn_ratio = mnRatioField.getDouble();
                n_neighbor = n_neighborsField.getInt();
                n_dim = numComponentsField.getInt();

                return true;

            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;

        }

        // Reached only for a dialog result other than OK, cancel or close.
        return false;
    }

    @SuppressWarnings("empty-statement")
    public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {

        // Same rule as the other dialog: a finished run that was not re-enabled shows nothing.
        if (!runAgain && runFinish) {
            if (debug) {
                System.out.println("Run again false and run finshed, true, show gene values.");
            }
            return false;
        }
        parameterNames = pNames;
        List<Object> guiObjects = new ArrayList<>();

        ParameterSelectionPanel pane = null;
        // Without a parameter-set manager the panel can't be built, so false is returned and
        // nothing is changed.
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
        if (mgr == null) {
            System.out.println("Parameter manager interface is null");
            return false;
        }
        pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);

        Dimension dim = new Dimension(300, 300);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);
        // The previous selection is handed to the pane. The list is emptied and refilled only on
        // OK, so after cancel or close it keeps the previous selection.
        pane.setSelectedParameters(parameterNames);
        guiObjects.add(pane);

        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
        String n_neighborsLabelTooltip = "The number of neighbors to use to approximate geodesic distance. "
                + "Larger numbers induce more global estimates of the manifold that can miss finer detail, while smaller "
                + "values will focus on fine manifold structure to the detriment of the larger picture.";

        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(2, 999);
        n_neighborsField.setInt(n_neighbor);
        n_neighborsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");

        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
        HBox n_neighborsBox = new HBox(Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue());
        guiObjects.add(n_neighborsBox);

        FJLabel mnRatioLabel1 = new FJLabel("Mid-Near Ratio:");
        String mnRatioTooltip1 = "The ratio of mid-near points to nearest neighbors. "
                + "Recommended to keep this at 0.5. Larger values are computationally expensive and "
                + "may be detrimental to global structure.";
        RangedDoubleTextField mnRatioField = new RangedDoubleTextField(0.10, 5.00, new IntlFormatter(2));
        mnRatioField.setDouble(mn_ratio);
        mnRatioField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + mnRatioTooltip1 + "</p></html>");
        GuiFactory.setSizes(mnRatioField, new Dimension(50, 25));
        HBox mnRatioBox1 = new HBox(Box.createHorizontalGlue(), mnRatioLabel1, mnRatioField, Box.createHorizontalGlue());
        guiObjects.add(mnRatioBox1);

        FJLabel fpRatioLabel1 = new FJLabel("FP Ratio:");
        String fpRatioTooltip1 = "Ratio of further points to nearest neighbors. Changes to "
                + "further points also changes the low dimensional structure. Larger values may "
                + "result in improvements to local structure by pushing neighboring structures further apart.";
        RangedDoubleTextField fpRatioField = new RangedDoubleTextField(1.00, 5.00, new IntlFormatter(2));
        fpRatioField.setDouble(fp_ratio);
        fpRatioField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + fpRatioTooltip1 + "</p></html>");
        GuiFactory.setSizes(fpRatioField, new Dimension(50, 25));
        HBox fpRatioBox1 = new HBox(Box.createHorizontalGlue(), fpRatioLabel1, fpRatioField, Box.createHorizontalGlue());
        guiObjects.add(fpRatioBox1);

        FJLabel numComponentsLabel = new FJLabel("Number of Components:");
        String numComponentsTooltip1 = "Choose the number of derived parameters, or PaCMAP\n"
                + " components to generate. These components can be used\n like principal components"
                + " for more refined clustering";

        RangedIntegerTextField numComponentsField = new RangedIntegerTextField(2, 20);
        numComponentsField.setInt(n_dim);
        numComponentsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip1 + "</p></html>");
        GuiFactory.setSizes(numComponentsField, new Dimension(50, 25));
        HBox numComponentsBox1 = new HBox(Box.createHorizontalGlue(), numComponentsLabel, numComponentsField, Box.createHorizontalGlue());
        guiObjects.add(numComponentsBox1);

        FJLabel citationFJLabel = new FJLabel();
        guiObjects.add(citationFJLabel);
        String textToDisplay11 = "<html><body>";
        textToDisplay11 += "<b> Citation </b><br>";
        textToDisplay11 += "<b>PaCMAP is developed by Yingfan Wang,<br>Haiyang Huang, Cynthia Rudin, Yaron Shaposhnik<br>"
                + "Understanding How Dimension Reduction Tools Work: <br>An Empirical Approach to Deciphering t-SNE, UMAP, TriMap, "
                + "<br>and PaCMAP for Data Visualization</b><br>Journal of Machine Learning Research 2021, 22-201,1-73<br><br";
        textToDisplay11 += "</body></html>";
        citationFJLabel.setText(textToDisplay11);
        FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink, citationFJLabel);
        guiObjects.add(citeIt);

        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "PaCMAP v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        switch (option) {
            case JOptionPane.OK_OPTION:
                parameterNames.clear();
                // The panel's selection replaces the list; "CellId" is appended at the end when it
                // is missing, so the SeqGeq export always includes it.
                parameterNames.addAll(pane.getParameterSelection());
                if (!parameterNames.contains("CellId")) {
                    parameterNames.add("CellId");
                }

                if (debug) {
                    for (String parameterName : parameterNames) {
                        System.out.println(parameterName);
                    }
                }
                // As in the other dialog, the fields are read only on OK, and runAgain enables the
                // next invokeAlgorithm call.
                runAgain = true;
                fp_ratio = fpRatioField.getDouble();
                mn_ratio = mnRatioField.getDouble();
                n_neighbor = n_neighborsField.getInt();
                n_dim = numComponentsField.getInt();
                return true;

            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;
        }
    
        return false;
    }

    public static boolean isSeqGeq() {
        // True only when an application instance exists, it has a name, and that name contains
        // "seqgeq" in any letter case.
        return FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null 
                && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq");
    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {

        // Runs only after OK in the dialog has set runAgain; even then a finished run returns
        // empty results.
        if (!runAgain) {
            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            return new ExternalAlgorithmResults();
        }
        if (runFinish) {
            return new ExternalAlgorithmResults();
        } else {
            // The results file name carries runID, so instances writing to the same folder get
            // different files, for example Results_PaCMAP_AB12.csv.
            File umapResults = new File(outputFolder, "Results_PaCMAP_" + runID + ".csv");
            // Both paths are stored before getArguments, which builds --input and --output from
            // these fields.
            outputFile = umapResults.getAbsolutePath();
            dataFile = sampleFile.getAbsolutePath();
            List<String> args = getArguments();
            // Copies the bundled executable into the output folder; null means the copy failed.
            File scriptFile = getUMAPScriptDriver(outputFolder);
            if (scriptFile == null) {
                JOptionPane.showMessageDialog(null, "Error in calculating PaCMAP contact Technical Support.");
                return new ExternalAlgorithmResults();
            }
            // On a system that is neither UNIX nor Windows nothing is run, and the results-file
            // check below decides the outcome.
            if (CMLFlowCalculator.isUNIX()) {
                executeUMAPUNIX(scriptFile, args);
            } else if (CMLFlowCalculator.isWindows()) {
                executeUMAPWindows(scriptFile, args);
            }

            // Success is judged only by whether the results file exists, not by the process exit
            // status.
            if (umapResults.exists()) {
                if (!debug) {
                    sampleFile.delete();
                }
                scriptFile.delete();

                ExternalAlgorithmResults results = new ExternalAlgorithmResults();
                runFinish = true;
                runAgain = false;
                results.setWorkspaceString("PaCMAP completed");
                Sample s = FJPluginHelper.getSample(fcmlQueryElement);
                // The node used by the removePInode task is the parent population node, or the
                // sample node when there is none.
                theNode = FJPluginHelper.getParentPopNode(fcmlQueryElement) == null ? (PopNode) s.getSampleNode() : FJPluginHelper.getParentPopNode(fcmlQueryElement);
                selement = s.getElement(); //save variable for opening of plugin
                if (isSeqGeq()) {
                    // SeqGeq takes the PaCMAP CSV as is. FensaZa needs it aligned to event numbers
                    // first.
                    results.setCSVFile(umapResults);
                    runAgain = false;
                    invFlag = true;
                    return results;
                } else {
                    // The merge stores either a cluster parameter or an error message in results.
                    mergeCSVFile(fcmlQueryElement, results, umapResults, sampleFile, outputFolder);
                    runAgain = false;
                    invFlag = true;
                    return results;
                }
            } else {
                JOptionPane.showMessageDialog(null, "Error in calculating PaCMAP contact Technical Support.");
                return new ExternalAlgorithmResults();
            }
            
        }
    }

    /**
     * Two stages: the static method aligns the PaCMAP rows to event numbers in a new CSV, then
     * PythonFlowCalculator builds the derived-parameter file from it using the total event count.
     * createClusterParameter registers the final file. When a stage returns null, results get an
     * error message and the merge stops.
     */
    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File umapResults, File sampleFile, File outputFolder) {
        File restFile = null;

        try {
            // An IOException here leaves restFile null, which is then reported through the error
            // message below.
            restFile = PaCMAP.generateDerivedParameterCSVFile(fcmlQueryElement, results, umapResults, sampleFile, getName(), outputFolder.getAbsolutePath(), 0.0);
        } catch (IOException e) {
        }
        if (restFile == null) {
            results.setErrorMessage("PaCMAP results could not be merged with the sample events.");
            return;
        }
        FJFileRef csvFile = null;

        try {
            csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
        } catch (IOException e) {
        }

        int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
        PythonFlowCalculator cal = new PythonFlowCalculator();
        FJFileRef retFile = null;

        try {
            // The host's total event count is passed so the derived file can be sized to all
            // events of the sample.
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());

        } catch (IOException e) {
        }

        if (retFile == null) {
            results.setErrorMessage("PaCMAP results could not be merged with the sample events.");
            return;
        }
        PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());

    }

    /**
     * Writes sampleName.EPA.csv with one row per event: the EventNumberDP column followed by the
     * PaCMAP columns. Each row of the exported sample is paired with the result row at the same
     * position. Events with no result get a placeholder row of noVal. Returns null when either
     * input file is missing, the export is .fcs, or no external population node is found.
     */
    private static File generateDerivedParameterCSVFile(SElement fcmlElem, ExternalAlgorithmResults algorithmResults, File
            pluginCSVFile, File sampleCSVFile, String pluginName, String outputFolder, double noVal) throws IOException {
        if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
            return null;
        }
        if (sampleCSVFile.getName().endsWith(".fcs")) {
            algorithmResults.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
            return null;
        }
        SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
        if (externalPopNodeElement == null) {
            return null;
        }
        int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

        BufferedReader sampleCSVFileReader = new BufferedReader(new java.io.FileReader(sampleCSVFile));
        // The first line is the header; the column whose name contains "EventNumberDP" supplies
        // each row's event number, and if several match, the last one wins.
        String sampleCSVLine = sampleCSVFileReader.readLine();
        int eventNumColumnIndex = -1;
        StringTokenizer tokenizer;
        String token;
        int colCt = 0;
        tokenizer = new StringTokenizer(sampleCSVLine, ",");
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (token.contains("EventNumberDP")) {
                eventNumColumnIndex = colCt;
            }
            colCt++;
        }

        BufferedReader pluginCSVFileReader = new BufferedReader(new java.io.FileReader(pluginCSVFile));
        String pluginCSVLine = pluginCSVFileReader.readLine();

        colCt = 0;
        tokenizer = new StringTokenizer(pluginCSVLine, ",");
        // The placeholder row has one noVal for the event column plus one per result column. For
        // the header "PaCMAP_1,PaCMAP_2" with noVal 0.0 it becomes " 0.0,0.0,0.0" followed by a
        // newline.
        String noEventLine = " " + noVal + ",";
        while (tokenizer.hasMoreTokens()) {
            noEventLine += noVal + ",";
            token = tokenizer.nextToken();
            colCt++;
        }
        // Trim off the last comma (it was added in advance to make it quick to build up in the loop above.)
        if (noEventLine.endsWith(",")) {
            noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
        }
        noEventLine += "\n";

        String pathString = externalPopNodeElement.getString("path");
        List<String> paths = StringUtil.stringToPath(pathString);
        paths = new ArrayList<>(paths);
        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
        }
        pathString = " ";
        for (String p : paths) {
            pathString += p + ".";
        }
        // The extension is removed before building the file name, so "Tube1.fcs" gives
        // "Tube1.EPA.csv"; ".txt" is removed with the length of ".csv" because both are four
        // characters long.
        String sampleName = FJPluginHelper.getSampleName(fcmlElem);
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
        }
        if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
        }
        String outFileName = sampleName + ".EPA" + ".csv";
        File outFile = new File(outputFolder, outFileName);
        Writer output = new BufferedWriter(new FileWriter(outFile));

        int ct = 0;
        int eventNum = 0;
        // The output header puts EventNumberDP before the header of the results file.
        output.write("EventNumberDP," + pluginCSVLine + "\n");

        // Sample and result rows are read in step, so the row order of the results file must match
        // the row order of the export.
        while (sampleCSVLine != null) {

            sampleCSVLine = sampleCSVFileReader.readLine();
            if (sampleCSVLine != null) {
                pluginCSVLine = pluginCSVFileReader.readLine();
                if (pluginCSVLine != null)//can fail on last line
                {
                    tokenizer = new StringTokenizer(sampleCSVLine, ",");
                    colCt = 0;
                    // Only the event-number value is taken from the sample row; the other sample
                    // columns are not copied.
                    String line = " ";
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (colCt == eventNumColumnIndex) {
                            eventNum = (int) com.zaldaza.lib.parsing.interpreter.ParseUtil.getDouble(token);
                            line += eventNum + ",";
                        }
                        colCt++;
                    }
                    // A negative event number ends the pairing loop, and the rest is filled with
                    // placeholders below.
                    if (eventNum < 0) {
                        break;
                    }
                    // fill the gap up to this event with empty rows
                    for (; ct < eventNum - 1 && ct < numEvents; ct++) {
                        output.write(noEventLine);
                    }

                    // now write the line from the plugin
                    line += pluginCSVLine;
                    output.write(line);
                    output.write("\n");
                    ct++;
                }
            }

        }
        // Pads with placeholders until there are numEvents data rows; if more rows were already
        // written, none are removed.
        for (; ct < numEvents; ct++) {
            output.write(noEventLine);
        }
        pluginCSVFileReader.close();
        sampleCSVFileReader.close();
        output.close();

        return outFile;

    }

    /**
     * Values are passed as --key=value arguments, for example --n_neighbors=15 and --MN_ratio=0.5.
     * "-s" is added only for SeqGeq and "-v" on every call. dataFile and outputFile must already
     * be set.
     */
    private List<String> getArguments() {

        List<String> args = new ArrayList<>();
        args.add("--input=" + dataFile);
        args.add("--output=" + outputFile);
        args.add("--runID=" + runID);
        args.add("--n_neighbors=" + n_neighbor);
        args.add("--MN_ratio=" + mn_ratio);
        args.add("--FP_ratio=" + fp_ratio);
        args.add("--n_dims=" + n_dim);
        if (isSeqGeq()) {
            args.add("-s");
        }
        args.add("-v");
        return args;
    }

    /**
     * Exceptions from the copy are swallowed and null is returned, and invokeAlgorithm turns that
     * into its error dialog.
     */
    private File getUMAPScriptDriver(File outputFolder) {
        File scriptFile = null;
        if (CMLFlowCalculator.isUNIX()) {
            try {
                scriptFile = getUMAPScript(umapExeLocation, umapExe, outputFolder);
            } catch (Exception e) {
            }
        } else {
            try {
                scriptFile = getUMAPScript(umapExeLocationExp, umapScript, outputFolder);
            } catch (Exception e) {
            }
        }
        return scriptFile;
    }

    private File getUMAPScript(String resourceName, String newName, File outputFolder) throws Exception {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        File outFile = null;
        try {

            // The copy goes through a 4096-byte buffer until read signals end of stream. Both
            // streams are closed in finally, whether or not the copy succeeds, and a failure is
            // rethrown to the caller.
            stream = PaCMAP.class.getResourceAsStream(resourceName);
            if (stream == null) {
                throw new Exception("Jar did not contain resource");
            }
            int readBytes;
            byte[] buffer = new byte[4096];
            outFile = new File(outputFolder, newName);
            resStreamOut = new java.io.FileOutputStream(outFile);
            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }

        } catch (Exception ex) {
            System.out.println("Exception at getting PaCMAP");
            throw ex;
        } finally {
            if (resStreamOut != null) {
                resStreamOut.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
        if (debug) {
            System.out.println("Wrote PaCMAP script: " + outFile);
        }

        // Marks the copy executable so UNIX can start it directly; the boolean result is not
        // checked.
        outFile.setExecutable(true);

        return outFile;

    }

    /**
     * Starts the copied executable directly with the arguments and blocks until it exits. It
     * returns false on an I/O error or interruption and true otherwise.
     */
    private boolean executeUMAPWindows(File scriptFile, List<String> arguments) {

        try {
            List<String> command = new ArrayList<>();
            command.add(scriptFile.getAbsolutePath());
            command.addAll(arguments);
            String[] cmd = command.toArray(new String[0]);

            if (debug) {
                for (int i = 0; i < cmd.length; i++) {
                    System.out.print(cmd[i] + " ");
                }
                System.out.println();
                System.out.println("Initiate script");
            }

            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            if (debug) {
                // Standard error is merged into standard output, which is read to its end only in
                // debug mode.
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String s;
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                }
                while ((s = stdError.readLine()) != null) {
                    System.out.println(s);
                }
            }

            // Waits for the process to end, so the results file is complete before invokeAlgorithm
            // checks for it.
            p.waitFor();

        } catch (IOException | InterruptedException e) {

            System.err.println("Error in calculating PaCMAP");
            System.out.println(e);
            return false;
        }

        return true;

    }

    /**
     * Starts the given file through an interpreter found by the name "python" and echoes its
     * standard output and then its standard error, whatever the debug setting. It waits for the
     * process, deletes the file unless debug is set, and returns a File for the input data path.
     */
    private File runUMAPUNIX(File umapFile, List<String> arguments) {

        BufferedReader br = null;
        try {
            try {
                List<String> command = new ArrayList<>();
                command.add("python");
                command.add(umapFile.getAbsolutePath());
                command.addAll(arguments);
                String[] cmd = command.toArray(new String[0]);

                if (debug) {
                    for (int i = 0; i < cmd.length; i++) {
                        System.out.print(cmd[i] + " ");
                    }
                    System.out.println();
                    System.out.println("Initiate script");
                }
                Process p = Runtime.getRuntime().exec(cmd);

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                String s = null;
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                }

                while ((s = stdError.readLine()) != null) {
                    System.out.println(s);
                }

                p.waitFor();

            } catch (IOException | InterruptedException e) {
                System.err.println("Exception raised when executing PaCMAP");
                System.out.println(e);

            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        if (debug) {
            System.out.println("End Executing script");
        } else {
            umapFile.delete();
        }
        return new File(dataFile);
    }

    /**
     * UNIX counterpart of executeUMAPWindows: runs the copied executable directly, with standard
     * error merged into standard output and echoed only in debug mode, then waits for it to exit.
     * Without debug the copy is deleted afterwards.
     */
    private File executeUMAPUNIX(File umapFile, List<String> arguments) {

        BufferedReader br = null;
        try {
            try {
                List<String> command = new ArrayList<>();
                command.add(umapFile.getAbsolutePath());
                command.addAll(arguments);
                String[] cmd = command.toArray(new String[0]);

                if (debug) {
                    for (int i = 0; i < cmd.length; i++) {
                        System.out.print(cmd[i] + " ");
                    }
                    System.out.println(" ");
                    System.out.println("Start executing script");
                }
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                if (debug) {
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                    String s = null;
                    while ((s = stdInput.readLine()) != null) {
                        System.out.println(s);
                    }

                    while ((s = stdError.readLine()) != null) {
                        System.out.println(s);
                    }

                }
                // Blocks until the executable exits; exceptions are only printed, so
                // invokeAlgorithm still goes on to its results-file check.
                p.waitFor();

            } catch (IOException | InterruptedException e) {
                System.err.println("Exception when executing PaCMAP Unix Executable");
                System.out.println(e);

            }

        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }

        if (debug) {
            System.out.println("End Executing script");
        } else {
            umapFile.delete();
        }
        // Returns a File for the input data path, not the results file.
        return new File(dataFile);
    }
}
