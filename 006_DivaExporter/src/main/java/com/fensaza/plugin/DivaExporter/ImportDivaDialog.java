/*
 * Shows a dialog that collects settings for importing gates, scaling and compensation from an
 * experiment XML file into a DivaImportModel, and then runs DivaXMLImporter on the chosen samples.
 * During construction, initialize builds the panels in order. The file panel tries to find an XML
 * file named after the sample's data folder and parses it into the model. Once the combo boxes
 * exist, the worksheet and tube names from that document fill them. Picking another file through
 * the chooser swaps in a new TheErrorHandler, parses the file again and refills the combos. Import
 * copies the controls into the model, runs the importer against the selected samples and shows the
 * importer's messages in the status area.
 */
package com.fensaza.plugin.DivaExporter;

import com.bric.swing.DialogFooter;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.FJCommand;
import com.zaldaza.lib.gui.FJDialog;
import com.zaldaza.lib.gui.FontUtil;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.WorkspaceOwner;
import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJCommandButton;
import com.zaldaza.lib.gui.swing.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportDivaDialog extends FJDialog implements WorkspaceOwner {
    /**
     * Also read by FolderSelectionPanel to size its button, icon and padding.
     */
    public static final int BORDER_PADDING = 8;
    public static final int TEXT_BOX_HEIGHT = 65;

    /**
     * Re-entrancy flag for adjust; it is true only while adjust is running.
     */
    private boolean adjustingFromModel;
    private Workspace workspace;
    private FolderSelectionPanel pnlSelectInputFile;
    private JPanel pnlSelectWorksheet;
    private JPanel pnlSelectFcsFile;
    private JPanel pnlMiscOptions;
    private JComboBox comboSelectWorksheet;
    private JComboBox comboSelectFcsFile;
    private FJCheckBox cbImportParamSettingsOnly;
    private FJCheckBox cbCorrectScatterParams;
    private JFileChooser InputDivaFileChooser;
    private FJCommandButton startExport;
    private FJLabel statusText;
    private FJLabel errorText;
    private DialogFooter footer;
    private DivaImportModel theDivaImportModel;
    private Boolean settingUp;
    /**
     * This handler collects the errors from reading the XML file and from listing worksheets and
     * tubes. It is replaced with a new one each time a file is chosen, so only errors from the
     * latest file count.
     */
    public DivaExporterErrorHandler TheErrorHandler = new DivaExporterErrorHandler();

    private ImportDivaDialog(Workspace ws, DivaImportModel nodeModel) {
        super(ws.getFrame(), true);

        settingUp = true;
        adjustingFromModel = false;

        workspace = ws;

        theDivaImportModel = nodeModel;

        setTitle("Import from Diva");
        // The components must exist before pack, because pack sizes the dialog from their
        // preferred sizes.
        initialize();

        setResizable(true);
        setPreferredSize(new Dimension(500, 500));
        setMinimumSize(new Dimension(500, 500));
        adjust();
        pack();

        setLocationRelativeTo(getParent());
        settingUp = false;
    }

    public static void showImportDialog(Workspace ws, DivaImportModel nodeModel) {
        // With no model there is nothing to fill in or import into, so no dialog is shown.
        if (nodeModel == null) {
            return;
        }

        ImportDivaDialog dialogInstance = new ImportDivaDialog(ws, nodeModel);
        dialogInstance.setVisible(true);
    }

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Returns the plugin's own sample first, followed by the root sample of each selected
     * population, with each sample appearing only once. For example, if the plugin sample is A and
     * the selected populations come from A, B and B, the result is [A, B].
     */
    private List<Sample> GetSelectedSampleNodes() {
        List<PopNode> populations = new ArrayList<PopNode>();
        {
            populations = workspace.getSampleTreeTable().getSelectedNodes().findAll(PopNode.class);
        }

        List<Sample> samples = new ArrayList<Sample>();
        // GetSampleNode may write a sample ID into the model as a side effect.
        Sample pluginSample = GetSampleNode();
        samples.add(pluginSample);

        for (PopNode curPop : populations) {
            AppNode curRootNode = curPop.getRootNode();

            //Only add unique samples
            boolean isInList = false;
            for (Sample curSample : samples) {
                if (curRootNode.getSample().equalsByID(curSample)) {
                    isInList = true;
                    break;
                }
            }

            // A sample is added only if it matches no sample already in the list by ID and is not
            // the plugin sample.
            if (!isInList & !pluginSample.getSampleID().equals(curRootNode.getSample().getSampleID())) {
                samples.add(curRootNode.getSample());
            }
        }

        return samples;
    }

    /**
     * The sample is found by the model's sample ID. If that fails, the first selected population's
     * sample is used, and its ID is saved back to the model so later calls resolve directly.
     */
    private Sample GetSampleNode() {
        Sample returnSample = workspace.getSampleMgr().findSampleForID(theDivaImportModel.getSampleID());
        if (returnSample == null) {
            //Need to look in selected samples.
            List<PopNode> populations = new ArrayList<PopNode>();
            {
                populations = workspace.getSampleTreeTable().getSelectedNodes().findAll(PopNode.class);
            }
            returnSample = populations.get(0).getSample();
            theDivaImportModel.setSampleID(returnSample.getSampleID());
        }

        return returnSample;
    }

    /**
     * Guards against re-entrant adjustment; currently makes no UI changes.
     */
    public void adjust() {
        if (adjustingFromModel)
            return;

        adjustingFromModel = true;

        adjustingFromModel = false;
    }

    /**
     * Add components to the layout
     */
    private void initialize() {
        //Create the body of the dialog.
        JPanel content = (JPanel) getContentPane();
        // The Y axis BoxLayout stacks the sections top to bottom in the order they are added
        // below.
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        //Create Input file/folder panel
        CreateSelectDivaFilePanel();
        Box inputFileBox = SwingUtil.hbox(new Component[]{pnlSelectInputFile});
        // Setting the minimum, preferred and maximum height to 65 stops the vertical BoxLayout
        // from stretching this row. The width can still grow.
        SetFileInputBoxSize(inputFileBox);

        //Create worksheet selection panel
        CreateSelectWorksheetPanel();
        Box selectWorksheetBox = SwingUtil.hbox(new Component[]{pnlSelectWorksheet});
        selectWorksheetBox.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Select a worksheet to import gates from")
        );
        SetFileInputBoxSize(selectWorksheetBox);

        //Create fcs file selection panel
        CreateSelectFcsFilePanel();
        Box selectFcsFileBox = SwingUtil.hbox(new Component[]{pnlSelectFcsFile});
        selectFcsFileBox.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Select an fcs file to import scaling and compensation from")
        );
        SetFileInputBoxSize(selectFcsFileBox);

        //Create importDiva options panel
        CreateMiscOptions();
        // The glue takes up the spare width, so the checkboxes stay on the left.
        Box miscOptionsBox = SwingUtil.hbox(new Component[]{pnlMiscOptions, Box.createHorizontalGlue()});
        miscOptionsBox.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Other Options")
        );

        //Create status text box
        statusText = new FJLabel();
        statusText.setFontStyle(FontUtil.FontStyle.BOLDITALIC.getStyle());
        errorText = new FJLabel();

        // The 16-pixel-high rigid area keeps each message row at its full height even when its
        // label is empty.
        Box errorBox = SwingUtil.hbox(new Component[]{errorText, Box.createRigidArea(new Dimension(1, 16))});
        Box statusBox = SwingUtil.hbox(new Component[]{statusText, Box.createRigidArea(new Dimension(1, 16))});

        Box errorStatusTextBox = SwingUtil.vbox(new Component[]{statusBox, errorBox, Box.createHorizontalGlue()});
        errorStatusTextBox.setBorder(new CompoundBorder(new EmptyBorder(0, 8, 0, 8), new TitledBorder("Status")));

        Box footerBox = makeDialogFooter();
        // The footer is fixed at 50 pixels high in the same way the input rows are held at
        // TEXT_BOX_HEIGHT.
        footerBox.setPreferredSize(new Dimension(content.getWidth(), 50));
        footerBox.setMinimumSize(new Dimension(-1, 50));
        footerBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        SwingUtil.setAlignmentXLeft(new JComponent[]{inputFileBox, selectWorksheetBox, selectFcsFileBox, miscOptionsBox, errorBox, statusBox, errorStatusTextBox, footerBox});
        content.add(inputFileBox);
        content.add(selectWorksheetBox);
        content.add(selectFcsFileBox);
        content.add(miscOptionsBox);
        content.add(errorStatusTextBox);
        content.add(footerBox);


        // A document is only present here if the file panel found and parsed an XML file
        // automatically. This has to run after both combo boxes are created, because
        // populateComboboxesFromDivaXML writes into them.
        if (theDivaImportModel.getDivaInputXMLdoc() != null) {
            //Read worksheet names and fcsfile names
            populateComboboxesFromDivaXML();
        }

        // Errors from reading the auto-detected file are shown here, even when no document was
        // produced.
        if (TheErrorHandler.hasErrors) {
            displayMessages(TheErrorHandler, "");
        }
    }

    @Override
    public void dispose() {
        // After the dialog closes, the workspace is invalidated so its views can reflect anything
        // the import changed.
        super.dispose();

        // Invalidate the workspace so its views refresh.
        getWorkspace().inval();
    }

    private void SetFileInputBoxSize(Box aBox) {
        aBox.setMinimumSize(new Dimension(-1, TEXT_BOX_HEIGHT));
        aBox.setPreferredSize(new Dimension(getContentPane().getWidth(), TEXT_BOX_HEIGHT));
        aBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, TEXT_BOX_HEIGHT));
    }

    private Box makeDialogFooter() {

        // The OK action runs the import but does not close the dialog, so the result stays visible
        // in the status area.
        startExport = GuiFactory.makeCommandButton(new FJAction(FJCommand.OK) {
            @Override
            public void doAction(ActionEvent e) {
                onImport();
            }
        });
        startExport.setText("Import");

        FJCommandButton closeButton = GuiFactory.makeCommandButton(new FJAction(FJCommand.CLOSE) {
            @Override
            public void doAction(ActionEvent e) {
                ImportDivaDialog.this.dispose();
            }
        });

        // Right-hand buttons; no left-hand buttons.
        FJCommandButton buttons[] = {startExport, closeButton};
        // DialogFooter takes separate button arrays for each side; the left side is empty here.
        FJCommandButton[] leftButtons = new FJCommandButton[0];

        // Make all the same size.
        GuiFactory.setSizesEqualMaxPreferred(new Component[]{startExport, closeButton});

        footer = new DialogFooter(leftButtons, buttons, false, null, false);

        final Box footerBox = SwingUtil.vbox(new Component[]{footer});
        SwingUtil.pad(footerBox, new double[]{8.});

        return footerBox;
    }

    /**
     * Whatever the controls hold is copied into the model, including the path text and the "None"
     * placeholders if no file was loaded. The import is then run and its outcome reported.
     */
    private void onImport() {

        //Update import model
        theDivaImportModel.setInputFileName(pnlSelectInputFile.txtSelectFolder.getText());
        theDivaImportModel.setWorksheetName((String) comboSelectWorksheet.getSelectedItem());
        theDivaImportModel.setFcsFileName((String) comboSelectFcsFile.getSelectedItem());
        theDivaImportModel.setImportParamSettingsOnly(cbImportParamSettingsOnly.isSelected());
        theDivaImportModel.setCorrectScatterParams(cbCorrectScatterParams.isSelected());

        //Import all the worksheet(s) and all the corresponding gate
        DivaXMLImporter theImporter = new DivaXMLImporter();
        // The target samples are computed at this moment, so they reflect the selection in the
        // sample tree when Import is clicked.
        theImporter.ImportFromDivaXML(GetSelectedSampleNodes(), theDivaImportModel);

        if (theImporter.TheErrorHandler.hasErrors) {
            displayMessages(theImporter.TheErrorHandler, "Import not completed because of the following errors:");
        } else {
            displayMessages(theImporter.TheErrorHandler, "Import Completed");
        }

        // The Import button is disabled after one attempt whether or not it succeeded. Nothing in
        // this class enables it again.
        startExport.setEnabled(false);

    }

    private void CreateSelectDivaFilePanel() {
        //Create a file chooser
        InputDivaFileChooser = new JFileChooser();
        // Only files with the xml extension can be picked, because the accept-all filter is turned
        // off.
        InputDivaFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                "XML Documents",
                "xml"));
        InputDivaFileChooser.setAcceptAllFileFilterUsed(false);

        //Create the panel that displays this control
        pnlSelectInputFile = new FolderSelectionPanel("Select the Diva experiment to import");
        pnlSelectInputFile.btnSelectInputFile.addActionListener((e) -> {
            onBtnSelectInputFileClicked();
        });

        //Set the default dir and input folder
        Sample firstSample = GetSampleNode();
        if (firstSample != null) {
            File dataFile = firstSample.getLocalFileRef();
            File dataParentFolder = dataFile.getParentFile();
            // The chooser opens in the folder that holds the sample's data file.
            InputDivaFileChooser.setCurrentDirectory(dataParentFolder);

            //Try and set input file
            String divaExperimentName = dataParentFolder.getName();
            File[] arrayOfFiles = dataParentFolder.listFiles();
            if (arrayOfFiles != null) {
                List<File> listOfFiles = Arrays.asList(arrayOfFiles);
                List<String> listOfFileNames = listOfFiles.stream().map((file) -> {
                    return file.getName();
                }).collect(Collectors.toList());

                // The expected experiment file is named after its folder. For example, a data file
                // at /data/Exp1/tube1.fcs makes the code look for Exp1.xml in /data/Exp1. If it is
                // found, the path /data/Exp1/Exp1.xml is shown and the file is parsed into the
                // model.
                if (listOfFileNames.contains(divaExperimentName + ".xml")) {
                    // Use the experiment XML named after the containing folder
                    pnlSelectInputFile.txtSelectFolder.setText(dataParentFolder.getAbsolutePath() + File.separator + divaExperimentName + ".xml");
                    theDivaImportModel.setDivaInputXMLdoc(XMLHelper.ReadXMLFile(pnlSelectInputFile.txtSelectFolder.getText(), TheErrorHandler));
                }
            }
        }
    }

    private void CreateSelectWorksheetPanel() {
        //Combobox element requires an array of strings - start with a placeholder entry
        comboSelectWorksheet = new JComboBox(new String[]{"None"});
        comboSelectWorksheet.setSelectedIndex(0);
        comboSelectWorksheet.setEnabled(false);

        //Create the panel that displays this control
        pnlSelectWorksheet = new JPanel();
        pnlSelectWorksheet.setLayout(new BoxLayout(pnlSelectWorksheet, BoxLayout.Y_AXIS));
        pnlSelectWorksheet.add(comboSelectWorksheet);
    }

    private void CreateSelectFcsFilePanel() {
        //Combobox element requires an array of strings - start with a placeholder entry
        comboSelectFcsFile = new JComboBox(new String[]{"None"});
        comboSelectFcsFile.setSelectedIndex(0);
        comboSelectFcsFile.setEnabled(false);

        //Create the panel that displays this control
        pnlSelectFcsFile = new JPanel();
        pnlSelectFcsFile.setLayout(new BoxLayout(pnlSelectFcsFile, BoxLayout.Y_AXIS));
        pnlSelectFcsFile.add(comboSelectFcsFile);
    }

    private void CreateMiscOptions() {
        //Import parameter settings only
        cbImportParamSettingsOnly = new FJCheckBox("Import compensation and scaling only");
        // The checkboxes start from the model's current values, so options carried by the model
        // are shown again.
        cbImportParamSettingsOnly.setSelected(theDivaImportModel.getImportParamSettingsOnly());

        //Correct height and width scatter parameters
        cbCorrectScatterParams = new FJCheckBox("Correct height and width scatter parameters for Diva");
        cbCorrectScatterParams.setSelected(theDivaImportModel.getCorrectScatterParams());

        //Create the panel that displays these controls
        pnlMiscOptions = new JPanel();
        pnlMiscOptions.setLayout(new BoxLayout(pnlMiscOptions, BoxLayout.Y_AXIS));
        pnlMiscOptions.add(cbImportParamSettingsOnly);
        pnlMiscOptions.add(cbCorrectScatterParams);
    }

    private void onBtnSelectInputFileClicked() {
        // Display the file chooser as an open dialog
        int returnVal = InputDivaFileChooser.showOpenDialog(ImportDivaDialog.this);

        // If the chooser is cancelled, the current path, model document and combo boxes are left
        // unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = InputDivaFileChooser.getSelectedFile();
            pnlSelectInputFile.txtSelectFolder.setText(selectedFile.getAbsolutePath());
            // A new handler keeps errors from an earlier file from blocking the combo box refill
            // for this one.
            TheErrorHandler = new DivaExporterErrorHandler();
            theDivaImportModel.setDivaInputXMLdoc(XMLHelper.ReadXMLFile(pnlSelectInputFile.txtSelectFolder.getText(), TheErrorHandler));
            populateComboboxesFromDivaXML();
        }
    }

    /**
     * Fills the combo boxes from the model's document. If the file could not be read, or the lists
     * could not be extracted, the errors are shown and the combo boxes keep their old contents.
     */
    private void populateComboboxesFromDivaXML() {
        // See if error handler has any errors
        if (TheErrorHandler.hasErrors) {
            // display message
            displayMessages(TheErrorHandler, "");
            // leave
            return;
        }
        // Make lists for worksheet names and list of tubes
        List<String> wsNameList = DivaXMLManipulator.getListOfWorksheets(theDivaImportModel.getDivaInputXMLdoc(), TheErrorHandler);
        List<String> tubeNameList = DivaXMLManipulator.getListOfFcsFiles(theDivaImportModel.getDivaInputXMLdoc(), TheErrorHandler);

        if (TheErrorHandler.hasErrors) {
            // display message
            displayMessages(TheErrorHandler, "");
        } else {
            // Clear the current comboboxes
            comboSelectWorksheet.removeAllItems();
            comboSelectFcsFile.removeAllItems();
            // Loop through worksheet names
            if (wsNameList.size() > 0) {
                for (String curName : wsNameList) {
                    comboSelectWorksheet.addItem(curName);
                }
                comboSelectWorksheet.setSelectedIndex(0);
                comboSelectWorksheet.setEnabled(true);
            } else {
                // The worksheet combo box is left empty, and it keeps whatever enabled state it
                // had before.
                TheErrorHandler.addError("No worksheets were found in the Diva experiment file.");
                // display message
                displayMessages(TheErrorHandler, "");
            }
            // Loop through tube names
            if (tubeNameList.size() > 0) {
                // Get tube from pop node
                String selectedFileName = GetSampleNode().getShortFilename();
                int selectFileIdx = 0;

                for (int i = 0; i < tubeNameList.size(); i++) {
                    String curName = tubeNameList.get(i);
                    comboSelectFcsFile.addItem(curName);

                    // Preselect the tube matching the sample's file name
                    if (selectedFileName.equals(curName)) {
                        selectFileIdx = i;
                    }
                }

                comboSelectFcsFile.setSelectedIndex(selectFileIdx);
                comboSelectFcsFile.setEnabled(true);
            } else {
                TheErrorHandler.addError("No tubes were found in the Diva experiment file.");
                // display message
                displayMessages(TheErrorHandler, "");
            }
        }
    }

    private void displayMessages(DivaExporterErrorHandler aErrMessages, String aPrefixText) {
        // The message is wrapped in HTML so the label can show several lines. With an empty
        // prefix, the text starts with a line break.
        String messageText = aPrefixText + "<br/>" + aErrMessages.getDisplayText();
        errorText.setText("<html>" + messageText + "</html>");
    }
}
