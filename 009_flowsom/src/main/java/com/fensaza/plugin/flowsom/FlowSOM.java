/*
 * Runs FlowSOM clustering as a population plugin for the host application. promptForOptions shows
 * a Swing dialog that collects channels, grid size, meta-cluster count and display options.
 * invokeAlgorithm then writes an R methods script, runs it through FlowSOMRFlowCalc on the
 * exported CSV, and turns the returned files into a derived cluster parameter plus Gating-ML child
 * gates. getElement and setElement save and restore the settings under keys suffixed with runID.
 * Static fields such as runID, runAgain, runFinish, fPopName and selementer are shared by all
 * instances: the dialog must be confirmed before invokeAlgorithm does any work, and the first
 * getElement after a run starts a background task that opens a histogram and removes the plugin
 * node.
 */
package com.fensaza.plugin.flowsom;

import com.fensaza.plugin.graphs.violin.Utilities_MVP;
import com.fensaza.plugin.premessa.utils.CustomColorPreviewUtils;
import com.fensaza.plugin.flowsom.utils.myCustomRenderer;
import com.fensaza.plugin.flowsom.utils.paramSelectorConfig;
import com.zaldaza.fensaza.application.graphwindow.gatewindow.GateWinController;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSDocument;
import com.zaldaza.fensaza.core.CSVSample;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.EPluginHelper;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.application.ApplicationInfo;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.core.SeqGeqExternalAlgorithmResults;
import com.zaldaza.lib.file.FJFileRef;
import com.zaldaza.lib.file.FJFileRefFactory;
import com.zaldaza.lib.fjml.types.DisplayType;
import com.zaldaza.lib.gui.FJButton;
import com.zaldaza.lib.gui.FJList;
import com.zaldaza.lib.gui.FontUtil;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.IconUtil;
import com.zaldaza.lib.gui.VBox;
import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.panels.FJPanel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class FlowSOM implements PopulationPluginInterface {

	/**
	 * Wraps s in an html paragraph whose CSS width is w pixels, adding bold tags around s only
	 * when bold is true. For example, ("Hi", 200, false) gives the html and p tags with "width:
	 * 200px;" around the bare text "Hi".
	 */
	public static String makeHTMPar(String s, int w, boolean bold) {
		String ret = "<html><p style=\"width: " + w + "px;\">";

		if (bold)
			ret += "<b>";
		ret += s;
		if (bold)
			ret += "</b>";
		ret += "</p></html>";
		return ret;
	}

	/**
	 * Returns false rather than throwing when there is no application instance or it has no name.
	 * Otherwise the lowercased application name must contain "seqgeq". This choice switches the
	 * graph axes, result merging and export steps elsewhere in this class.
	 */
	static public boolean isSeqGeq() {
		return (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq"));
	}

	public float LabelsNValuesAlignment = 0.5F;
	/**
	 * Set by the first getName call on an instance, so runID is drawn at most once per instance.
	 * It is also saved and restored per runID, so a restored instance keeps the runID it read
	 * instead of drawing a new one.
	 */
	private boolean nameSet = false;

	/**
	 * Run flags. runAgain is set when the dialog is confirmed or a finished node is reopened, and
	 * cleared when a run starts or the dialog is cancelled.
	 * runFinish is set when a run starts. While runAgain is false, invokeAlgorithm does nothing
	 * and no export or parameter list is offered.
	 */
	private static boolean runAgain = false;
	private static boolean runFinish = false;
	/**
	 * Four-character random salt drawn in getName. It is static, so every instance shares it. It
	 * suffixes each per-run key in getElement and setElement, the output folder name, the derived
	 * parameter name, the gate IDs and every FJ_RUNID token in the R script.
	 */
	public static String runID = "1";
	/**
	 * Restored in setElement from an attribute whose name is the runID value itself.
	 */
	public static String SG_RUNID = "";
	/**
	 * Cached plugin icon, loaded lazily by getIcon and kept for all instances.
	 */
	private static Icon gIcon = null;
	public static final String cellIdParName = "CellId";
	public static final String Zero = "0";
	public static final String One = "1";
	public static final String True = "true";
	public static final String False = "false";
	public static final String alreadyExists = "AlreadyExists";

	public static final String derParNameOptionName = "derParName";
	public static final String derParNameDefault = "auto";
	public static final String randSeedName = "";
	/**
	 * Attribute name under which getElement stores the http reference to the renamed R output log.
	 */
	private static final String gROutFile = "ROutFile";
	/**
	 * Absolute path of the renamed R output file set by checkROutFile. It stays empty until a run
	 * produces one, and getElement writes it only when it is nonempty.
	 */
	private String fRoutFile = "";

	public File methodsFile = null;

	/**
	 * Output file paths recorded by invokeAlgorithm (the cluster-count CSV and the run settings
	 * text file), written by getElement as File children of a Files element. setElement adds the
	 * saved paths to this list.
	 */
	private List<String> filePaths = new ArrayList<>();
	private boolean makeNewFile = true;

	public static String pluginName = "FlowSOM";
	private static final String gVersion = "4.1.0";
	/**
	 * Classpath resource that writeRFile copies into the run's output folder, with runID
	 * substituted.
	 */
	private final String methodsFilePath = "/com/fensaza/plugin/flowsom/r/FJpipe_methods.R";
	private final String plugin_Icon = "/com/fensaza/plugin/flowsom/images/FlowSOMIcon.png";
	/**
	 * Channel names sent to the R script. On OK they are rebuilt from the list selection with any
	 * " :: " description removed. getParameters hands them to the host only while runAgain is set.
	 */
	private List<String> fParameterNames = new ArrayList<String>();
	/**
	 * Option map built in invokeAlgorithm and passed to runRScript. Its keys are the bare
	 * option-name constants, without the runID suffix used for saved state.
	 */
	private HashMap<String, String> fOptions = new HashMap<>();

	/**
	 * Maps each RDS file name found under the plugin folder (with "_FlowSOM_Rdata.RDS" cut off) to
	 * its absolute path. The Apply-on combo shows the keys, and setElement turns the chosen key
	 * back into a path.
	 */
	private Map<String, String> rObjsPaths = new HashMap<>();
	private FJList fParameterNameList = new FJList(new DefaultListModel<String>());
	/**
	 * Output folder of the run. Once invokeAlgorithm sets it, later runs on this instance reuse it
	 * instead of creating a new folder, and it is saved per runID.
	 */
	private String selectedOutputFilePath = null;
	private static boolean showOutput = false;
	/**
	 * Passed unchanged to runRScript as its clustering flag, and saved and restored per runID.
	 */
	private static boolean fFlowSOMcluster = true;


	private  FJButton browseForSOMFileButton = null;
	/**
	 * Static SOM file path that getElement writes under the attribute "somFileOptionName".
	 */
	public static String fSOMFile = null;
	private FJLabel somFileLabel = null;
	public static String somFileOptionName = "somFile";
	public static final int labelW = 400;
	public static final int labelH = 25;

	private int nClustsReturned = 0;
	public boolean invFlag = false;
	/**
	 * Last count parsed by getMaxLevel. It starts at 1 and is kept when the count file holds no
	 * integer line.
	 */
	private int kReturned = 1;
	/**
	 * Query element of the most recent run. invokeAlgorithm stores it, and the background task in
	 * getElement passes it to removePInode to locate the sample and parent population.
	 */
	private static SElement selementer;
	private static SElement sampleElement;


	/**
	 * The text fields below are created inside promptForOptions and stay null until the dialog has
	 * been built at least once.
	 */
	private RangedIntegerTextField fNumClustField = null;
	private RangedIntegerTextField fDimXField = null;
	private RangedIntegerTextField fDimYField = null;
	private RangedIntegerTextField fNumSeedField = null;
	private RangedDoubleTextField fNodeScaleField = null;

	/**
	 * The item order matches viewComboOptions, so the selected index picks the value sent to R;
	 * for example "Grid" at index 1 becomes "grid".
	 */
	private FJComboBox fViewCombo = new FJComboBox(viewComboOptionsHuman);
	private FJComboBox fViewComboBkgd = new FJComboBox(viewComboBkgdOptionsHuman);
	private FJComboBox fViewComboRadar = new FJComboBox(viewComboRadarOptionsHuman);


	/**
	 * The selected index picks the dendrogram value from dendrogramOpts. The shown text and the
	 * value passed on are the same strings.
	 */
	private  FJComboBox dendCB = new FJComboBox(dendrogramOpts);

	private FJComboBox fPlotChannelsCombo = null;
	private FJComboBox fApplyOnPrevCombo = null;
	public FJCheckBox fMetaclustersBackgroundCheckbox = null;
	public FJCheckBox fCreatePdfOptionCheckbox = null;
	public FJCheckBox fFixedNodeSizeOptionCheckbox = null;
	public FJCheckBox fAddMFIsTableCheckbox = null;
	public FJCheckBox fCreateSommaryPdfCheckBox = null;
	public FJCheckBox fShowOutputCheckBox = null;
	/**
	 * Parallel to viewComboOptions: entry i here is the label for entry i there, so both arrays
	 * must keep the same length and order.
	 */
	public static final String[] viewComboOptionsHuman = {
			"Minimum Spanning Tree",
			"Grid",
			"Both options" };
	public static final String[] viewComboOptions = {
			"MST",
			"grid",
			"all" };

	public static final String[] dendrogramOpts = {
			"Both",
			"Rows",
			"Columns",
			"None" };

	public static final String[] viewComboBkgdOptionsHuman = {
			"Rainbow",
			"Dark 2",
			"Plasma",
			"Inferno",
			"Viridis",
			"Zissou 1",
			"SunsetDark",
			"Spectral",
			"YlOrRd",
			"Blues 2",
			"Blue-Red" };

	public static final String[] viewComboRadarOptionsHuman = {
			"Rainbow",
			"Dark 2",
			"Plasma",
			"Inferno",
			"Viridis",
			"Zissou 1",
			"SunsetDark",
			"Spectral",
			"YlOrRd",
			"Blues 2",
			"Blue-Red" };



	/**
	 * Searched when restoring a saved background palette, and the matching index is applied to
	 * fViewComboBkgd. This array must therefore keep the same order as viewComboBkgdOptionsHuman.
	 */
	public static final String[] viewComboBkgdOptions = {
			"Rainbow",
			"Dark 2",
			"Plasma",
			"Inferno",
			"Viridis",
			"Zissou 1",
			"SunsetDark",
			"Spectral",
			"YlOrRd",
			"Blues 2",
			"Blue-Red" };

	/**
	 * Searched when restoring a saved radar palette, and the matching index is applied to
	 * fViewComboRadar, so the order must match viewComboRadarOptionsHuman.
	 */
	public static final String[] viewComboRadarOptions = {
			"Rainbow",
			"Dark 2",
			"Plasma",
			"Inferno",
			"Viridis",
			"Zissou 1",
			"SunsetDark",
			"Spectral",
			"YlOrRd",
			"Blues 2",
			"Blue-Red" };

	// GUI layout sizes
	private static final int fixedLabelWidth = 130;
	private static final int fixedFieldWidth = 75;
	private static final int fixedLabelHeigth = 25;
	private static final int fixedFieldHeigth = 25;
	private static final int fixedToolTipWidth = 300;
	private static final int fixedComboWidth = 250;
	private static final int hSpaceHeigth = 5;

	// Parameter choices panel
	private static final String applyOnPrevLabel = "Apply on map";
	private static final String applyOnPrevTooltip = "If you have executed FlowSOM before, you can apply new data to a map generated by previous runs of FlowSOM. A new FlowSOM object will be created with the same grid but new mapping, node sizes and mean values.";

	// Parameter choices panel
	private static final String numClustLabel = "Number of meta clusters";
	private static final String numClustLabelTooltip = "The number of meta clusters is the number of groups of cells to look for.";
	private static final String numSeedLabel = "Set Seed: ";
	private static final String advLabel = "Advanced";

	private static final String numSeedLabelTooltip = "Set a starting seed value manually, if not set, a value of '3' will be used.";
	private static final String advTooltip = "Adjust advanced options.";
	private static final String createSommaryLabel = "Create Summary Report";
	private static final String SommaryToolTip = "Should summary statistics and images be created?";
	private static final String dimXLabel = "SOM grid size (W x H)";
	private static final String dimXTooltip = "Width of the grid for building the self-organizing map.";
	private static final String dimYTooltip = "Height of the grid for building the self-organizing map.";
	private static final String fixedNodeSizeLabel = "Fixed node size";
	private static final String fixedNodeSizeTooltip = "Should each node be drawn using the same size? Alternatively, the size of the node will depend on the number of cells it represents.";
	private static final String addMFIsTableLabel = "Include MFIs table";
	private static final String addMFIsTableTooltip = "Should a table of scaled MFI values be included in the result when displayed in the layout editor (a CSV file with MFIs will be produced regardless).";
	private static final String nodeScaleLabel = "Node scale %";
	private static final String nodeScaleTooltip = "Node scaling factor, 100% by default, smaller values will decrease the node sizes, large values will increase the node sizes.";


	// Display options panel
	private static final String displayLabel = "Display options";
	private static final String viewLabel = "View layout";
	private static final String viewPalette = "Select Background Palette";
	private static final String viewRadarPalette = "Select Radar (aka \"Star-Plot\") Palette";
	private static final String viewPaletteToolTip = "Choose a color palette for metacluster background";
	private static final String viewPaletteRadarToolTip = "Choose a color palette for Parameter slices, in radar plots";
	private static final String viewTooltip = "Select the layout for clusters in the resulting figure.";
	private static final String backgroundLabel = "Background metaclusters";
	private static final String backgroundTooltip = "Use the metacluster number for background coloring?";
	private static final String createPdfLabel = "Create PDF";
	private static final String createPdfTooltip = "Should a PDF output also be created in the plugin working directory?";
	private static final String plotLabel = "Plot channels";

	private static final String plotTooltip = "Select how to color nodes in the resulting figure. This channel needs to be among the parameters selected above or else we will just plot all available parameters as piecharts.";
	public static final String allChannelsText = "All as piecharts";

	/**
	 * Attribute on the query element naming the folder that is scanned for earlier RDS results.
	 * When it is empty, the dialog falls back to the plugin output folder from FJPluginHelper.
	 */
	public static final String pluginFolderAttName = "pluginFolder";

	// for searching folder to populate ApplyON: ComboBox

	public static final String RDataFileExtension = ".RDS";
	/**
	 * A file ending in this suffix is listed under its name before the suffix, and applyOnMapRunID
	 * shortens it to ".RDS" before taking the run ID.
	 */
	public static final String RDataFileSuffix = "_FlowSOM_Rdata.RDS";

	// for SElement getElement/setElement
	public static final String POP_NAME = "popName";
	public static final String PLOT_OPTION_NAME = "plot";
	public static final String CREATE_PDF_OPTION_NAME = "pdf";
	public static final String FIXED_NODE_SIZE_OPTION_NAME = "fixedNodeSize";
	public static final String nodeScaleOptionName = "nodeScale";
	public static final String APPLY_ON_PREV = "applyOn";
	public static final String CREATE_SOMMARY = "sommary";
	public static final String X_DIM = "xdim";
	public static final String Y_DIM = "ydim";
	public static final String NUM_META_CLUSTR = "fMetaCluster";
	public static final String BG_META_CLUS = "fBgMetaClusters";
	public static final String SEED = "seed";
	public static final String VIEW_OPTION_NAME = "view";
	public static final String DEND_OPTION_NAME = "dendrogram";
	public static final String PLOT_PALETTE = "plotPalette";
	public static final String RADAR_COLOR = "radarColor";
	public static final String DEFAULT_POP_NAME = "Ungated";
	public static final String DEFAULT_APPLY_ON_PREV = "None";
	public static final String DEFAULT_VIEW_OPTION = "MST";
	public static final String DEFAULT_PLOT_PALETTE	= "Rainbow";
	public static final String DEFAULT_RADAR_COLOR = "Rainbow";
	public static final String DEFAULT_PLOT_CHANNEL = allChannelsText;
	public static final String DEFAULT_DEND_TYPE = "Both";
	/**
	 * The defaults below are applied at the start of every dialog and then overridden only by
	 * saved Option values that pass their range checks.
	 */
	public static final int DEFAULT_GRID_DIM_1 = 10;
	public static final int DEFAULT_GRID_DIM_2 = 10;
	public static final int DEFAULT_META_CLUSTR = 8;
	/**
	 * Upper bound of the meta-cluster text field. Saved Option values are accepted up to twenty
	 * times this, that is 900.
	 */
	public static final int MAX_CLUSTER_NUMBER = 45;
	public static final int DEFAULT_SEED = 3;
	public static final double DEFAULT_NODE_SCALE = 100.0;
	public static final boolean DEFAULT_ADD_MFI_TABLE = false;
	public static final boolean DEFAULT_CREATE_SOMMARY = false;
	public static final boolean DEFAULT_BG_META_CLUS = true;
	public static final boolean DEFAULT_SCALE = false;
	public static final boolean DEFAULT_FIXED_NODE_SIZE	= false;
	public static final boolean DEFAULT_CREATE_PDF = true;

	/**
	 * Working values for the current run. The dialog sets them on OK, they go to fOptions in
	 * invokeAlgorithm, and they are saved with the runID suffix.
	 */
	private boolean fSommaryPdf = false;
	private boolean fBgMetaClusters = true;
	private int fXdim = 10;
	private int fYdim = 10;
	private int fMetaCluster = 8;
	private int seed = 3;
	private boolean fFixedNodeSize = false;

	private boolean fCreatePdf = true;
	private double fNodeScale = 100.0;
	/**
	 * Either "None" or the full path of an earlier RDS map. Code tests length() > 5 to tell a path
	 * from "None".
	 */
	private String fApplyOnMap = "None";

	

	private String fViewType = "MST";

	private String fdendType = "Both";
	private String fPlotPalette = "Rainbow";

	private String fRadarColor = "Rainbow";
	private String fPlotChannel =  allChannelsText;

	// hard coded strings for GUI labels

	// top label for the Channels to be used panel
	private static final String channelsLabelLine1 = "FCS channels to be used by FlowSOM clustering.";
	private static final String channelsLabelLine2 = "key or toggle items by holding the Ctrl (or Cmd) keys.";

	// bottom label (specific wording for FlowSOM)
	private static final String citingLabelLine1 = "If you are using FlowSOM, please cite the authors of the algorithm:";
	private static final String citingLabelLine2 = "Van Gassen S, Callebaut B, Van Helden MJ, Lambrecht BN, Demeester P,";
	private static final String citingLabelLine3 = "Dhaene T, Saeys Y. FlowSOM: Using self-organizing maps for visualization";
	private static final String citingLabelLine4 = "and interpretation of cytometry data. Cytometry A. 2015; 87(7):636-45.";
	private static final String citingLabelLine5 = "To learn more about the algorithm click this link:";

	protected static final String sIconName = "images/FlowSOMIcon.png";
	private static Icon myIcon = null;

	// Value for default in case clustering fails:
	private static final String Failed = "Failed";
	/**
	 * Set in the dialog to "<sampleName>.<popName>", for example "Sample_1.Lymphocytes".
	 */
	private static String fileName = "";

	/**
	 * Set in the dialog to the workspace file path without ".wsp", followed by a separator and
	 * "FlowSOM"; for example "/data/exp.wsp" gives "/data/exp/FlowSOM".
	 */
	private static String outs = "";

	/**
	 * Cleaned population name set by invokeAlgorithm. It is static, so removePInode, which is
	 * static, can build the same parameter name that invokeAlgorithm used.
	 */
	public static String fPopName = "";
	private SElement fsElement = null;

	public PopNode theNode;
	/**
	 * The first call on an instance draws a fresh four-character runID, replacing the shared
	 * static one, and resets pluginName. Later calls only return pluginName. getElement calls this
	 * first, so a fresh instance saving its state also gets a new runID.
	 */
	public String getName() {
		if (!nameSet) {
			runID = Utilities_MVP.getSaltString(4);
			pluginName = "FlowSOM";
			nameSet = true;

			System.out.println("Set plugin name SET to: " + pluginName);
			return pluginName;

		} else

			return pluginName;

	}
	public String getVersion()
	{
		return (gVersion);
	}

	/**
	 * Loads the icon from the jar once and keeps it in gIcon. If the resource is missing it prints
	 * a message and returns null, and gIcon stays null so the next call tries again.
	 */
	public Icon getIcon()
	{
		if (gIcon == null)
		{
			URL url = FlowSOM.class.getResource(plugin_Icon);


			if (url == null) {
				System.out.println("Could not find icon in jar");
				return null;
			}
			gIcon = new ImageIcon(url);
		}

		return(gIcon);
	}

	/**
	 * The earlier run ID of the applied map: the last eight characters of its path, once a
	 * "_FlowSOM_Rdata.RDS" suffix is shortened to ".RDS", less ".RDS". A path ending
	 * "run_ab12.RDS" or "run_ab12_FlowSOM_Rdata.RDS" gives "ab12".
	 */
	private String applyOnMapRunID() {
		String mapPath = fApplyOnMap.replace(RDataFileSuffix, RDataFileExtension);
		return mapPath.substring(mapPath.length() - 8).replace(RDataFileExtension, "");
	}

	/**
	 * The host is asked for a channel CSV export only when a confirmed run is pending. Otherwise
	 * NONE is returned, so no input file is produced for invokeAlgorithm.
	 */
	public ExportFileTypes useExportFileType() {
		if (runAgain)
			return ExportFileTypes.CSV_CHANNEL;

		else
			return ExportFileTypes.NONE;
	}

	/**
	 * Keeps the earlier path when the calculator returns no renamed file.
	 */
	protected void checkROutFile(RFlowCalculator calculator)
	{
		File rOutFile = calculator.renameROutFile();
		if (rOutFile != null)
			fRoutFile = rOutFile.getAbsolutePath();
	}


	/**
	 * Returns a new list holding the same names in the same order, so changing the result leaves
	 * fParameterNames untouched.
	 */
	private List<String> preprocessCompParameterNames() {
		List<String> result = new ArrayList<>();
		for (String pName : fParameterNames) {
			result.add(pName);
		}
		return (result);
	}

	/**
	 * Returns the live list, not a copy, and returns null while no run is pending.
	 */
	public List<String> getParameters() {
		if (runAgain)
			return fParameterNames;
		else
			return null;
	}



	/**
	 * Reads the file line by line and stores the first line that Integer.parseInt accepts in
	 * kReturned. Lines that fail to parse, including ones with spaces around the number, are
	 * skipped. For example, lines "count" then "12" give 12. If no line parses or an IOException
	 * occurs, the earlier kReturned is returned. The reader is closed in the finally block either
	 * way.
	 */
	private int getMaxLevel(String maxClustLevel)
	{
		BufferedReader sampleFileReader = null;

		try
		{

			sampleFileReader = new BufferedReader(new FileReader(maxClustLevel));

			boolean looping = true;
			while (looping)
			{
				String line = sampleFileReader.readLine();
				if (line == null)
				{
					looping = true;
					break;
				}


				try
				{

					kReturned = Integer.parseInt(line);
					break;
				}
				catch (Exception ex)
				{
					// not a number, try the next line
				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (sampleFileReader != null) try {
				sampleFileReader.close();
			}
			catch (IOException e) {
			}
		}
		return kReturned;
	}


	/**
	 * Builds the saved state in an element named by getName(). Per-run values are stored under
	 * their key constant plus runID, and runID itself is stored under a bare key. The first call
	 * after a run also starts removePInode in the background.
	 */
	public SElement getElement() {
		SElement result = new SElement(getName());

		// The names go under an outer "Parameter" element with one "Parameter" child each holding
		// a name attribute. setElement reads the children of the first "Parameter" child in the
		// same way.
		if (!fParameterNames.isEmpty()) {
			SElement elem = new SElement("Parameter");
			result.addContent(elem);
			fParameterNames.stream().map((pName) -> {
				SElement e1 = new SElement("Parameter");
				e1.setString("name", pName);
				return e1;
			}).forEachOrdered((e1) -> {
				elem.addContent(e1);
			});
		}

		result.setBool("makeNewFile", makeNewFile);

		SElement fsFiles = new SElement("Files"); // containing file objects
		result.addContent(fsFiles);

		for (Iterator<String> pathIterator = filePaths.iterator(); pathIterator.hasNext();) {
			String s = pathIterator.next();

			SElement file = new SElement("File");
			file.setString("path", s);
			fsFiles.addContent(file);
		}

		result.addContent(fsFiles);

		// runID is written under a bare key so setElement can read it first and then build every
		// suffixed key from it.
		result.setString("runID", runID);
		result.setString(POP_NAME+ runID, fPopName);
		result.setBool("nameSet" + runID, nameSet);
		result.setBool("runAgain" + runID, runAgain);
		result.setBool("runFinish" + runID, runFinish);
		result.setString("pluginName" + runID, pluginName);
		result.setBool("showOutput" + runID, showOutput);
		result.setBool("FlowSOM_Clustering" + runID, fFlowSOMcluster);
		result.setString(APPLY_ON_PREV + runID, fApplyOnMap);
		result.setInt(NUM_META_CLUSTR	+ runID, fMetaCluster);
		result.setInt(X_DIM + runID, fXdim);
		result.setInt(Y_DIM + runID, fYdim);
		result.setString(VIEW_OPTION_NAME + runID, fViewType);
		result.setString(DEND_OPTION_NAME+ runID, fdendType);
		result.setString(PLOT_OPTION_NAME + runID, fPlotChannel);
		result.setDouble(nodeScaleOptionName	+ runID, fNodeScale);		
		result.setBool(BG_META_CLUS + runID, fBgMetaClusters);		
		result.setBool(FIXED_NODE_SIZE_OPTION_NAME + runID, fFixedNodeSize);
		result.setBool(CREATE_PDF_OPTION_NAME + runID, fCreatePdf);
		result.setBool(CREATE_SOMMARY + runID, fSommaryPdf);
		result.setInt(SEED + runID, seed);
		result.setString(PLOT_PALETTE + runID, fPlotPalette);
		result.setString(RADAR_COLOR + runID, fRadarColor);

		result.setBool("invokeFlag", invFlag);
		result.setString("somFileOptionName", fSOMFile);


		result.addContent(selementer);

		result.addContent(sampleElement);

		if (selectedOutputFilePath != null) {
			result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
		}
		// Saved as an http reference built by EPluginHelper rather than as a plain path.
		if (!fRoutFile.isEmpty()) {
			result.setString(gROutFile, EPluginHelper.makeHttpRef(fRoutFile));
		}

		// invokeAlgorithm sets invFlag, and clearing it here means the follow-up task is started
		// only once per run. The task runs on a one-thread pool so this method returns without
		// waiting for the two-second sleep and the window work in removePInode. shutdown lets the
		// submitted task finish, then lets the thread end.
		if (invFlag == true) {  	invFlag = false;
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		Runnable taskRun = new Runnable() {
			public void run() {
				// When a map was applied, the derived parameter was named with the earlier run's
				// ID, so the histogram must use that ID to find it.
				if(fApplyOnMap.length()>5) {
					// The length test above treats "None" (four characters) as no map.
					removePInode(applyOnMapRunID(), selementer); 
				}else {
					removePInode(runID, selementer);
				}
			}
		};
		try {
			threadPool.submit(taskRun); } 
		catch (Exception e) { 	System.out.println(e); 	}
		threadPool.shutdown();
		}

		return result;
	}


	/**
	 * Restores state saved by getElement. runID must be read first, because every later key is
	 * built from it. A key missing from the element keeps the current field value, since each
	 * getter receives that value as its default.
	 */
	public void setElement(SElement element) {
		runID = element.getString("runID", runID);

		nameSet = element.getBool("nameSet" + runID, nameSet);
		// Only the children of the first "Parameter" child are read. When the element has none,
		// the current list is kept.
		SElement params = element.getChild("Parameter");
		if (params != null) {
			fParameterNames.clear();
			params.getChildren().forEach((elem) -> {
				fParameterNames.add(elem.getString("name"));
			});
		}

		makeNewFile = element.getBool("makeNewFile");
		SElement fsFiles = element.getChild("Files"); // containing file objects

		if (fsFiles != null) {
			Iterator<SElement> childIterator = fsFiles.getChildren().iterator();

			while (childIterator.hasNext()) {
				SElement col = childIterator.next();
				filePaths.add(col.getString("path"));
			}
		}

		// When this runs at the end of the dialog, this is how the Apply-on choice reaches
		// fApplyOnMap: the selected name is looked up in rObjsPaths, and anything not in the map,
		// such as "None", becomes "None".
		if (fApplyOnPrevCombo != null) {
			String selectedObjectString = Objects.requireNonNull(fApplyOnPrevCombo.getSelectedItem()).toString().trim();
			fApplyOnMap = rObjsPaths.getOrDefault(selectedObjectString, DEFAULT_APPLY_ON_PREV);
		}
		else
			fApplyOnMap = "None";

		fPopName   	 = element.getString(POP_NAME + runID, fPopName);
		SG_RUNID     = element.getString(runID, SG_RUNID);
		selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);
		showOutput 	 = element.getBool("showOutput" + runID, showOutput);
		runAgain  	 = element.getBool("runAgain" + runID, runAgain);
		runFinish 	 = element.getBool("runFinish" + runID, runFinish);
		kReturned    = element.getInt("kReturned"+ runID, kReturned);
		invFlag      = element.getBool("invokeFlag");
		selementer   = element.getChild("selementer"); 
		sampleElement = element.getChild("Sample"); 

		fFlowSOMcluster = element.getBool("FlowSOM_Clustering" + runID, fFlowSOMcluster);
		// Overrides the value from the combo only when the element holds a saved path for this
		// runID. Otherwise the combo-derived path from above stays.
		fApplyOnMap   = element.getString(APPLY_ON_PREV + runID, fApplyOnMap);
		fMetaCluster  = element.getInt(NUM_META_CLUSTR + runID, fMetaCluster);
		fXdim 			 = element.getInt(X_DIM + runID, fXdim);
		fYdim 			 = element.getInt(Y_DIM + runID, fYdim);
		fViewType        = element.getString(VIEW_OPTION_NAME + runID, fViewType);
		fdendType 		 = element.getString(DEND_OPTION_NAME + runID, fdendType);
		fPlotChannel     = element.getString(PLOT_OPTION_NAME + runID, fPlotChannel);
		fNodeScale   	 = element.getDouble(nodeScaleOptionName + runID, fNodeScale);

		fBgMetaClusters  = element.getBool(BG_META_CLUS + runID, fBgMetaClusters);

		fFixedNodeSize   = element.getBool(FIXED_NODE_SIZE_OPTION_NAME + runID, fFixedNodeSize);
		fCreatePdf   	 = element.getBool(CREATE_PDF_OPTION_NAME + runID, fCreatePdf);
		seed  			 = element.getInt(SEED + runID, seed);

		fPlotPalette     = element.getString(PLOT_PALETTE + runID, fPlotPalette);

		fRadarColor      = element.getString(RADAR_COLOR + runID, fRadarColor);

		fSommaryPdf 	 = element.getBool(CREATE_SOMMARY + runID, fSommaryPdf);
		somFileOptionName 	 = element.getString("somFileOptionName", fSOMFile);



		// A nonempty stored value replaces fRoutFile. An empty one keeps the current path.
		String file = element.getString(gROutFile);
		if (!file.isEmpty())
			fRoutFile = file;

	}


	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		return promptForOptionsFensaZa(fcmlQueryElement, pNames);
	}


	/**
	 * When a finished node is reopened, the incoming pNames are not adopted, so the earlier
	 * parameter list stays until OK refills it. Otherwise fParameterNames becomes the caller's
	 * list object itself, and the OK branch clears and refills that same list. The method returns
	 * true only on OK, after the fields have been updated and setElement has been applied.
	 */
	public boolean promptForOptionsFensaZa(SElement fcmlQueryElement, List<String> pNames) {
		if (runFinish == true && (runAgain == false)) {
			System.out.println("Plugin Has Already Finished Running.");
			runAgain = true;
		} else
			fParameterNames = pNames;

		Sample sample = FJPluginHelper.getSample(fcmlQueryElement); 

		Workspace wsp = sample.getWorkspace();
		// Example: a workspace file "/data/exp.wsp" gives "/data/exp/FlowSOM".
		outs  = wsp.getDoc().getLocalFileRef().getAbsolutePath().replaceAll("\\.wsp$", "") + File.separator + "FlowSOM";

		// Whitespace becomes underscores and one trailing ".fcs", ".lmd", ".mqd" or ".csv" is
		// removed; for example "My Sample.fcs" becomes "My_Sample".
		String sampleName = sample.getName().replaceAll("\\s","_").replaceAll("\\.fcs$","").replaceAll("\\.lmd$","").replaceAll("\\.mqd$","").replaceAll("\\.csv$","");
		PopNode popNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);
		String popName =  "";
		// Whitespace is removed from the population name. Without a parent population, the cleaned
		// sample name is used instead.
		if (popNode != null)
			popName = popNode.getName().replaceAll("\\s","");
		else
			popName = sampleName;

		fileName = sampleName + "." + popName;			

		if (sample != null) {
			Workspace ws = sample.getWorkspace();
			if (ws != null) {
				try {
					WSDocument wsd = ws.getDoc();
					String wsDir = wsd.getWorkspaceDirectory().getAbsolutePath();
					String wsName = wsd.getFilename();
					String outputFolder = wsDir + File.separator + wsName.substring(0, wsName.lastIndexOf(".")) + File.separator + this.getName();
					File outDir = new File(outputFolder);
				} catch (Exception ignored) {

				}
			}
		}

		// List of parameters without the forbidden columns; compensated ones are preselected

		DefaultListModel dlm = new DefaultListModel();
		ArrayList<Integer> preSelectionList = new ArrayList<Integer>();

		Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach(s -> { 

			// Each forbiddenColumns entry is a regular expression that must match the whole long
			// name, as String.matches requires. The index saved is the position just added to dlm,
			// so preselection indices refer to the filtered list, not to the sample's full
			// parameter order.
			if (!paramSelectorConfig.forbiddenColumns.stream().anyMatch(fbc->s.matches(fbc))){
				dlm.addElement(s);
				if (s.startsWith("Comp-")){
					preSelectionList.add(dlm.size()-1);
				}
			}

		});

		fParameterNameList = new FJList(dlm);
		fParameterNameList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane parListScrollPane = new JScrollPane(fParameterNameList);
		// The height is 20 pixels per parameter, capped at 200; for example 6 names give 120 and
		// 15 names give 200. It counts pNames, not the filtered entries shown.
		GuiFactory.setSizes(parListScrollPane, new Dimension(50, Math.min(200,pNames.size()*20))); // pixel height

		JList list2 = new JList(dlm);

		if (preSelectionList.size()>0) {
			int[] selected = preSelectionList.stream().mapToInt(Integer::intValue).toArray();
			fParameterNameList.setSelectedIndices(selected);
			list2.setSelectedIndices(selected);
		}

		// The renderer wraps the default one for palette display, and populate reloads the palette
		// names on each dialog.
		fViewComboBkgd.setRenderer( new myCustomRenderer(fViewComboBkgd.getRenderer()));
		fViewComboBkgd. populate(viewComboBkgdOptionsHuman);

		fViewComboRadar.setRenderer(new myCustomRenderer(fViewComboRadar.getRenderer()));
		fViewComboRadar.populate(viewComboRadarOptionsHuman);

		fsElement = fcmlQueryElement;

		// create the display panel
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();

			// Channels Panel - calculation subcase
			FJLabel fjLabel1 = new FJLabel(channelsLabelLine1);
			fjLabel1.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));

			// Rows are stacked by gridy: 0 heading, 1 channel list, 2 apply-on, 3 meta clusters, 4
			// grid size, 5 display heading, 6 view, 7 plot channel, 8 dendrograms, 9 node scale,
			// 10 check boxes, 11 spacer, 12 advanced button, 13 article link and 14 SOM file
			// label. gbc is reused, so fill, anchor, gridwidth and weighty set here carry into
			// later rows unless they are reset.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 3;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			panel.add(fjLabel1, gbc);

			gbc.gridy = 1;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			panel.add(parListScrollPane, gbc);

			// Compose the plotting channels combo box options from the full list

			int nPars = pNames.size();
			// Index 0 holds "All as piecharts" and index i ≥ 1 holds pNames[i - 1]. The array is
			// built from the full pNames list, not the filtered channel list.
			String plotOptions[] = new String[nPars+1];
			plotOptions[0] =  allChannelsText;
			int i = 1;
			for (String p : pNames) {
				plotOptions[i++] = p;
			}

			fPlotChannelsCombo = new FJComboBox(plotOptions);	
			// Starts with only "None". Names of RDS results found in the plugin folder are
			// appended below, in the map's key order.
			fApplyOnPrevCombo  = new FJComboBox(new String[] { DEFAULT_APPLY_ON_PREV });

			// Display already existing FlowSOM results from the plugin folder
			String pluginFolder = fcmlQueryElement.getString(pluginFolderAttName);

			if (pluginFolder.isEmpty()) { 
				File pluginFolderFile = FJPluginHelper.getPluginOutputFolder(fcmlQueryElement, this);
				if (pluginFolderFile != null)
					pluginFolder = pluginFolderFile.getAbsolutePath();
			}
			// Add the existing FlowSOM results to fApplyOnPrevCombo
			if (pluginFolder != null && !pluginFolder.isEmpty()) {
				File myDir = new File(pluginFolder);
				if (myDir.exists()) {
					// A depth of 2 covers the folder itself, its direct children and the files one
					// subfolder down. The "RDS" ending is case-sensitive. For example,
					// "ab12_FlowSOM_Rdata.RDS" is listed as "ab12", while "x.RDS" is listed whole.
					// Collectors.toMap throws IllegalStateException if two files give the same
					// key, for example the same file name in two subfolders.
					try (Stream<Path> walk = Files.walk(Paths.get(pluginFolder), 2)) {				
						rObjsPaths = walk.filter(p -> !Files.isDirectory(p))
								.filter(p -> p.getFileName().toString().endsWith("RDS"))
								.collect(Collectors.toMap(
										p -> {  // Key is the file name without suffix
											String fileName = p.getFileName().toString();
											if (fileName.contains(RDataFileSuffix))
												fileName = fileName.substring(0, fileName.lastIndexOf(RDataFileSuffix));
											return fileName;
										},
										p-> {   // Value is the full path to the file 
											String path = p.toAbsolutePath().toString();
											if (path.isEmpty()) {
												throw new RuntimeException("Path is empty for file: " + p);
											}
											return path;
										}
										)
										);

						for (String rDataName: rObjsPaths.keySet()) {
							fApplyOnPrevCombo.addItem(rDataName);

						}

					}
					catch (IOException e) {
						// An I/O failure while walking the folder leaves the dialog as an
						// unchecked exception.
						throw new RuntimeException(e);
					}

				}

			}

			// Start from the default values, then load stored atts from previous options
			// that lie within the acceptable range

			fMetaCluster  	  = DEFAULT_META_CLUSTR;	// 8
			fBgMetaClusters   = DEFAULT_BG_META_CLUS;	//true
			fXdim  			  = DEFAULT_GRID_DIM_1; 	// 10
			fYdim  			  = DEFAULT_GRID_DIM_2;	// 10  
			fCreatePdf        = DEFAULT_CREATE_PDF;	// true
			fFixedNodeSize    = DEFAULT_FIXED_NODE_SIZE;	// false
			fNodeScale  	  = DEFAULT_NODE_SCALE;	// 100.0
			seed  			  = DEFAULT_SEED;			// 3   
			fSommaryPdf       = DEFAULT_CREATE_SOMMARY;
			// Every Option child is checked, and a later child overwrites values set by an earlier
			// one. A missing attribute reads as -1 and fails every range check.
			Iterator<SElement> iterator = fcmlQueryElement.getChildren("Option").iterator();
			int savedViewOptionIndex = 0;
			int savedPlotOptionIndex = 0;
			int savedPaletteOptionIndex = 0;
			int savedRadarPaletteOptionIndex = 0;
			while (iterator.hasNext()) {
				SElement option = iterator.next();

				int savednClus = (int)option.getInt(NUM_META_CLUSTR, -1);
				if (savednClus > 0 && savednClus <= MAX_CLUSTER_NUMBER*20) fMetaCluster = savednClus;

				int savedDimx = (int)option.getInt(X_DIM, -1);
				if (savedDimx >= 3 && savedDimx <= 30) fXdim = savedDimx;

				int savedDimy = (int)option.getInt(Y_DIM, -1);
				if (savedDimy >= 3 && savedDimy <= 30) fYdim = savedDimy;

				double savedNodeScale = option.getDouble(nodeScaleOptionName, -1.0);
				if (savedNodeScale > 0 && savedNodeScale <= 1000.0) fNodeScale = savedNodeScale;

				int savednSeed = (int)option.getInt(SEED, -1);
				if (savednSeed > 0 && savednSeed <= Integer.MAX_VALUE) seed = savednSeed;

				String savedViewOption = option.getString(VIEW_OPTION_NAME);
				if ((savedViewOption != null) && !savedViewOption.isEmpty()) {
					// i counts entries until the match and then stops counting, so the stored
					// index is the match's position; for example "grid" gives 1. With no match the
					// index keeps its earlier value, 0 unless an earlier Option set it.
					i = 0; 
					for (String s : viewComboOptions ) {
						if (s.equals(savedViewOption)) { savedViewOptionIndex = i; }
						else { i++; }
					}
				}

				String savedPlotOption = option.getString(PLOT_OPTION_NAME);
				if ((savedPlotOption != null) && !savedPlotOption.isEmpty()) {
					i = 0; 
					for (String s : plotOptions ) {
						if (s.equals(savedPlotOption)) { savedPlotOptionIndex = i; }
						else { i++; }
					}
				}

				String savedPaletteOption = option.getString(PLOT_PALETTE);
				if ((savedPaletteOption != null) && !savedPaletteOption.isEmpty()) {
					i = 0; 
					for (String s : viewComboBkgdOptions ) {
						if (s.equals(savedPaletteOption)) {
							savedPaletteOptionIndex = i; 
						} else {
							i++;
						}
					}
				}

				String savedRadarPaletteOption = option.getString(RADAR_COLOR);
				if ((savedRadarPaletteOption != null) && !savedRadarPaletteOption.isEmpty()) {
					i = 0; 
					for (String s : viewComboRadarOptions ) {
						if (s.equals(savedRadarPaletteOption)) {
							savedRadarPaletteOptionIndex = i; 
						} else {
							i++;
						}
					}
				}


				// Set Apply on Map properly
				int	nApplyOnPrevComboItemsCount = fApplyOnPrevCombo.getItemCount();
				String savedApplyOnPrevOption = option.getString(APPLY_ON_PREV);
				if ((savedApplyOnPrevOption != null) && (savedApplyOnPrevOption.length() > 5)) {
					for(int j = 0; j < nApplyOnPrevComboItemsCount; j++) {
						String itemValue = (String) fApplyOnPrevCombo.getItemAt(j); 

						// The last combo item that is a prefix of the saved value wins.
						if (savedApplyOnPrevOption.startsWith(itemValue)) {
							fApplyOnPrevCombo.setSelectedIndex(j);
						}
					}
				}

				// "1" or "true" means true, any other nonempty text means false, and a missing or
				// empty attribute leaves the default.
				String savedbgMetaClusters = option.getAttributeValue(BG_META_CLUS);
				if ((savedbgMetaClusters != null) && !savedbgMetaClusters.isEmpty()) {
					fBgMetaClusters = "1".equals(savedbgMetaClusters) || "true".equals(savedbgMetaClusters);  
				}

				String savedCreatePdf = option.getAttributeValue(CREATE_PDF_OPTION_NAME);
				if ((savedCreatePdf != null) && !savedCreatePdf.isEmpty()) {
					fCreatePdf = "1".equals(savedCreatePdf) || "true".equals(savedCreatePdf);  
				}

				String savedFixedNodeSize = option.getAttributeValue(FIXED_NODE_SIZE_OPTION_NAME);
				if ((savedFixedNodeSize != null) && !savedFixedNodeSize.isEmpty()) {
					fFixedNodeSize = "1".equals(savedFixedNodeSize) || "true".equals(savedFixedNodeSize);  
				}

				String savedSommaryPdf = option.getAttributeValue(CREATE_SOMMARY);
				if ((savedSommaryPdf != null) && !savedSommaryPdf.isEmpty()) {
					fSommaryPdf = "1".equals(savedSommaryPdf) || "true".equals(savedSommaryPdf);  
				}
			}

			// The bounds checks keep a restored index from passing the combo's item count, which
			// for the plot combo depends on this sample's parameters.
			if (savedViewOptionIndex >= 0 && savedViewOptionIndex < fViewCombo.getItemCount()) 				fViewCombo.setSelectedIndex(savedViewOptionIndex);
			if (savedPlotOptionIndex >= 0 && savedPlotOptionIndex < fPlotChannelsCombo.getItemCount()) 		fPlotChannelsCombo.setSelectedIndex(savedPlotOptionIndex);
			if (savedPaletteOptionIndex >= 0 && savedPaletteOptionIndex < fViewComboBkgd.getItemCount()) 	fViewComboBkgd.setSelectedIndex(savedPaletteOptionIndex);
			if (savedRadarPaletteOptionIndex >= 0 && savedRadarPaletteOptionIndex < fViewComboRadar.getItemCount()) 	fViewComboRadar.setSelectedIndex(savedRadarPaletteOptionIndex);

			// Parameter choices panel
			{
				FJLabel LabelApplyOnPrev = new FJLabel(applyOnPrevLabel);
				fApplyOnPrevCombo.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + applyOnPrevTooltip + "</p></html>");
				fApplyOnPrevCombo.setPreferredSize(new Dimension(fixedComboWidth, fixedFieldHeigth));
				GuiFactory.setSizes(LabelApplyOnPrev,		new Dimension(fixedLabelWidth, fixedLabelHeigth));

				Box hboxApplyOnPrev = Box.createHorizontalBox();
				hboxApplyOnPrev.add(Box.createHorizontalGlue());
				hboxApplyOnPrev.add(LabelApplyOnPrev);
				hboxApplyOnPrev.add(fApplyOnPrevCombo);
				hboxApplyOnPrev.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 2;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);
				panel.add(hboxApplyOnPrev, gbc);
			}
			{
				FJLabel fjLabelNumClusters = new FJLabel(numClustLabel);
				// Accepts 1 to 45 meta clusters. Its value is read back into fMetaCluster on OK.
				fNumClustField = new RangedIntegerTextField(1, MAX_CLUSTER_NUMBER);
				fNumClustField.setInt(DEFAULT_META_CLUSTR);
				fNumClustField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numClustLabelTooltip + "</p></html>");
				GuiFactory.setSizes(fjLabelNumClusters, new Dimension(200, fixedLabelHeigth));

				Box hboxNumClusters = Box.createHorizontalBox();
				hboxNumClusters.add(Box.createHorizontalGlue());	
				hboxNumClusters.add(fjLabelNumClusters);
				hboxNumClusters.add(fNumClustField);
				hboxNumClusters.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 3;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);
				panel.add(hboxNumClusters, gbc);
			}
			FJLabel fjLabelDimX = new FJLabel(dimXLabel);
			// Width and height each accept 3 to 30, the same range that saved Options must pass
			// above.
			fDimXField = new RangedIntegerTextField(3, 30);
			fDimXField.setInt(DEFAULT_GRID_DIM_1);
			fDimXField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + dimXTooltip + "</p></html>");
			fDimXField.setPreferredSize(new Dimension(50, fixedLabelHeigth));
			GuiFactory.setSizes(fjLabelDimX, new Dimension(fixedLabelWidth, fixedLabelHeigth));

			fDimYField = new RangedIntegerTextField(3, 30);
			fDimYField.setInt(DEFAULT_GRID_DIM_2);
			fDimYField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + dimYTooltip + "</p></html>");
			fDimYField.setPreferredSize(new Dimension(50, fixedLabelHeigth));

			Box hboxDimXY = Box.createHorizontalBox();
			hboxDimXY.add(Box.createHorizontalGlue());	
			hboxDimXY.add(fjLabelDimX);
			hboxDimXY.add(fDimXField);
			hboxDimXY.add(fDimYField);
			hboxDimXY.add(Box.createHorizontalGlue());

			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.weightx = 0;
			gbc.insets = new Insets(5, 10, 0, 5);
			panel.add(hboxDimXY, gbc);


			// Display options panel
			gbc.gridx = 0;
			gbc.gridy = 5;
			gbc.weightx = 0;
			gbc.insets = new Insets(5, 10, 0, 5);
			panel.add(new FJLabel(displayLabel), gbc);

			{

				FJLabel LabelView    = new FJLabel(viewLabel);
				fViewCombo.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + viewTooltip + "</p></html>");
				fViewCombo.setPreferredSize( new Dimension(fixedComboWidth, fixedFieldHeigth));
				GuiFactory.setSizes(LabelView,		new Dimension(fixedLabelWidth, fixedLabelHeigth));

				Box hboxView = Box.createHorizontalBox();
				hboxView.add(LabelView);
				hboxView.add(fViewCombo);
				hboxView.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 6;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);
				panel.add(hboxView, gbc);
			}

			{
				FJLabel LabelPlot = new FJLabel(plotLabel);
				fPlotChannelsCombo.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + plotTooltip + "</p></html>");
				fPlotChannelsCombo.setPreferredSize( new Dimension(fixedComboWidth, fixedFieldHeigth));				
				GuiFactory.setSizes(LabelPlot,			new Dimension(fixedLabelWidth, fixedLabelHeigth));

				Box hboxPlot = Box.createHorizontalBox();
				hboxPlot.add(LabelPlot);
				hboxPlot.add(fPlotChannelsCombo);
				hboxPlot.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 7;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);  
				panel.add(hboxPlot, gbc);
			}
			{
				FJLabel dendroTitle = new FJLabel("Heatmap Dendrograms");
				final String dendCBToolTip = "Choose which dendrograms you want created on the heatmaps";
				dendCB.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + dendCBToolTip + "</p></html>");
				dendCB.setPreferredSize( new Dimension(fixedComboWidth, fixedFieldHeigth));
				GuiFactory.setSizes(dendroTitle, new Dimension(fixedLabelWidth, fixedLabelHeigth)); // 130x25

				Box hboxDendros = Box.createHorizontalBox();
				hboxDendros.add(dendroTitle); 
				hboxDendros.add(dendCB);
				hboxDendros.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 8;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);  
				panel.add(hboxDendros, gbc);

			}

			// FlowSOM options panel
			{
				FJLabel fjLabelNodeScale = new FJLabel(nodeScaleLabel);

				// Accepts 0.01 to 1000 percent, using the application's number formatter, and
				// starts at the restored fNodeScale.
				fNodeScaleField = new RangedDoubleTextField(0.01, 1000.0, ApplicationInfo.getApplication().getFormatter());
				fNodeScaleField.setDouble(fNodeScale);
				fNodeScaleField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + nodeScaleTooltip + "</p></html>");
				fNodeScaleField.setPreferredSize(new Dimension(50, fixedLabelHeigth));
				GuiFactory.setSizes(fjLabelNodeScale, new Dimension(fixedLabelWidth, fixedLabelHeigth)); // 130x25

				fjLabelNodeScale.setHorizontalAlignment(SwingConstants.LEFT);

				Box hboxNodeScale = Box.createHorizontalBox();
				hboxNodeScale.add(fjLabelNodeScale);
				hboxNodeScale.add(fNodeScaleField);
				hboxNodeScale.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 9;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);				
				panel.add(hboxNodeScale, gbc);

				fMetaclustersBackgroundCheckbox = new FJCheckBox(backgroundLabel);
				fMetaclustersBackgroundCheckbox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + backgroundTooltip + "</p></html>");
				fMetaclustersBackgroundCheckbox.setSelected(true);

				fFixedNodeSizeOptionCheckbox = new FJCheckBox(fixedNodeSizeLabel);
				fFixedNodeSizeOptionCheckbox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + fixedNodeSizeTooltip + "</p></html>");
				fFixedNodeSizeOptionCheckbox.setSelected(fFixedNodeSize);

				fCreatePdfOptionCheckbox = new FJCheckBox(createPdfLabel);
				fCreatePdfOptionCheckbox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + createPdfTooltip + "</p></html>");
				fCreatePdfOptionCheckbox.setSelected(fCreatePdf);

				Box	hboxCheckBoxes = Box.createHorizontalBox();
				hboxCheckBoxes.add(fMetaclustersBackgroundCheckbox); // use metacluster number for background color palette
				hboxCheckBoxes.add(fFixedNodeSizeOptionCheckbox);
				hboxCheckBoxes.add(fCreatePdfOptionCheckbox);  
				hboxCheckBoxes.add(Box.createHorizontalGlue());

				gbc.gridx = 0;
				gbc.gridy = 10;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);				
				panel.add(hboxCheckBoxes, gbc);
			}

			// Applying on a previous map disables the options fixed by that map
			fApplyOnPrevCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String selectedObjectString = fApplyOnPrevCombo.getSelectedItem().toString();
					if (selectedObjectString.length()>5) {
						fParameterNameList.setEnabled(false);
						fNumClustField.setEnabled(false);
						fDimXField.setEnabled(false);
						fDimYField.setEnabled(false);
						fPlotChannelsCombo.setEnabled(false);
					}
					else {
						fParameterNameList.setEnabled(true);
						fNumClustField.setEnabled(true);
						fDimXField.setEnabled(true);
						fDimYField.setEnabled(true);
						fPlotChannelsCombo.setEnabled(true);
					}
				}
			});


			{
				// Spacer
				FJLabel hSpaceLabelCiting = new FJLabel("");	
				GuiFactory.setSizes(hSpaceLabelCiting, new Dimension(fixedLabelWidth, hSpaceHeigth)); 
				gbc.gridx = 0;
				gbc.gridy = 11;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);	
				panel.add(hSpaceLabelCiting, gbc);


				//seed Panel 

				FJPanel advancedButtonHolder = new FJPanel();

				FJButton advButton = new FJButton(advLabel);

				// One-element arrays let the anonymous listeners below replace the preview images,
				// since captured locals must be effectively final. The plugin icon is only a
				// placeholder until the palette preview replaces it two lines later.
				Image[] previewIcon = {IconUtil.iconToImage(this.getIcon())};
				FJLabel previewLabel = new FJLabel();

				Icon[] radarIcon = { this.getIcon() };
				Icon[] bkgIcon = { this.getIcon() };

				CustomColorPreviewUtils colorUtil = new CustomColorPreviewUtils();

				// getAnIcon is called with true for the background palette and false for the radar
				// palette. combineIcons joins the two into the single preview image shown beside
				// the advanced options.
				bkgIcon[0] =  colorUtil.getAnIcon(fViewComboBkgd.getSelectedItem().toString(),true);
				radarIcon[0] =  colorUtil.getAnIcon(fViewComboRadar.getSelectedItem().toString(),false);
				previewIcon[0] =  colorUtil.combineIcons( bkgIcon[0], radarIcon[0],370);

				previewLabel.setIcon(new ImageIcon(previewIcon[0]));
				previewLabel.setOpaque(false);


				JPanel advFrame = new JPanel(new BorderLayout());
				advFrame.setSize(200, 600);



				FJLabel fjLabelNumSeed = new FJLabel(numSeedLabel);
				// The seed field accepts any positive int and is read into seed on OK.
				fNumSeedField = new RangedIntegerTextField(1, Integer.MAX_VALUE);
				fNumSeedField.setInt(DEFAULT_SEED);
				fNumSeedField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numSeedLabelTooltip + "</p></html>");
				GuiFactory.setSizes(fNumSeedField, new Dimension(75, 25));

				HBox hboxNumSeed = new HBox(new Component[] {fjLabelNumSeed, fNumSeedField});

				FJLabel LabelRadarPalette = new FJLabel(viewRadarPalette);
				fViewComboRadar.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + viewPaletteRadarToolTip + "</p></html>");
				GuiFactory.setSizes(fViewComboRadar,		new Dimension(fixedComboWidth, fixedFieldHeigth));
				HBox hboxPlotRadarPal = new HBox(new Component[] {LabelRadarPalette , fViewComboRadar});

				fCreateSommaryPdfCheckBox = new FJCheckBox(createSommaryLabel);
				fCreateSommaryPdfCheckBox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + SommaryToolTip + "</p></html>");
				fCreateSommaryPdfCheckBox.setSelected(fSommaryPdf);
				Box	SOMCheckBox = Box.createHorizontalBox();
				SOMCheckBox.setAlignmentX(1);
				SOMCheckBox.add(Box.createHorizontalGlue());
				SOMCheckBox.add(fCreateSommaryPdfCheckBox);


				fViewComboRadar.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Both palette listeners rebuild the preview from both combos, so a change
						// to either one refreshes the combined image.
						bkgIcon[0] =  colorUtil.getAnIcon(fViewComboBkgd.getSelectedItem().toString(),true);
						radarIcon[0] =  colorUtil.getAnIcon(fViewComboRadar.getSelectedItem().toString(),false);
						previewIcon[0] =  colorUtil.combineIcons( bkgIcon[0],radarIcon[0],370);

						previewLabel.setIcon(new ImageIcon(previewIcon[0]));
					}




				});

				ImageIcon temp = new ImageIcon();
				FJLabel LabelPalette = new FJLabel(viewPalette);
				fViewComboBkgd.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + viewPaletteToolTip + "</p></html>");
				GuiFactory.setSizes(fViewComboBkgd,		new Dimension(fixedComboWidth, fixedFieldHeigth));
				HBox hboxPlotPal = new HBox(new Component[] {LabelPalette , fViewComboBkgd});

				fViewComboBkgd.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						bkgIcon[0] =  colorUtil.getAnIcon(fViewComboBkgd.getSelectedItem().toString(),true);
						radarIcon[0] =  colorUtil.getAnIcon(fViewComboRadar.getSelectedItem().toString(),false);
						previewIcon[0] =  colorUtil.combineIcons( bkgIcon[0], radarIcon[0],370);

						previewLabel.setIcon(new ImageIcon(previewIcon[0]));
					}

				});

				VBox advVBox = new VBox(new Component[] {Box.createVerticalGlue(),hboxNumSeed, hboxPlotRadarPal, hboxPlotPal, SOMCheckBox,Box.createVerticalGlue() });
				HBox advBox = new HBox(new Component[] {Box.createHorizontalGlue(),previewLabel,advVBox,Box.createHorizontalGlue() });
				advFrame.add(advBox);
				advFrame.grabFocus();
				// Invoke advanced panel when "advanced" button is clicked . 
				advButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// The message dialog is modal and blocks until it is closed. The widgets
						// inside are the same objects that are read after OK in the main dialog,
						// so choices made here take effect with the main OK.
						JOptionPane.showMessageDialog(parListScrollPane, advFrame, "Advanced Settings", JOptionPane.PLAIN_MESSAGE);
						advFrame.setVisible(true);
						advFrame.repaint();
						advFrame.grabFocus();
					}
				});


				advButton.setPreferredSize(new Dimension(125, 30));

				advancedButtonHolder.add(advButton);

				gbc.gridx = 0;
				gbc.gridy = 12;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);				
				panel.add(advancedButtonHolder, gbc);

				// Clicking opens the article in the system browser through Desktop. Hovering swaps
				// in html anchor text, and leaving restores the plain text.
				FJLabel hyperlinkFJLabel = new FJLabel("onlinelibrary.wiley.com/doi/full/10.1002/cyto.a.22625");

				gbc.gridx = 0;
				gbc.gridy = 13;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);				
				panel.add(hyperlinkFJLabel, gbc);



				hyperlinkFJLabel.setForeground(Color.BLUE.darker());
				hyperlinkFJLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				hyperlinkFJLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						try {
							Desktop.getDesktop().browse(new URI("https://onlinelibrary.wiley.com/doi/full/10.1002/cyto.a.22625"));
						} catch (IOException | URISyntaxException e1) {
							e1.printStackTrace();
						}
					}

					public void mouseEntered(MouseEvent e) {
						hyperlinkFJLabel.setText(
								"<html><a href='https://onlinelibrary.wiley.com/doi/full/10.1002/cyto.a.22625'>" +
										"onlinelibrary.wiley.com/doi/full/10.1002/cyto.a.22625" + "</a></html>");
					} ;
					public void mouseExited(MouseEvent e) {
						hyperlinkFJLabel.setText("onlinelibrary.wiley.com/doi/full/10.1002/cyto.a.22625");
					} ;
				});



				somFileLabel = new FJLabel("");

				gbc.gridx = 0;
				gbc.gridy = 14;
				gbc.weightx = 0;
				gbc.insets = new Insets(5, 10, 0, 5);				
				panel.add(somFileLabel, gbc);

			}

			// createDialog makes a modal dialog, so setVisible blocks until OK, Cancel or close.
			JScrollPane scrollPane = new JScrollPane(panel);
			scrollPane.setPreferredSize(new Dimension(450, 590));
			JOptionPane optPane = new JOptionPane(scrollPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			JDialog dialog = optPane.createDialog("FlowSOM v"+getVersion());
			dialog.setResizable(true);
			dialog.setVisible(true);
			Object selectedValue = optPane.getValue();
			// getValue is null when the window is closed and 0 for OK. Anything else counts as
			// cancel and clears runFinish and runAgain, so no run waits for the host.
			if (selectedValue == null || Integer.parseInt(selectedValue.toString()) != 0) {	// cancelled
				runFinish = false;
				runAgain = false;
				return false;
			}

			// after clicking the OK button we record all the options

			if (fParameterNames != null) {
				fParameterNames.clear();
				for (Object obj: fParameterNameList.getSelectedValuesList()) {
					String parName = "" + obj;
					int parDescIndex = parName.indexOf(" :: ");
					if (parDescIndex > 0) { // remove parameter descriptions, if any
						parName = parName.substring(0,parDescIndex); 
					}
					fParameterNames.add(parName);
				}

				for (String parameterName:fParameterNames) {
					System.out.println(parameterName);

				}
			}

			// Remove parameter descriptions, only keep par. short names
			if (fPlotChannelsCombo != null) {
				fPlotChannel = fPlotChannelsCombo.getSelectedItem().toString();

			}
			// The same cut applies to the plot channel. "All as piecharts" has no " :: " and
			// passes through unchanged.
			int selectedPlotChannelparDescIndex = fPlotChannel.indexOf(" :: ");
			if (selectedPlotChannelparDescIndex > 0) { 
				fPlotChannel = fPlotChannel.substring(0,selectedPlotChannelparDescIndex);

			}

			boolean plotAllChannels = allChannelsText.equals(fPlotChannel);

			fMetaCluster = fNumClustField.getInt();
			fXdim = fDimXField.getInt();
			fYdim = fDimYField.getInt();
			fBgMetaClusters = fMetaclustersBackgroundCheckbox.isSelected();
			fSommaryPdf = fCreateSommaryPdfCheckBox.isSelected();
			seed = fNumSeedField.getInt();

			fFixedNodeSize = fFixedNodeSizeOptionCheckbox.isSelected();
			fNodeScale = fNodeScaleField.getDouble();
			fCreatePdf = fCreatePdfOptionCheckbox.isSelected();

			// The combo index picks the parallel value array entry. An index past the end falls
			// back to the first value.
			if (fViewCombo.getSelectedIndex() < viewComboOptions.length)
				fViewType = viewComboOptions[fViewCombo.getSelectedIndex()];
			else
				fViewType = viewComboOptions[0];

			if (dendCB.getSelectedIndex() < dendrogramOpts.length)
				fdendType = dendrogramOpts[dendCB.getSelectedIndex()];
			else
				fdendType = dendrogramOpts[0];


			// The palette label text is stored directly, because the label and value arrays hold
			// identical names.
			fPlotPalette = fViewComboBkgd.getSelectedItem().toString();
			fRadarColor = fViewComboRadar.getSelectedItem().toString();

			// runAgain is set before setElement so getParameters and useExportFileType offer the
			// export. Because the query element lacks most suffixed keys, setElement keeps the
			// fields set above and mainly resolves the Apply-on choice into fApplyOnMap.
			runAgain = true;
			setElement(fcmlQueryElement);
			return true;

		}
	}

	private Component createShowOutputButton() {

		FJButton button = new FJButton(new FJAction((ActionListener) this, "Show Output"), FontUtil.dlog10);
		button.setToolTipText("Show the results of executing the R script");
		return button;

	}
	/**
	 * Returns the written script file whether or not it exists on disk. It returns null, after a
	 * message box and a console line, when writeRFile throws FileNotFoundException.
	 */
	public File driveRFile(File sampleFile, File outputFolderPath) {
		File fsMethodsFile = null;
		try { fsMethodsFile = writeRFile(sampleFile, outputFolderPath); } catch (FileNotFoundException e) { JOptionPane.showMessageDialog(null , "Could not find method file, run from Terminal."); }
		if (fsMethodsFile == null) {
			System.out.println("Methods file could not be created at " + outputFolderPath);
			return null;
		}

		if (fsMethodsFile.exists()) return fsMethodsFile;
		else return fsMethodsFile;
	}

	/**
	 * Writes FJpipe_methods.R into outputFolder from the bundled template. FileNotFoundException
	 * from opening the output stream, for example when the folder is missing, reaches the caller,
	 * while an IOException during the copy is swallowed and the file is still returned.
	 */
	protected File writeRFile(File sampleFile, File outputFolder) throws java.io.FileNotFoundException {
		String outFileName = null;
		outFileName = "FJpipe" + "_methods" + ".R";
		File outFile = new File(outputFolder, outFileName);   // this is where we write RMethodFile 
		InputStream scriptStream = FlowSOM.class.getResourceAsStream(methodsFilePath);
		String scriptLine;
		StringWriter scriptWriter = new StringWriter();
		BufferedReader rTemplateReader = null;
		try { if (scriptStream != null) rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));	} catch (Exception e) {	}

		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile.getAbsolutePath())));


		try {
			while (rTemplateReader.readLine() != null) {
				String sampleFilePath = sampleFile.getAbsolutePath();
				String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;

				if (EngineManager.isWindows()) {
					sampleFilePath = sampleFilePath.replace("\\", "/");
					outputFolderPath = outputFolderPath.replace("\\", "/");
				}
				while ((scriptLine = rTemplateReader.readLine()) != null) {
					// Every FJ_RUNID token is replaced; for example a template line "id <-
					// 'FJ_RUNID'" with runID "ab12" becomes "id <- 'ab12'". Lines are joined with
					// '\n' on every platform.
					scriptLine = scriptLine.replace("FJ_RUNID", runID);

					scriptWriter.append(scriptLine).append('\n');
				}
				if (bw == null) {
					System.out.println("Buffered writer is null");
				}
				bw.write(scriptWriter.toString());
				bw.newLine();

			}

			bw.close();
		} catch (IOException e) {

		}
		System.out.println("Wrote FlowSOM script.");

		return outFile;
	}
	/**
	 * Turns the file into a file reference, opens it in a new FJApplication created with fixed
	 * arguments, and loads it as a sample into the workspace of the query element.
	 */
	public void dealwithACSImport(File filename, SElement fcmlQueryElement) {
		URI file1URI = filename.toURI();

		FJFileRef file1 = null;

		try {
			file1 = FJFileRefFactory.make(file1URI); // throws IOException

		} catch (IOException e) {
			e.printStackTrace();
		}

		String[] workspaceArgs = { "open", "sesame" };

		FJApplication fjApp = new FJApplication(workspaceArgs);
		fjApp.open(file1);
		FJPluginHelper.loadSamplesIntoWorkspace(fcmlQueryElement, new String[] { file1.toString() });
	}

	/**
	 * Runs one clustering pass. It cleans the population name, stops unless a confirmed run is
	 * pending, and picks or creates the output folder. It then writes and runs the R script and
	 * reads the cluster count to add gates. Finally it attaches the result as a derived parameter
	 * or merges it into the sample, writes a settings file, deletes the exported input and marks
	 * the run for the getElement follow-up.
	 */
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

		PopNode ppNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);
		String popName = "";
		if (ppNode == null) { popName = "Ungated";
		} else {
			popName =  ppNode.getName().replaceAll("\\s","");
			popName =  popName.replaceAll(",",".");
			popName =  popName.replaceAll(":",".");}
		fPopName = popName;
		if(runAgain == false) { System.out.println("Blocked run again, can only be invoked by opening plugin node."); 
		return new SeqGeqExternalAlgorithmResults(); }
		// choose the output folder, depending on the apply-on selection
		if(selectedOutputFilePath != null) {
			
			outputFolder = new File(selectedOutputFilePath);
			System.out.println("Output folder changed: " + selectedOutputFilePath);
		}else if (fApplyOnMap.length()>5) {	
			String previousRunID = applyOnMapRunID();
			// For example, population "Lymph", runID "ab12" and a map ending
			// "run_cd34_FlowSOM_Rdata.RDS" give "<outputFolder>/Lymph_ab12_ApplyOn_cd34". mkdirs
			// also returns false when the folder already exists; then a message is shown and
			// selectedOutputFilePath keeps its earlier value.
			StringBuilder randFlowSOMFolder = new StringBuilder().append(outputFolder).append("/").append(fPopName).append("_").append(runID).append("_ApplyOn_") .append(previousRunID);
			boolean success = new File(String.valueOf(randFlowSOMFolder)).mkdirs();
			if (success) {
				File theOutputFolder = new File(String.valueOf(randFlowSOMFolder));
				selectedOutputFilePath = String.valueOf(theOutputFolder);
				System.out.println("Random Output folder generated: " + selectedOutputFilePath);
			}else {JOptionPane.showMessageDialog(null , "Could not create folder in " + outputFolder.getAbsolutePath());
			}
		}
		else {
			// Without a map, the folder is "<outputFolder>/<pop>_<runID>", for example
			// "Lymph_ab12".
			StringBuilder randFlowSOMFolder = new StringBuilder().append(outputFolder).append("/").append(fPopName).append("_").append(runID);
			boolean success = new File(String.valueOf(randFlowSOMFolder)).mkdirs();
			if (success) {
				File theOutputFolder = new File(String.valueOf(randFlowSOMFolder));
				selectedOutputFilePath = String.valueOf(theOutputFolder);
				System.out.println("Random Output folder generated: " + selectedOutputFilePath);
			}else {JOptionPane.showMessageDialog(null , "Could not create folder in " + outputFolder.getAbsolutePath());
			}
		}

		SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();



		// Clearing runAgain here means the host cannot run the algorithm again until the node is
		// reopened and the dialog confirmed.
		runFinish = true; // this will be "finished" when the algorithm completes in R
		runAgain = false;

		// check to make sure the export file still exists:
		if (!sampleFile.exists()) {	JOptionPane.showMessageDialog(null , "Input file did not exist.","" + getName() + " error", JOptionPane.ERROR_MESSAGE);
		results.setWorkspaceString(Failed);
		return results; }
		File algResult = null;
		FJFileRef xyFileRef = null;
		File csvFile = null;

		if( sampleFile.exists()) {
			// The script is written into the chosen output folder before runRScript is called. The
			// returned file is not checked here.
			driveRFile(sampleFile, new File(selectedOutputFilePath));

			if (fPlotChannelsCombo != null) {
				fPlotChannel = fPlotChannelsCombo.getSelectedItem().toString();

			}
			int selectedPlotChannelparDescIndex = fPlotChannel.indexOf(" :: ");
			if (selectedPlotChannelparDescIndex > 0) { 
				fPlotChannel = fPlotChannel.substring(0,selectedPlotChannelparDescIndex);

			}

			// fOptions is reused across runs, and each key is overwritten. The second puts of
			// PLOT_PALETTE and RADAR_COLOR below replace the combo values with the fields saved on
			// OK.
			fOptions.put(POP_NAME, String.valueOf(fPopName));
			fOptions.put(APPLY_ON_PREV,fApplyOnMap);
			fOptions.put(NUM_META_CLUSTR	,String.valueOf(fMetaCluster));
			fOptions.put(BG_META_CLUS ,Boolean.toString(fBgMetaClusters));
			fOptions.put(CREATE_SOMMARY,Boolean.toString(fSommaryPdf));
			fOptions.put(X_DIM,String.valueOf(fXdim));
			fOptions.put(Y_DIM,	String.valueOf(fYdim));
			fOptions.put(CREATE_PDF_OPTION_NAME,Boolean.toString(fCreatePdf));
			fOptions.put(FIXED_NODE_SIZE_OPTION_NAME,Boolean.toString(fFixedNodeSize));
			fOptions.put(nodeScaleOptionName,Double.toString(fNodeScale));
			fOptions.put(PLOT_OPTION_NAME,fPlotChannel);
			fOptions.put(PLOT_PALETTE, fViewComboBkgd.getSelectedItem().toString());
			fOptions.put(RADAR_COLOR, fViewComboRadar.getSelectedItem().toString());

			fOptions.put(SEED, Integer.toString(seed));
			fOptions.put(VIEW_OPTION_NAME, String.valueOf(fViewType));
			fOptions.put(DEND_OPTION_NAME, String.valueOf(fdendType));	
			fOptions.put(PLOT_PALETTE,  String.valueOf(fPlotPalette));
			fOptions.put(RADAR_COLOR, String.valueOf(fRadarColor));
			System.out.println("This are opts: " + fOptions);
			String prevRunID = null;
			String finalRunID = null;
			FlowSOMRFlowCalc Rcalculator = new FlowSOMRFlowCalc();
			// The R run receives the exported CSV, its file name, the selected channels, the
			// option map, the clustering flag and the chosen folder, and returns the result file
			// used further down.
			algResult = Rcalculator.runRScript(sampleFile, sampleFile.getName(), fParameterNames, fOptions, fFlowSOMcluster, new File (selectedOutputFilePath));

			checkROutFile(Rcalculator);

			//look for error file, informing user if packages do not install correctly

			File rErrFile = new File(outputFolder.getAbsolutePath()+ "/Error_Message_from_R.txt");

			// The error file is looked up in the host's outputFolder argument, not in the run's
			// chosen folder. Its text replaces the default message when it can be read, and it is
			// deleted afterwards so a later run does not report it again.
			if (rErrFile.exists()) {
				String errMsg = "Warning, the R packages are not installed. Please read the How-To PDF for FlowSOM or contact support@vendor.example";
				try {
					errMsg = new String(Files.readAllBytes(Paths.get(rErrFile.getAbsolutePath())));
				} catch (IOException e) {
					e.printStackTrace();
				}
				JOptionPane.showMessageDialog(null, errMsg,"" + getName() + " error", JOptionPane.ERROR_MESSAGE);
				results.setWorkspaceString(Failed);
				rErrFile.delete();
			} 


			else {


				// The path is recorded in filePaths even when the file was not produced.
				File fsClustFile = new File(selectedOutputFilePath + "/" +"FlowSOM_nClust_" + runID + ".csv");
				filePaths.add(fsClustFile.getAbsolutePath());
				System.out.println("First addition of file to filePaths: " + filePaths);

				if (fsClustFile.exists()) {

					try {
						// for managing export of the derived parameter:   

						nClustsReturned = getMaxLevel(fsClustFile.getAbsolutePath());
						System.out.println("How many FlowSOM clusters?: " + nClustsReturned);

						String fsDerParName;

						// With an applied map the parameter keeps the earlier run's ID, for
						// example "FlowSOM.Lymph.cd34"; otherwise it is "FlowSOM.Lymph.ab12".
						// removePInode builds the same name for its histogram axis.
						if (fApplyOnMap.length()>5){

							prevRunID = applyOnMapRunID();
							fsDerParName    = "FlowSOM." + fPopName + "." + prevRunID;
							finalRunID = prevRunID;
						}else {

							fsDerParName    = "FlowSOM." + fPopName + "." + runID;
							finalRunID = runID;	
						}	




						// Gates are added only for a positive count, so a count file without a
						// number leaves the results without Gating-ML.
						if (nClustsReturned > 0)

							addGatingML2(results,  fsDerParName, nClustsReturned, fPopName, finalRunID);

					} catch (Exception e2) { e2.printStackTrace(); }
					
				}   
				
				if (algResult != null && algResult.exists()) {
					try {
						xyFileRef = FJFileRefFactory.make(algResult.getAbsolutePath());

						// FensaZa takes the result as a derived-parameter CSV. SeqGeq merges the
						// result file into the CSV sample itself.
						if(!isSeqGeq()) {
							// Outside isSeqGeq, a derived-parameter CSV sized to the sample's
							// total events is generated from the result and attached as a cluster
							// parameter named "plugin". Under isSeqGeq, the result is merged into
							// the CSV sample instead, and a false return marks the result Failed;
							// a failed cast or merge exception is caught and printed.
							FJFileRef ref = new RFlowCalculator().generateDerivedParameterCSVFile(xyFileRef, PluginHelper.getNumTotalEvents(fcmlQueryElement), sampleFile.getName(), selectedOutputFilePath);
							csvFile = ref.getLocalFile(); 					
							PluginHelper.createClusterParameter(results, "plugin", csvFile);

						}
						else try {

							boolean result = ((CSVSample)(Object)FJPluginHelper.getSample(fcmlQueryElement)).mergeDataFile(FJFileRefFactory.make(algResult.toURI()), false, false);

							if (!result){
								JOptionPane.showMessageDialog(null , "Failed to merge in " + algResult.getAbsolutePath()," error", JOptionPane.ERROR_MESSAGE);
								results.setWorkspaceString(Failed);
							}
						}catch (Exception e)
						{
							e.printStackTrace();
						}

					} catch (IOException e) { e.printStackTrace(); }
				}

				else {  JOptionPane.showMessageDialog(null , "Failed to create output.", "" + getName() + " error", JOptionPane.ERROR_MESSAGE); results.setWorkspaceString(Failed); }
			}   

			// The settings file is written after every started run, including ones where R
			// reported an error, and its path is recorded in filePaths.
			File settingsFile = new File(selectedOutputFilePath + "/" +"RunSettings_" + runID + ".txt");
			filePaths.add(settingsFile.getAbsolutePath()); 
			try {

				FileWriter SettingsWriter = new FileWriter(settingsFile);
				String lineSeparator = System.getProperty("line.separator");
				SettingsWriter.append("FlowSOM Clustering Options:");
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Number of FlowSOM Clusters: " + fMetaCluster);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Selected Population Name: " + fPopName);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Selected ApplyOnMap File: " + fApplyOnMap);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("FlowSOM Dimension X: " + fXdim + " Y: " + fYdim);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Requested Plot Types: " + fViewType);
				SettingsWriter.append(System.getProperty("line.separator"));

				SettingsWriter.append("Requested Dendrograms: " + fdendType);

				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("SOM Node Scale: " + fNodeScale);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Radar Plot Color Palette: " + fRadarColor);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("SOM Node Color Palette: " + fPlotPalette);
				SettingsWriter.append(System.getProperty("line.separator"));
				SettingsWriter.append("Seed Value: " + seed);



				SettingsWriter.close();
			}
			catch (IOException e) {
				System.out.println("An error occurred writing to the RunSettings file.");
				e.printStackTrace();
			}

		}
		// The exported input is deleted in every case that reaches here. invFlag and selementer
		// tell the next getElement call to open the histogram and remove the plugin node for this
		// query element.
		sampleFile.delete();
		invFlag = true; 
		selementer = fcmlQueryElement;

		return results;

	}

	/**
	 * Builds one parent RectangleGate with ID "FlowSOM_<pop>_<runID>" spanning 0.4 to nClust +
	 * 0.4, plus one child per cluster spanning i ± 0.3 on the derived parameter. For nClust = 3
	 * the parent spans 0.4 to 3.4 and the children span 0.7 to 1.3, 1.7 to 2.3 and 2.7 to 3.3, so
	 * an integer cluster value k falls only in child k.
	 */
	public static void addGatingML2(ExternalAlgorithmResults results, String parName, int nClust, String popName, String runID) {
		//make and add the GatingML section

		SElement gatingml2 = new SElement("gating:Gating-ML");
		SElement flowsomEventsGate = new SElement("gating:RectangleGate");

		flowsomEventsGate.setString("gating:id", "FlowSOM" + "_" + popName + "_"+ runID);

		gatingml2.addContent(flowsomEventsGate);

		SElement dimElem2 = new SElement("gating:dimension");
		dimElem2.setDouble("gating:min", 0.4);
		dimElem2.setDouble("gating:max", nClust + 0.4);

		flowsomEventsGate.addContent(dimElem2);

		SElement fcsDimElem2 = new SElement("data-type:fcs-dimension");
		fcsDimElem2.setString("data-type:name", parName);

		dimElem2.addContent(fcsDimElem2);

		for (int i = 1; i <= nClust; i++) {
			SElement gate = new SElement("gating:RectangleGate");
			gate.setString("gating:id", parName + "_" + i);

			gate.setString("gating:parent_id", "FlowSOM" + "_" + popName + "_"+ runID);
			gatingml2.addContent(gate);
			SElement dimElem3 = new SElement("gating:dimension");
			dimElem3.setDouble("gating:min", i - 0.3);
			dimElem3.setDouble("gating:max", i + 0.3);

			gate.addContent(dimElem3);
			SElement fcsDimElem3 = new SElement("data-type:fcs-dimension");
			fcsDimElem3.setString("data-type:name", parName);
			dimElem3.addContent(fcsDimElem3);
		}
		results.setGatingML(gatingml2.toString());
	}


	/**
	 * Works on the query element's parent population, or on the sample node when there is none. It
	 * waits two seconds, then opens a histogram window on the derived parameter
	 * "FlowSOM.<fPopName>.<RunID>" and removes one plugin node from the tree.
	 */
	public static void removePInode(String RunID, SElement selement) {
		// 1. Create selected node

		Sample sample    = FJPluginHelper.getSample(selement);
		PopNode	selectedNode = (FJPluginHelper.getParentPopNode(selement) == null) ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(selement);

		// 2. Make sure the parent node shows the new child node.

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		// Open a histogram graph window on the derived parameter

		GraphSpec nodeSpec = selectedNode.getGraphSpec().clone(selectedNode.getSample());
		// SeqGeq graphs use a non-pivot view with a histogram y axis; FensaZa only needs the x
		// axis.
		if (isSeqGeq())
			nodeSpec.setPivot(false);

		// Under isSeqGeq both axes are set, with "Histogram" as the y axis; otherwise only the x
		// axis is named.
		if (isSeqGeq() )
			nodeSpec.setAxisNames("FlowSOM." + fPopName + "." + RunID, "Histogram"); else
				nodeSpec.setXAxisName( "FlowSOM." + fPopName + "." + RunID);

		nodeSpec.setType(DisplayType.Histogram);
		nodeSpec.setSmoothing(0);
		GateWinController ctrl = new GateWinController(selectedNode, nodeSpec);
		// The graph window is placed at the workspace frame's screen position.
		Point pter = selectedNode.getWorkspace().getJFrame().getLocationOnScreen();

		ctrl.init(pter);

		// Under isSeqGeq the sample's analytic parameters are exported before the graph is
		// evaluated.
		if (isSeqGeq() )
			selectedNode .getSample().exportAnalyticParameters();
        
        ctrl.eval(true);

        ctrl.getFrame().setVisible(true);

        // This code finds the population inode on the workspace and removes it.
        String popPath1 = selectedNode.getPresentablePathString(true);
        // When the node's path equals the sample name, the search looks at the sample node's
        // children for a name that exactly matches "FlowSOM". Otherwise it looks at the selected
        // node's children for a name containing "FlowSOM of". Only the first match is removed in
        // either case.
        if (Objects.equals(popPath1, selectedNode.getSample().getName())) {

            PopNode newParentNode = sample.getSampleNode();
            Optional<AppNode> optionalNode = newParentNode.getActualChildren().stream().filter(appNode -> appNode.getName().matches("FlowSOM")).findFirst();
            ExternalPopNode pluginNode = null;
            if (optionalNode.isPresent()) {
                pluginNode = (ExternalPopNode) optionalNode.get();
                selectedNode.removeAnalysisNode(pluginNode);
            }
        } else {
            ExternalPopNode pluginNode = null;
            Optional<AppNode> optionalNode = selectedNode.getChildren().stream().filter(appNode -> appNode.getName().contains("FlowSOM of")).findFirst();

            if (optionalNode.isPresent()) {
                pluginNode = (ExternalPopNode) optionalNode.get();
                selectedNode.removeAnalysisNode(pluginNode);
            }
        }


	}
	/**
	 * The first line becomes the table headers, with surrounding quotes removed and "<" and ">"
	 * turned into "(" and ")"; for example "\"CD3<x>\"" becomes "CD3(x)". Each later line with
	 * exactly as many fields as the header is parsed into doubles, and lines with another count
	 * are skipped. A field that is not a number throws NumberFormatException to the caller. A
	 * missing file leaves results untouched.
	 */
	private void addTableFromCSVToResults(ExternalAlgorithmResults results, File csvFile) {

		if (csvFile.exists()) {
			try {

				int nCols = 0;
				Scanner scan = new Scanner(csvFile);
				if (scan.hasNextLine()) {
					String line = scan.nextLine();
					String[] values = line.split(",");
					if (values != null) {
						nCols = values.length;
						// replace characters that will cause a problem with the exporter
						for (int i=0; i<nCols; i++) {
							values[i] = values[i].replaceAll("^\"|\"$", "").replace("<", Matcher.quoteReplacement("(")).replace(">", Matcher.quoteReplacement(")"));
						}
						results.setTableHeaders(values);
					}
				}

				ArrayList<double[]> listOfLines = new ArrayList<>();

				if (nCols > 0)
				{
					while (scan.hasNextLine())
					{
						String line = scan.nextLine();
						String[] values = line.split(",");
						if ((values != null) && (values.length == nCols))
						{
							double[] dV = new double[nCols];
							for (int i = 0; i < values.length; i++)
							{
								dV[i] = Double.parseDouble(values[i].replaceAll("^\"|\"$", ""));
							}
							listOfLines.add(dV);
						}
					}

					// The rows are copied into a rectangular array because setValuesTable takes
					// double[][]. An empty body gives a zero-row table.
					double[][] v = new double[listOfLines.size()][nCols];
					for (int i = 0; i < listOfLines.size(); i++)
					{
						for (int j = 0; j < nCols; j++)
						{
							v[i][j] = listOfLines.get(i)[j];
						}
					}
					results.setValuesTable(v);
				}
			}
			catch (FileNotFoundException e) {
			}  
		}
	}


	/**
	 * Splits on commas along with any whitespace around them, trims each piece and drops empty
	 * ones. For example " a , b,,c " gives "a", "b" and "c". A null input gives an empty list.
	 */
	protected static ArrayList<String> csvtoArrayList(String crunchifyCSV) {
		ArrayList<String> crunchifyResult = new ArrayList<String>();
		if (crunchifyCSV != null) {
			String[] splitData = crunchifyCSV.split("\\s*,\\s*");
			for (int i = 0; i < splitData.length; i++) {
				if (!(splitData[i] == null) && !(splitData[i].length() == 0)) {
					crunchifyResult.add(splitData[i].trim());
				}
			}
		}
		return crunchifyResult;
	}
	// Send back the external object paths
	public Map<String, String> getRObjsPaths(String selectedObjectString) {
		return rObjsPaths;
	}
}
