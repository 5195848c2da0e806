/*
 * Modal Swing dialog that collects settings for exporting gates into a modified copy of an
 * existing Diva experiment XML, then runs DivaXMLManipulator.ExportToDiva on a DivaExportModel.
 * showExportDialog builds the dialog, and initialize assembles the rows top to bottom. The Create*
 * builders must run in the order initialize calls them: CreateSelectDirectoriesPanels overwrites
 * the name text area made by CreateOptionNewOrExistingDivaExperiment, and two builders look up the
 * sample through GetSampleNode. The model is shared state: its flags preset the checkboxes, the
 * plot-style listener writes to it live, and onExport copies every field into it before exporting.
 * Export leaves the dialog open and shows the result in the status area, so it can be run again;
 * only Close disposes it.
 */
package com.fensaza.plugin.DivaExporter;

import com.bric.swing.DialogFooter;
import com.fensaza.plugin.elastigate.PopNodeCheckboxTree;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.FJCommand;
import com.zaldaza.lib.gui.FJButtonGroup;
import com.zaldaza.lib.gui.FJDialog;
import com.zaldaza.lib.gui.FontUtil;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.WorkspaceOwner;
import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJCommandButton;
import com.zaldaza.lib.gui.swing.FJRadioButton;
import com.zaldaza.lib.gui.swing.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ExportDivaDialog extends FJDialog implements WorkspaceOwner {

    /**
     * Pixel padding used around the status box and the footer.
     */
    public static final int BORDER_PADDING = 8;

    /**
     * Fixed pixel height for the experiment-name, input-file and output-folder rows;
     * SetFileInputBoxSize applies it as minimum, preferred and maximum height.
     */
    public static final int TEXT_BOX_HEIGHT = 65;

    private Workspace workspace;

    private JPanel pnlGateList;

    private JPanel pnlPopulationCBList;

    /**
     * Stays null if building the tree in CreateGateSelectionPanel throws; onExport passes whatever
     * is here to the model.
     */
    private PopNodeCheckboxTree PopulationCBTree;

    private JPanel pnlSelectPopulation;

    /**
     * Two-column table ("Gate Name", "Parameters") that is handed to PopNodeCheckboxTree together
     * with the populations.
     */
    private JTable tblGateList;

    private JPanel pnlNewExperimentName;

    /**
     * Wraps txtNewFileName, the experiment-name text area.
     */
    private JScrollPane scrollSelectInputFolder;

    /**
     * Its text becomes the model's output file name on export.
     */
    private JTextArea txtNewFileName;

    private JPanel pnlInstructions;

    private FJLabel instructionsText;

    /**
     * Its txtSelectFolder text becomes the model's input file name on export.
     */
    private FolderSelectionPanel pnlSelectInputFile;

    /**
     * Its txtSelectFolder text becomes the model's output folder on export.
     */
    private FolderSelectionPanel pnlSelectOutputFolder;

    private JPanel pnlMiscOptions;

    private FJCheckBox cbExportParamSettings;

    /**
     * Holds the inverse of the model's showAllGates flag, both when preset and when read back on
     * export.
     */
    private FJCheckBox cbDisplayLastGateOnly;

    private FJCheckBox cbCorrectScatterParams;

    /**
     * Restricted to .xml files; opens in the sample data file's folder.
     */
    private JFileChooser InputXMLFileChooser;

    /**
     * Picks directories only; opens in the parent of the sample data file's folder.
     */
    private JFileChooser OutputFolderFileChooser;

    private FJCommandButton startExport;

    private FJLabel statusText;

    private FJLabel errorText;

    private DialogFooter footer;

    private JPanel pnlPlotStyle;

    private FJRadioButton rbDotPlots;

    private FJRadioButton rbDensityPlots;

    /**
     * Read while the panels are built, written by the plot-style listener and filled in full by
     * onExport.
     */
    private DivaExportModel theDivaExportModel;

    /**
     * Modal dialog owned by the workspace frame; initialize must finish before pack so the packed
     * size covers every row, with 500x700 as both preferred and minimum size.
     */
    private ExportDivaDialog(Workspace ws, DivaExportModel nodeModel) {
        super(ws.getFrame(), true);

        workspace = ws;
        theDivaExportModel = nodeModel;

        setTitle("Export to Diva");

        initialize();

        setResizable(true);
        setPreferredSize(new Dimension(500, 700));

        setMinimumSize(new Dimension(500, 700));

        pack();
        setLocationRelativeTo(getParent());
    }

    /**
     * A null model returns without showing anything; because the dialog is modal, setVisible
     * blocks until Close disposes it.
     */
    public static void showExportDialog(Workspace ws, DivaExportModel nodeModel) {
        if (nodeModel == null)
            return;

        ExportDivaDialog dialogInstance = new ExportDivaDialog(ws, nodeModel);
        dialogInstance.setVisible(true);
    }

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Looks the sample up by the model's sample ID; if that fails, it takes the sample of the
     * first PopNode selected in the workspace tree.
     */
    public Sample GetSampleNode() {
        Sample returnSample = workspace.getSampleMgr().findSampleForID(theDivaExportModel.getSampleID());
        if (returnSample == null) {
            List<PopNode> populations = new ArrayList<PopNode>();
            populations = workspace.getSampleTreeTable().getSelectedNodes().findAll(PopNode.class);
            // With no PopNode selected, get(0) throws IndexOutOfBoundsException.
            // CreateGateSelectionPanel catches that, but CreateSelectDirectoriesPanels does not.
            returnSample = populations.get(0).getSample();
            // Writing the ID back means the second call during initialize resolves through the
            // direct lookup.
            theDivaExportModel.setSampleID(returnSample.getSampleID());
        }
        return returnSample;
    }

    private void initialize() {
        JPanel content = (JPanel) getContentPane();

        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // Builds both the experiment-name panel and the instructions panel, so the two boxes below
        // can wrap them.
        CreateOptionNewOrExistingDivaExperiment();
        Box instructionsBox = SwingUtil.hbox(this.pnlInstructions);

        Box newExperimentNameBox = SwingUtil.hbox(this.pnlNewExperimentName);
        SetFileInputBoxSize(newExperimentNameBox);

        CreateSelectDirectoriesPanels();
        Box inputFileBox = SwingUtil.hbox(this.pnlSelectInputFile);
        Box outputFileBox = SwingUtil.hbox(this.pnlSelectOutputFolder);
        SetFileInputBoxSize(inputFileBox);
        SetFileInputBoxSize(outputFileBox);

        CreateGateSelectionPanel();
        // The 16-pixel rigid area keeps the row a minimum height even when the population panel is
        // empty.
        Box selectGateBox = SwingUtil.hbox(this.pnlSelectPopulation, Box.createRigidArea(new Dimension(1, 16)));

        // Builds both the plot-style and other-options panels wrapped on the next lines.
        CreateMiscOptions();
        Box plotStyleBox = SwingUtil.hbox(this.pnlPlotStyle, Box.createHorizontalGlue());
        plotStyleBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                "Choose the plot style for new plots"));
        Box miscOptionsBox = SwingUtil.hbox(this.pnlMiscOptions, Box.createHorizontalGlue());
        miscOptionsBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                "Other Options"));

        statusText = new FJLabel();
        statusText.setFontStyle(FontUtil.FontStyle.BOLDITALIC.getStyle());
        errorText = new FJLabel();
        Box errorBox = SwingUtil.hbox(this.errorText, Box.createRigidArea(new Dimension(1, 16)));
        Box statusBox = SwingUtil.hbox(this.statusText, Box.createRigidArea(new Dimension(1, 16)));
        Box errorStatusTextBox = SwingUtil.vbox(statusBox, errorBox, Box.createHorizontalGlue());
        // Empty side margins outside a titled "Status" border.
        errorStatusTextBox.setBorder(new CompoundBorder(new EmptyBorder(0, BORDER_PADDING, 0, BORDER_PADDING),
                new TitledBorder("Status")));

        Box footerBox = makeDialogFooter();
        // Height is pinned to 50 through preferred, minimum and maximum sizes so the vertical
        // BoxLayout never stretches the footer.
        footerBox.setPreferredSize(new Dimension(content.getWidth(), 50));
        footerBox.setMinimumSize(new Dimension(-1, 50));
        footerBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        // A vertical BoxLayout positions children by their X alignment, so every row is
        // left-aligned to keep them lined up.
        SwingUtil.setAlignmentXLeft(instructionsBox, newExperimentNameBox, inputFileBox, outputFileBox, selectGateBox,
                plotStyleBox, miscOptionsBox, errorBox, statusBox, errorStatusTextBox, footerBox);
        content.add(instructionsBox);
        content.add(newExperimentNameBox);
        content.add(inputFileBox);
        content.add(outputFileBox);
        content.add(selectGateBox);
        content.add(plotStyleBox);
        content.add(miscOptionsBox);
        content.add(errorStatusTextBox);
        content.add(footerBox);
    }

    /**
     * Minimum width -1 and maximum Integer.MAX_VALUE let the row stretch sideways while its height
     * stays at TEXT_BOX_HEIGHT.
     */
    private void SetFileInputBoxSize(Box aBox) {
        aBox.setMinimumSize(new Dimension(-1, TEXT_BOX_HEIGHT));
        aBox.setPreferredSize(new Dimension(((JPanel) getContentPane()).getWidth(), TEXT_BOX_HEIGHT));
        aBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, TEXT_BOX_HEIGHT));
    }

    private Box makeDialogFooter() {
        // Export runs onExport and leaves the dialog open; Close disposes it.
        startExport = GuiFactory.makeCommandButton(new FJAction() {
            public void doAction(ActionEvent e) {
                onExport();
            }
        });
        startExport.setText("Export");
        FJCommandButton closeButton = GuiFactory.makeCommandButton(new FJAction(FJCommand.CLOSE) {
            public void doAction(ActionEvent e) {
                dispose();
            }
        });

        FJCommandButton[] buttons = new FJCommandButton[] { startExport, closeButton };
        // An empty array for DialogFooter's first button group; both buttons go in the second.
        FJCommandButton[] buttons1 = new FJCommandButton[] {};
        // Gives Export and Close the same size, the larger of their preferred sizes.
        GuiFactory.setSizesEqualMaxPreferred(startExport, closeButton);
        footer = new DialogFooter(buttons1, buttons, false, null, false);

        Box footerBox = SwingUtil.vbox(footer);
        SwingUtil.pad(footerBox, BORDER_PADDING);
        return footerBox;
    }

    /**
     * Copies every input into the shared model, then exports; the plot type is absent here because
     * the radio listener already keeps it current.
     */
    private void onExport() {
        theDivaExportModel.setOutputFileName(txtNewFileName.getText());
        theDivaExportModel.setOutputFolder(pnlSelectOutputFolder.txtSelectFolder.getText());
        theDivaExportModel.setInputFileName(pnlSelectInputFile.txtSelectFolder.getText());
        theDivaExportModel.setPopulationCBTree(PopulationCBTree);
        theDivaExportModel.setExportParamSettingsForAll(cbExportParamSettings.isSelected());
        // The checkbox means "last gate only", so it is inverted into showAllGates.
        theDivaExportModel.setShowAllGates(!cbDisplayLastGateOnly.isSelected());
        theDivaExportModel.setCorrectScatterParams(cbCorrectScatterParams.isSelected());

        DivaXMLManipulator divaManipulator = new DivaXMLManipulator();
        divaManipulator.ExportToDiva(theDivaExportModel);

        // The handler's text is shown on every run; only when it reports errors is the "not
        // completed" prefix added.
        String messageText = divaManipulator.TheErrorHandler.getDisplayText();
        if (divaManipulator.TheErrorHandler.hasErrors) {
            messageText = "Export not completed because of the following errors:<br/>" + messageText;
        }
        // Wrapping in html lets the label render the <br/> tags as line breaks.
        errorText.setText("<html>" + messageText + "</html>");
    }

    /**
     * Builds the experiment-name panel, a text area in a scroll pane with empty panels on all four
     * sides as margins, plus the instructions panel.
     */
    private void CreateOptionNewOrExistingDivaExperiment() {
        pnlNewExperimentName = new JPanel();
        pnlNewExperimentName.setLayout(new BorderLayout(0, 0));
        pnlNewExperimentName.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                "Enter the new FACSDiva experiment name"));

        txtNewFileName = new JTextArea();
        txtNewFileName.setMinimumSize(new Dimension(-1, 10));
        txtNewFileName.setOpaque(true);
        txtNewFileName.setPreferredSize(new Dimension(-1, 10));
        // Placeholder only; CreateSelectDirectoriesPanels replaces it later in initialize.
        txtNewFileName.setText("Enter the new FACSDiva experiment name...");

        scrollSelectInputFolder = new JScrollPane();
        scrollSelectInputFolder.setMinimumSize(new Dimension(-1, 10));
        // No vertical scrollbar, since the name fits on a single line.
        scrollSelectInputFolder.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlNewExperimentName.add(scrollSelectInputFolder, BorderLayout.CENTER);
        scrollSelectInputFolder.setViewportView(txtNewFileName);

        // The south and north panels are 10 pixels high and the west and east panels are 10 pixels
        // wide, giving a 10-pixel gap around the text area.
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new BorderLayout(0, 0));
        panel11.setPreferredSize(new Dimension(0, 10));
        pnlNewExperimentName.add(panel11, BorderLayout.SOUTH);

        final JPanel panel12 = new JPanel();
        panel12.setLayout(new BorderLayout(0, 0));
        panel12.setPreferredSize(new Dimension(0, 10));
        pnlNewExperimentName.add(panel12, BorderLayout.NORTH);

        final JPanel panel13 = new JPanel();
        panel13.setLayout(new BorderLayout(0, 0));
        panel13.setPreferredSize(new Dimension(10, 0));
        pnlNewExperimentName.add(panel13, BorderLayout.WEST);

        final JPanel panel14 = new JPanel();
        panel14.setLayout(new BorderLayout(0, 0));
        panel14.setPreferredSize(new Dimension(10, 0));
        pnlNewExperimentName.add(panel14, BorderLayout.EAST);

        pnlInstructions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnlInstructions.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), ""));
        instructionsText = new FJLabel(
                "<html>The exported experiment will be a modified copy of an existing experiment.<br/>The existing experiment must already include the fcs file that you are exporting gates for.</html>");
        pnlInstructions.add(instructionsText);
    }

    /**
     * Builds a side-by-side row: the sample's population checkbox tree on the left and the gate
     * table on the right.
     */
    private void CreateGateSelectionPanel() {
        pnlSelectPopulation = new JPanel();
        pnlSelectPopulation.setLayout(new BoxLayout(pnlSelectPopulation, BoxLayout.X_AXIS));
        pnlSelectPopulation.setFocusable(false);
        pnlSelectPopulation.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                "Select the gates to export"));

        pnlGateList = new JPanel();
        pnlGateList.setLayout(new BorderLayout(0, 0));
        pnlGateList.setPreferredSize(new Dimension(250, 200));
        pnlGateList.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Gate hierarchy for selected population:", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));

        final JScrollPane scrollPane1 = new JScrollPane();
        pnlGateList.add(scrollPane1, BorderLayout.CENTER);
        scrollPane1.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, new Color(-4473925)));

        tblGateList = new JTable();
        scrollPane1.setViewportView(tblGateList);
        // Starts with 0 rows and 2 columns; the headers are named directly on the column model.
        tblGateList.setModel(new DefaultTableModel(0, 2));
        tblGateList.getColumnModel().getColumn(0).setHeaderValue("Gate Name");
        tblGateList.getColumnModel().getColumn(1).setHeaderValue("Parameters");

        pnlPopulationCBList = new JPanel();
        pnlPopulationCBList.setLayout(new BorderLayout(0, 0));
        pnlPopulationCBList.setBackground(Color.white);
        // Any exception here, such as the sample lookup failing, leaves the left panel empty, but
        // the dialog still opens.
        try {
            Sample rootSampleNode = GetSampleNode();
            // Every population of the sample is offered in the checkbox tree.
            List<PopNode> populations = rootSampleNode.getSampleNode().collectPopNodes();
            PopulationCBTree = new PopNodeCheckboxTree(populations, tblGateList, true);
            JScrollPane popScrollPane = new JScrollPane(this.PopulationCBTree.populationTree);
            popScrollPane.setBackground(Color.white);
            pnlPopulationCBList.add(popScrollPane);
        } catch (Exception ex) {

        }

        pnlSelectPopulation.add(pnlPopulationCBList);
        pnlSelectPopulation.add(pnlGateList);
    }

    /**
     * Sets up both file choosers and both path panels, then fills defaults derived from the
     * sample's data file.
     */
    private void CreateSelectDirectoriesPanels() {
        InputXMLFileChooser = new JFileChooser();
        InputXMLFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("XML Documents", "xml"));
        InputXMLFileChooser.setAcceptAllFileFilterUsed(false);
        OutputFolderFileChooser = new JFileChooser();
        OutputFolderFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        OutputFolderFileChooser.setAcceptAllFileFilterUsed(false);

        pnlSelectInputFile = new FolderSelectionPanel("Select the Diva experiment to modify");
        // Both panels expose their button under the same field name, btnSelectInputFile; the
        // listeners differ.
        pnlSelectInputFile.btnSelectInputFile.addActionListener(e -> {
            onBtnSelectInputFileClicked();
        });

        pnlSelectOutputFolder = new FolderSelectionPanel("Select the output directory for the new experiment");
        pnlSelectOutputFolder.btnSelectInputFile.addActionListener(e -> {
            onBtnSelectOutputFileClicked();
        });

        // Defaults come from where the sample's data file sits. For a file /data/Exp1/tube.fcs,
        // the input chooser opens in /data/Exp1, the output chooser opens in /data, the output
        // text is set to /data, and the name becomes "Exp1 FensaZa Export".
        File dataFile = GetSampleNode().getLocalFileRef();
        File dataParentFolder = dataFile.getParentFile();

        InputXMLFileChooser.setCurrentDirectory(dataParentFolder);
        OutputFolderFileChooser.setCurrentDirectory(dataParentFolder.getParentFile());

        pnlSelectOutputFolder.txtSelectFolder.setText(dataParentFolder.getParent());
        String divaExperimentName = dataParentFolder.getName();
        txtNewFileName.setText(divaExperimentName + " FensaZa Export");

        // listFiles returns null if the folder is not a directory or cannot be read, so the input
        // path is then left blank.
        File[] arrayOfFiles = dataParentFolder.listFiles();
        if (arrayOfFiles != null) {
            List<File> listOfFiles = Arrays.asList(arrayOfFiles);

            List<String> listOfFileNames = listOfFiles.stream().map(file -> file.getName()).collect(Collectors.toList());

            // The input is pre-filled only when the folder holds an XML named after the folder.
            // For /data/Exp1, that means /data/Exp1/Exp1.xml.
            if (listOfFileNames.contains(divaExperimentName + ".xml")) {
                pnlSelectInputFile.txtSelectFolder.setText(dataParentFolder.getAbsolutePath() + File.separator + divaExperimentName + ".xml");
            }
        }
    }

    /**
     * Presets the checkboxes from the model's current values and builds the plot-style radio pair.
     */
    private void CreateMiscOptions() {
        cbExportParamSettings = new FJCheckBox("Apply compensation and scaling to all files in experiment");
        cbExportParamSettings.setSelected(theDivaExportModel.getExportParamSettingsForAll());

        cbDisplayLastGateOnly = new FJCheckBox("Only display the last population gate");
        cbDisplayLastGateOnly.setSelected(!theDivaExportModel.getShowAllGates());

        cbCorrectScatterParams = new FJCheckBox("Correct height and width scatter parameters for Diva");
        cbCorrectScatterParams.setSelected(theDivaExportModel.getCorrectScatterParams());

        pnlMiscOptions = new JPanel();
        pnlMiscOptions.setLayout(new BoxLayout(pnlMiscOptions, BoxLayout.Y_AXIS));
        pnlMiscOptions.add(cbExportParamSettings);
        pnlMiscOptions.add(cbDisplayLastGateOnly);
        pnlMiscOptions.add(cbCorrectScatterParams);

        // Dot plots map to 0 and density plots to 1. Button change events also fire on rollover
        // and press, so the same value may be written repeatedly.
        ChangeListener rbPlotStyleChanged = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                theDivaExportModel.setPlotType2D(rbDotPlots.isSelected() ? 0 : 1);
            }
        };
        rbDotPlots = new FJRadioButton("Dot plots");
        rbDensityPlots = new FJRadioButton("Density plots");

        rbDotPlots.addChangeListener(rbPlotStyleChanged);
        rbDensityPlots.addChangeListener(rbPlotStyleChanged);

        new FJButtonGroup(new JRadioButton[] {rbDotPlots, rbDensityPlots});
        // Runs after the listeners are attached, so building the dialog always sets the model's
        // plot type to 0 (dot plots).
        rbDotPlots.setSelected(true);

        pnlPlotStyle = new JPanel();
        pnlPlotStyle.setLayout(new BoxLayout(pnlPlotStyle, BoxLayout.Y_AXIS));
        pnlPlotStyle.add(rbDotPlots);
        pnlPlotStyle.add(rbDensityPlots);
    }

    /**
     * If the chooser is cancelled, every field is left unchanged.
     */
    private void onBtnSelectInputFileClicked() {
        // Handle open button action.
        int returnVal = InputXMLFileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = InputXMLFileChooser.getSelectedFile();
            // After approval, the input path gets the absolute path of the chosen file.
            pnlSelectInputFile.txtSelectFolder.setText(selectedFile.getAbsolutePath());
            // Picking an experiment file resets the output folder and experiment name the same way
            // the defaults are set: output goes to the experiment folder's parent, and the name is
            // "<folder> FensaZa Export".
            File dataParentFolder = selectedFile.getParentFile();
            OutputFolderFileChooser.setCurrentDirectory(dataParentFolder.getParentFile());
            pnlSelectOutputFolder.txtSelectFolder.setText(dataParentFolder.getParent());
            String divaExperimentName = dataParentFolder.getName();
            txtNewFileName.setText(divaExperimentName + " FensaZa Export");
        }
    }

    /**
     * If the chooser is cancelled, the output path is left unchanged; otherwise it is replaced
     * with the folder's absolute path.
     */
    private void onBtnSelectOutputFileClicked() {
        // Handle open button action.
        int returnVal = OutputFolderFileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = OutputFolderFileChooser.getSelectedFile();
            pnlSelectOutputFolder.txtSelectFolder.setText(selectedFolder.getAbsolutePath());
        }
    }

}
