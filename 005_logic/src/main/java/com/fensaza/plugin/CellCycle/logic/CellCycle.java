/*
 * Lets the user pick a nuclear stain, a DNA replication stain and, optionally, a mitosis stain
 * from a sample's parameters. It then runs a native CellCycle executable, bundled in the jar, on
 * the exported CSV, and turns the output into a cluster parameter and a set of Gating-ML gates.
 * promptForOptions fills fParameterNames from the dialog. invokeAlgorithm then stores the input
 * and output paths in fields, builds the command-line arguments from those fields, copies the
 * executable into the output folder and runs it for the current platform. Only when the results
 * CSV appears does it convert that CSV through PythonFlowCalculator and read the population CSV to
 * choose which gates to emit. The random runID suffixes every saved element key, the gate IDs and
 * the --runID argument, and getElement/setElement persist it so a reloaded plugin keeps the same
 * keys.
 */
package com.fensaza.plugin.CellCycle.logic;

import com.fensaza.plugin.graphs.violin.CMLFlowCalculator;
import com.fensaza.plugin.graphs.violin.Utilities_MVP;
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
import com.zaldaza.lib.parsing.interpreter.ParseUtil;
import com.zaldaza.lib.xml.SElement;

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
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class CellCycle implements PopulationPluginInterface {

	/**
	 * Reported through getVersion.
	 */
	private static final String gVersion = "v1.0.2";

	/**
	 * Shared by all instances and loaded once by getIcon; it stays null while the image resource
	 * cannot be found, so each later call retries the lookup.
	 */
	private static Icon gIcon = null;
	/**
	 * Starts as a plain name and becomes "CellCycle_" plus runID the first time getName runs,
	 * unless setElement restored a saved name first.
	 */
	private String pluginName = "CellCycle";
	/**
	 * runID belongs to this instance. getName and setElement both
	 * overwrite it, and every element key below is suffixed with it.
	 */
	private String runID = "1";
	private final List<String> parameterNames = new ArrayList<String>();
	// The parameters selected for the analysis
	private List<String> fParameterNames = new ArrayList<String>();
	/**
	 * Replaced on each promptForOptions call by a list over the same model as the nuclear-stain
	 * combo box; the dialog result is read from the combo box.
	 */
	private FJList nuclearStainList = new FJList(new DefaultComboBoxModel());
	private FJList dnaReplicateList = new FJList(new DefaultComboBoxModel());
	private FJList ph3List = new FJList(new DefaultComboBoxModel());
	private static final String CC_EXE = "CellCycle";
	private static final String CC_EXE_FILE = "CellCycle.exe";
	private static final String CC_EXE_PATH = "/com/fensaza/plugin/CellCycle/scripts/" + CC_EXE;
	private static final String CC_EXE_PATH_WINDOWS = "/com/fensaza/plugin/CellCycle/scripts/" + CC_EXE_FILE;
	private String outputFile = "";
	private String dataFile = "";
	private String popFile = "";
	private boolean verbose = false;
	/**
	 * Defaults to true; besides logging, it keeps the exported sample file and, on UNIX, the
	 * copied executable after a run instead of deleting them.
	 */
	private boolean debug = true;
	/**
	 * Set once getName has generated runID, and restored by setElement, so a reloaded plugin does
	 * not draw a new runID that would no longer match its saved keys.
	 */
	private boolean nameSet = false;
	private boolean showOutput = false;
	/**
	 * Becomes true after invokeAlgorithm finishes with a results file, and is saved under the
	 * invokeFlag key.
	 */
	private boolean invFlag = false;
	/**
	 * Only saved and restored; the executable's arguments are built from fParameterNames instead.
	 */
	private String selectedParamsString = "";

    // The input population node.
    public com.zaldaza.fensaza.core.nodes.PopNode theNode;
    public String fPopName = "fPopName";

    // Cached sample element, stored with the plugin's element
	private SElement selement;

	/**
	 * Generates the four-character runID lazily on the first call, so any caller, including
	 * getElement, fixes the ID before keys are written; later calls return the same name.
	 */
	public String getName() {
		if (!nameSet) {
			runID = Utilities_MVP.getSaltString(4);
			pluginName = "CellCycle_" + runID;
			nameSet = true;
			if (debug) {
				System.out.println("Set plugin name SET to: " + pluginName);
			}
			return pluginName;
		} else {
			return pluginName;
		}
	}

	/**
	 * Returns null and leaves gIcon unset when the image is not in the jar; otherwise caches the
	 * ImageIcon for every instance.
	 */
	@Override
	public Icon getIcon() {
		if (gIcon == null) {
			String plugin_Icon = "/com/fensaza/plugin/CellCycle/images/CellCycle_image.jpg";
			final URL url = getClass().getResource(plugin_Icon);
			if (url == null) {
				if (debug) {
					System.out.println("Could not find icon in jar");
				}

				return null;
			}
			if (debug) {
				System.out.println("Set icon " + url.getPath());
			}
			gIcon = new ImageIcon(url);
		}
		return gIcon;
	}

	/**
	 * Returns the live list rather than a copy, so the host sees whatever promptForOptions or
	 * setElement last put in it.
	 */
	@Override
	public List<String> getParameters() {
		return fParameterNames;
	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExportFileTypes useExportFileType() {
		return ExportFileTypes.CSV_SCALE;
	}

	@Override
	public SElement getElement() {
		// getName runs first, so runID exists before any key below is suffixed with it; with the
		// default runID "1", for instance, verbose is stored under "verbose1".
		final SElement result = new SElement(getName());
		// Writes the selected names as nested Parameter elements under one Parameter child, the
		// shape setElement reads back; with no selection the child is left out and setElement
		// keeps its current list.
		if (!fParameterNames.isEmpty()) {
			final SElement elem = new SElement("Parameter");
			result.addContent(elem);
			fParameterNames.stream().map(pName -> {
				SElement e = new SElement("Parameter");
				e.setString("name", pName);
				return e;
			}).forEachOrdered(e -> elem.addContent(e));
		}
		// runID itself is stored without a suffix because setElement needs it before it can form
		// any other key.
		result.setString("runID", runID);
		result.setString("fPopName" + runID, this.fPopName);
		result.setBool("verbose" + runID, verbose);
		result.setBool("showOutput" + runID, showOutput);
		result.setBool("nameSet" + runID, nameSet);
		result.setString("pluginName" + runID, pluginName);
		result.setBool("invokeFlag" + runID, invFlag);
		result.addContent(selement);
		result.setString("outputFile" + runID, outputFile);
		result.setString("dataFile" + runID, dataFile);
		result.setString("popFile" + runID, popFile);
		result.setString("selectedParameters" + runID, selectedParamsString);
		return result;
	}

	@Override
	public void setElement(SElement element) {
		final SElement params = element.getChild("Parameter");
		if (params != null) {
			fParameterNames.clear();
			params.getChildren().forEach(elem -> fParameterNames.add(elem.getString("name")));
		}
		// Must come before every suffixed lookup below; with the old runID each key would miss and
		// the current field value would be kept as the default.
		runID = element.getString("runID", runID);
		nameSet = element.getBool("nameSet" + runID, nameSet);
		pluginName = element.getString("pluginName" + runID, pluginName);
		debug = element.getBool("debug" + runID, this.debug);
		outputFile = element.getString("outputFile" + runID, outputFile);
		dataFile = element.getString("dataFile" + runID, dataFile);
		popFile = element.getString("popFile" + runID, popFile);
		fPopName = element.getString("fPopName" + runID, fPopName);
		verbose = element.getBool("verbose" + runID, verbose);
		showOutput = element.getBool("showOutput" + runID);
		invFlag = element.getBool("invokeFlag" + runID, invFlag);
		// The sample element is read back from the child named Sample, which getElement adds
		// through selement.
		selement = element.getChild("Sample");
		selectedParamsString = element.getString("selectedParameters" + runID, selectedParamsString);
	}

	/**
	 * Shows a modal dialog with three combo boxes over the sample's parameter names, each
	 * preselected by a stain keyword, and returns true only on OK. On OK it rebuilds
	 * fParameterNames in a fixed order: nuclear stain, replication stain, then the mitosis stain
	 * only when its checkbox is ticked. A box with no selection adds nothing, so the list can end
	 * with zero to three names.
	 */
	@Override
	public boolean promptForOptions(final SElement fcmlQueryElement, final List<String> pNames) {
		if (fParameterNames == null) {
			fParameterNames = new ArrayList<>();
		}

		// From here the field is the caller's pNames list itself, so the clear and the adds after
		// OK change that list as well.
		fParameterNames = pNames;

		Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

		final DefaultComboBoxModel<String> dlm = new DefaultComboBoxModel<String>();
		final ArrayList<Integer> preSelectionList = new ArrayList<>();

		// Names matching any forbiddenColumns regex are left out. Of the rest, each name
		// containing DAPI and ending in 'A' has its model index recorded, and the first recorded
		// index becomes the default; if the kept names are FSC-A, DAPI-H and DAPI-A, only index 2
		// is recorded.
		Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach(s -> {
			if (CellCycleConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc))) {
				return;
			}
			dlm.addElement(s);

			if (s.contains("DAPI") && s.charAt(s.length() - 1) == 'A') {
				preSelectionList.add(dlm.getSize() - 1);
			}

		});

		nuclearStainList = new FJList(dlm);
		nuclearStainList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final DefaultComboBoxModel<String> dlmTwo = new DefaultComboBoxModel<String>();
		final ArrayList<Integer> preSelectionList2 = new ArrayList<>();

		// Same filter over the same names, preselecting the first kept name containing EdU or BrdU
		// and ending in 'A'.
		Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach(s -> {
			if (CellCycleConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc))) {
				return;
			}
			dlmTwo.addElement(s);

			if ((s.contains("EdU") || s.contains("BrdU")) && s.charAt(s.length() - 1) == 'A') {
				preSelectionList2.add(dlmTwo.getSize() - 1);
			}

		});

		dnaReplicateList = new FJList(dlmTwo);
		dnaReplicateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final DefaultComboBoxModel<String> dlmThree = new DefaultComboBoxModel<String>();
		final ArrayList<Integer> preSelectionList3 = new ArrayList<>();

		// Same again for the mitosis list, keyed on pH3.
		Arrays.stream(sample.getParameterLongNamesArray(true, false)).forEach(s -> {
			if (CellCycleConfig.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc))) {
				return;
			}
			dlmThree.addElement(s);
			if (s.contains("pH3") && s.charAt(s.length() - 1) == 'A') {
				preSelectionList3.add(dlmThree.getSize() - 1);
			}
		});

		ph3List = new FJList(dlmThree);
		ph3List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		
		final JLabel label1 = new JLabel("Select at least 2 parameters to be used for multidimensional Cell Cycle analysis.");
		
		final JLabel nucLabel = new JLabel("Nuclear Stain (DAPI, etc.):");
		nucLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		final JComboBox<String> cb1 = new JComboBox<String>(dlm);
		cb1.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		// A DefaultComboBoxModel selects its first element when that element is added, so index -1
		// is needed to clear the box when no name matched; getSelectedItem then returns null
		// unless the user picks an entry.
		if (!preSelectionList.isEmpty()) {
			cb1.setSelectedIndex(preSelectionList.get(0));
		} else {
			cb1.setSelectedIndex(-1);
		}
		
		final JLabel sLabel = new JLabel("DNA Replication Stain (EdU, BrdU, etc.):");
		sLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		final JComboBox<String> cb2 = new JComboBox<String>(dlmTwo);
		cb2.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		if (!preSelectionList2.isEmpty()) {
			cb2.setSelectedIndex(preSelectionList2.get(0));
		} else {
			cb2.setSelectedIndex(-1);
		}
		

		final JLabel ph3Label = new JLabel("Mitosis Stain (pH3, etc.)");
		// The mitosis label and box start hidden and only the checkbox listener shows them; the
		// box keeps its preselection while hidden, but its value is used only if the checkbox is
		// ticked.
		ph3Label.setVisible(false);
		ph3Label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		final JComboBox<String> cb3 = new JComboBox<String>(dlmThree);
		cb3.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		if (!preSelectionList3.isEmpty()) {
			cb3.setSelectedIndex(preSelectionList3.get(0));
		} else {
			cb3.setSelectedIndex(-1);
		}
		cb3.setVisible(false);
		
		final JCheckBox checkBox = new JCheckBox("Add Mitosis Stain");
		
		panel.add(label1);
		panel.add(Box.createRigidArea(new Dimension(0, 25)));
		panel.add(nucLabel);
		panel.add(cb1);
		panel.add(Box.createRigidArea(new Dimension(0, 10)));
		panel.add(sLabel);
		panel.add(cb2);
		panel.add(Box.createRigidArea(new Dimension(0, 10)));
		panel.add(checkBox);
		panel.add(ph3Label);
		panel.add(cb3);

		JOptionPane optionPane = new JOptionPane();
		optionPane.setMessage(panel);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

		// The listener is attached after the dialog exists because it calls dialog.pack to resize
		// the window when the mitosis row appears or disappears.
		final JDialog dialog = optionPane.createDialog("CellCycle");
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (checkBox.isSelected()) {
					ph3Label.setVisible(true);
					cb3.setVisible(true);
					dialog.pack();
				} else {
					ph3Label.setVisible(false);
					cb3.setVisible(false);
					dialog.pack();
				}
			}
		});
		// The dialog from createDialog is modal, so this call blocks until the user closes it.
		dialog.show();
		// getValue holds an Integer only when a button was pressed; closing the window leaves some
		// other value, which is treated as CLOSED_OPTION and leads to the false branch.
		int option = optionPane.getValue() instanceof Integer ? (Integer) optionPane.getValue() : JOptionPane.CLOSED_OPTION;

		if (option == JOptionPane.OK_OPTION) {

			if (this.fParameterNames != null) {

				this.fParameterNames.clear();

				String selectedNuclearStain = (String) cb1.getSelectedItem();
				String selectedDnaReplicateStain = (String) cb2.getSelectedItem();
				String selectedPh3Stain = (String) cb3.getSelectedItem();

				if (selectedNuclearStain != null) {
					// For "DAPI-A :: DAPI" the colon is at index 7, so substring(0, 6) keeps
					// "DAPI-A" and drops the space before the colon as well.
					if (selectedNuclearStain.contains(":"))
						// substring up until 1 character before the colon
						this.fParameterNames.add(selectedNuclearStain.substring(0, selectedNuclearStain.indexOf(":") - 1));
					else
						this.fParameterNames.add(selectedNuclearStain);
				}

				if (selectedDnaReplicateStain != null) {
					if (selectedDnaReplicateStain.contains(":"))
						// substring up until 1 character before the colon
						this.fParameterNames.add(selectedDnaReplicateStain.substring(0, selectedDnaReplicateStain.indexOf(":") - 1));
					else
						this.fParameterNames.add(selectedDnaReplicateStain);
				}

				if (checkBox.isSelected()) {
					if (selectedPh3Stain != null) {
						if (selectedPh3Stain.contains(":"))
							// substring up until 1 character before the colon
							this.fParameterNames.add(selectedPh3Stain.substring(0, selectedPh3Stain.indexOf(":") - 1));
						else
							this.fParameterNames.add(selectedPh3Stain);
					}
				}

				for (String parameterName : fParameterNames) {
					System.out.println(parameterName);
				}

			}
			// True on OK even when no box had a selection and the list ended empty.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Runs the executable on the exported sample and reports the results. It returns an error
	 * message when the executable could not be written, and an empty result after a message dialog
	 * when no results CSV appears.
	 */
	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {

		// Output names embed the full sample file name, extension included: for sample "s1.csv"
		// the files are Results_CellCycle_s1.csv.csv and Results_CellCycle_s1.csv_populations.csv.
		File cellCycleResults = new File(outputFolder, "Results_" + CC_EXE + "_" + sampleFile.getName() + ".csv");
		File cellCycleSubpopulations = new File(outputFolder, "Results_" + CC_EXE + "_" + sampleFile.getName() + "_populations" + ".csv");

		// These fields must be set before buildArguments, which reads them for --input, --output
		// and --population; getElement also saves them.
		outputFile = cellCycleResults.getAbsolutePath();
		dataFile = sampleFile.getAbsolutePath();
		popFile = cellCycleSubpopulations.getAbsolutePath();


		// Unquoted values are used because ProcessBuilder passes each list entry as one argument,
		// so paths containing spaces stay whole.
		List<String> args = buildArguments(false);

		File scriptFile = getCellCycleScriptDriver(outputFolder);
		if (scriptFile == null) {
			final ExternalAlgorithmResults errorResults = new ExternalAlgorithmResults();
			errorResults.setErrorMessage("Could not prepare the CellCycle executable.");
			return errorResults;
		}

		Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

		// Both execute methods block until the process exits; success is judged below solely by
		// whether the results file exists.
		if (CMLFlowCalculator.isUNIX()) {
			executeUNIX(scriptFile, args);
		} else if (CMLFlowCalculator.isWindows()) {
			executeWindows(scriptFile, args);
		}

		if (cellCycleResults.exists()) {
			// While debug is true, the default, the exported sample file is kept on disk.
			if (!debug) {
				// Delete sampleFile after successful run
				sampleFile.delete();
			}
			// Deleted here whether or not debug is set; on UNIX, executeUNIX has already removed
			// it when debug is false.
			scriptFile.delete();


			final ExternalAlgorithmResults results = new ExternalAlgorithmResults();
			results.setWorkspaceString("CellCycle completed");
			//Add the population results from the csv file:

			theNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);
			if (theNode == null) {
				theNode = (PopNode) sample.getSampleNode();
			} else {
				theNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);
			}
			selement = sample.getElement();

			// Turns the results CSV into a derived-parameter CSV sized by the query's total event
			// count and attaches it as the cluster parameter. Any exception here is printed, and
			// the results are still returned with their gates, possibly without that parameter.
			FJFileRef xyFileRef = null;
			try {
				xyFileRef = FJFileRefFactory.make(cellCycleResults.getAbsolutePath());
				FJFileRef ref = new PythonFlowCalculator().generateDerivedParameterCSVFile(xyFileRef,
						PluginHelper.getNumTotalEvents(fcmlQueryElement), sampleFile.getName(), outputFolder.getAbsolutePath());
				File finalCsvFile = ref.getLocalFile();
                // Create the cluster parameter
                PluginHelper.createClusterParameter(results, "plugin", finalCsvFile);


			} catch (Exception e) {
				e.printStackTrace();
			}

			invFlag = true;


			// Gates come from popFile, the population CSV the executable wrote next to the
			// results.
			addGatingML(results, popFile);

			return results;
		} else {
			JOptionPane.showMessageDialog(null, "Error in calculating results contact Technical Support.");
			

			return new ExternalAlgorithmResults();
		}
	}

	/**
	 * Builds one parent RectangleGate spanning 800 to 8200 on the derived parameter, plus a child
	 * gate for each known population name found in the population file. Each child is a band 200
	 * wide centred on a multiple of 1000: G1 at 1000, G2M 2000, S 3000, non-S 4000, Other 5000,
	 * Outliers 6000, G2 7000 and M 8000. An event with derived value 3000 therefore falls only in
	 * S. Names are matched exactly and case-sensitively, other names are ignored, and the parent
	 * is emitted even when none match.
	 */
	private void addGatingML(final ExternalAlgorithmResults results, String popFile) {

        List<String> populations = readPopulationFile(popFile);

		// Both the gate ID and the dimension name carry runID, so gates from different plugin
		// instances on one sample stay distinct.
		String gatingID = "CellCycle Results_" + runID;
		String derivedParameter = "CellCycle Population_" + runID;

        SElement gatingML = new SElement("gating:Gating-ML");

        SElement parentGate = new SElement("gating:RectangleGate");
		parentGate.setString("gating:id", gatingID);
		gatingML.addContent(parentGate);

        SElement parentDimElem = new SElement("gating:dimension");
		parentDimElem.setDouble("gating:min", 800);
		parentDimElem.setDouble("gating:max", 8200);
		parentGate.addContent(parentDimElem);

        SElement fcsParentDimElem = new SElement("data-type:fcs-dimension");
		fcsParentDimElem.setString("data-type:name", derivedParameter);
		parentDimElem.addContent(fcsParentDimElem);

        // Each child refers to the parent through gating:parent_id, which nests it under the
        // parent gate.
        if (populations.contains("G1")) {
            SElement g1Gate = new SElement("gating:RectangleGate");
			g1Gate.setString("gating:id", "G1");
			g1Gate.setString("gating:parent_id", gatingID);
			gatingML.addContent(g1Gate);

            SElement dimElem1 = new SElement("gating:dimension");
			dimElem1.setDouble("gating:min", 900);
			dimElem1.setDouble("gating:max", 1100);
			g1Gate.addContent(dimElem1);

            SElement fcsDimElem1 = new SElement("data-type:fcs-dimension");
			fcsDimElem1.setString("data-type:name", derivedParameter);
			dimElem1.addContent(fcsDimElem1);
		}

        if (populations.contains("G2M")) {
            SElement g2mGate = new SElement("gating:RectangleGate");
			g2mGate.setString("gating:id", "G2M");
			g2mGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(g2mGate);

            SElement dimElem2 = new SElement("gating:dimension");
			dimElem2.setDouble("gating:min", 1900);
			dimElem2.setDouble("gating:max", 2100);
			g2mGate.addContent(dimElem2);

            SElement fcsDimElem2 = new SElement("data-type:fcs-dimension");
			fcsDimElem2.setString("data-type:name", derivedParameter);
			dimElem2.addContent(fcsDimElem2);
		}

        if (populations.contains("S")) {
            SElement sGate = new SElement("gating:RectangleGate");
			sGate.setString("gating:id", "S");
			sGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(sGate);

            SElement dimElem3 = new SElement("gating:dimension");
			dimElem3.setDouble("gating:min", 2900);
			dimElem3.setDouble("gating:max", 3100);
			sGate.addContent(dimElem3);

            SElement fcsDimElem3 = new SElement("data-type:fcs-dimension");
			fcsDimElem3.setString("data-type:name", derivedParameter);
			dimElem3.addContent(fcsDimElem3);

		}

        if (populations.contains("non-S")) {
            SElement nonSGate = new SElement("gating:RectangleGate");
			nonSGate.setString("gating:id", "non-S");
			nonSGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(nonSGate);

            SElement dimElem4 = new SElement("gating:dimension");
			dimElem4.setDouble("gating:min", 3900);
			dimElem4.setDouble("gating:max", 4100);
			nonSGate.addContent(dimElem4);

            SElement fcsDimElem4 = new SElement("data-type:fcs-dimension");
			fcsDimElem4.setString("data-type:name", derivedParameter);
			dimElem4.addContent(fcsDimElem4);
		}

        if (populations.contains("Other")) {
            SElement otherGate = new SElement("gating:RectangleGate");
			otherGate.setString("gating:id", "Other");
			otherGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(otherGate);

            SElement dimElem5 = new SElement("gating:dimension");
			dimElem5.setDouble("gating:min", 4900);
			dimElem5.setDouble("gating:max", 5100);
			otherGate.addContent(dimElem5);

            SElement fcsDimElem5 = new SElement("data-type:fcs-dimension");
			fcsDimElem5.setString("data-type:name", derivedParameter);
			dimElem5.addContent(fcsDimElem5);
		}
        if (populations.contains("Outliers")) {
            SElement outlierGate = new SElement("gating:RectangleGate");
			outlierGate.setString("gating:id", "Outliers");
			outlierGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(outlierGate);

            SElement dimElem6 = new SElement("gating:dimension");
			dimElem6.setDouble("gating:min", 5900);
			dimElem6.setDouble("gating:max", 6100);
			outlierGate.addContent(dimElem6);

            SElement fcsDimElem6 = new SElement("data-type:fcs-dimension");
			fcsDimElem6.setString("data-type:name", derivedParameter);
			dimElem6.addContent(fcsDimElem6);
		}
        if (populations.contains("G2")) {
            SElement g2Gate = new SElement("gating:RectangleGate");
			g2Gate.setString("gating:id", "G2");
			g2Gate.setString("gating:parent_id", gatingID);
			gatingML.addContent(g2Gate);

            SElement dimElem7 = new SElement("gating:dimension");
			dimElem7.setDouble("gating:min", 6900);
			dimElem7.setDouble("gating:max", 7100);
			g2Gate.addContent(dimElem7);

            SElement fcsDimElem7 = new SElement("data-type:fcs-dimension");
			fcsDimElem7.setString("data-type:name", derivedParameter);
			dimElem7.addContent(fcsDimElem7);
		}
		if (populations.contains("M")) {
            SElement mGate = new SElement("gating:RectangleGate");
			mGate.setString("gating:id", "M");
			mGate.setString("gating:parent_id", gatingID);
			gatingML.addContent(mGate);

            SElement dimElem8 = new SElement("gating:dimension");
			dimElem8.setDouble("gating:min", 7900);
			dimElem8.setDouble("gating:max", 8100);
			mGate.addContent(dimElem8);

            SElement fcsDimElem8 = new SElement("data-type:fcs-dimension");
			fcsDimElem8.setString("data-type:name", derivedParameter);
			dimElem8.addContent(fcsDimElem8);
		}

		// The whole tree is serialized into one string on the results.
		results.setGatingML(gatingML.toString());

	}

    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File CellCycleResults,
                              File sampleFile, File outputFolder) {
        File restFile = null;
        try {
            restFile = generateDerivedParameterCSVFile(fcmlQueryElement, results, CellCycleResults, sampleFile, this.getName(), outputFolder.getAbsolutePath(), 0);
        } catch (IOException e) {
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
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
        } catch (IOException e) {
        }

        // Create the cluster parameter
        PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());
    }

	/**
	 * Joins the plugin CSV to the sample CSV row by row and writes pathString plus sample name
	 * plus ".EPA.csv", with one row per event so the file lines up with the full event count.
	 * Event numbers come from the sample's EventNumberDP column. Gaps before a number and the tail
	 * after the last row are filled with placeholder rows of noVal. It writes nothing and returns
	 * null when either file is missing, when there is no external population node element, or when
	 * the sample is FCS, in which case it also sets an error message.
	 */
	private static File generateDerivedParameterCSVFile(SElement fcmlElem, ExternalAlgorithmResults algorithmResults, File pluginCSVFile,
			File sampleCSVFile, String pluginName, String outputFolder, double noVal) throws IOException {

		if (pluginCSVFile.exists() && sampleCSVFile.exists()) {
			if (sampleCSVFile.getName().endsWith(".fcs")) {
				algorithmResults.setErrorMessage(
						"The Population Plugin must specify CSV for the useExportType to create derived embedding parameters.");
				return null;
			}

			SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
			if (externalPopNodeElement == null) {
				return null;
			}

			final int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

			final BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
			String sampleCSVLine = sampleCSVFileReader.readLine();
			int eventNumColumnIndex = -1;
			// If several header columns contain EventNumberDP the last one wins; the index stays
			// -1 if none does.
			int colCt = 0;
			StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				if (token.contains("EventNumberDP")) {
					eventNumColumnIndex = colCt;
				}
				colCt++;
			}

			final BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile));
			String pluginCSVLine = pluginCSVFileReader.readLine();
			colCt = 0;
			tokenizer = new StringTokenizer(pluginCSVLine, ",");

			// Placeholder row: one noVal for the event-number column plus one per plugin column,
			// with the trailing comma removed; with noVal 0 and three plugin columns this gives "
			// 0.0,0.0,0.0,0.0".
			String noEventLine = " " + noVal + ",";
			while (tokenizer.hasMoreTokens()) {
				noEventLine += noVal + ",";
				tokenizer.nextToken();
				colCt++;
			}

			if (noEventLine.endsWith(",")) {
				noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
			}

			noEventLine += "\n";
			String pathString = externalPopNodeElement.getString("path");
			List<String> paths = StringUtil.stringToPath(pathString);
			paths = new ArrayList<String>(paths);
			// Drops the last path element so only its ancestors prefix the file name; a path with
			// one element is kept whole.
			if (paths.size() > 1) {
				paths.remove(paths.size() - 1);
			}
			pathString = "";
			for (final String p : paths) {
				pathString += p + ".";
			}

			String sampleName = FJPluginHelper.getSampleName(fcmlElem);
			if (sampleName.endsWith(".fcs")) {
				sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
			}
			// ".txt" and ".csv" are both four characters long, so stripping by the length of
			// ".csv" works for either.
			if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
				sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
			}
			final String outFileName = pathString + sampleName + ".EPA" + ".csv";
			File outFile = new File(outputFolder, outFileName);
			Writer output = new BufferedWriter(new FileWriter(outFile));
			int ct = 0;
			int eventNum = 0;

			// Write the header
			output.write("EventNumberDP," + pluginCSVLine + "\n");

			// The sample line is read before the plugin line, and the join stops when either file
			// runs out.
			while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null
					&& (pluginCSVLine = pluginCSVFileReader.readLine()) != null) {
				tokenizer = new StringTokenizer(sampleCSVLine, ",");
				colCt = 0;
				String line = " ";
				while (tokenizer.hasMoreTokens()) {
					final String token = tokenizer.nextToken();
					if (colCt == eventNumColumnIndex) {
						eventNum = (int) ParseUtil.getDouble(token);
						line += eventNum + ",";

					}
					colCt++;
				}
				// A negative event number ends the join; the rows written so far are then padded
				// out to numEvents below.
				if (eventNum < 0) {
					break;
				}
				// Fill the events missing before this event number
				for (; ct < eventNum - 1 && ct < numEvents; ct++) {
					output.write(noEventLine);
				}

				line += pluginCSVLine;
				output.write(line);
				output.write("\n");
				ct++;
			}
			for (; ct < numEvents; ct++) {
				output.write(noEventLine);
			}

			pluginCSVFileReader.close();
			sampleCSVFileReader.close();
			output.close();

			return outFile;
		}
		return null;
	}


	/**
	 * The same arguments the executable receives, but with each value wrapped by
	 * CMLFlowCalculator.wrapQuotes; runID is never wrapped.
	 */
	public List<String> getArguments() {
		return buildArguments(true);
	}

	/**
	 * Reads dataFile, outputFile and popFile as they stand, so before invokeAlgorithm sets them
	 * they hold restored or empty values. The parameters go in as the List's toString, for example
	 * "[DAPI-A, EdU-A]", which reaches the executable as a single argument.
	 */
	private List<String> buildArguments(boolean quoted) {
		List<String> args = new ArrayList<String>();

		System.out.println(popFile);
		args.add("--input=" + argValue(dataFile, quoted));
		args.add("--output=" + argValue(outputFile, quoted));
		args.add("--population=" + argValue(popFile, quoted));
		args.add("--runID=" + runID);
		args.add("--selectedParams=" + argValue(fParameterNames.toString(), quoted));

		return args;
	}

	private static String argValue(String value, boolean quoted) {
		return quoted ? CMLFlowCalculator.wrapQuotes(value) : value;
	}

	/**
	 * Picks the resource by platform, with the .exe for anything not UNIX, and copies it into
	 * outputFolder. Any failure is swallowed and yields null, which invokeAlgorithm turns into an
	 * error result.
	 */
	private File getCellCycleScriptDriver(File outputFolder) {

		File scriptFile = null;
		if (CMLFlowCalculator.isUNIX()) {
			try {
				scriptFile = getCellCycleScript(CC_EXE_PATH, CC_EXE, outputFolder);
			} catch (Exception e) {

			}
		} else {
			try {
				scriptFile = getCellCycleScript(CC_EXE_PATH_WINDOWS, CC_EXE_FILE, outputFolder);
			} catch (Exception e) {

			}
		}
		return scriptFile;
	}

	/**
	 * Copies a classpath resource byte for byte to outputFolder/newName, overwriting any file of
	 * that name, and marks the copy executable. A missing resource or an I/O failure is rethrown
	 * after the streams are closed.
	 */
	private File getCellCycleScript(String resourceName, String newName, File outputFolder) throws Exception {
		InputStream stream = null;
		OutputStream resStreamOut = null;
		File outFile = null;
		try {
			stream = CellCycle.class.getResourceAsStream(resourceName);
			if (stream == null) {
				throw new Exception("Jar did not contain resource");

			}
			byte[] buffer = new byte[4096];
			outFile = new File(outputFolder, newName);
			resStreamOut = new FileOutputStream(outFile);
			int readBytes;
			// read returns -1 at the end of the stream, which the > 0 test also treats as the end.
			while ((readBytes = stream.read(buffer)) > 0) {
				resStreamOut.write(buffer, 0, readBytes);
			}

		} catch (Exception ex) {
			System.out.println("Exception at getting CellCycle");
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
			System.out.println("Wrote CellCycle script: " + outFile);
		}

		// The executable flag is needed because executeUNIX launches the copied file directly.
		outFile.setExecutable(true);
		return outFile;
	}

	/**
	 * Runs the executable with each argument as a separate command element and blocks until it
	 * exits; returns false only when starting or waiting throws.
	 */
	private boolean executeWindows(File scriptFile, List<String> arguments) {

		try {
			String allArgs = " ";
			for (String cmd : arguments) {
				allArgs += cmd + " ";
			}

			List<String> cmdList = new ArrayList<String>();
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

			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

			// Only in debug mode is the output read and echoed line by line; with the redirect,
			// errors arrive in that same stream and the separate error reader finds nothing.
			if (debug) {
				// Just for debugging
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				// read the output from the command
				String s;
				while ((s = stdInput.readLine()) != null) {
					System.out.println(s);
				}

				// read any errors from the attempted command
				while ((s = stdError.readLine()) != null) {
					System.out.println(s);
				}

			}
			// Blocks until the process exits. In debug mode stderr is merged into stdout and read with it.
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			System.err.println("Error in calculating results");
			System.out.println(e);
			return false;
		}
		return true;
	}

	private File runCellCycleUNIX(File SingletSeekerFile, List<String> arguments) {
		BufferedReader br = null;

		try {
			String allArgs = " ";
			for (String cmd : arguments) {
				allArgs += cmd + " ";
			}

			List<String> cmdList = new ArrayList<String>();
			cmdList.add("python");
			cmdList.add(SingletSeekerFile.getAbsolutePath());
			cmdList.addAll(arguments);
			String[] cmd = cmdList.toArray(new String[0]);

			if (debug) {
				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}

				System.out.println();
				System.out.println("Initiate script");
			}

			final Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// read the output from the command
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}

			// read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			System.err.println("Exception raised when executing plugin");
			System.out.println(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {

			}
		}

		if (debug) {
			System.out.println("End Executing script");
		} else {
			// Delete python file
			SingletSeekerFile.delete();
		}
		return new File(dataFile);
	}

	/**
	 * Launches the copied file directly in the same way as executeWindows and blocks until it
	 * exits. Failures are printed rather than thrown. Afterwards it deletes the executable unless
	 * debug is set, and it returns the input data file.
	 */
	private File executeUNIX(File CellCycleFile, List<String> arguments) {

		BufferedReader br = null;
		try {
			String allArgs = " ";
			for (String cmd : arguments) {
				allArgs += cmd + " ";
			}

			List<String> cmdList = new ArrayList<String>();
			cmdList.add(CellCycleFile.getAbsolutePath());
			cmdList.addAll(arguments);
			String[] cmd = cmdList.toArray(new String[0]);

			if (debug) {

				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println(" ");
				System.out.println("Start executing script");

			}
			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			if (debug) {

				// Just for debugging
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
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
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			System.err.println("Exception when executing CellCycle Unix Executable");
			System.out.println(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {

			}
		}

		if (debug) {
			System.out.println("End Executing script");
		} else {
			// Delete the executable
			CellCycleFile.delete();
		}
		return new File(dataFile);
	}
	
	
	/**
	 * Returns the first comma-separated field of every line in file order, header line included; a
	 * line "S,1234" contributes "S". A missing or unreadable file is printed and yields the names
	 * read so far, possibly none, in which case addGatingML emits only the parent gate.
	 */
	private List<String> readPopulationFile(String popFile) {
		String line = "";
		String csvSplitBy = ",";
		ArrayList<String> pops = new ArrayList<>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(popFile))) {
			while ((line = br.readLine()) != null) {
				String[] columns = line.split(csvSplitBy);
				pops.add(columns[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pops;
	}
}
