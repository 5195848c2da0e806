/*
 * Implements a population plugin that lets the user pick parameters and plot options in a dialog,
 * saves them in an XML element, and on invocation runs ViolinCalc to render a PNG plot that is
 * placed into a new layout. promptForOptions records the current sample and population in static
 * fields, then shows one of two dialogs, and accepted options set runAgain. invokeAlgorithm uses
 * that flag and the recorded sample and population to decide whether to recompute. Each run stores
 * the sample name in fRanBefore, which makes later dialogs read-only and makes later runs pass the
 * earlier RData file to the calculator. getElement and setElement carry all option fields under
 * keys suffixed with a random runID drawn in getName, so the name must be fixed before any key is
 * built.
 */
package com.fensaza.plugin.graphs.violin;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.gui.FJButton;
import com.zaldaza.lib.gui.FontUtil;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.xml.SElement;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Also acts as the ActionListener for the show-output button, which createShowOutputButton builds
 * with this object and the button label; actionPerformed tells that button apart by comparing the
 * action command with the label.
 */
public class ViolinBox implements PopulationPluginInterface, ActionListener {
    /**
     * Shown with the plugin name in the title of both dialogs.
     */
    public static final String pluginVersion = "0.4";
    /**
     * Passed to ViolinCalc.runCalc as applyOn when there is no earlier run whose RData file could
     * be reused.
     */
    public static final String NONE = "NONE";

    /**
     * Pixel sizes for the dialogs: tooltip wrap width, two label widths, field and combo sizes,
     * and the 400 by 300 parameter selection area. The read-only list uses the same width but a
     * fixed height of 100.
     */
    public static final int fixedToolTipW = 300;
    public static final int fixedLabelW = 65;
    public static final int fixedLabelW2 = 90;
    public static final int fixedLabelH = 25;
    public static final int fixedFieldW = 60;
    public static final int fixedFieldH = 25;
    public static final int fixedComboW = 120;
    public static final int fixedComboH = 25;
    public static final int parSelPaneW = 400;
    public static final int parSelPaneH = 300;

    /**
     * Set as the workspace string of the results when invokeAlgorithm stops early, when the input
     * file is missing or too many parameters are selected.
     */
    public static final String Failed = "Failed";
    public static final String NoRepeat = "Cannot repeat";

    public static final String cellIdParName = "CellId";
    protected static final String fShowOutputButtonLabel = "Show R script output";
    protected static final String fShowOutputButtonTooltip = "Show the execution of the R script that is creating the violin plot";
    public static final String explainLabel = "Select parameters (genes) to be plotted";
    public static final String explainLabel2 = "Parameters used to create a violin plot.";
    /**
     * The qualified reference to maxPars is legal although that field is declared further down,
     * because it is a static final constant and is folded into this string as 20.
     */
    public static final String explainTooltip =
            "Violin plots are commonly used to visualize the distributions of the expression for selected genes.<br/>" +
                    "This is a selection of genes to be plotted; one plot per parameter will be created.<br/>" +
                    "Please select no more than " + ViolinBox.maxPars + " genes.";

    /**
     * Every tooltip is wrapped between this prefix and htmlTooltipSuff, so Swing renders it as
     * HTML and wraps it at a paragraph width of fixedToolTipW (300) pixels.
     */
    private static final String htmlTooltipPref = "<html><p width=\"" + fixedToolTipW + "\">";
    private static final String htmlTooltipSuff = "</p></html>";

    /**
     * Static, so these values are shared by every ViolinBox in the JVM. promptForOptions and
     * setElement write them, and invokeAlgorithm compares the current sample and population
     * against them to decide whether to skip recomputing.
     */
    private static String lastSample = "";
    private static String lastPop = "";

    //max 20 parameters (genes) are plotted
    private static final int maxPars = 20;

    /**
     * Cached across instances by getIcon. It stays null when the resource is not found, so the
     * lookup repeats on every call until it succeeds.
     */
    protected static Icon myIcon = null;
    protected static final String sIconName = "images/violinIcon.png";
    /**
     * this contains the parameter names selected by the user.
     */
    protected List<String> fParameterNames = new ArrayList<>();
    /**
     * A non-empty value switches both dialogs to read-only mode and makes invokeAlgorithm build
     * the applyOn path from it.
     */
    protected String fRanBefore = ""; // stores the sample name if plugin already ran on a file
    /**
     * Absolute path of the script output that ViolinCalc renamed after the last run. The
     * show-output button appears only when this file exists, and actionPerformed opens it.
     */
    protected String fRoutFile = "";

    /**
     * The checkbox and text field members are rebuilt on each dialog call and seeded from the
     * matching value fields. Those value fields change only on OK, so cancelling leaves the saved
     * options as they were.
     */
    private FJCheckBox fFlipGraphCheckbox = null;
    private boolean fFlipGraph = false;
    private FJCheckBox fTrimCheckbox = null;
    private boolean fTrim = true;
    private FJCheckBox fJitterCheckbox = null;
    private boolean fJitter = true;
    private FJCheckBox fPdfCheckbox = null;
    private boolean fPdf = false;
    private FJCheckBox fBgCheckbox = null;
    private boolean fBg = true;
    /**
     * True selects the violin plot and false the box plot. The two plot-type checkboxes in each
     * dialog are kept mutually exclusive so that this flag can be read from the Violin box alone.
     */
    private boolean fViolin = true;

    /**
     * Each ranged field is created in the dialog with its own bounds. The int beside it holds the
     * last accepted value, which is saved by getElement and passed to runCalc.
     */
    private RangedIntegerTextField fHeightField = null;
    private int fHeight = 1000;
    private RangedIntegerTextField fWidthField = null;
    private int fWidth = 200;
    private RangedIntegerTextField fWidthField2 = null;
    private int fWidth2 = 200;
    private RangedIntegerTextField fLegendSizeField = null;
    private int fLegendSize = 100;
    private RangedIntegerTextField fJitterSizeField = null;
    private int fJitterSize = 100;
    private RangedIntegerTextField fJitterDispField = null;
    private int fJitterDisp = 10;
    private RangedIntegerTextField fJitterDodgeField = null;
    private int fJitterDodge = 90;
    private RangedIntegerTextField fMaxSampleNameLenField = null;
    private int fMaxSampleNameLen = 30;
    /**
     * Created once per instance from the human-readable labels. The field initializer can use
     * legendPossionsHuman because static fields are initialized before instance fields.
     */
    private final FJComboBox fLegendPossitionCombo = new FJComboBox(legendPossionsHuman);
    public static final String[] legendPossionsHuman = new String[]{"Bottom", "Left", "Top", "Right", "None"};
    /**
     * Lowercase names at the same indices as legendPossionsHuman, so one index selects both, e.g.
     * 2 gives "Top" and "top".
     */
    public static final String[] legendPossions = new String[]{"bottom", "left", "top", "right", "none"};
    /**
     * Index into the legend position arrays, 0 to 4. A restored value outside that range is shown
     * as 0 (Bottom) when a dialog opens.
     */
    private int fLegendPossition = 0;

    /**
     * Set to true when a dialog is accepted and reset to false after each calculation. While true,
     * invokeAlgorithm recomputes even for the same sample and population it saw last.
     */
    private boolean runAgain = false;
    /**
     * Once nameSet is true, getName keeps returning the stored pluginName. runID is the suffix
     * appended to every key that getElement writes, except the plain runID key itself.
     */
    private boolean nameSet = false;
    private String runID = "";
    /*
     * Made unique per plugin instance in getName().
     */
    public String pluginName = "ViolinBox";
    //Generates a random run id, which will be saved for configuration storing for the current violin plot instance.
    public static String getSaltString(int par) {
        // Thirty-six symbols: the uppercase letters followed by the digits.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        // Appends one random symbol per pass until the string reaches par characters. A par of
        // zero or less returns an empty string, and each call creates a new Random.
        while (salt.length() < par) {
            // nextFloat is below 1, so the product truncates to an index from 0 to 35. For
            // example, 0.5 times 36 gives 18, which picks 'S'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        return saltStr;
    }

    /**
     * The first call draws a 4-character runID and builds the name from it. Later calls return the
     * same name. setElement can restore nameSet as true together with the stored name, which keeps
     * a saved plugin's name and keys stable.
     */
    public String getName() {
        // The first call draws a 4-character runID, builds the name from it, and marks the name as
        // set.
        if (!nameSet) {
            runID = getSaltString(4);
            pluginName = "ViolinBox_ID_" + runID;
            nameSet = true;
            System.out.println("Set plugin name SET to: " + pluginName);
            return pluginName;
        } else {
            return pluginName;
        }
    }

    public String getVersion() {
        return pluginVersion;
    }

    /**
     * Loads the icon lazily from the class loader, so the path in getIconName is resolved from the
     * classpath root.
     */
    public Icon getIcon() {
        if (myIcon == null) {
            URL url = getClass().getClassLoader().getResource(getIconName());
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }
        return myIcon;
    }

    protected String getIconName() {
        return sIconName;
    }

    /**
     * Declares the export format requested for the sample file that the host hands to
     * invokeAlgorithm.
     */
    public ExportFileTypes useExportFileType() {
        return ExportFileTypes.CSV_SCALE;
    }

    @Override
    public SElement getElement() {
        // Calling getName here, before any key is built, makes sure runID has been drawn. Without
        // it, a fresh instance would write keys with an empty suffix while its element name still
        // carries a new id.
        final SElement result = new SElement(getName());
        // A Parameters child is written only for a non-empty selection. With none written,
        // setElement keeps whatever list the instance already has.
        if (!fParameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            // Each selected name becomes a P child carrying the name under "name" plus runID, and
            // forEachOrdered keeps the selection order.
            fParameterNames.stream().map((pName) -> {
                SElement e = new SElement("P");
                e.setString("name" + runID, pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }
        // The static lastPop and lastSample are saved per instance, so restoring any instance
        // overwrites the shared values.
        result.setString("lastPop" + runID,lastPop);
        result.setString("pluginName" + runID,pluginName);
        // Stored under a plain key because setElement must read it before it can build any of the
        // suffixed keys.
        result.setString("runID",runID);
        result.setString("lastSample" + runID,lastSample);

        result.setString("ranBefore" + runID,fRanBefore);
        result.setString("routFile" + runID,fRoutFile);
        result.setBool("flipGraph" + runID,fFlipGraph);
        result.setBool("trim" + runID,fTrim);
        result.setBool("jitter" + runID,fJitter);
        result.setBool("pdf" + runID,fPdf);
        result.setBool("bg" + runID,fBg);
        result.setInt("height" + runID,fHeight);
        result.setInt("width" + runID,fWidth);
        result.setInt("width2" + runID,fWidth2);
        result.setInt("legendSize" + runID,fLegendSize);
        result.setInt("jitterSize" + runID,fJitterSize);
        result.setInt("jitterDodge" + runID,fJitterDodge);
        result.setInt("jitterDisp" + runID,fJitterDisp);
        result.setInt("maxSampleNameLen" + runID,fMaxSampleNameLen);
        result.setInt("legendPos" + runID,fLegendPossition);
        result.setBool("fViolin" + runID,fViolin);
        result.setBool("runAgain" + runID,runAgain);
        // Saving nameSet together with pluginName lets a restored instance keep its saved name
        // instead of drawing a new id.
        result.setBool("nameSet" + runID,nameSet);
        return result;
    }

    @Override
    public void setElement(SElement element) {
        // Read first, since every later key depends on it. If the element has no runID, the
        // current value is kept as the suffix.
        runID = element.getString("runID",runID);
        SElement params = element.getChild("Parameters");
        if (params != null) {
            // The list is cleared only when a Parameters child exists, then refilled in child
            // order.
            fParameterNames.clear();
            params.getChildren().forEach((elem) -> {
                fParameterNames.add(elem.getString("name"+runID));
            });
        }
        fRanBefore = element.getString("ranBefore"+runID,fRanBefore);
        fRoutFile = element.getString("routFile"+runID,fRoutFile);
        // Restoring nameSet and pluginName together makes getName return the saved name, so the
        // keys written next time match the keys read here.
        nameSet = element.getBool("nameSet"+runID,nameSet);
        pluginName = element.getString("pluginName"+runID,pluginName);
        fViolin = element.getBool("fViolin"+runID,fViolin);
        runAgain = element.getBool("runAgain"+runID,runAgain);
        // Overwrites the static values shared by all instances. Restoring a saved setting
        // therefore also changes what invokeAlgorithm treats as the last sample and population.
        lastSample = element.getString("lastSample"+runID,lastSample);
        lastPop = element.getString("lastPop"+runID,lastPop);
        fFlipGraph = element.getBool("flipGraph"+runID,fFlipGraph);
        fTrim = element.getBool("trim"+runID,fTrim);
        fJitter = element.getBool("jitter"+runID,fJitter);
        fPdf = element.getBool("pdf"+runID,fPdf);
        fBg = element.getBool("bg"+runID,fBg);
        fHeight = element.getInt("height"+runID,fHeight);
        fWidth = element.getInt("width"+runID,fWidth);
        fWidth2 = element.getInt("width2"+runID,fWidth2);
        fLegendSize = element.getInt("legendSize"+runID,fLegendSize);
        fJitterSize = element.getInt("jitterSize"+runID,fJitterSize);
        fJitterDodge = element.getInt("jitterDodge"+runID,fJitterDodge);
        fJitterDisp = element.getInt("jitterDisp"+runID,fJitterDisp);
        fMaxSampleNameLen = element.getInt("maxSampleNameLen"+runID,fMaxSampleNameLen);
        // May fall outside 0 to 4 if the stored value is odd; both dialogs reset such a value to 0
        // before selecting it.
        fLegendPossition = element.getInt("legendPos"+runID,fLegendPossition);
    }

    @Override
    public List<String> getParameters() {
        return fParameterNames;
    }

    /**
     * Records the sample and population this dialog was opened for, then shows the SeqGeq or
     * FensaZa dialog. Returns true only when new options were accepted.
     */
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {

        // Recorded before any dialog opens, so the value stays changed even when the user cancels.
        lastSample = FJPluginHelper.getSampleName(fcmlQueryElement);
        Object parentPopNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);

        // With no parent population the sample node itself is used, and its name is recorded as
        // lastPop. invokeAlgorithm uses the same fallback, so both compare names chosen the same
        // way.
        if (parentPopNode == null)
            parentPopNode = FJPluginHelper.getSample(fcmlQueryElement).getSampleNode();

        lastPop = ((PopNode) parentPopNode).getName();
        // The branch depends only on the host application's name; see isSeqGeq.
        if (isSeqGeq()) {
            return promptForOptionsSeqGeq(fcmlQueryElement, pNames);
        }
        return promptForOptionsFensaZa(fcmlQueryElement, pNames);
    }
    //the version of the user interface of the plugin to work with FensaZa, the Seqgeq version is below
    public boolean promptForOptionsFensaZa(SElement fcmlQueryElement, List<String> pNames) {
        // Each entry becomes one row of the option pane, top to bottom, in the order it is added
        // here.
        List<Object> guiObjects = new ArrayList<>();
        final FJCheckBox plotTypeViolin = new FJCheckBox("Violin");
        plotTypeViolin.setSelected(fViolin);
        final FJCheckBox plotTypeBnW = new FJCheckBox("Box");
        plotTypeBnW.setSelected(!fViolin);
        guiObjects.add(plotTypeViolin);
        guiObjects.add(plotTypeBnW);
        // This listener and the one below keep exactly one plot type selected. If Violin is
        // checked and the user clicks Box, Violin is cleared; clicking Box again unchecks it and
        // checks Violin.
        plotTypeViolin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (plotTypeViolin.isSelected())
                    plotTypeBnW.setSelected(false);
                else
                    plotTypeBnW.setSelected(true);
            }
        });
        plotTypeBnW.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (plotTypeBnW.isSelected())
                    plotTypeViolin.setSelected(false);
                else
                    plotTypeViolin.setSelected(true);
            }
        });

        final FJLabel explainText = new FJLabel(explainLabel);
        // After a run the label changes from a request to select parameters to a description of
        // the parameters already used.
        if (!fRanBefore.isEmpty()) explainText.setText(explainLabel2);
        explainText.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);

        guiObjects.add(new HBox(explainText));

        // Offers every name in pNames, in the given order.
        DefaultListModel dlm = new DefaultListModel();

        for (int i = 0; i < pNames.size(); i++) {
            dlm.add(i, pNames.get(i));
        }
        final JList list = new JList(dlm);

        // After a run only the stored names are shown, in a disabled list 100 pixels tall, because
        // the selection can no longer be changed.
        if (!fRanBefore.isEmpty()) {
            final JList<String> jlistScroll = new JList(fParameterNames.toArray(new String[0]));
            jlistScroll.setEnabled(false);
            final JScrollPane sp = new JScrollPane(jlistScroll);
            Dimension dim = new Dimension(parSelPaneW, 100);
            sp.setMaximumSize(dim);
            sp.setMinimumSize(dim);
            sp.setPreferredSize(dim);
            jlistScroll.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
            sp.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
            guiObjects.add(sp);
        } else {
            final JScrollPane scrollableList = new JScrollPane(list);
            // Preselects every entry. For three names vals becomes {0, 1, 2}, so pressing OK
            // without changes selects all of them.
            int[] vals = new int[list.getModel().getSize()];
            for (int i = 0; i < vals.length; i++) vals[i] = i;
            list.setSelectedIndices(vals);
            Dimension dim = new Dimension(parSelPaneW, parSelPaneH);
            scrollableList.setSize(dim);
            guiObjects.add(scrollableList);
        }

        // Every option widget is rebuilt on each call and seeded from its current field value.
        fFlipGraphCheckbox = new FJCheckBox("Flip");
        fFlipGraphCheckbox.setToolTipText(htmlTooltipPref + "If checked this will result in horizontal rather than vertical violin plots." + htmlTooltipSuff);
        fFlipGraphCheckbox.setSelected(fFlipGraph);

        fTrimCheckbox = new FJCheckBox("Trim");
        fTrimCheckbox.setToolTipText(htmlTooltipPref + "Trim the tails of the violin plots, if unchecked then large number of zeros will result in a tail stretching down." + htmlTooltipSuff);
        fTrimCheckbox.setSelected(fTrim);

        fJitterCheckbox = new FJCheckBox("Jitter");
        fJitterCheckbox.setToolTipText(htmlTooltipPref + "Should dots be added to the violin plots? This may be useful particularly for small datasets to get a better picture of the distribution." + htmlTooltipSuff);
        fJitterCheckbox.setSelected(fJitter);

        fPdfCheckbox = new FJCheckBox("PDF");
        fPdfCheckbox.setToolTipText(htmlTooltipPref + "Should a PDF also be generated? The PDF will be generated on top of the primary PNG output in the plugin working directory, you can review the execution script afterwards in to locate the PDF file on your file system." + htmlTooltipSuff);
        fPdfCheckbox.setSelected(fPdf);

        fBgCheckbox = new FJCheckBox("Background");
        fBgCheckbox.setToolTipText(htmlTooltipPref + "Should we keep the grey background and axes in the plot?" + htmlTooltipSuff);
        fBgCheckbox.setSelected(fBg);

        guiObjects.add(new HBox(fFlipGraphCheckbox, fTrimCheckbox, fJitterCheckbox, fPdfCheckbox, fBgCheckbox));

        final FJLabel lbHeight = new FJLabel("Figure height");
        // Bounds by field: height 20 to 10000, violin width 10 to 2000, legend width 0 to 2000,
        // name length 5 to 1000, legend and jitter size 0 to 1000, jitter dispersion 0 to 100,
        // jitter dodge 0 to 150.
        fHeightField = new RangedIntegerTextField(20, 10000);
        fHeightField.setInt(fHeight);
        fHeightField.setToolTipText(htmlTooltipPref + "The height of the generated figure in pixels." + htmlTooltipSuff);
        GuiFactory.setSizes(fHeightField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbHeight, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbWidth = new FJLabel("Violin width");
        fWidthField = new RangedIntegerTextField(10, 2000);
        fWidthField.setInt(fWidth);
        fWidthField.setToolTipText(htmlTooltipPref + "The width reserved for each violin plot in the generated figure in pixels. The total width will be the number of violins plotted times this value, plus extra space for the legend if needed." + htmlTooltipSuff);
        GuiFactory.setSizes(fWidthField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbWidth, new Dimension(fixedLabelW, fixedLabelH));

        final FJLabel lbWidth2 = new FJLabel("Legend width");
        fWidthField2 = new RangedIntegerTextField(0, 2000);
        fWidthField2.setInt(fWidth2);
        fWidthField2.setToolTipText(htmlTooltipPref + "Additional width reserved for the legend if plotted on the right or left side of the plot." + htmlTooltipSuff);
        GuiFactory.setSizes(fWidthField2, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbWidth2, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbHeight, fHeightField, lbWidth, fWidthField, lbWidth2, fWidthField2));

        final FJLabel lbMaxSampleNameLen = new FJLabel("Max name length");
        fMaxSampleNameLenField = new RangedIntegerTextField(5, 1000);
        fMaxSampleNameLenField.setInt(fMaxSampleNameLen);
        fMaxSampleNameLenField.setToolTipText(htmlTooltipPref + "The maximum number of characters to identify samples (populations); names longer than this will be shortened by keeping the right n characters from the name." + htmlTooltipSuff);
        GuiFactory.setSizes(fMaxSampleNameLenField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbMaxSampleNameLen, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbLegendSize = new FJLabel("Legend size");
        fLegendSizeField = new RangedIntegerTextField(0, 1000);
        fLegendSizeField.setInt(fLegendSize);
        fLegendSizeField.setToolTipText(htmlTooltipPref + "The relative size of the legend and other text in the figure, 100% will correspond to 24 points, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
        GuiFactory.setSizes(fLegendSizeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbLegendSize, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbMaxSampleNameLen, fMaxSampleNameLenField, lbLegendSize, fLegendSizeField));

        final FJLabel lbJitterDisp = new FJLabel("Jitter dispersion");
        fJitterDispField = new RangedIntegerTextField(0, 100);
        fJitterDispField.setInt(fJitterDisp);
        fJitterDispField.setToolTipText(htmlTooltipPref + "The dispersion of the jitter dots (if present)." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterDispField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterDisp, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbJitterDodge = new FJLabel("Jitter dodge");
        fJitterDodgeField = new RangedIntegerTextField(0, 150);
        fJitterDodgeField.setInt(fJitterDodge);
        fJitterDodgeField.setToolTipText(htmlTooltipPref + "Dodge factor for the jitter dots (if present); applicable if multiple samples are used per gene." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterDodgeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterDodge, new Dimension(fixedLabelW, fixedLabelH));

        final FJLabel lbJitterSize = new FJLabel("Jitter size");
        fJitterSizeField = new RangedIntegerTextField(0, 1000);
        fJitterSizeField.setInt(fJitterSize);
        fJitterSizeField.setToolTipText(htmlTooltipPref + "The relative size of the jitter dost (if present) 100% will correspond to an absolute size of 0.5, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterSizeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterSize, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbJitterDisp, fJitterDispField, lbJitterDodge, fJitterDodgeField, lbJitterSize, fJitterSizeField));

        final FJLabel lbLegendPos = new FJLabel("Legend position");
        // A stored index outside the five entries falls back to 0 (Bottom).
        if (fLegendPossition >= 0 && fLegendPossition < legendPossionsHuman.length)
            fLegendPossitionCombo.setSelectedIndex(fLegendPossition);
        else
            fLegendPossitionCombo.setSelectedIndex(0);
        fLegendPossitionCombo.setToolTipText(htmlTooltipPref + "Where do you want to place the legend?" + htmlTooltipSuff);
        GuiFactory.setSizes(fLegendPossitionCombo, new Dimension(fixedComboW, fixedComboH));
        // The label is 2 pixels narrower than fixedLabelW2, giving a width of 88.
        GuiFactory.setSizes(lbLegendPos, new Dimension(fixedLabelW2 - 2, fixedLabelH));

        guiObjects.add(new HBox(lbLegendPos, fLegendPossitionCombo));

        // Once the plugin has run, every option is disabled and the pane only displays the
        // settings. It returns false so nothing is stored and no new run is requested.
        if (!fRanBefore.isEmpty()) {
            if (fRoutFile != null && !fRoutFile.isEmpty()) {
                File rOut = new File(fRoutFile);
                // The show-output button is added only when the saved output path still points to
                // an existing file.
                if (rOut.exists()) guiObjects.add(new HBox(Box.createHorizontalGlue(), createShowOutputButton(), Box.createHorizontalGlue()));
            }
            fFlipGraphCheckbox.setEnabled(false);
            fTrimCheckbox.setEnabled(false);
            fJitterCheckbox.setEnabled(false);
            fPdfCheckbox.setEnabled(false);
            fBgCheckbox.setEnabled(false);
            lbHeight.setEnabled(false);
            fHeightField.setEnabled(false);
            lbWidth.setEnabled(false);
            fWidthField.setEnabled(false);
            lbWidth2.setEnabled(false);
            fWidthField2.setEnabled(false);
            lbLegendSize.setEnabled(false);
            fLegendSizeField.setEnabled(false);
            lbJitterSize.setEnabled(false);
            fJitterSizeField.setEnabled(false);
            lbJitterDisp.setEnabled(false);
            fJitterDispField.setEnabled(false);
            lbJitterDodge.setEnabled(false);
            fJitterDodgeField.setEnabled(false);
            lbMaxSampleNameLen.setEnabled(false);
            fMaxSampleNameLenField.setEnabled(false);
            lbLegendPos.setEnabled(false);
            fLegendPossitionCombo.setEnabled(false);
            plotTypeBnW.setEnabled(false);
            plotTypeViolin.setEnabled(false);
            JOptionPane.showMessageDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.PLAIN_MESSAGE);
            return false;
        }

        // Blocks until the user chooses. Closing the pane counts as cancel, because only OK_OPTION
        // is handled.
        final int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            // The stored names are replaced by the selected entries, which JList returns in list
            // order. An empty selection leaves the list empty.
            fParameterNames.clear();
            list.getSelectedValuesList().forEach((final Object params) -> {
                // In FensaZa, names containing ":" are cut to the text before the colon, with
                // surrounding spaces trimmed. For example "CD3 : FITC-A" becomes "CD3". SeqGeq
                // names are kept whole.
                if (params.toString().contains(":") && !isSeqGeq()) {
                    //lazy FensaZa parameter fix
                    fParameterNames.add(params.toString().substring(0, params.toString().indexOf(":")).trim());
                } else
                    fParameterNames.add(params.toString());
            });
            // Values are copied from the widgets only after OK, so the fields always hold the last
            // accepted settings.
            fFlipGraph = fFlipGraphCheckbox.isSelected();
            fTrim = fTrimCheckbox.isSelected();
            fJitter = fJitterCheckbox.isSelected();
            fPdf = fPdfCheckbox.isSelected();
            fBg = fBgCheckbox.isSelected();
            fHeight = fHeightField.getInt();
            fWidth = fWidthField.getInt();
            fWidth2 = fWidthField2.getInt();
            fLegendSize = fLegendSizeField.getInt();
            fJitterSize = fJitterSizeField.getInt();
            fJitterDisp = fJitterDispField.getInt();
            fJitterDodge = fJitterDodgeField.getInt();
            fMaxSampleNameLen = fMaxSampleNameLenField.getInt();
            fLegendPossition = fLegendPossitionCombo.getSelectedIndex();
            fViolin = plotTypeViolin.isSelected();
            // Forces the next invokeAlgorithm to recompute even for the same sample and
            // population.
            runAgain = true;
            return true;
        }

        // Cancel changes none of the options. lastSample and lastPop were already updated by
        // promptForOptions.
        return false;
    }

    //SeqGeq version of the user interface for the plugin
    public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {
        // Without a parameter set manager no dialog is shown and false is returned, so nothing
        // changes.
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
        if (mgr == null) return false;
        List<Object> guiObjects = new ArrayList<>();
        final FJCheckBox plotTypeViolin = new FJCheckBox("Violin");
        plotTypeViolin.setSelected(fViolin);
        final FJCheckBox plotTypeBnW = new FJCheckBox("Box");
        plotTypeBnW.setSelected(!fViolin);
        guiObjects.add(plotTypeViolin);
        guiObjects.add(plotTypeBnW);
        plotTypeViolin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (plotTypeViolin.isSelected())
                    plotTypeBnW.setSelected(false);
                else
                    plotTypeBnW.setSelected(true);
            }
        });
        plotTypeBnW.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (plotTypeBnW.isSelected())
                    plotTypeViolin.setSelected(false);
                else
                    plotTypeViolin.setSelected(true);
            }
        });

        final FJLabel explainText = new FJLabel(explainLabel);
        if (!fRanBefore.isEmpty()) explainText.setText(explainLabel2);
        explainText.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);

        guiObjects.add(new HBox(explainText));

        // Stays null in read-only mode. The OK branch replaces the stored names only when the
        // selection panel was actually built.
        ParameterSelectionPanel parSelPanel = null;
        if (!fRanBefore.isEmpty()) {
            final JList<String> jlistScroll = new JList(fParameterNames.toArray(new String[0]));
            jlistScroll.setEnabled(false);
            final JScrollPane sp = new JScrollPane(jlistScroll);
            Dimension dim = new Dimension(parSelPaneW, 100);
            sp.setMaximumSize(dim);
            sp.setMinimumSize(dim);
            sp.setPreferredSize(dim);
            jlistScroll.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
            sp.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
            guiObjects.add(sp);
        } else {
            // The selection panel starts with the names stored in fParameterNames.
            parSelPanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
            parSelPanel.setSelectedParameters(fParameterNames);
            Dimension dim = new Dimension(parSelPaneW, parSelPaneH);
            parSelPanel.setMaximumSize(dim);
            parSelPanel.setMinimumSize(dim);
            parSelPanel.setPreferredSize(dim);
            guiObjects.add(parSelPanel);
        }
        fFlipGraphCheckbox = new FJCheckBox("Flip");
        fFlipGraphCheckbox.setToolTipText(htmlTooltipPref + "If checked this will result in horizontal rather than vertical violin plots." + htmlTooltipSuff);
        fFlipGraphCheckbox.setSelected(fFlipGraph);

        fTrimCheckbox = new FJCheckBox("Trim");
        fTrimCheckbox.setToolTipText(htmlTooltipPref + "Trim the tails of the violin plots, if unchecked then large number of zeros will result in a tail stretching down." + htmlTooltipSuff);
        fTrimCheckbox.setSelected(fTrim);

        fJitterCheckbox = new FJCheckBox("Jitter");
        fJitterCheckbox.setToolTipText(htmlTooltipPref + "Should dots be added to the violin plots? This may be useful particularly for small datasets to get a better picture of the distribution." + htmlTooltipSuff);
        fJitterCheckbox.setSelected(fJitter);

        fPdfCheckbox = new FJCheckBox("PDF");
        fPdfCheckbox.setToolTipText(htmlTooltipPref + "Should a PDF also be generated? The PDF will be generated on top of the primary PNG output in the plugin working directory, you can review the execution script afterwards in to locate the PDF file on your file system." + htmlTooltipSuff);
        fPdfCheckbox.setSelected(fPdf);

        fBgCheckbox = new FJCheckBox("Background");
        fBgCheckbox.setToolTipText(htmlTooltipPref + "Should we keep the grey background and axes in the plot?" + htmlTooltipSuff);
        fBgCheckbox.setSelected(fBg);

        guiObjects.add(new HBox(fFlipGraphCheckbox, fTrimCheckbox, fJitterCheckbox, fPdfCheckbox, fBgCheckbox));

        final FJLabel lbHeight = new FJLabel("Figure height");
        fHeightField = new RangedIntegerTextField(20, 10000);
        fHeightField.setInt(fHeight);
        fHeightField.setToolTipText(htmlTooltipPref + "The height of the generated figure in pixels." + htmlTooltipSuff);
        GuiFactory.setSizes(fHeightField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbHeight, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbWidth = new FJLabel("Violin width");
        fWidthField = new RangedIntegerTextField(10, 2000);
        fWidthField.setInt(fWidth);
        fWidthField.setToolTipText(htmlTooltipPref + "The width reserved for each violin plot in the generated figure in pixels. The total width will be the number of violins plotted times this value, plus extra space for the legend if needed." + htmlTooltipSuff);
        GuiFactory.setSizes(fWidthField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbWidth, new Dimension(fixedLabelW, fixedLabelH));

        final FJLabel lbWidth2 = new FJLabel("Legend width");
        fWidthField2 = new RangedIntegerTextField(0, 2000);
        fWidthField2.setInt(fWidth2);
        fWidthField2.setToolTipText(htmlTooltipPref + "Additional width reserved for the legend if plotted on the right or left side of the plot." + htmlTooltipSuff);
        GuiFactory.setSizes(fWidthField2, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbWidth2, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbHeight, fHeightField, lbWidth, fWidthField, lbWidth2, fWidthField2));

        final FJLabel lbMaxSampleNameLen = new FJLabel("Max name length");
        fMaxSampleNameLenField = new RangedIntegerTextField(5, 1000);
        fMaxSampleNameLenField.setInt(fMaxSampleNameLen);
        fMaxSampleNameLenField.setToolTipText(htmlTooltipPref + "The maximum number of characters to identify samples (populations); names longer than this will be shortened by keeping the right n characters from the name." + htmlTooltipSuff);
        GuiFactory.setSizes(fMaxSampleNameLenField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbMaxSampleNameLen, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbLegendSize = new FJLabel("Legend size");
        fLegendSizeField = new RangedIntegerTextField(0, 1000);
        fLegendSizeField.setInt(fLegendSize);
        fLegendSizeField.setToolTipText(htmlTooltipPref + "The relative size of the legend and other text in the figure, 100% will correspond to 24 points, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
        GuiFactory.setSizes(fLegendSizeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbLegendSize, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbMaxSampleNameLen, fMaxSampleNameLenField, lbLegendSize, fLegendSizeField));

        final FJLabel lbJitterDisp = new FJLabel("Jitter dispersion");
        fJitterDispField = new RangedIntegerTextField(0, 100);
        fJitterDispField.setInt(fJitterDisp);
        fJitterDispField.setToolTipText(htmlTooltipPref + "The dispersion of the jitter dots (if present)." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterDispField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterDisp, new Dimension(fixedLabelW2, fixedLabelH));

        final FJLabel lbJitterDodge = new FJLabel("Jitter dodge");
        fJitterDodgeField = new RangedIntegerTextField(0, 150);
        fJitterDodgeField.setInt(fJitterDodge);
        fJitterDodgeField.setToolTipText(htmlTooltipPref + "Dodge factor for the jitter dots (if present); applicable if multiple samples are used per gene." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterDodgeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterDodge, new Dimension(fixedLabelW, fixedLabelH));

        final FJLabel lbJitterSize = new FJLabel("Jitter size");
        fJitterSizeField = new RangedIntegerTextField(0, 1000);
        fJitterSizeField.setInt(fJitterSize);
        fJitterSizeField.setToolTipText(htmlTooltipPref + "The relative size of the jitter dost (if present) 100% will correspond to an absolute size of 0.5, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
        GuiFactory.setSizes(fJitterSizeField, new Dimension(fixedFieldW, fixedFieldH));
        GuiFactory.setSizes(lbJitterSize, new Dimension(fixedLabelW, fixedLabelH));

        guiObjects.add(new HBox(lbJitterDisp, fJitterDispField, lbJitterDodge, fJitterDodgeField, lbJitterSize, fJitterSizeField));

        final FJLabel lbLegendPos = new FJLabel("Legend position");
        if (fLegendPossition >= 0 && fLegendPossition < legendPossionsHuman.length)
            fLegendPossitionCombo.setSelectedIndex(fLegendPossition);
        else
            fLegendPossitionCombo.setSelectedIndex(0);
        fLegendPossitionCombo.setToolTipText(htmlTooltipPref + "Where do you want to place the legend?" + htmlTooltipSuff);
        GuiFactory.setSizes(fLegendPossitionCombo, new Dimension(fixedComboW, fixedComboH));
        GuiFactory.setSizes(lbLegendPos, new Dimension(fixedLabelW2 - 2, fixedLabelH));

        guiObjects.add(new HBox(lbLegendPos, fLegendPossitionCombo));

        // Same read-only handling as in promptForOptionsFensaZa: options are disabled, the output
        // button is shown only when the output file exists, and false is returned.
        if (!fRanBefore.isEmpty()) {
            if (fRoutFile != null && !fRoutFile.isEmpty()) {
                File rOut = new File(fRoutFile);
                if (rOut.exists()) guiObjects.add(new HBox(Box.createHorizontalGlue(), createShowOutputButton(), Box.createHorizontalGlue()));
            }
            fFlipGraphCheckbox.setEnabled(false);
            fTrimCheckbox.setEnabled(false);
            fJitterCheckbox.setEnabled(false);
            fPdfCheckbox.setEnabled(false);
            fBgCheckbox.setEnabled(false);
            lbHeight.setEnabled(false);
            fHeightField.setEnabled(false);
            lbWidth.setEnabled(false);
            fWidthField.setEnabled(false);
            lbWidth2.setEnabled(false);
            fWidthField2.setEnabled(false);
            lbLegendSize.setEnabled(false);
            fLegendSizeField.setEnabled(false);
            lbJitterSize.setEnabled(false);
            fJitterSizeField.setEnabled(false);
            lbJitterDisp.setEnabled(false);
            fJitterDispField.setEnabled(false);
            lbJitterDodge.setEnabled(false);
            fJitterDodgeField.setEnabled(false);
            lbMaxSampleNameLen.setEnabled(false);
            fMaxSampleNameLenField.setEnabled(false);
            lbLegendPos.setEnabled(false);
            fLegendPossitionCombo.setEnabled(false);
            plotTypeBnW.setEnabled(false);
            plotTypeViolin.setEnabled(false);
            JOptionPane.showMessageDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.PLAIN_MESSAGE);
            return false;
        }

        final int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            // Unlike the other dialog, names are taken from the panel as they are, without cutting
            // at a colon.
            if (parSelPanel != null) {
                fParameterNames.clear();
                fParameterNames.addAll(parSelPanel.getParameterSelection());
            }
            fFlipGraph = fFlipGraphCheckbox.isSelected();
            fTrim = fTrimCheckbox.isSelected();
            fJitter = fJitterCheckbox.isSelected();
            fPdf = fPdfCheckbox.isSelected();
            fBg = fBgCheckbox.isSelected();
            fHeight = fHeightField.getInt();
            fWidth = fWidthField.getInt();
            fWidth2 = fWidthField2.getInt();
            fLegendSize = fLegendSizeField.getInt();
            fJitterSize = fJitterSizeField.getInt();
            fJitterDisp = fJitterDispField.getInt();
            fJitterDodge = fJitterDodgeField.getInt();
            fMaxSampleNameLen = fMaxSampleNameLenField.getInt();
            fLegendPossition = fLegendPossitionCombo.getSelectedIndex();
            fViolin = plotTypeViolin.isSelected();
            runAgain = true;
            return true;
        }

        return false;
    }

    public static boolean isSeqGeq() {
        // A case-insensitive substring match on the host application's name, e.g. a name
        // containing "SeqGeq" in any capitalisation returns true.
        return FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq");
    }

    private Component createShowOutputButton() {
        // The action is built with this object and the button label; actionPerformed relies on
        // that label coming back as the action command.
        final FJButton outButton = new FJButton(new FJAction(this, fShowOutputButtonLabel), FontUtil.dlog10);
        outButton.setToolTipText(fShowOutputButtonTooltip);
        return outButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (fShowOutputButtonLabel.equals(e.getActionCommand())) {
                // An existing file is opened with the desktop's default application. Any other
                // non-empty value is tried as a URI, and a string that is not a valid URI lands in
                // the catch below.
                if (fRoutFile != null && !fRoutFile.isEmpty()) {
                    File file = new File(fRoutFile);
                    if (file.exists())
                        Desktop.getDesktop().open(file);
                    else
                        Desktop.getDesktop().browse(new URI(fRoutFile));
                }
            }
        } catch (IOException | URISyntaxException ex) {
            // Both failures are logged and reported to the user in one error dialog.
            Logger.getLogger(ViolinBox.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Could not open the R script output.", getName() + " error", JOptionPane.ERROR_MESSAGE);
        }

    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
        // Returned without a workspace string or image when the calculation is skipped.
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
        Object parentPopNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);

        if (parentPopNode == null) {
            parentPopNode = FJPluginHelper.getSample(fcmlQueryElement).getSampleNode();
        }

        String popName = ((PopNode) parentPopNode).getName();

        // Recomputes when options were just accepted or when the sample or population name
        // differs, ignoring case, from the last recorded one. With runAgain false and the same
        // sample and population, the empty results are returned.
        if (runAgain || !(sample.getName().equalsIgnoreCase(lastSample) && popName.equalsIgnoreCase(lastPop))) {

            if (!sampleFile.exists()) {
                JOptionPane.showMessageDialog(null, "Input file did not exist", pluginName + " error", JOptionPane.ERROR_MESSAGE);
                results.setWorkspaceString(Failed);
                return results;
            }

            // A hard limit of 20 selected parameters; larger selections fail before any
            // calculation starts.
            if (fParameterNames.size() > 20) {
                JOptionPane.showMessageDialog(null, "Too many parameters (genes) were selected.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
                results.setWorkspaceString(Failed);
                return results;
            }

            String sampleName = sampleFile.getName();
            System.out.println("FileName: " + sampleName);
            // Each extension marker is removed wherever it occurs, not only at the end. For
            // example "Cells.ExtNode.csv" loses ".ExtNode" and then ".csv", giving "Cells".
            sampleName = sampleName.replace(".FCS", "").replace(".CSV", "").replace(".ExtNode", "").replace(".fcs", "").replace(".LMD", "").replace(".csv", "").trim();

            String applyOn = NONE;

            // After a first run, applyOn names the RData file of the earlier sample in
            // outputFolder. It has the same form as getRDataFileName(fRanBefore).
            if (!fRanBefore.isEmpty()) {
                applyOn = fRanBefore + ".Violin.csv.viDF.RData";
                System.err.println("Applying on: " + applyOn);
                String tmpName = applyOn;
                File applyOnFile = new File(outputFolder, applyOn);
                applyOn = applyOnFile.getAbsolutePath();
                System.err.println("First" + applyOn);
                applyOn = CMLFlowCalculator.windowsRPathCleanIn(applyOn);
                System.err.println("Second " + applyOn);

                // On Windows, if the cleaned path contains no backslash, the path is rebuilt and
                // cleaned once more. If it still has none, the bare file name is passed instead of
                // a full path.
                if (CMLFlowCalculator.isWindows() && !applyOn.contains("\\")) {
                    File tmp = new File(outputFolder, tmpName);
                    applyOn = CMLFlowCalculator.windowsRPathCleanIn(tmp.getAbsolutePath());
                    if (!applyOn.contains("\\")) {
                        applyOn = tmpName;
                    }
                }
            }

            // Set before the calculation, so every later dialog is read-only and every later run
            // builds applyOn from this name.
            fRanBefore = sampleName;
            System.err.println("SampleName: " + sampleName);

            ViolinCalc calculator = new ViolinCalc();
            // The returned file is the base path for the outputs: the image is looked for at this
            // path plus ".png".
            File resultCSV = calculator.runCalc(sampleFile, sampleName, fParameterNames, applyOn, fFlipGraph, fTrim, fJitter, fPdf, fBg, fViolin, fHeight, fWidth, fWidth2, fLegendSize, fJitterSize, fMaxSampleNameLen, fLegendPossition, fJitterDisp, fJitterDodge, outputFolder.getAbsolutePath());
            long timeStamp = System.currentTimeMillis();

            boolean completed = false;

            try {
                File imageFile = new File(resultCSV.getAbsolutePath() + ".png");
                System.out.println("Results: " + resultCSV.getAbsolutePath());

                // The image is renamed by adding the millisecond time, e.g. "r.csv.png" becomes
                // "r.csv.123.png", so each run gets its own image file.
                File timeStampedImageFile = new File(resultCSV.getAbsolutePath() + "." + timeStamp + ".png");
                System.out.println("image: " + imageFile.getAbsolutePath());

                // Without an image file, or when the timestamped name is taken, no image or
                // workspace string is set and completed stays false.
                if (imageFile.exists() && !timeStampedImageFile.exists()) {
                    if (imageFile.renameTo(timeStampedImageFile)) {
                        System.out.println("timestamed: " + timeStampedImageFile.getAbsolutePath());
                        try {
                            // A URL failure is only logged; the workspace string and layout steps
                            // still run.
                            results.setImageURL(timeStampedImageFile.toURI().toURL());
                        } catch (MalformedURLException ex) {
                            Logger.getLogger(ViolinBox.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        results.setWorkspaceString("Finished.");
                        System.out.println("set image");

                        List<File> imageFiles = new ArrayList<>();
                        imageFiles.add(timeStampedImageFile);

                        try {
                            if (imageFiles.size() > 0) {
                                // Places the image in a new layout named with a fresh random
                                // suffix, one row of up to 4 columns, without showing it yet.
                                completed = addImageToLE(imageFiles, sample, "ViolinBox " + getSaltString(4), 4, false, false);
                            } else {
                                JOptionPane.showMessageDialog(null, "Could not find image file");
                            }
                        } catch (MalformedURLException ex) {
                            JOptionPane.showMessageDialog(null, "Could not find image file");
                        }

                    } else {
                        JOptionPane.showMessageDialog(null, "Failed to timestamp the image result.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(null, "Failed to get PNG file.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
            }

            try {
                File pdffile = new File(resultCSV.getAbsolutePath() + ".pdf");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Failed to get PNG file.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
            }

            // The renamed output path is kept for the show-output button. If the calculator
            // returns null, the previous path stays.
            File rOutFile = calculator.renameROutFile();
            if (rOutFile != null) fRoutFile = rOutFile.getAbsolutePath();

            // Cleared so that a repeat call for the same sample and population is skipped until
            // options are accepted again.
            runAgain = false;
            // The layout editor is shown only when the image was added to a layout.
            if (completed) showLE(sample);
        }

        return results;
    }

    public static String getRDataFileName(String sampleName) {
        // The same name that invokeAlgorithm builds for applyOn from fRanBefore.
        return sampleName + ".Violin.csv.viDF.RData";
    }

    /*
     * Called from within invokeAlgorithm
     */
    public static boolean addImageToLE(List<File> imageFile, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) throws MalformedURLException {
        // Each call creates a new layout template in the sample's workspace layout editor, named
        // with layoutName, without page breaks or grid.
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout nd = layoutEditor.doNewTemplate();

        nd.setName(layoutName);
        nd.setShowPageBreaks(false);
        nd.setShowGrid(false);

        // Images are placed on a grid of cells 500 pixels wide and 525 pixels tall, counted by
        // column x and row y.
        int y = 0;
        int x = 0;
        int yOffset = 0;
        int xOffset = 0;

        for (int i = 0; i < imageFile.size(); i++) {
            // Missing files are reported and skipped without using up a grid cell.
            if (imageFile.get(i).exists()) {
                xOffset = 500 * x;
                yOffset = 525 * y;
                // With addRows false all images go on one row. With addRows true, each row holds
                // maxColumns images. For example, maxColumns 4 places x offsets 0, 500, 1000 and
                // 1500 before starting a new row.
                if (addRows) {
                    if (x >= maxColumns - 1) {
                        x = 0;
                        y++;
                    } else
                        x++;
                } else {
                    x++;
                }
                // Each image is added by its file URL at the cell's top-left offset.
                layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFile.get(i).getAbsoluteFile().toURL());
            } else {
                System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
            }
        }

        // When showLayout is false the caller shows the editor separately, as invokeAlgorithm does
        // through showLE.
        if(showLayout)layoutEditor.show();

        // Returns true whenever no exception occurs, even if every image was missing.
        return true;
    }

    public static void showLE(Sample sample) {
        // Opens the layout editor of the sample's workspace.
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        layoutEditor.show();
    }
}
