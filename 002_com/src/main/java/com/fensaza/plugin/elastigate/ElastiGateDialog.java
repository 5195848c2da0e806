/*
 * Builds a Swing dialog in which the user picks training samples, target samples and the gate
 * populations to carry over, sets numeric and on/off options, and then starts an
 * ElastiGateCalculator. Initial control values come from the shared plugin options object. The
 * training root sample is found from the options' saved sample ID or, failing that, from the
 * workspace sample tree selection. Pressing Start copies every control back into that options
 * object, drops targets that are also training samples, and starts a new calculator with this
 * dialog registered as its property-change listener. Progress events move the progress bar and
 * status text, and the DONE state event filters the calculator's messages, writes the final status
 * and restores the Start button. The isCalculating flag and the start timestamp are shared by the
 * start, progress and completion handlers, and run-time reports also read static counters on
 * ElastiGateCalculator.
 */
package com.fensaza.plugin.elastigate;

import com.selnolia.auto_adjust_gates.AutoAdjustGatesModel;
import com.selnolia.auto_adjust_gates.Message;
import com.bric.swing.DialogFooter;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.SampleList;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.FJDialog;
import com.zaldaza.lib.gui.FontUtil;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.WorkspaceOwner;
import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.panels.FJPanel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.gui.swing.FJCommandButton;
import com.zaldaza.lib.gui.swing.FJSpinner;
import com.zaldaza.lib.gui.swing.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Answers getWorkspace by forwarding to the options object, and receives the calculator's
 * property-change events.
 */
public class ElastiGateDialog extends FJDialog implements WorkspaceOwner, PropertyChangeListener
{
	/**
	 * Horizontal inset, in pixels, on both sides of the status box border.
	 */
	public static final int BORDER_PADDING = 8;
	public static final int TEXT_BOX_HEIGHT = 55;

	/**
	 * Shared with the calculator: the create methods read it to seed each control, and onStart
	 * overwrites it from the controls before the calculator is built.
	 */
	private ElastiGateModel_FJPlugin pluginOptions;
	/**
	 * Null until the first run; each run replaces it with a new calculator, and onCancel and the
	 * completion handler act on the latest one.
	 */
	private ElastiGateCalculator aagCalc;
	/**
	 * Set when Start is handled and cleared either when Start finds no targets or in
	 * doAfterCalculatingDone; while it is true, further Start clicks return at once.
	 */
	private boolean isCalculating = false;
	/**
	 * System.nanoTime value taken just before a run; progress and completion subtract it to show
	 * elapsed seconds.
	 */
	private long startTime;

	// Select files elements
	private JPanel pnlSelectTargetFiles;
	private JPanel pnlSelectTrainingFiles;
	/**
	 * Index i in its listIDs matches check box i in cbList, which the training preselection and
	 * selectSamplesInGroup rely on.
	 */
	private CheckBoxListAAG cblTrainFcsFiles;
	private FJComboBox comboBoxTrainSamplesGroup;
	private CheckBoxListAAG cblTargetFcsFiles;
	private FJComboBox comboBoxTargetSamplesGroup;

	//Select gates elements
	private JPanel pnlGateList;

	private JPanel pnlSelectGateMiddle;
	private JPanel pnlProgBar;
	private JProgressBar progBar;

	private JPanel pnlPopulationCBList;
	/**
	 * Check-box tree over the training root's populations; it stays null if building it threw, and
	 * onStart passes it to the options as it is.
	 */
	private PopNodeCheckboxTree PopulationCBTree;
	private JPanel pnlSelectPopulation;

	private JTable tblGateList;

	/**
	 * Holds HTML text; onStart, the progress handler and the completion handler each replace its
	 * whole content.
	 */
	private FJLabel statusText;

	// Button Elements
	private DialogFooter footer;
	private FJCommandButton btnStart;
	private FJCommandButton btnCancel;

	// Miscellaneous Options Elements
	private JPanel pnlMiscOptions;
	private JPanel pnlOther;

	/**
	 * Created in createAdvancedMiscOptions but added to pnlOther, so it appears on the Options
	 * tab.
	 */
	private FJCheckBox cbStatNodes;
	private FJCheckBox cbPreserveGateType;
	private FJCheckBox cbUseMask;
	private FJCheckBox cbInterpolate;
	private FJSpinner spNumGrayLevels;

	private JPanel pnlMiscAdvancedOptions;
	private JPanel pnlAdvOther;

	private FJSpinner spDensityMode;
	private FJSpinner spMaskBlurSize;
	private FJCheckBox cbLockVerticesToPlotEdge;
	private FJSpinner spEdgeMarginSize;

	private FJComboBox comboBoxAutoTuneResolution;
	private FJCheckBox cbFilterNoise;
	private FJCheckBox cbAutoResolutionFor1d;

	/**
	 * Private, so dialogs are opened through showMainDialog. The preferred size is set before pack
	 * so pack sizes the window to 740 by 800, and the location is set afterwards so centering uses
	 * the packed size.
	 */
	private ElastiGateDialog(ElastiGateModel_FJPlugin pluginOptions)
	{
		super(pluginOptions.getWorkspace().getFrame(), true);
		this.pluginOptions = pluginOptions;

		setTitle("ElastiGate");
		// Must run before pack, since pack lays out the components this call adds.
		initialize();

		// Set some behavioral properties
		setResizable(true);
		setPreferredSize(new Dimension(740, 800));
		setMinimumSize(new Dimension(740, 500));
		pack();
		setLocationRelativeTo(getParent());
	}

	/**
	 * A null options object opens nothing; otherwise each call builds a fresh dialog with controls
	 * seeded from the options and shows it.
	 */
	public static void showMainDialog(ElastiGateModel_FJPlugin aPluginOptions)
	{
		if (aPluginOptions == null) {
			return;
		}

		ElastiGateDialog dialogInstance = new ElastiGateDialog(aPluginOptions);
		dialogInstance.setVisible(true);
	}

	public Workspace getWorkspace()
	{
		return pluginOptions.getWorkspace();
	}

	/**
	 * Stacks the sections top to bottom in the order they are added to the content pane.
	 */
	private void initialize()
	{
		// Get the dialog content pane
		JPanel content = (JPanel) getContentPane();
		// Main layout is a vbox
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// Select training samples
		createSelectTrainingFilesPanel();
		// The training panel is built before the gate panel because its call to getTrainSampleRoot
		// may save the fallback sample ID in the options, so the later call in
		// createGateSelectionPanel resolves to the same sample. The 1-by-16 rigid area keeps the
		// box at least 16 pixels tall.
		Box selectTrainingfilesBox = SwingUtil.hbox(pnlSelectTrainingFiles,
				Box.createRigidArea(new Dimension(1, 16)));
		selectTrainingfilesBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Select Training Samples"));

		// Select target samples
		createSelectSampleTargetsPanel();
		Box selectTargetfilesBox = SwingUtil.hbox(pnlSelectTargetFiles,
				Box.createRigidArea(new Dimension(1, 16)));
		selectTargetfilesBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Select Target Samples"));

		// Training and target lists sit side by side, with horizontal glue taking any extra width.
		Box targetAndTrainFilesBox = SwingUtil.hbox(selectTrainingfilesBox, selectTargetfilesBox, Box.createHorizontalGlue());
		targetAndTrainFilesBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), ""));

		// Select the population to apply adjusted gates in
		createGateSelectionPanel();
		Box selectGateBox = SwingUtil.hbox(pnlSelectPopulation,
				Box.createRigidArea(new Dimension(1, 16)));

		// Miscellaneous options
		createMiscOptions();
		// createAdvancedMiscOptions adds the statistic-nodes check box to pnlOther, which exists
		// only after createMiscOptions has run, so this order is required.
		createAdvancedMiscOptions();
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Options", pnlMiscOptions);
		tabbedPane.addTab("Advanced Options", pnlMiscAdvancedOptions);
		tabbedPane.setPreferredSize(new Dimension(content.getWidth(), 160));

		// Display status
		statusText = new FJLabel();
		statusText.setFontStyle(FontUtil.FontStyle.BOLDITALIC.getStyle());
		// The label sits in a scroll pane so that long multi-line HTML reports, such as message
		// lists, scroll instead of stretching the dialog.
		JScrollPane statusScrollPane = new JScrollPane(statusText,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		Box statusBox = SwingUtil.hbox(statusScrollPane, Box.createRigidArea(new Dimension(1, 32)));
		statusText.setMinimumSize(new Dimension(content.getWidth(), 200));
		statusBox.setBorder(new CompoundBorder(new EmptyBorder(0, BORDER_PADDING, 0, BORDER_PADDING), new TitledBorder("Status")));

		// Progress bar here
		createProgressBar();
		Box progBarBox = SwingUtil.hbox(pnlProgBar, Box.createHorizontalGlue());
		progBarBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), ""));

		// The Start/Cancel buttons
		Box footerBox = makeDialogFooter();
		// Minimum, preferred and maximum heights are all 50, so the vertical BoxLayout neither
		// stretches nor squeezes the button row.
		footerBox.setPreferredSize(new Dimension(content.getWidth(), 50));
		footerBox.setMinimumSize(new Dimension(-1, 50));
		footerBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

		//Set alignment
		SwingUtil.setAlignmentXLeft(new JComponent[] { targetAndTrainFilesBox, selectGateBox, tabbedPane, progBarBox, statusBox, footerBox });

		// Add Main Pannels to Top Level Dialog
		content.add(targetAndTrainFilesBox);
		content.add(selectGateBox);
		content.add(tabbedPane);
		content.add(progBarBox);
		content.add(statusBox);
		content.add(footerBox);
	}

	/**
	 * Builds the Start and Cancel buttons, whose actions only forward to onStart and onCancel, and
	 * wraps the footer in a padded vertical box.
	 */
	private Box makeDialogFooter()
	{
		// make the Start and Cancel buttons
		btnStart = GuiFactory.makeCommandButton(new FJAction()
		{
			public void doAction(ActionEvent e)
			{
				onStart(e);
			}
		});
		btnStart.setText("Start");

		btnCancel = GuiFactory.makeCommandButton(new FJAction()
		{
			public void doAction(ActionEvent e)
			{
				onCancel(e);
			}
		});
		btnCancel.setText("Cancel");

		FJCommandButton[] cancelButtons = new FJCommandButton[] { btnCancel };
		FJCommandButton[] startButtons = new FJCommandButton[] { btnStart };

		GuiFactory.setSizesEqualMaxPreferred(new Component[] { btnStart, btnCancel });

		JProgressBar pb = new JProgressBar(0, 100);
		pb.setValue(0);
		pb.setStringPainted(true);

		footer = new DialogFooter(startButtons, cancelButtons, false, null, false);

		Box footerBox = SwingUtil.vbox(footer);
		SwingUtil.pad(footerBox, new double[] { 8.0 });
		return footerBox;
	}

	/**
	 * Lists the training root sample plus every other sample whose gate list contains each
	 * population of the root. For example, with root populations at paths A and A/B, a sample with
	 * gates A, A/B and C is listed, while one with only A is not. When the root has no populations
	 * the inner loop never runs, so every sample is listed.
	 */
	private void createSelectTrainingFilesPanel()
	{
		pnlSelectTrainingFiles = new JPanel();
		pnlSelectTrainingFiles.setLayout(new BorderLayout(0, 0));
		pnlSelectTrainingFiles.setBackground(Color.white);

		// Figure out which samples to select
		Sample trainSampleRoot = getTrainSampleRoot();
		String trainSampleID = trainSampleRoot.getSampleID();
		// The root's populations set the requirement, and each other sample is checked against its
		// own getAllGates list.
		List<PopNode> populations = trainSampleRoot.getSampleNode().collectPopNodes();
		SampleList allSamples = getWorkspace().getSampleMgr().getSamples();

		List<String> allSamplesNames = new ArrayList<String>();
		List<String> allSamplesIDs = new ArrayList<String>();

		// Add initial sample
		allSamplesNames.add(trainSampleRoot.getName());
		allSamplesIDs.add(trainSampleID);

		// Add the other samples which contain all gates of the initial sample
		for (int sCntr = 0; sCntr < allSamples.size(); sCntr++)
		{
			// The root was added first, so it is skipped here to avoid a duplicate row.
			if (allSamples.get(sCntr).getSampleID().equals(trainSampleID) == false)
			{
				boolean allGatesFound = true;
				for (int i = 0; i < populations.size(); i++)
				{
					List<PopNode> sampleGates = allSamples.get(sCntr).getSampleNode().getAllGates();

					PopNode popToSearchFor = populations.get(i);

					boolean gateFound = false;
					for (int j = 0; j < sampleGates.size(); j++)
					{
						// A gate counts as found only when its getAnalysisPathString equals the
						// population's.
						if (sampleGates.get(j).getAnalysisPathString().equals(popToSearchFor.getAnalysisPathString()))
						{
							gateFound = true;
							break;
						}
					}
					if (gateFound == false)
					{
						allGatesFound = false;
						break;
					}
				}
				if (allGatesFound)
				{
					allSamplesNames.add(allSamples.get(sCntr).getName());
					allSamplesIDs.add(allSamples.get(sCntr).getSampleID());
				}

			}
		}

		// Sorting by name moves the root away from index 0, which is why the root is found again
		// by ID below.
		sortStringListIdx(allSamplesNames, allSamplesIDs);

		cblTrainFcsFiles = new CheckBoxListAAG(allSamplesNames, allSamplesIDs, false);

		// Checks the root at its new, sorted position.
		for (int i = 0; i < allSamplesIDs.size(); i++)
		{
			if (trainSampleID.equals(allSamplesIDs.get(i)))
			{
				cblTrainFcsFiles.cbList.get(i).setSelected(true);
				cblTrainFcsFiles.cbList.get(i).repaint();
			}
		}
		JScrollPane fileListScrollPane = new JScrollPane(cblTrainFcsFiles.cbListBox);
		fileListScrollPane.setBackground(Color.white);
		fileListScrollPane.setPreferredSize(new Dimension(140, 200));
		fileListScrollPane.addMouseListener(new PopupMenuClickListener(cblTrainFcsFiles));

		// Set up the group selection components
		List<String> groupNames = getWorkspace().getGroupMgr().getGroupNames();
		comboBoxTrainSamplesGroup = new FJComboBox(groupNames.toArray());

		// The event's item is applied whether it is being selected or deselected; each call clears
		// the list first, so the last event received decides the final check state.
		comboBoxTrainSamplesGroup.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent evt)
			{
				selectSamplesInGroup(evt.getItem().toString(), cblTrainFcsFiles);
			}
		});
		pnlSelectTrainingFiles.add(comboBoxTrainSamplesGroup, BorderLayout.NORTH);

		pnlSelectTrainingFiles.add(fileListScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Sorts aStrList in place by String.compareTo, which is case-sensitive, and applies the same
	 * permutation to aStrList2 so the two stay parallel. For example, names [b, a, c] with IDs [2,
	 * 1, 3] give indices [1, 0, 2], names [a, b, c] and IDs [1, 2, 3]. Equal names keep their
	 * relative order, because sorting an ordered stream is stable. The returned array gives, at
	 * position i, the old position of the new element i.
	 */
	private int[] sortStringListIdx(List<String> aStrList, List<String> aStrList2)
	{
		String[] strArr = aStrList.toArray(new String[0]);

		int[] sortedIndices = IntStream.range(0, strArr.length).boxed()
				.sorted((i,j) -> strArr[i].compareTo(strArr[j]))
				.mapToInt(ele -> ele)
				.toArray();

		for (int i = 0; i < strArr.length; i++)
			aStrList.set(i, strArr[sortedIndices[i]]);

		if (aStrList2 != null) {
			// Values are read from a copy while the list is overwritten, so later positions still
			// see the original entries; aStrList2 must not be longer than aStrList, or the lookup
			// runs past sortedIndices.
			String[] tmpArr = aStrList2.toArray(new String[0]);

			for (int i = 0; i < aStrList2.size(); i++) {
				aStrList2.set(i, tmpArr[sortedIndices[i]]);
			}
		}

		return sortedIndices;
	}

	/**
	 * Clears every box, then checks each group member found in the list's IDs; group sample IDs
	 * absent from the list, such as samples filtered out of the training list, are ignored.
	 */
	private void selectSamplesInGroup(String aGroupName, CheckBoxListAAG aCBList)
	{

		Group sampleGroup = getWorkspace().getGroupMgr().findGroup(aGroupName);

		List<String> groupSampleIds = sampleGroup.getSampleIDList();

		aCBList.setAll(false);

		int idx;
		for (int i = 0; i < groupSampleIds.size(); i++)
		{
			idx = aCBList.listIDs.indexOf(groupSampleIds.get(i));
			if (idx > -1)
			{
				aCBList.cbList.get(idx).setSelected(true);
			}
		}
	}

	/**
	 * Lists every workspace sample with no gate filter, sorted by name with the IDs kept in step.
	 */
	private void createSelectSampleTargetsPanel()
	{
		pnlSelectTargetFiles = new JPanel();
		pnlSelectTargetFiles.setLayout(new BorderLayout(0, 0));
		pnlSelectTargetFiles.setBackground(Color.white);

		// Set up check-box file list
		SampleList allSamples = getWorkspace().getSampleMgr().getSamples();
		List<String> allSamplesNames = new ArrayList<String>();
		List<String> allSamplesIDs = new ArrayList<String>();

		for (int i = 0; i < allSamples.size(); i++)
		{
			allSamplesNames.add(allSamples.get(i).getName());
			allSamplesIDs.add(allSamples.get(i).getSampleID());
		}

		sortStringListIdx(allSamplesNames, allSamplesIDs);

		cblTargetFcsFiles = new CheckBoxListAAG(allSamplesNames, allSamplesIDs, true);

		JScrollPane fileListScrollPane = new JScrollPane(cblTargetFcsFiles.cbListBox);
		fileListScrollPane.setBackground(Color.white);
		fileListScrollPane.setPreferredSize(new Dimension(140, 200));
		fileListScrollPane.addMouseListener(new PopupMenuClickListener(cblTargetFcsFiles));

		// Set up the group selection components
		List<String> groupNames = getWorkspace().getGroupMgr().getGroupNames();
		comboBoxTargetSamplesGroup = new FJComboBox(groupNames.toArray());

		comboBoxTargetSamplesGroup.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent evt)
			{
				selectSamplesInGroup(evt.getItem().toString(), cblTargetFcsFiles);
			}
		});
		pnlSelectTargetFiles.add(comboBoxTargetSamplesGroup, BorderLayout.NORTH);

		pnlSelectTargetFiles.add(fileListScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Builds the population check-box tree from the training root's populations, next to a
	 * two-column table of gate names and parameters that is handed to the tree. Everything after
	 * the panel setup sits in a try block whose exceptions are swallowed, so on failure the
	 * population panel stays empty.
	 */
	private void createGateSelectionPanel()
	{
		pnlSelectPopulation = new JPanel();
		pnlSelectPopulation.setLayout(new BoxLayout(pnlSelectPopulation, BoxLayout.X_AXIS));
		pnlSelectPopulation.setFocusable(false);
		pnlSelectPopulation.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				"Select the gates to apply and adjust to the target data"));

		pnlSelectGateMiddle = new JPanel();
		pnlSelectGateMiddle.setLayout(new BorderLayout(0, 0));

		pnlGateList = new JPanel();
		pnlGateList.setLayout(new BorderLayout(0, 0));
		pnlGateList.setPreferredSize(new Dimension(250, 200));
		pnlGateList.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Gate hierarchy for selected population:", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION));

		JScrollPane gateListScrollPane = new JScrollPane();
		pnlGateList.add(gateListScrollPane, BorderLayout.CENTER);
		gateListScrollPane.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, new Color(0xBBBBBB)));

		tblGateList = new JTable();
		gateListScrollPane.setViewportView(tblGateList);
		tblGateList.setModel(new DefaultTableModel(0, 2)
		);
		tblGateList.getColumnModel().getColumn(0).setHeaderValue("Gate Name");
		tblGateList.getColumnModel().getColumn(1).setHeaderValue("Parameters");

		pnlPopulationCBList = new JPanel();
		pnlPopulationCBList.setLayout(new BorderLayout(0, 0));
		pnlPopulationCBList.setBackground(Color.white);
		try {
			Sample trainSampleRoot = getTrainSampleRoot();
			List<PopNode> populations = trainSampleRoot.getSampleNode().collectPopNodes();
			PopulationCBTree = new PopNodeCheckboxTree(populations, tblGateList, null, null,
					true, true, PopNodeCheckboxTree.RANGE);
			// The tree model's root holds a CheckBoxNode as its user object, and only that flag is
			// cleared, so the tree starts with the root unchecked.
			final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) PopulationCBTree.populationTree.getModel().getRoot();
			final CheckBoxNode rootNodeAsCB = (CheckBoxNode) rootNode.getUserObject();
			rootNodeAsCB.setChecked(false);

			JScrollPane popScrollPane = new JScrollPane(PopulationCBTree.populationTree);

			popScrollPane.setBackground(Color.white);

			PopulationCBTree.populationTree.setComponentPopupMenu(new PopUpMenuForPopNodeCBTree(PopulationCBTree));

			pnlPopulationCBList.add(popScrollPane);

			// The setting starts at always and switches to never at the first population that is
			// not a histogram, so a histogram followed by any other gate type ends at never. With
			// no populations it stays always.
			pluginOptions.setAutoResolution(AutoAdjustGatesModel.AutoresolutionWhen.always);
			// Auto resolution is only kept when every population is a histogram
			for (PopNode curPop : populations)
			{
				if (!GateCoordinateExtractor.IsHistogram(curPop))
				{
					pluginOptions.setAutoResolution(AutoAdjustGatesModel.AutoresolutionWhen.never);
					break;
				}
			}
		} catch (Exception e) {
		}

		pnlSelectGateMiddle.add(pnlGateList, BorderLayout.CENTER);

		pnlSelectPopulation.add(pnlPopulationCBList);
		pnlSelectPopulation.add(pnlSelectGateMiddle);
	}

	/**
	 * Builds the Options tab as a two-column grid filled row by row in the order controls are
	 * added, seeding each control from the options.
	 */
	private void createMiscOptions()
	{
		GridLayout pnlLayout = new GridLayout(0, 2);
		pnlLayout.setVgap(8);
		pnlLayout.setHgap(8);

		// Density mode is limited to 0 through 3 and gray levels to 1 through 1000. An options
		// value outside either range makes the spinner model throw.
		pnlOther = new JPanel(pnlLayout);

		// Density mode
		spDensityMode = createNumberSpinner("Density mode (affects the image intensity normalization method)",
				0, 3, pluginOptions.getDensityMode(), pnlOther);

		// Number of gray levels
		spNumGrayLevels = createNumberSpinner("Number of gray levels in the images", 1, 1000,
				pluginOptions.getNumGrayLevelBins(), pnlOther);

		// Preserve gate type
		cbPreserveGateType = new FJCheckBox("Preserve gate type of rectangles and quads");
		cbPreserveGateType.setSelected(pluginOptions.isPreserveGateType());
		pnlOther.add(cbPreserveGateType);

		// Interpolate gate vertices
		cbInterpolate = new FJCheckBox("Interpolate gate vertices");
		cbInterpolate.setSelected(pluginOptions.getInterpolate());
		pnlOther.add(cbInterpolate);

		JScrollPane miscOptionsScrollPane = new JScrollPane(pnlOther);
		miscOptionsScrollPane.setBackground(Color.white);

		pnlMiscOptions = new JPanel();
		pnlMiscOptions.setLayout(new BoxLayout(pnlMiscOptions, BoxLayout.Y_AXIS));
		pnlMiscOptions.add(miscOptionsScrollPane);
	}

	/**
	 * Builds the Advanced Options tab the same way. The edge margin allows 0 through 256 and the
	 * mask blur 1 through 256.
	 */
	private void createAdvancedMiscOptions()
	{
		GridLayout pnlLayout = new GridLayout(0, 2);
		pnlLayout.setVgap(8);
		pnlLayout.setHgap(8);

		pnlAdvOther = new JPanel(pnlLayout);

		// Lock vertices to plot edge
		cbLockVerticesToPlotEdge = new FJCheckBox("Do not allow vertices on the edge of the plot to move inwards");
		cbLockVerticesToPlotEdge.setSelected(pluginOptions.isLockVerticesToPlotEdge());
		pnlAdvOther.add(cbLockVerticesToPlotEdge);

		//Edge margin size
		spEdgeMarginSize = createNumberSpinner("Size of edge margin on plots", 0, 256,
				pluginOptions.getEdgeMargin(), pnlAdvOther);

		// Resolution for auto tuning of params
		cbAutoResolutionFor1d = new FJCheckBox("Optimize image registration parameters for 1D data");
		cbAutoResolutionFor1d.setSelected(pluginOptions.isAutoResolutionFor1D());
		pnlAdvOther.add(cbAutoResolutionFor1d);

		//filter out low density regions from the image
		cbFilterNoise = new FJCheckBox("Filter out lower-density areas of the plot");
		cbFilterNoise.setSelected(pluginOptions.isFilterNoise());
		pnlAdvOther.add(cbFilterNoise);

		cbUseMask = new FJCheckBox("Ignore non-matching populations");
		cbUseMask.setSelected(pluginOptions.isUseMatchingDataMask());
		pnlAdvOther.add(cbUseMask);

		// Blur size of mask
		spMaskBlurSize = createNumberSpinner("Amount of offset allowed for matching populations", 1, 256,
				pluginOptions.getMaskBlurSize(), pnlAdvOther);

		// Copy statistic nodes
		cbStatNodes= new FJCheckBox("Copy statistic nodes");
		cbStatNodes.setSelected(pluginOptions.isCopyStatNodes());
		pnlOther.add(cbStatNodes);

		JScrollPane AdvMiscOptionsScrollPane = new JScrollPane(pnlAdvOther);
		AdvMiscOptionsScrollPane.setBackground(Color.white);

		pnlMiscAdvancedOptions = new JPanel();
		pnlMiscAdvancedOptions.setLayout(new BoxLayout(pnlMiscAdvancedOptions, BoxLayout.Y_AXIS));
		pnlMiscAdvancedOptions.add(AdvMiscOptionsScrollPane);
	}

	/**
	 * Puts a step-1 integer spinner and its label into a small panel and appends it to container,
	 * so call order decides grid position. SpinnerNumberModel throws IllegalArgumentException when
	 * defaultValue lies outside min through max. Its values are Integers, which the casts in
	 * onStart rely on.
	 */
	private FJSpinner createNumberSpinner(String label, int min, int max, int defaultValue, JPanel container)
	{
		FJSpinner spinner = new FJSpinner(new SpinnerNumberModel(defaultValue, min, max, 1));
		spinner.setPreferredSize(new Dimension(40, 12));
		spinner.setMaximumSize(new Dimension(40, 12));
		// The leading space keeps the label text off the spinner's edge.
		FJLabel spinnerLabel = new FJLabel(" " + label);

		FJPanel spinnerPanel = new FJPanel();
		spinnerPanel.setLayout(new BorderLayout());
		spinnerPanel.add(spinner, BorderLayout.WEST);
		spinnerPanel.add(spinnerLabel, BorderLayout.CENTER);

		container.add(spinnerPanel);

		return spinner;
	}

	private void createProgressBar()
	{
		// Set up the progress bar panel
		pnlProgBar = new JPanel();
		pnlProgBar.setLayout(new BorderLayout(0, 0));
		pnlProgBar.setBackground(Color.white);
		// The 0 to 100 range takes the 'progress' values from propertyChange as they are.
		progBar = new JProgressBar(0, 100);
		progBar.setValue(0);
		progBar.setStringPainted(true);

		pnlProgBar.add(progBar);
	}

	/**
	 * Looks up the training root by the sample ID saved in the options. If none matches, it takes
	 * the first selected node of the workspace sample tree, so a node must be selected, and saves
	 * that sample's ID so later calls return the same sample.
	 */
	public Sample getTrainSampleRoot()
	{

		Sample returnSample = getWorkspace().getSampleMgr().findSampleForID(pluginOptions.getSelectedSampleID());

		if (returnSample == null)
		{
			AppNode selectedNode = (AppNode) getWorkspace().getSampleTreeTable().getSelectedNodes().get(0);
			returnSample = selectedNode.getSample();
			pluginOptions.setSelectedSampleID(returnSample.getSampleID());
		}

		return returnSample;

	}

	/**
	 * Handles a Start click: returns at once while a run is active, reports and resets when no
	 * target is checked, and otherwise copies all controls into the options and starts a new
	 * calculator.
	 */
	private void onStart(ActionEvent e)
	{
		// The casts below need the event source to be the button.
		if (!(e.getSource() instanceof FJCommandButton)) {
			statusText.setText("UI error");
			return;
		}

		if (isCalculating) {
			return;
		}
		// Every path that does not start a calculator clears this again straight away; otherwise
		// the button text and color show the busy state until doAfterCalculatingDone restores
		// them.
		isCalculating = true;
		((FJCommandButton) e.getSource()).setText("Wait");
		((FJCommandButton) e.getSource()).setBackground(Color.DARK_GRAY);

		int numSelectedTargetIdxs = cblTargetFcsFiles.getNumSelected();
		cblTrainFcsFiles.getNumSelected();

		// Only the target count is checked, so an empty training selection still proceeds.
		if (numSelectedTargetIdxs < 1) {
			statusText.setText("<html>No target files are selected, nothing to do.</html>");
			isCalculating = false;
			btnStart.setText("Start");
			btnStart.setBackground(btnCancel.getBackground());
		} else {
			String[] trainIDs = cblTrainFcsFiles.getSelectedIDs();
			String[] targetIDs = cblTargetFcsFiles.getSelectedIDs();
			String[] targetNames = cblTargetFcsFiles.getSelectedNames();

			List<String> finalTargetNames = new ArrayList<String>();
			List<String> finalTargetIDs = new ArrayList<String>();

			// Drops targets that are also checked as training samples, keeping names and IDs
			// paired. For example, training {s1} with targets {s1, s2} leaves targets {s2}; if
			// every target is a training sample, the calculator still starts with an empty target
			// list.
			for (int targetCntr = 0; targetCntr < targetIDs.length; targetCntr++)
			{
				boolean isTrainSample = false;

				for (int trainCntr = 0; trainCntr < trainIDs.length; trainCntr++)
				{
					if (trainIDs[trainCntr].equals(targetIDs[targetCntr]))
					{
						isTrainSample = true;
						break;
					}
				}

				if (!isTrainSample)
				{
					finalTargetNames.add(targetNames[targetCntr]);
					finalTargetIDs.add(targetIDs[targetCntr]);
				}
			}

			startTime = System.nanoTime();

			statusText.setText("<html>Training...</html>");

			pluginOptions.setTrainSampleNames(cblTrainFcsFiles.getSelectedNames());
			pluginOptions.setTrainSampleIDs(cblTrainFcsFiles.getSelectedIDs());
			pluginOptions.setTargetSampleNames(finalTargetNames.toArray(new String[0]));
			pluginOptions.setTargetSampleIDs(finalTargetIDs.toArray(new String[0]));
			pluginOptions.setPopulationCBTree(PopulationCBTree);
			pluginOptions.setInterpolate(cbInterpolate.isSelected());
			// Each cast holds because the spinner's SpinnerNumberModel was built from int values
			// and so holds Integer values.
			pluginOptions.setDensityMode((Integer)spDensityMode.getValue());
			pluginOptions.setUseMatchingDataMask(cbUseMask.isSelected());
			pluginOptions.setPreserveGateType(cbPreserveGateType.isSelected());
			pluginOptions.setMaskBlurSize((Integer)spMaskBlurSize.getValue());
			pluginOptions.setNumGrayLevelBins((Integer)spNumGrayLevels.getValue());
			pluginOptions.setLockVerticesToPlotEdge(cbLockVerticesToPlotEdge.isSelected());
			pluginOptions.setEdgeMargin((Integer)spEdgeMarginSize.getValue());
			pluginOptions.setAutoResolutionFor1D(cbAutoResolutionFor1d.isSelected());
			pluginOptions.setFilterNoise(cbFilterNoise.isSelected());
			pluginOptions.setCopyStatNodes(cbStatNodes.isSelected());
			pluginOptions.setTrainModelFileOption(0);
			
			// A new calculator is made for each run, and this dialog is registered before execute
			// so that no progress or state event is missed.
			aagCalc = new ElastiGateCalculator(pluginOptions);
			aagCalc.addPropertyChangeListener(this);

			aagCalc.execute();
		}
	}

	/**
	 * Cancels the latest calculator with interruption. Resetting the flag and the button is left
	 * to doAfterCalculatingDone, reached through the DONE state event. Before any run has started
	 * it does nothing.
	 */
	@SuppressWarnings("unused")
	private void onCancel(ActionEvent e)
	{
		if (aagCalc != null) {
			aagCalc.cancel(true);
		}
	}

	/**
	 * Writes the final status for the latest run and restores Start; a cancelled run shows only
	 * Cancelled.
	 */
	private void doAfterCalculatingDone()
	{
		if (this.aagCalc.isCancelled()) {
			statusText.setText("<html>Cancelled</html>");
		} else {
			// Show error messages, if any

			List<Message> msgList = this.aagCalc.theMessagesList.getMessageList();

			// Matches are collected first and removed afterwards, so the list is not modified
			// while it is indexed. Warnings in the "gate" category are removed from the
			// calculator's list itself and never reach the status text; gate errors stay.
			List<Message> msgToRemove = new ArrayList<Message>();

			for (int i = 0; i < msgList.size(); i++)
			{
				if (msgList.get(i).category.equals("gate") && !msgList.get(i).level.equals(Message.LEVEL_ERROR))
				{
					msgToRemove.add(msgList.get(i));
				}
			}
			this.aagCalc.theMessagesList.getMessageList().removeAll(msgToRemove);

			String errorHandlerText = this.aagCalc.theMessagesList.getDisplayText();

			// Status is chosen in order: any remaining error gives the not-completed text with the
			// message list prefixed; otherwise any remaining message gives completed with
			// warnings; otherwise plain completed.
			String completedStatusText = "";
			if (this.aagCalc.theMessagesList.hasErrors()) {
				completedStatusText = "Not completed because of errors";
				errorHandlerText = "Plugin not executed because of the following errors:<br/>" + errorHandlerText;
			} else if (this.aagCalc.theMessagesList.hasMessages()) {
				completedStatusText = "Completed (with warnings)";
			} else {
				completedStatusText = "Completed";
			}

			long endTime = System.nanoTime();
			// Elapsed nanoseconds are divided by one billion and printed with two decimals; for
			// example, 1,500,000,000 ns shows as 1.50 sec.
			long totalRunTime = endTime - startTime;
			DecimalFormat dformat = new DecimalFormat("0.00");

			String infoText;
			// Reads static fields of ElastiGateCalculator, so the text shows class-wide values
			// rather than values held only by this calculator instance.
			if (ElastiGateCalculator.isTraining) {
				infoText = "Total run time: " + dformat.format(totalRunTime / 1000000000.0) + " sec<br/>" + "Training...";
			} else {
				infoText = "Total run time: " + dformat.format(totalRunTime / 1000000000.0) +
						" sec<br/>Number of target files processed: " + ElastiGateCalculator.numTargetFilesDone + "<br/>";
			}

			statusText.setText("<html>" + completedStatusText + "<br/>" + infoText + "<br/>"
					+ errorHandlerText + "</html>");
		}

		isCalculating = false;
		btnStart.setText("Start");
		btnStart.setBackground(btnCancel.getBackground());
	}

	/**
	 * Handles calculator events. A 'progress' event moves the bar and replaces the status with
	 * elapsed time and the number of files processed. A 'state' change to DONE runs the completion
	 * handler.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("progress" == evt.getPropertyName())
		{
			int progress = (Integer) evt.getNewValue();
			progBar.setValue(progress);
			statusText.setText(String.format("%d%% completed", aagCalc.getProgress()));

			long endTime = System.nanoTime();
			long totalRunTime = endTime - startTime;
			DecimalFormat dformat = new DecimalFormat("0.00");
			String messageText = "Run Time: " + dformat.format(totalRunTime / 1000000000.0) + " sec, Number of files processed: " + ElastiGateCalculator.numTargetFilesDone;
			statusText.setText("<html>" + messageText + "</html>");
		}
		// Completion is detected from the state change rather than from progress reaching 100, so
		// cancelled runs also reach doAfterCalculatingDone and release the Start button.
		if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE.equals(evt.getNewValue()))
		{
			doAfterCalculatingDone();
		}
	}
}
