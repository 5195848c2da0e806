/*
 * Wraps the PHATE embedding as a population plugin: a dialog collects parameter names and
 * settings, invokeAlgorithm extracts a bundled executable into the output folder, runs it on the
 * exported CSV with command-line flags, and turns its result CSV into new derived parameters.
 * isSeqGeq picks between two host paths: one hands the result CSV straight to the results object,
 * the other merges it with the exported event numbers through generateDerivedParameterCSVFile and
 * PythonFlowCalculator. Settings survive a save through getElement and setElement, with the
 * setting keys suffixed by runID. The flags runAgain, runFinish and invFlag order the calls: a
 * dialog OK arms a run, a finished run blocks further runs and dialogs, and the next getElement
 * after a run schedules node removal once.
 */
package com.fensaza.plugin.phate.logic;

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
import com.zaldaza.lib.gui.panels.FJPanel;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.parsing.interpreter.ParseUtil;
import com.zaldaza.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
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
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * One instance holds one run's settings and its run state; the host calls the dialog,
 * invokeAlgorithm and the element methods on the same object, which share every field below.
 */
public class PHATE implements PopulationPluginInterface {

	// Constants
	private static final String				gVersion			= "1.0.0";
	/**
	 * Static, so the loaded icon is shared by all instances; it stays null and is retried on the
	 * next getIcon call while the resource cannot be found.
	 */
	private static Icon 					gIcon				= null;
	/**
	 * Placeholder until the first getName call replaces it with "PHATE_ID_" plus runID.
	 */
	private String pluginName = " ";
	private final String plugin_Icon = "/com/fensaza/plugin/phate/images/phate_cropped_44x44.jpg";
	/**
	 * Held per instance. The last getName or setElement call on this instance decides its key
	 * suffix and file names.
	 */
	private String runID ="1";
	private static final boolean executable = false;

	// Private Members/Settings from Phate
	private List<String>					parameterNames = new ArrayList<>();
	/**
	 * File names the bundled resource is written under in the output folder: this one on UNIX-like
	 * systems, phateScript otherwise.
	 */
	private static final String phateExe = "PHATE_Script";
	private static final String phateScript = "PHATE_Script.exe";

	// Script and executable resource locations
	private static final String				phatePyScriptLocation	= "/com/fensaza/plugin/phate/scripts/PHATE_Script.py";	
	private static final String					phateExeLocation		= "/com/fensaza/plugin/phate/scripts/PHATE_Script";
	private static final String					phateExeLocationWin		= "/com/fensaza/plugin/phate/scripts/PHATE_Script.exe";
	/**
	 * Set only by the directory chooser in promptForOptionsSeqGeq and persisted; null means no
	 * directory was chosen.
	 */
	private String							selectedOutputFilePath	= null;

	/**
	 * The dialogs store the chosen item lowercased, so after an OK this holds values such as
	 * "cosine" rather than the initial "Euclidean".
	 */
	private String distanceMetric = "Euclidean";
	private String deMethod = "negbinom";

	/**
	 * Both paths are filled in by invokeAlgorithm just before getArguments turns them into the
	 * --input and --output flags.
	 */
	private String dataFile = " ";
	private String outputFile= " ";
	/**
	 * Restored by setElement when the element carries the key; getElement does not write it.
	 */
	private String random_state= "np.random.RandomState(1234)";
	/**
	 * Holds the last batch parameter selected in promptForOptionsFensaZa and is always passed as
	 * --batchID, even when empty.
	 */
	private String fbatchID = "";

	//Modifiers
	private String True = "True";
	private String False = "False";
	private boolean angular = false;

	/**
	 * Pixel width of the HTML paragraph wrapping every tooltip, so long tooltips break into lines
	 * instead of one wide strip.
	 */
	private static final int fixedToolTipWidth = 400;
	private int decay = 15;
	private int num_components = 2;
	private double gamma =1.0;
	private boolean verbose =false;
	
	/**
	 * Starts true and is persisted per run; while true the exported sample CSV is kept, the
	 * command line and process output are printed, and the extracted script is kept by the UNIX
	 * runners.
	 */
	private boolean debug=true;
	/**
	 * runAgain is set only when a dialog ends with OK and cleared when a run succeeds; runFinish
	 * is set on success. Together they decide whether the dialog shows and whether invokeAlgorithm
	 * does any work.
	 */
	private boolean runAgain = false;
	private boolean batchCorrection = false;
	private boolean runFinish = false;
	/**
	 * Guards getName so the run ID is generated once per instance; setElement restores it so a
	 * reloaded run keeps its ID and file names.
	 */
	private boolean nameSet = false;
	private boolean showOutput = false;
	private int n_neighbors = 15;
	/**
	 * Set after a successful run to the parent population node, or the sample node when there is
	 * no parent; used by the settings file and the node-removal task in getElement.
	 */
	public PopNode theNode;

	private static final String space = " ";

	/**
	 * Set true after a successful run; the next getElement consumes it, schedules one node removal
	 * and saves it back as false.
	 */
	private boolean invFlag =false;

	private String citationLink = "https://www.nature.com/articles/s41587-019-0336-3";
	/**
	 * Sample element captured after a successful run, written as a child by getElement and read
	 * back by setElement, so the removal task can find the sample again.
	 */
	private SElement selement;
	@Override
	public String getName() {
		// First call only: generates runID from Utilities_MVP.getSaltString(4) and builds the name
		// from it; later calls return the cached name, so every key and file name of this run
		// shares the same suffix.
		if (!nameSet) {
			runID = Utilities_MVP.getSaltString(4);
			pluginName = "PHATE_ID_" + runID;
			nameSet = true;
			if (debug) System.out.println("Set plugin name SET to: " + pluginName);
			return pluginName;
		}	
		return pluginName;
	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	@Override
	public Icon getIcon() {
		// Lazy load from the jar; returns null without caching when the resource is absent.
		if (gIcon == null) {
			URL url = PHATE.class.getResource(plugin_Icon);
			if (url == null) {
				if (debug) System.out.println("Could not find icon in jar");
				return null;
			} else {
				if (debug) System.out.println("Set icon " + url.getPath());
				gIcon = new ImageIcon(url);

			}
		}

		return gIcon;
	}
	
	/**
	 * Created per dialog in promptForOptionsFensaZa and read when the dialog ends with OK; the
	 * batch list below is likewise replaced by an FJList in that dialog.
	 */
	private FJList fParameterNameList;
	//list for batch correction parameter selection.
    public JList fBECParNameList  = new JList<>(new DefaultListModel());

	/**
	 * Returns the live field, so later dialog changes show up in a list the caller already holds.
	 */
	@Override
	public List<String> getParameters() {
		return parameterNames;
	}

	/**
	 * The host exports the sample as CSV with channel values; generateDerivedParameterCSVFile
	 * refuses an ".fcs" export.
	 */
	@Override
	public ExportFileTypes useExportFileType() {
		return ExportFileTypes.CSV_CHANNEL;
	}

	@Override
	public SElement getElement() {
		// Calling getName here also fixes runID if it was not yet set, so the keys written below
		// all use the final suffix.
		SElement result = new SElement(getName());
		if (!parameterNames.isEmpty()) {
			SElement elem = new SElement("Parameters");
			result.addContent(elem);
			// Each parameter name becomes a "P" child with a "name" attribute under "Parameters";
			// setElement reads them back in the same order.
			parameterNames.stream().map((String pName) -> {
				SElement e = new SElement("P");
				e.setString("name", pName);
				return e;
			}).forEachOrdered((e) -> {
				elem.addContent(e);
			});
		}

		// Every setting key ends in runID, for example "decay" with runID "AB12" becomes
		// "decayAB12". setElement restores runID first and reads them back with the same suffix.
		result.setString("runID", runID);
		result.setString("outputFile"+runID, outputFile);
		result.setBool("debug"+runID, debug);
		result.setString("distanceMetric" + runID, distanceMetric);
		result.setString("dataFile" + runID, dataFile);
		result.setInt("n_neighbors" + runID,n_neighbors);
		result.setInt("decay"+runID,decay);
		result.setDouble("gamma"+runID,gamma);
		result.setInt("n_components" + runID, num_components);
		result.setBool("verbose"+runID,verbose);
		result.setBool("showOutput"+runID,showOutput);
		result.setBool("runAgain"+runID, runAgain);
		result.setBool("runFinish"+runID, runFinish);
		result.setBool("nameSet"+runID, nameSet);
		result.setString("pluginName"+runID, pluginName);
		result.setBool("batchCorrection"+runID, batchCorrection);
		result.setString("fbatchID"+runID, fbatchID);

		// Adds the sample element captured by invokeAlgorithm, so setElement can restore it as
		// selement.
		result.addContent(selement);
		if(selectedOutputFilePath!=null)
			result.setString("selectedOutputFile"+runID, selectedOutputFilePath);

		// Runs once per finished run: invokeAlgorithm sets invFlag, and it is cleared below before
		// being saved.
		if (invFlag){
			System.out.println("We've reached the invokeFlag section...");
			//removes the PHATE parameter nodes from the plugin node on a background thread

			ExecutorService threadPool;
			// A single-thread pool runs the removal off the calling thread; the removal targets
			// the two nodes named "PHATE_1_" and "PHATE_2_" plus runID under theNode.
			threadPool = Executors.newFixedThreadPool(1);


			Sample sample = FJPluginHelper.getSample(selement);
			System.out.println("What is the sample here?");
			System.out.println(sample);
			// Cleared before the flag is written below, so the saved element always records false
			// once the removal has been scheduled.
			invFlag = false;

			try {
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						UtilitiesIJT.UniParameterSelector.removePInode("PHATE_1_"+runID, "PHATE_2_"+runID, sample, theNode);
					}
				});
			}
			catch (Exception e) {
				System.out.println(e);
			}
			// shutdown lets the submitted task finish but accepts no further tasks, so the pool's
			// thread ends after the removal.
			threadPool.shutdown();


		}
		result.setBool("invokeFlag"+runID, invFlag);
		return result;
	}

	@Override
	public void setElement(SElement element) {
		// runID must be restored first because every other key is looked up with it as suffix; a
		// missing "runID" keeps the current value.
		runID = element.getString("runID", runID);
		nameSet = element.getBool("nameSet"+runID, nameSet);
		pluginName = element.getString("pluginName"+runID, pluginName);
		debug = element.getBool("debug"+runID, debug);

		// The parameter list is replaced only when a "Parameters" child exists; otherwise the
		// current names stay.
		SElement params = element.getChild("Parameters");
		if (params != null) {
			parameterNames.clear();
			params.getChildren().forEach((SElement elem) -> {
				parameterNames.add(elem.getString("name"));
			});
		}

		// Set the rest of the Phate Elements
		outputFile = element.getString("outputFile"+runID,outputFile);
		distanceMetric = element.getString("distanceMetric"+runID, distanceMetric);
		dataFile = element.getString("dataFile"+runID, dataFile);
		n_neighbors = element.getInt("n_neighbors"+runID,n_neighbors);
		// random_state and angular are read with defaults but getElement writes neither, so they
		// keep their current values unless the element carries those keys.
		random_state = element.getString("random_state" + runID, random_state);
		angular = element.getBool("angular"+runID, angular);
		decay = element.getInt("decay"+runID,decay);
		gamma = element.getDouble("gamma"+runID,gamma);
		num_components = element.getInt("n_components"+runID, num_components);
		verbose = element.getBool("verbose"+runID,verbose);
		selectedOutputFilePath = element.getString("selectedOutputFile"+runID,selectedOutputFilePath);
		// These three reads use the one-argument getBool, without the current value as fallback,
		// unlike the neighbouring keys.
		showOutput = element.getBool("showOutput"+runID);
		runAgain = element.getBool("runAgain"+runID);
		runFinish = element.getBool("runFinish"+runID);
		invFlag = element.getBool("invokeFlag"+runID,invFlag);
		batchCorrection = element.getBool("batchCorrection"+runID,batchCorrection);
		fbatchID = element.getString("fbatchID"+runID,fbatchID);
		// Restores the sample element saved by getElement so a later removal task can look up the
		// sample.
		selement = element.getChild("Sample");


	}

	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		// Both dialogs return true only on OK, which also sets runAgain so the next
		// invokeAlgorithm call actually runs.
		if (isSeqGeq()) {
			return promptForOptionsSeqGeq(fcmlQueryElement,pNames);
		} else {
			return promptForOptionsFensaZa(fcmlQueryElement,pNames);
		}
	}

	 public boolean promptForOptionsFensaZa(SElement fcmlQueryElement, List<String> pNames) {
	        // After a finished run the dialog is skipped and false returned; runAgain is set true
	        // only inside the dialogs, so this instance keeps its finished result.
	        if (!runAgain && runFinish){
	            if(debug) System.out.println("Run again false and run finished, true, show gene values.");
	            return false;
	        }

	        // Aliases the caller's list; on OK it is cleared and refilled in place, so the
	        // caller's list ends up holding the new selection.
	        parameterNames = pNames;

	        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
	        List<Object> guiObjects = new ArrayList();

	        DefaultListModel dlm = new DefaultListModel();
	        ArrayList<Integer> preSelectionList = new ArrayList<Integer>();
	        //Populate list with parameter names, but these have the full names (eg Lineage (APC-Vio770).
	        Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach((s) ->
	                {
	                    // String.matches tests the whole name against each regex in
	                    // PHATEConfig.forbiddenColumns; any match leaves the column out of the
	                    // list.
	                    if (!PHATEConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc))) {
	                        dlm.addElement(s);
	                        // Index recorded as dlm.size() - 1 right after the add, so it is the
	                        // position of this entry; entries starting "Comp-" are preselected.
	                        if (s.startsWith("Comp-")) preSelectionList.add(dlm.size() - 1);
	                    }
	                }
	        );


	        // This is the list whose selection is read on OK; the scroll pane wrapping it is what
	        // the dialog shows.
	        fParameterNameList = new FJList(dlm);
	        fParameterNameList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	        JScrollPane parListScrollPane = new JScrollPane(fParameterNameList);
	        //list is the object we will store the ones we want to add to gui.  So here using a temp instance of list.
	        JList list = new JList(dlm);
	        if (preSelectionList.size() > 0) {
	            int[] selected = preSelectionList.stream().mapToInt(Integer::intValue).toArray();
	            fParameterNameList.setSelectedIndices(selected);
	            list.setSelectedIndices(selected);
	        }
	        guiObjects.add(parListScrollPane);


	        String[] distFunctions = new String[]{"Euclidean","Manhattan","Cosine","Hamming"};

	        FJComboBox distanceMetricComboBox = new FJComboBox(distFunctions);
	        FJPanel distanceMetricPanel = new FJPanel();
	        distanceMetricComboBox.setName("DistanceMetricComboBox");
	        distanceMetricComboBox.setToolTipText("Metric to calculate distances");
	        HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), distanceMetricComboBox, Box.createHorizontalGlue());

	        distanceMetricPanel.add(hboxParameterCB1);
	        HBox hboxPanels = new HBox(Box.createHorizontalGlue(), distanceMetricPanel, Box.createHorizontalGlue());
	        guiObjects.add(hboxPanels);


	        //KNNs
	        FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
	        String n_neighborsLabelTooltip = "Sets the number of Nearest Neighbors to use for calculating the kernel bandwidth.";
	        n_neighborsLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");
	        // Accepts 0 to 99 and starts at the stored neighbour count, so a reopened dialog shows
	        // the last values.
	        RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
	        n_neighborsField.setInt(n_neighbors);
	        n_neighborsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");
	        GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
	        HBox n_neighborsBox = new HBox(Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue());
	        guiObjects.add(n_neighborsBox);


	        //decay
	        FJLabel cellFilterGenePercentLabel12 = new FJLabel("Decay:");
	        String cellFilterGenePerecentTooltip12 = "Decreasing decay increases connectivity on the graph," +
	                "increasing decay decreases connectivity.";
	        cellFilterGenePercentLabel12.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + cellFilterGenePerecentTooltip12 + "</p></html>");
	        // Decay is limited to 5 to 100.
	        RangedIntegerTextField numCellsExpressedFilterField2 = new RangedIntegerTextField(5, 100);
	        numCellsExpressedFilterField2.setInt(decay);
	        numCellsExpressedFilterField2.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + cellFilterGenePerecentTooltip12 + "</p></html>");
	        GuiFactory.setSizes(numCellsExpressedFilterField2, new Dimension(50, 25));
	        HBox cellFilterGenePercentBox12 = new HBox(Box.createHorizontalGlue(), cellFilterGenePercentLabel12, numCellsExpressedFilterField2, Box.createHorizontalGlue());
	        guiObjects.add(cellFilterGenePercentBox12);


	        //gamma
	        FJLabel numGammaLabel = new FJLabel("Gamma:");
	        String numGammaTooltip12 = "Choose the gamma value for PHATE. This information distance constant " +
	                "be can set from -1.0 to 1.0. gamma=1 gives the PHATE log potential, gamma=0 gives a square root potential.";
	        numGammaLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numGammaTooltip12 + "</p></html>");
	        // Gamma is limited to -1.0 to 1.0 and formatted with two decimals by IntlFormatter(2).
	        RangedDoubleTextField numGammaField = new RangedDoubleTextField(-1.0, 1.0, new IntlFormatter(2));
	        numGammaField.setDouble(gamma);
	        numGammaField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numGammaTooltip12 + "</p></html>");


	        GuiFactory.setSizes(numGammaField, new Dimension(50, 25));
	        HBox numGammaBox1 = new HBox(Box.createHorizontalGlue(), numGammaLabel, numGammaField, Box.createHorizontalGlue());
	        guiObjects.add(numGammaBox1);


	        FJLabel numComponentsLabel = new FJLabel("Number of Components:");
	        String numComponentsTooltip12 = "Choose the number of derived parameters for PHATE. Choose values 2 or 3.";
	        numComponentsLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip12 + "</p></html>");
	        // In FensaZa only 2 or 3 components are allowed. SeqGeq allows 2 to 40.
	        RangedIntegerTextField numComponentsField = new RangedIntegerTextField(2, 3);
	        // This dialog caps components at 3; promptForOptionsSeqGeq allows up to 40.
	        numComponentsField.setInt(num_components);
	        numComponentsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip12 + "</p></html>");
	        GuiFactory.setSizes(numComponentsField, new Dimension(50, 25));
	        HBox numComponentsBox1 = new HBox(Box.createHorizontalGlue(), numComponentsLabel, numComponentsField, Box.createHorizontalGlue());
	        guiObjects.add(numComponentsBox1);


	        String batchCorrectToolTip = "Select this option to perform MNN batch correction prior to PHATE embedding. " +
	                "Next, select your keyword that identifies your batches. The keyword must be integer values without spread.";
	        FJLabel batchCorrectLabel = new FJLabel("Batch Correct");
	        batchCorrectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	        final JCheckBox fbatchCorrectionCheckbox = new JCheckBox();
	        fbatchCorrectionCheckbox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + batchCorrectToolTip + "</p></html>");
	        // The checkbox always starts unchecked, whatever batchCorrection holds from an earlier
	        // run.
	        fbatchCorrectionCheckbox.setSelected(false);
	        fbatchCorrectionCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
	        GuiFactory.setSizes(fbatchCorrectionCheckbox, new Dimension(40, 25));

	        GuiFactory.setSizes(batchCorrectLabel,new Dimension(66,25));

	        //batch parameter selector
	        //the par selection box will consist of all sample parameter names (all $PNS values from the keywords).
	        DefaultListModel dlm2= new DefaultListModel();
	        ArrayList <Integer> preSelectionList2 = new ArrayList<Integer>();

	        //Populate list with parameter names, but these have the full names (eg Lineage (APC-Vio770).
	        Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach((s) ->
	                {
	                    // The batch list uses the separate forbiddenCategoricalColumns patterns,
	                    // and preselects names starting "Batch".
	                    if (!PHATEConfig.forbiddenCategoricalColumns.stream().anyMatch(fbc -> s.matches(fbc))) {
	                        dlm2.addElement(s);
	                        if (s.startsWith("Batch")) preSelectionList2.add(dlm2.size() - 1);
	                    }
	                }
	        );


	        // Replaces the initial JList held in the public field with an FJList over dlm2.
	        fBECParNameList = new FJList(dlm2);

	        fBECParNameList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	        String batchIDTooltip = "Select the parameter that identifies the batches.";
	        //Scroll Panel.
	        JScrollPane becSelPanel = new JScrollPane(fBECParNameList);
	        becSelPanel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + batchIDTooltip + "</p></html>");
	        //If you don't set the size, it takes up the full panel, and grows in size.
	        Dimension dim = new Dimension(250, 40);
	        becSelPanel.setMaximumSize(dim);
	        becSelPanel.setMinimumSize(dim);
	        becSelPanel.setPreferredSize(dim);

	        JList list2 = new JList(dlm2);
	        if (preSelectionList2.size() > 0) {
	            int[] selected2 = preSelectionList2.stream().mapToInt(i -> i).toArray();
	            fBECParNameList.setSelectedIndices(selected2);
	            list2.setSelectedIndices(selected2);
	        }

	        FJLabel batchIDLabel = new FJLabel("Batch ID: ");
	        batchIDLabel.setHorizontalAlignment(SwingConstants.RIGHT);


	        guiObjects.add(new HBox(Box.createHorizontalGlue(), batchCorrectLabel, fbatchCorrectionCheckbox,Box.createHorizontalGlue()));
	        guiObjects.add(new HBox(Box.createHorizontalGlue(), batchIDLabel,becSelPanel,Box.createHorizontalGlue()));

	        // The batch list starts disabled; the listener below enables both the list and its
	        // scroll pane only while the checkbox is ticked.
	        becSelPanel.setEnabled(false);
	        fBECParNameList.setEnabled(false);

	        //action listeners here.
	        fbatchCorrectionCheckbox.addActionListener(new ActionListener(){
	            @Override
	            public void actionPerformed(ActionEvent e){
	                if (fbatchCorrectionCheckbox.isSelected()){
	                    becSelPanel.setEnabled(true);
	                    fBECParNameList.setEnabled(true);
	                } else if (!fbatchCorrectionCheckbox.isSelected() ){
	                    becSelPanel.setEnabled(false);
	                    fBECParNameList.setEnabled(false);
	                }

	            }
	        });
	        //// citation link
	        FJLabel citationFJLabel = new FJLabel();
	        guiObjects.add(citationFJLabel);
	        String textToDisplay11 = "<html><body>";
	        textToDisplay11 = textToDisplay11 + "<b> Citation </b><br>";
	        textToDisplay11 = textToDisplay11 + "<b>PHATE is developed by Moon, van Dijk, Wang, Gigante et al. <br>" +
	                "Visualizing Transitions and Structure for Biological Data Exploration <br>" +
	                "2019. Nature Biotechnology.</b><br>";
	        textToDisplay11 = textToDisplay11 + "</body></html>";

	        textToDisplay11 = textToDisplay11 + "</body></html>";
	        citationFJLabel.setText(textToDisplay11);
	        FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink,citationFJLabel);
	        // The dialog is modal with no parent; each object in guiObjects is stacked as one row,
	        // and the returned option decides what is stored.
	        guiObjects.add(citeIt);

	        //End of citation link



	        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "PHATE v" + getVersion(), JOptionPane.OK_CANCEL_OPTION,
	                JOptionPane.PLAIN_MESSAGE, null);



	        // Ensure user didn't quit
	        if (option == JOptionPane.OK_OPTION) {
	            // Clearing here empties the caller's list too, since parameterNames aliases
	            // pNames.
	            parameterNames.clear();

	            fParameterNameList.getSelectedValuesList().forEach(params -> {
	                // Need to parse the parameter name from the full name- Minus the $PnS.
	                if (params.toString().contains(":") && !isSeqGeq()) {
	                    // Cuts one character before the first colon. Example: "Comp-FITC-A :: CD3"
	                    // has its first colon at index 12, so substring(0, 11) gives "Comp-FITC-A"
	                    // without the trailing space.
	                    parameterNames.add(params.toString().substring(0, params.toString().indexOf(":") - 1));

	                } else {
	                    parameterNames.add(params.toString());
	                }

	            });

	            //Add the batch parameter selection to parameter name list.
	            for (Object obj: fBECParNameList.getSelectedValuesList()){
	                // The batch list is read whatever the checkbox state, so a preselected "Batch"
	                // entry is appended even with batch correction off; only the -b flag depends
	                // on the checkbox. The name is cut before " :: ", for example "Batch :: run"
	                // becomes "Batch".
	                String batchID = ""+obj;
	                int parDescIndex = batchID.indexOf(" :: ");
	                if (parDescIndex > 0)
	                    batchID = batchID.substring(0, parDescIndex);
	                parameterNames.add(batchID);
	                // With more than one row selected, every name is appended but fbatchID keeps
	                // only the last.
	                fbatchID = batchID;
	            }

	            if (debug) {
	                for (String parameterName : parameterNames) {
	                    System.out.println(parameterName);
	                }
	            }

	            // Arms the next invokeAlgorithm call; the combo box starts at its first item each
	            // time, so its current choice is what gets stored.
	            runAgain = true;
	            // Lowercased with Locale.US, so "Manhattan" becomes "manhattan" regardless of the
	            // default locale.
	            distanceMetric = distanceMetricComboBox.getSelectedItem().toString().toLowerCase(Locale.US);
	            decay  =numCellsExpressedFilterField2.getInt();
	            n_neighbors = n_neighborsField.getInt();
	            num_components = numComponentsField.getInt();
	            gamma = numGammaField.getDouble();
	            batchCorrection = fbatchCorrectionCheckbox.isSelected();
	            return true;
	        } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
	            return false;
	        }

	        return false;

	    }


	/**
	 * promptForOptionsSeqGeq method will create the UI when the invoke flow
	 * calculator is called.
	 * @param fcmlQueryElement
	 * @param pNames parameter names
	 * @return True or False depending on the button assigned.
	 */
	public boolean promptForOptionsSeqGeq(SElement fcmlQueryElement, List<String> pNames) {
		// Same gate as promptForOptionsFensaZa: a finished run without runAgain skips the dialog.
		if (!runAgain && runFinish){
			if(debug) System.out.println("Run again false and run finshed, true, show gene values.");
			return false;
		}

		// Aliases the caller's list; it is shown as the initial selection and refilled in place
		// only on OK.
		parameterNames = pNames;

		List<Object> guiObjects = new ArrayList();

		FJLabel explainTextFJLabel = new FJLabel();
		String textToDisplay = "<html><body>";
		textToDisplay = textToDisplay + "<h4><center>Potential of Heat diffusion for Affinity-based Transition Embedding: PHATE<center></h4>";
		textToDisplay = textToDisplay + "<ul>";
		textToDisplay = textToDisplay + "<li>Select Parameters for Embedding</li>";
		textToDisplay = textToDisplay + "<li>Choose the number of components to calculate</li>";
		textToDisplay = textToDisplay + "<li>Perform MNN batch correction on concatenated file(optional)</li>";
		textToDisplay = textToDisplay + "</ul>";
		textToDisplay = textToDisplay + "</body></html>";
		explainTextFJLabel.setText(textToDisplay);
		guiObjects.add(explainTextFJLabel);

		
		String[] distFunctions = new String[]{"Euclidean","Manhattan","Cosine","Hamming"};
		ParameterSelectionPanel pane = null;
		FJComboBox distanceMetricComboBox = null;
		// Without a parameter set manager no selection panel can be built, so the dialog is not
		// shown and false is returned.
		ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
		if(mgr == null){
			System.out.println("Parameter manager interface is null");
			return false;
		}
		// The panel gets a fixed 300 by 300 size so it neither collapses nor grows inside the
		// dialog.
		pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
		Dimension dim = new Dimension(300, 300);
		pane.setMaximumSize(dim);
		pane.setMinimumSize(dim);
		pane.setPreferredSize(dim);
		// The previous selection is shown; parameterNames, which is the caller's list, is emptied
		// and refilled only on OK.
		pane.setSelectedParameters(parameterNames);
		guiObjects.add(pane);
		
		
		distanceMetricComboBox = new FJComboBox(distFunctions);
		FJPanel distanceMetricPanel = new FJPanel();
		distanceMetricComboBox.setName("DistanceMetricComboBox");
		distanceMetricComboBox.setToolTipText("Metric to calculate distances");
		HBox hboxParameterCB1 = new HBox(Box.createHorizontalGlue(), distanceMetricComboBox, Box.createHorizontalGlue());
		
		distanceMetricPanel.add(hboxParameterCB1);	
		HBox hboxPanels = new HBox(Box.createHorizontalGlue(), distanceMetricPanel, Box.createHorizontalGlue());
		guiObjects.add(hboxPanels);


		//KNNs
		FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
		String n_neighborsLabelTooltip = "Sets the number of Nearest Neighbors to use for calculating the kernel bandwidth.";
		n_neighborsLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");
		// Same field ranges as promptForOptionsFensaZa except the component count.
		RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
		n_neighborsField.setInt(n_neighbors);
		n_neighborsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + n_neighborsLabelTooltip + "</p></html>");
		GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
		HBox n_neighborsBox = new HBox(Box.createHorizontalGlue(),n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue());
		guiObjects.add(n_neighborsBox);


		//decay
		FJLabel cellFilterGenePercentLabel1 = new FJLabel("Decay:");
		String cellFilterGenePerecentTooltip1 ="Decreasing decay increases connectivity on the graph," +
				"increasing decay decreases connectivity.";
		cellFilterGenePercentLabel1.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + cellFilterGenePerecentTooltip1 + "</p></html>");
		RangedIntegerTextField numCellsExpressedFilterField = new RangedIntegerTextField(5, 100);
		numCellsExpressedFilterField.setInt(decay);
		numCellsExpressedFilterField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + cellFilterGenePerecentTooltip1 + "</p></html>");
		GuiFactory.setSizes(numCellsExpressedFilterField,new Dimension(50,25));
		HBox cellFilterGenePercentBox1 = new HBox(Box.createHorizontalGlue(),cellFilterGenePercentLabel1, numCellsExpressedFilterField, Box.createHorizontalGlue());
		guiObjects.add(cellFilterGenePercentBox1);


		//gamma
		FJLabel numGammaLabel = new FJLabel("Gamma:");
		String numGammaTooltip1 = "Choose the gamma value for PHATE. This information distance constant "+
				"be can set from -1.0 to 1.0.\n gamma=1 gives the PHATE log potential, gamma=0 gives a square" +
				"\n root potential.";
		numGammaLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numGammaTooltip1 + "</p></html>");
		RangedDoubleTextField numGammaField = new RangedDoubleTextField(-1.0,1.0,new IntlFormatter(2));
		numGammaField.setDouble(gamma);
		numGammaField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numGammaTooltip1 + "</p></html>");


		GuiFactory.setSizes(numGammaField,new Dimension(50,25));
		HBox numGammaBox1 = new HBox(Box.createHorizontalGlue(),numGammaLabel, numGammaField,Box.createHorizontalGlue());
		guiObjects.add(numGammaBox1);
		
		
		FJLabel numComponentsLabel = new FJLabel("Number of Components:");
		String numComponentsTooltip1 = "Choose the number of derived parameters for PHATE. Choose values 2 or 3.";
		numComponentsLabel.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip1 + "</p></html>");
		// Up to 40 components here, while the other dialog caps at 3; the tooltip text still
		// mentions 2 or 3.
		RangedIntegerTextField numComponentsField = new RangedIntegerTextField(2,40);
		numComponentsField.setInt(num_components);
		numComponentsField.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + numComponentsTooltip1 + "</p></html>");
		GuiFactory.setSizes(numComponentsField,new Dimension(50,25));
		HBox numComponentsBox1 = new HBox(Box.createHorizontalGlue(), numComponentsLabel, numComponentsField, Box.createHorizontalGlue());
		guiObjects.add(numComponentsBox1);
		
		
		String batchCorrectToolTip = "Select this option to perform MNN batch correction prior to PHATE embedding. " +
				"Note, the file must be concatenated, the SampleID keyword will convey the batches. This can add significant time to the calculation";
		FJLabel batchCorrectLabel = new FJLabel("Batch Correct");
		batchCorrectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		final JCheckBox fbatchCorrectionCheckbox = new JCheckBox();
		fbatchCorrectionCheckbox.setToolTipText("<html><p width=\"" + fixedToolTipWidth + "\">" + batchCorrectToolTip + "</p></html>");
		// Starts unchecked each time; ticking it adds "SampleID" to the exported parameters on OK,
		// which getArguments pairs with the -b flag.
		fbatchCorrectionCheckbox.setSelected(false);
		fbatchCorrectionCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
		GuiFactory.setSizes(fbatchCorrectionCheckbox, new Dimension(40, 25));
		GuiFactory.setSizes(batchCorrectLabel,new Dimension(66,25));

		HBox BECbox = new HBox(Box.createHorizontalGlue(), fbatchCorrectionCheckbox, batchCorrectLabel, Box.createHorizontalGlue());
		guiObjects.add(BECbox);
		
		
		
		
		// When ticked, a second dialog after OK asks for the output directory.
		JCheckBox changeOutputFolder = new JCheckBox("Change Output Directory");
		changeOutputFolder.setSelected(false);
		changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");
		HBox createGatesBox = new HBox(Box.createHorizontalGlue(), changeOutputFolder, Box.createHorizontalGlue());
		guiObjects.add(createGatesBox);

		//// citation link
		FJLabel citationFJLabel = new FJLabel();
		guiObjects.add(citationFJLabel);
		String textToDisplay11 = "<html><body>";
		textToDisplay11 = textToDisplay11 + "<b> Citation </b><br>";
		textToDisplay11 = textToDisplay11+  "<b>PHATE is developed by Moon, van Dijk, Wang, Gigante et al. <br>"+
				"Visualizing Transitions and Structure for Biological Data Exploration <br>"+
				"2019. Nature Biotechnology.</b><br>";
		textToDisplay11 = textToDisplay11 + "</body></html>";

		textToDisplay11 = textToDisplay11 + "</body></html>";
		citationFJLabel.setText(textToDisplay11);
		FJLabel citeIt = UtilitiesIJT.makeCLink(citationLink,citationFJLabel);
		guiObjects.add(citeIt);


		// Modal dialog with no parent; everything below runs only once it is closed.
		int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "PHATE v" + getVersion(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null);


		// Ensure user didn't quit
		if (option == JOptionPane.OK_OPTION) {
			// The panel selection replaces the caller's list contents, then "CellId" is appended
			// once if missing.
			parameterNames.clear();
			parameterNames.addAll(pane.getParameterSelection());
			
			//add CellId file parameter
			if (!parameterNames.contains("CellId"))
				parameterNames.add("CellId");
			
			// Added only when batch correction is ticked, after "CellId".
			if (fbatchCorrectionCheckbox.isSelected()){
				parameterNames.add("SampleID");
			}
	
			if (debug) {
				for (String parameterName : parameterNames) {
					System.out.println(parameterName);
				}
			}

			// The settings are stored before the directory dialog, so they stay changed even when
			// that dialog is cancelled and false is returned.
			runAgain = true;
			distanceMetric = distanceMetricComboBox.getSelectedItem().toString().toLowerCase(Locale.US);
			decay  =numCellsExpressedFilterField.getInt();
			n_neighbors = n_neighborsField.getInt();
			num_components = numComponentsField.getInt();
			gamma = numGammaField.getDouble();
			batchCorrection = fbatchCorrectionCheckbox.isSelected();
			
			// Selecting Output File Directory
			if (changeOutputFolder.isSelected()) {
				// JFileChooserMV is shown inside a confirm dialog; its selection is read only on
				// OK.
				List<Object> guiObjects2 = new ArrayList<Object>();
				JFileChooserMV panel = new JFileChooserMV();
				guiObjects2.add(panel);
				int option1 = JOptionPane.showConfirmDialog(null, guiObjects2.toArray(),
						"Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
	
				if (option1 == JOptionPane.OK_OPTION) {
					// Stored as an absolute path and persisted by getElement under
					// "selectedOutputFile" plus runID.
					selectedOutputFilePath = panel.getSelection().getAbsolutePath();
					return true;
				}
				else if (option1 == JOptionPane.CANCEL_OPTION || option1 == JOptionPane.CLOSED_OPTION) {
					// Cancelling the directory choice clears the stored path and returns false,
					// although runAgain is already true.
					selectedOutputFilePath = null;
					JOptionPane.showMessageDialog(null, "Directory was not selected, uncheck select directory for automatic selection by SeqGeq");
					return false;
				}
			} 
			// Reached when the directory box is unticked, or the directory dialog returns an
			// option other than OK, cancel or closed.
			return true;
		} else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
			return false;
		}
		return false;
	}
	
	
	/**
	 * Tests if seqgeq is the current app being run, calls a methods in the FJ_API.
	 * @return boolean 
	 */
	public static boolean isSeqGeq(){
		// True only when an application instance exists and its name contains "seqgeq" in any
		// case. A missing instance or name counts as FensaZa.
		if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null &&
				FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")){

			return true;
		}
		return false;
	}

	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		// Check if run again is set
		if (!runAgain){
			System.out.println("Blocked run again, can only be invoked by opening plugin node.");
			return new ExternalAlgorithmResults();
		}

		// Without runAgain, or once runFinish is set, an empty result is returned and nothing is
		// written or started.
		if (runFinish) return new ExternalAlgorithmResults();

		// Important output files
		File phateResults = new File(outputFolder, "Results_PHATE_"+ runID + ".csv");
		// outputFile and dataFile must be set before getArguments, which reads them into --output
		// and --input.
		outputFile = phateResults.getAbsolutePath();
		dataFile = sampleFile.getAbsolutePath();

		// Build Phate command and execute
		List<String> args = getArguments();
		// Extracts the platform resource into outputFolder; any failure there yields null and the
		// error dialog below.
		File scriptFile = getPhateScriptDriver(outputFolder);
		if (scriptFile == null) {
			JOptionPane.showMessageDialog(null, "Error in calculating PHATE contact Technical Support.");
			return new ExternalAlgorithmResults();
		}


		// On a system that is neither UNIX nor Windows nothing runs, the result file is normally
		// absent, and the error dialog follows.
		if (CMLFlowCalculator.isUNIX()) {
			executePhateUNIX(scriptFile,args);
		}
		else if (CMLFlowCalculator.isWindows()) {
			executePhateWindows(scriptFile, args);
		}
		// Success is judged only by the result file existing; the process exit code is not
		// checked.
		if (phateResults.exists()) {
			// The exported sample CSV is kept in debug mode for inspection; the extracted script
			// is always removed.
			if (!debug) {
				sampleFile.delete();
			}
			scriptFile.delete();
			ExternalAlgorithmResults results = new ExternalAlgorithmResults();
			// Marks the run done so later dialogs and invocations are skipped.
			runFinish = true;
			runAgain = false;
			results.setWorkspaceString("PHATE completed");
			Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
			// Uses the parent population node when there is one, otherwise the sample's own node;
			// theNode is then the anchor for the settings file and the later node removal.
			theNode = ((FJPluginHelper.getParentPopNode(fcmlQueryElement)==null) ?
					(PopNode) (Object) sample.getSampleNode(): FJPluginHelper.getParentPopNode(fcmlQueryElement));

			// Captured here so getElement can save it and its removal task can look up the sample.
			selement = sample.getElement();
			//SeqGeq will handle creating the parameter for us, FensaZa will need post processing.
			if (isSeqGeq()) {
				// On this host the result CSV is passed straight through and invFlag is set so the
				// next getElement schedules node removal.
				results.setCSVFile(phateResults);
				runAgain = false;
				invFlag = true;
				return results;
			}
			
			//Get the CSV Path
			mergeCSVFile(fcmlQueryElement, results, phateResults, sampleFile, outputFolder);
			// Written next to the results as "RunSettings_" plus runID plus ".txt", one setting
			// per line using the system line separator.
			File settingsFile = new File(outputFolder.getAbsolutePath() + "/" + "RunSettings_"+ runID + ".txt");
			
			// try-with-resources closes the writer even when a write fails; an IOException only
			// prints a message and the run still counts as successful.
			try (FileWriter SettingsWriter = new FileWriter(settingsFile)) {
			      String linebreak =  System.getProperty("line.separator");
			      SettingsWriter.append("PHATE Settings");
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Sample Node: " + theNode.getPresentablePathString(false));
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Distance Metric: " + distanceMetric);
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Decay: " + decay);
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Number of Nearest Neighbors: " + n_neighbors);
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Number of Components: " + num_components);
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Gamma: " + gamma);
			      SettingsWriter.append(System.getProperty("line.separator"));
			      SettingsWriter.append("Batch Correction Performed: " + batchCorrection);
			      SettingsWriter.close();
			      System.out.println("Successfully wrote to the file.");
			    } catch (IOException e) {
			      System.out.println("An error occurred.");
			      e.printStackTrace();
			    }

			// Same end state as the other branch: runAgain false, runFinish true, invFlag set for
			// the next getElement.
			runAgain = false;
			invFlag = true;
			return results;
		}
		else {
			JOptionPane.showMessageDialog(null, "Error in calculating PHATE contact Technical Support.");
			return new ExternalAlgorithmResults();
		}

	}

	/**
	 * Merges the PHATE results with the exported sample events and adds
	 * the result as a cluster parameter to the FensaZa workspace.
	 * @param fcmlQueryElement
	 * @param results
	 * @param phateResults
	 * @param sampleFile
	 * @param outputFolder
	 */
	private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File phateResults, File sampleFile, File outputFolder) {
		// Three steps, each failing with the same error message on results: merge with event
		// numbers, wrap as an FJFileRef, then let PythonFlowCalculator build the derived-parameter
		// file. IOExceptions are swallowed and show up as a null result.
		File restFile = null;
		try{
		// noVal is 0.0, so events without a PHATE row get zeros in every column.
		restFile = generateDerivedParameterCSVFile(fcmlQueryElement, results, phateResults, sampleFile, getName(),
				outputFolder.getAbsolutePath(), 0.0);
		}catch(IOException e){

		}
		if (restFile == null) {
			results.setErrorMessage("Could not merge the PHATE results with the sample.");
			return;
		}
		FJFileRef csvFile = null;
		try{
			csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
		}catch(IOException e){

		}
		if (csvFile == null) {
			results.setErrorMessage("Could not merge the PHATE results with the sample.");
			return;
		}
		// Total event count and sample name are read from the query element and passed to
		// PythonFlowCalculator along with the merged file.
		int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
		String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
		PythonFlowCalculator cal = new PythonFlowCalculator();
		FJFileRef retFile = null;
		try{
			retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
		}catch(IOException e){

		}
		if (retFile == null) {
			results.setErrorMessage("Could not merge the PHATE results with the sample.");
			return;
		}
		// The final file becomes a cluster parameter named "plugin" on the results.
		PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());

	}

	/**
	 * Writes a CSV file that pairs the event numbers of the sample export with the
	 * rows of the plugin CSV file, filling events without a value with noVal.
	 * @param fcmlElem
	 * @param algorithmResults
	 * @param pluginCSVFile
	 * @param sampleCSVFile
	 * @param pluginName
	 * @param outputFolder
	 * @param noVal
	 * @return File with merged contents of the phate CSV file.
	 * @throws java.io.IOException
	 */
	private static File generateDerivedParameterCSVFile(SElement fcmlElem, ExternalAlgorithmResults algorithmResults, File pluginCSVFile,
			File sampleCSVFile, String pluginName, String outputFolder, double noVal) throws IOException {
		// Returns null without a message when either input file is missing; mergeCSVFile then
		// reports the failure.
		if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
			return null;
		}
		// Needs a CSV export, as chosen by useExportFileType; an ".fcs" export sets an error and
		// yields null.
		if (sampleCSVFile.getName().endsWith(".fcs")) {
			algorithmResults.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
			return null;
		}

		// The external population node supplies the path used to name the output file.
		SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
		if (externalPopNodeElement == null) {
			return null;
		}

		// numEvents bounds the rows written: fill rows stop there and the tail is padded up to it.
		int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);
		BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
		BufferedReader pluginCSVFileReader = null;
		Writer output = null;
		try {
		String sampleCSVLine = sampleCSVFileReader.readLine();
		// Stays -1 when no header token contains "EventNumberDP"; with several matches the last
		// one wins.
		int eventNumColumnIndex = -1;
		int colCt = 0;
		StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if(token.contains("EventNumberDP")) {
				eventNumColumnIndex = colCt;
			}
			colCt++;
		}
		// The first plugin line is its header; it is copied after "EventNumberDP" in the output
		// header.
		pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile));
		String pluginCSVLine = pluginCSVFileReader.readLine();

		colCt = 0;
		tokenizer = new StringTokenizer(pluginCSVLine,",");
		// Builds one fill row with one value per output column. Example: with noVal 0.0 and a
		// header "PHATE_1,PHATE_2", it starts " 0.0," and gains "0.0," twice, then the last comma
		// is cut, giving " 0.0,0.0,0.0".
		String noEventLine = " " + noVal + ",";

		while(tokenizer.hasMoreTokens()) {
			noEventLine += noVal + ",";
			tokenizer.nextToken();
			colCt++;
		}
		// Always true here, since the start already ends in a comma.
		if (noEventLine.endsWith(",")) {
			noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
		}
		noEventLine += "\n";

		// The node path minus its last element, joined with dots, prefixes the file name. Example:
		// a path of A, B, C gives "A.B.", while a one-element path is kept whole.
		String pathString = externalPopNodeElement.getString("path");
		List<String> paths = StringUtil.stringToPath(pathString);
		paths = new ArrayList<String>(paths);
		if (paths.size() > 1) {
			paths.remove(paths.size() - 1);

		}
		pathString = "";
		for (String p : paths) {
			pathString += p + ".";
		}
		String sampleName = FJPluginHelper.getSampleName(fcmlElem);
		// Strips a trailing ".fcs", then ".csv" or ".txt"; the last two share a length, so
		// ".csv".length() fits both.
		if (sampleName.endsWith(".fcs")) {
			sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
		}
		if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
			sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
		}
		// Example: prefix "A.B." and sample "s1.fcs" give "A.B.s1.EPA.csv" in outputFolder.
		String outFileName = pathString + sampleName + ".EPA" + ".csv";
		File outFile = new File(outputFolder, outFileName);
		output = new BufferedWriter(new FileWriter(outFile));
		int ct = 0;

		// ct counts data rows written, so row n of the output holds event n, with event numbers
		// read as 1-based. Example: event numbers 1, 2, 5 write rows 1 and 2, then two fill rows
		// for events 3 and 4, then the row for 5, leaving ct at 5.
		int eventNum = 0;
		output.write("EventNumberDP" + "," + pluginCSVLine + "\n");//event number column
		while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null
				&& (pluginCSVLine = pluginCSVFileReader.readLine()) != null) {
			// Sample and plugin lines are read in lockstep; the loop ends when either file runs
			// out, and the plugin line is not read once the sample file is exhausted.
			tokenizer = new StringTokenizer(sampleCSVLine,",");
			colCt = 0;
			String line = " ";
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (colCt == eventNumColumnIndex) {
					eventNum =(int) ParseUtil.getDouble(token);
					line += eventNum + ",";
				}
				colCt++;
			}
			// A negative event number ends the merge early; the remaining rows are then padded up
			// to numEvents.
			if (eventNum < 0) {

				break;
			}

			// fill events that were not exported
			while (ct < eventNum - 1 && ct < numEvents) {
				output.write(noEventLine);
				ct++;
			}
			// The plugin row is appended after the event number, matching the header order
			// "EventNumberDP" then the plugin columns.
			line += pluginCSVLine;
			output.write(line);
			output.write("\n");
			ct++;
		}
		// Pads the tail so the file has a row for every event up to numEvents, unless more rows
		// were already written.
		while (ct < numEvents) {

			output.write(noEventLine);
			ct++;
		}
		return outFile;
		} finally {
		// Runs before the caller receives outFile, so the writer is closed and flushed by then;
		// readers are closed even when an exception escapes.
		if (pluginCSVFileReader != null) pluginCSVFileReader.close();
		sampleCSVFileReader.close();
		if (output != null) output.close();
		}
	}

	
	/**
	 * Creates the arrayList of arguments for execution method.
	 * @return List of string arguments
	 */
	private List<String> getArguments() {

		// Flag order as built: input, output, runID, knns, decay, n_components, gamma, optional
		// -b, batchID, metric, optional -s, then -v. Example: defaults give "--knns=15",
		// "--decay=15", "--n_components=2" and "--gamma=1.0".
		List<String> args = new ArrayList<>();
		args.add("--input="+dataFile);
		args.add("--output="+outputFile);
		args.add("--runID="+runID);
		args.add("--knns="+n_neighbors);
		args.add("--decay="+decay);
		args.add("--n_components="+ num_components);
		args.add("--gamma="+ gamma);

		// Batch correction is signalled by the bare -b flag; --batchID follows on every run.
		if (batchCorrection) {
			args.add("-b");
		}
		args.add("--batchID="+ fbatchID);

		args.add("--metric=" + distanceMetric.toLowerCase());
		// -s is added only when isSeqGeq reports that host.
		if (isSeqGeq()){
			args.add("-s");
		}
		// -v is always passed, independent of the verbose field.
		args.add("-v");

		return args;
	}

	/**
	 * Obtain the phate script or executable.
	 * @param outputFolder : folder for the phate script to be extracted to
	 * @return File : PHATE script or exe
	 */
	private File getPhateScriptDriver(File outputFolder) {
		File scriptFile = null;
		// Any system not reported as UNIX gets the Windows resource; every exception is swallowed
		// and reported as null.
		if (CMLFlowCalculator.isUNIX()) {
			try {
				scriptFile = getPhateScript(phateExeLocation, phateExe, outputFolder);
			}
			catch(Exception e) {
			}
		}
		else {
			try {
				scriptFile = getPhateScript(phateExeLocationWin, phateScript, outputFolder);
			}
			catch(Exception e) {
			}
		}
		return scriptFile;
	}
	
	/**
	 * Extracts the PHATE resource from the jar into the output folder and makes it executable.
	 * @return File extracted script or executable
	 * @throws java.lang.Exception
	 */
	private File getPhateScript(String resourceName, String newName, File outputFolder) throws Exception {
		InputStream stream = null;
		OutputStream resStreamOut = null;
		File outFile = null;
		try {
			// Resource names start with "/", so they are resolved from the jar root rather than
			// this class's package.
			stream = PHATE.class.getResourceAsStream(resourceName);
			if(stream == null) {
				// Calling class could choose to fallback here with more system specific resource
				throw new Exception("Jar did not contain resource");
			}

			int readBytes;
			byte[] buffer = new byte[4096];
			outFile = new File(outputFolder, newName);
			resStreamOut = new FileOutputStream(outFile);
			// Copies in 4096-byte chunks until read returns -1 at end of stream, so any resource
			// size is handled.
			while ((readBytes = stream.read(buffer)) > 0) {
				resStreamOut.write(buffer, 0, readBytes);
			}

		}
		catch(Exception ex) {
			System.out.println("Exception at getting phate");
			throw ex;
		}
		finally {
			if(resStreamOut != null) {
				resStreamOut.close();
			}
			if(stream != null) {
				stream.close();
			}
		}
		if (debug) System.out.println("Wrote Phate script: " + outFile);
		// Marks the extracted file executable so it can be started directly as a command.
		outFile.setExecutable(true);
		return outFile;
	}
	
	/**
	 * Windows method will execute the PHATE executable on Windows.
	 * @param scriptFile
	 * @param arguments
	 * @return true indicating everything was successfully executed.
	 */
	private boolean executePhateWindows(File scriptFile, List<String> arguments) {
		try {
			List<String> cmdList = new ArrayList<>();
			// The executable path is the first array element and each argument is a separate
			// element, so paths with spaces need no quoting.
			cmdList.add(scriptFile.getAbsolutePath());
			cmdList.addAll(arguments);
			String[] cmd = cmdList.toArray(new String[0]);

			if (debug) {
				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println();
				System.out.println("Initiate script");
			}

			// Process output is echoed only in debug mode. Standard error is merged into standard
			// output.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			if (debug) {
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
			p.waitFor();
			// Returns true whenever the process starts and waitFor returns, whatever its exit
			// code; invokeAlgorithm checks the result file instead.
			return true;
		}
		catch(IOException | InterruptedException e) {
			System.err.println("Error in calculating PHATE");
			System.out.println(e);
			return false;
		}
	}
	
	/**
	 * Run the PHATE command using a Python script. For Mac or Linux distributions
	 * @param phateFile : File to check we will run the phate operation on
	 * @param arguments : command line arguments for the script
	 * @return File : Check results
	 */
	private File runPhateUNIX(File phateFile, List<String> arguments) {
		BufferedReader br = null;
		try {
			List<String> cmdList = new ArrayList<>();
			// Runs the script through the "python" command found on the system path, followed by
			// the script path and the arguments.
			cmdList.add("python");
			cmdList.add(phateFile.getAbsolutePath());
			cmdList.addAll(arguments);
			String[] cmd = cmdList.toArray(new String[0]);
			if (debug) {
				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println();
				System.out.println("Initiate script");
			}
			// Standard output is read to its end before standard error, and waitFor then blocks
			// until the process exits.
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader stdInput = new BufferedReader(new
					InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new
					InputStreamReader(p.getErrorStream()));


			String s = null;
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			p.waitFor();
		}
		catch(IOException | InterruptedException e) {
			System.err.println("Exception raised when executing PHATE");
			System.out.println(e);
		}

		finally {
			try
			{
				if (br != null) br.close();
			}
			catch (IOException e)
			{
				//can't do anything
			}
		}
		if (debug) {
			System.out.println("End Executing script");
		}
		else {
			// The script is removed only outside debug mode, here and in executePhateUNIX.
			phateFile.delete();
		}
		// Returns a File for dataFile, the input CSV, not the PHATE result.
		return new File(dataFile);
	}
	
	
	/**
	 * Executes the PHATE executable for MacOS/UNIX systems.
	 * @param phateFile
	 * @param arguments
	 * @return The file that called the method.
	 */
	private File executePhateUNIX(File phateFile, List<String> arguments) {
		BufferedReader br = null;
		try {
			List<String> cmdList = new ArrayList<>();
			// Unlike runPhateUNIX, the extracted executable is started directly, without an
			// interpreter.
			cmdList.add(phateFile.getAbsolutePath());
			cmdList.addAll(arguments);
			final String [] cmd = cmdList.toArray(new String[0]);
			if (debug) {
				// Display command line
				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println(" ");
				System.out.println("Start executing script");
			}
			// Standard error is merged into standard output; the output is echoed only in debug
			// mode.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

			if (debug) {
				BufferedReader stdInput = new BufferedReader(new
						InputStreamReader(p.getInputStream()));

				BufferedReader stdError = new BufferedReader(new
						InputStreamReader(p.getErrorStream()));

				String s = null;
				while ((s = stdInput.readLine()) != null) {
					System.out.println(s);
				}
				while ((s = stdError.readLine()) != null) {
					System.out.println(s);
				}
			}
			// Blocks until the executable exits; interruption or a start failure is printed and
			// control continues to the file check in invokeAlgorithm.
			p.waitFor();
		}
		catch(IOException | InterruptedException e) {
			System.err.println("Exception when executing PHATE Unix Executable");
			System.out.println(e);
		}

		finally {
			try
			{
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e)
			{
				//can't do anything
			}
		}
		if (debug) {
			System.out.println("End Executing script");
		}
		else {
			phateFile.delete();
		}
		// Returns a File for dataFile; invokeAlgorithm ignores the returned value.
		return new File(dataFile);
	}

}
