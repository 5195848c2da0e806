/*
 * Builds a curated copy of a template workspace whose parameter names are remapped to the
 * parameters of newly loaded samples, then opens that copy and loads the samples into it.
 * ParameterPicker drives the whole run: it reads the last workspace in the application's list,
 * collects template parameter names from gates, table columns and layout graphs, and shows a
 * dialog with one combo box per name, prefilled from the first sample's parameters or from an
 * example FCS file header. On OK, a worker thread rewrites the template text line by line with the
 * chosen names while the caller waits; the caller then opens the result, deletes populations gated
 * on unmapped names and adds the original sample files. getServerUrl starts this at most once,
 * guarded by the runLock and stop flags, which getName and getElement also set, and batchList
 * carries the user's choices from the dialog to the rewrite.
 */
package com.fensaza.plugin.normalization.curateTemplate;

import com.fensaza.plugin.normalization.curateTemplate.Utilities.ComboBoxFilterDecorator;
import com.fensaza.plugin.normalization.curateTemplate.Utilities.CustomComboRenderer;
import com.fensaza.plugin.normalization.curateTemplate.Utilities.UtilitiesIJT;
import com.zaldaza.fensaza.application.comp.MatrixSet;
import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.teditor.TEditor;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSSampleMgr;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.ParameterList;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.GroupNode;
import com.zaldaza.fensaza.core.nodes.NodeList;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.application.workspace.manager.WorkspaceList;
import com.zaldaza.lib.core.WorkspacePluginInterface;
import com.zaldaza.lib.file.ExtensionFileFilter;
import com.zaldaza.lib.file.FileChooserRequest;
import com.zaldaza.lib.file.LocalFile;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.VBox;
import com.zaldaza.lib.gui.numberfields.FJFormattedTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.i18n.DictKey;
import com.zaldaza.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/*
 * Workspace plugin that lets the user map the parameter names used in the current template workspace
 * to the parameters of new samples, then writes and opens a curated copy of the template.
 */
public class CurateTemplate implements WorkspacePluginInterface {
    public static final String pluginVersion = "0.3";
    public static final String pluginName = "CurateTemplate";
    public static final String NONE = "NONE";
    /**
     * Start folder for the example FCS file chooser; while it is null or empty the chooser is
     * opened without a start location.
     */
    private String dataLocation = null;
    public static final int fixedLabelW = 65;
    public static final int labelW = 400;
    public static final int labelH = 25;
    public static final int parSelPaneH = 300;
    public static final int parSelPaneW = 400;
    private static Icon myHiResIcon = null;
    //This should be the location of the icon, it'll be stapled to the swing windows the plugin spawns
    private static String imageLoc = "images/HiResIcon.png";
    private static String LoadingGIF = "Logo_3D_Fast.gif";
    private FJFormattedTextField textfield  = null;
    private boolean fControl = false;
    public static final String Failed = "Failed";
    /**
     * Grid panel of label and combo rows, one row per template parameter; ParameterPicker replaces
     * it with a fresh panel each time it builds the dialog with sample files present.
     */
    public JPanel componentList = new JPanel(new GridBagLayout());
    public ArrayList<FJCheckBox> checkControl = new ArrayList<>();
    /**
     * Maps each template parameter name to the combo box holding its replacement; the copy task
     * walks it for every template line, so its keys are exactly the names that get rewritten.
     */
    public HashMap<String,FJComboBox> batchList = new HashMap();
    private String opened;
    private boolean runRan = false;
    /**
     * Set true by getName, getElement and every finished run; getServerUrl starts the picker only
     * while this and stop are both false, so calling getName or getElement first keeps the picker
     * from starting.
     */
    private boolean runLock = false;
    private boolean interrupted = false;
    private static ImageIcon dankCon = null;
    private Object InputStream;

    public boolean finalHasControl = true;
    public boolean getNormCtrl = false;
    /**
     * Set on the first getServerUrl call that starts the picker, so the picker runs at most once
     * per instance.
     */
    public boolean stop = false;

    public  SElement WorkEl;
    /**
     * Starts as a new workspace and is replaced by the curated template once that file has been
     * opened.
     */
    public Workspace Work = new Workspace(true);
    public WSSampleMgr wssm;
    public boolean exFinished;
    /**
     * Static switch for console tracing; the FCS header dump and the substitution dump each clear
     * it after printing once, so later traces in the same run stay quiet.
     */
    public static boolean debug = false;
    /**
     * Reused for each row on the first build; the refresh path reaches the row labels through
     * LabelList, not through this field.
     */
    private FJLabel label = null;
    private boolean checkFile = false;
    /**
     * Written by the copy task when any chosen name contains FJComp-; the caller reads it only
     * after copyTask.get(), which makes the worker's write visible, and then clears every
     * compensation matrix of the opened template.
     */
    private boolean newParIsFJComp = false;
    /**
     * Written by the copy task when a template name with the FJComp- prefix is mapped to a name
     * without it.
     */
    private boolean oldParIsFJComp = false;
    /**
     * Pairs the sample manager with the initial Work workspace; after a successful curation both
     * are replaced by the opened template and its sample manager.
     */
    public CurateTemplate() {

        wssm = new WSSampleMgr(Work);
        exFinished = false;
    }

    public boolean ParameterPicker() {
        WorkspaceList<Workspace> wspList = FJApplication.getInstance().getWorkspaces();
        // The last index of the workspace list is taken as the most recently opened workspace, and
        // the whole run reads from and detaches from that one workspace.
        int lastWsp = wspList.size() -1;

        Workspace wsper = FJApplication.getInstance().getWorkspaces().get(lastWsp); //the most recently opened workspace

        // finalHasControl starts true; when it is false the picker shows nothing and only resets
        // runLock and detaches from the workspace.
        if (finalHasControl) {
            runLock = true;

            //get the current sample paths
            HashMap<Integer, File> files = new HashMap();
            List<Sample> cSample = wsper.getSampleMgr().getSamples();
            if (!cSample.isEmpty()) {
                // Only samples with a local file get a key, so keys stay consecutive: three
                // samples where the second has no file give keys 0 and 1.
                int fileIndex = 0;

                for (Sample s : cSample) {
                    File fileLoc = s.getLocalFileRef();

                    if (fileLoc != null) {
                        //If it isn't empty add the fileLoc to the list of files
                        files.put(fileIndex, fileLoc);
                        fileIndex++;
                    }
                }
            }

                HashMap<Integer, String> sampleParamList = new HashMap<>();
                HashMap<String,String> sampleSimpleParamList = new HashMap<>();

                //get sample parameters (only from the first sample)
                if (!cSample.isEmpty()) {
                    // Only the first sample is read, so the drop lists offer that sample's
                    // parameters; parameters whose long name starts with Comp- are skipped. A
                    // first sample with FSC-A, Comp-FITC-A and FITC-A :: CD3 gives keys 0 to FSC-A
                    // and 1 to FITC-A :: CD3.
                    int sampleIndex = 0;
                    for (Sample s : cSample) {
                        if (sampleIndex > 0) {
                            break;
                        }

                        ParameterList pList = s.getAllParameters();

                        int paramIndex = 0;
                        for (GParameter par : pList) {
                            if (!par.getLongName().startsWith("Comp-")) {
                                sampleParamList.put(paramIndex, par.getLongName());
                                sampleSimpleParamList.put(par.getLongName(),par.getName());
                                paramIndex++;
                            }
                        }

                        sampleIndex++;
                    }
                }




            //Get measurement parameters from all groups

            Set<GroupNode> gList = wsper.getGroupMgr().getGroupNodeList();
            // The key is the size before insertion, so values keep first-seen order (gates, then
            // table columns, then layout graphs); the leading Comp- is removed before the
            // containsValue check, so Comp-FITC-A and FITC-A collapse into one entry.
            HashMap<Integer, String> templateParNames = new HashMap<>();
            if (!gList.isEmpty()) {
                for (GroupNode gn : gList) {
                    List<PopNode> lpn = gn.getAllGates();

                    for (PopNode pn : lpn) {
                        List<String> lStrings = pn.getGateParams();

                        for (String par : lStrings) {
                            String parMod = par.replaceAll("^(Comp-)", "");
                            if (!templateParNames.containsValue(parMod)) {
                                templateParNames.put(templateParNames.size(), parMod);
                            }
                        }
                    }
                }
            }


            //get the tabs and search within the tab elements for specific parameter values
            TEditor TE = wsper.getTableEditor();
            SElement tableElement = TE.getElement();
            List<SElement> tableList = tableElement.getChildren();

            for (SElement table : tableList) {
                // Only children with a name attribute are treated as tables; the others are
                // skipped.
                if (table.getAttribute("name") != null) {
                    //SElement table has tableElement children, these are where the TColumns are called (and where we want the parameter Names with key = "parameterName"
                    List<SElement> Cols = table.getChildren("TColumn");
                    for (SElement col : Cols) {
                        String tPname = col.getAttribute("parameterName");

                        if (tPname != null && !tPname.isEmpty()) {
                            //modifications to make
                            if (tPname.contains(" :: ")) {
                                // Keeps only the text before the first " :: ", so a column on A ::
                                // B counts as template parameter A.
                                tPname = tPname.replaceAll("( :: ).+", "");
                            }
                            String tPnameMod = tPname.replaceAll("^(Comp-)", "");
                            if (!templateParNames.containsValue(tPnameMod)) {
                                templateParNames.put(templateParNames.size(), tPnameMod);
                            }
                        }
                    }
                }
            }


            //get the figures in the identified layout tab and search for parameter values
            LEditor LE = wsper.getLayoutEditor();
            SElement layoutElement = LE.getElement();
            List<SElement> layoutList = layoutElement.getChildren();


            for (SElement layout : layoutList) {
                //SElements will fill with null fields, only work with the populated ones
                if (layout.getAttribute("name") != null) {
                    //SElement layout has layoutElement children, these are where the FigList are called
                    List<SElement> figs = layout.getChildren("FigList");
                    for (SElement fig_n : figs) {
                        //fig_n has fig children called "ChartData"
                        List<SElement> Charts = fig_n.getChildren("ChartData");
                        for (SElement chart : Charts) {
                            //chart has chart children called "Graph"
                            SElement graph = chart.getChild("Graph");
                            //look for value of heatMapStatParameter
                            String colorPar = graph.getAttribute("heatMapStatParameter");
                            String colorParMod = "";
                            if (colorPar != null && !colorPar.isEmpty()) {
                                colorParMod = colorPar.replaceAll("^(Comp-)", "");
                                if (!templateParNames.containsValue(colorParMod)) {
                                    templateParNames.put(templateParNames.size(), colorParMod);
                                }
                            }
                            //look for axis within graph and pull "name" variable to search for values
                            List<SElement> figParams = graph.getChildren("Axis");
                            for (SElement parEl : figParams) {
                                String par = parEl.getAttribute("name");
                                //pull the parameter names and compare. if they are new, add them to the list of simple names
                                if (par != null && !par.isEmpty()) {
                                    String parMod = par.replaceAll("^(Comp-)", "");
                                    if (!templateParNames.containsValue(parMod)) {
                                        templateParNames.put(templateParNames.size(), parMod);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // When no sample has a local file this panel stays empty, no rows are built, and on OK
            // the template is copied with whatever batchList already holds, which on a fresh
            // instance is nothing.
            JPanel panelMain = new JPanel(new BorderLayout());
            panelMain.setSize(66, 600);

            //parameter labels and drop list pieces
            if (files != null && !files.isEmpty()) {
                componentList = new JPanel(new GridBagLayout());
                // One-element arrays let the anonymous listeners change these values, since locals
                // they capture must be effectively final; GBY counts grid rows.
                final int[] GBY = {0};
                final int[] newGBY = {0};
                final String[] DATE = {""};
                ArrayList<ArrayList> matrixList = new ArrayList<>();


                //Butt for example FCS file selection
                JButton FauxButton = new JButton("DONT SHOW ME");
                final boolean[] bbDate = {false};
                final boolean[] clickOnce = {false};
                JButton exampleDataFileButton = new JButton("Select Original FCS Data Example");
                final boolean[] ranOnce = {false};
                exampleDataFileButton.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // bbDate makes the shared listener open the file chooser, and
                                // ranOnce makes it update the existing rows instead of adding new
                                // ones; both stay true for later clicks.
                                bbDate[0] = true;
                                clickOnce[0] = true;
                                ranOnce[0] = true;
                                FauxButton.doClick();
                                newGBY[0] = 0;
                            }
                        }
                );

                //Title Lebel pieces
                String leftSpaceTitle = "           ";
                FJLabel leftSpaceLabel = new FJLabel(UtilitiesIJT.makeHTMPar(leftSpaceTitle,16,9,"right",false));
                String leftTitle = "Template Parameters";
                FJLabel leftLabel = new FJLabel(UtilitiesIJT.makeHTMPar(leftTitle,32,9,"left",true));

                String middleSpacleTitle = "            ";
                FJLabel middleSpacleLabel = new FJLabel(UtilitiesIJT.makeHTMPar(middleSpacleTitle,10,9,"right",false));

                String rightTitle = "New Sample's Parameters";
                FJLabel rightLabel = new FJLabel(UtilitiesIJT.makeHTMPar(rightTitle,16,9,"right",true));

                String rightSpaceTitle = "           ";
                FJLabel rightSpaceLabel = new FJLabel(UtilitiesIJT.makeHTMPar(rightSpaceTitle,16,9,"right",false));


                // Glue on both sides centres the example file button in its row.
                HBox egDataButtonBox = new HBox(new Component[]{Box.createHorizontalGlue(), exampleDataFileButton, Box.createHorizontalGlue()});
                HBox topComponentsBox = new HBox(new Component[]{Box.createHorizontalGlue(),leftSpaceLabel, leftLabel, middleSpacleLabel, rightLabel, rightSpaceLabel, Box.createHorizontalGlue()});

                final JScrollPane[] scrollPanel = {null};
                final boolean[] firstLoopRefresh = {true};

                // Holds the map read from the example FCS header, looked up below by template
                // parameter name; it is replaced on each successful read.
                final HashMap<String,String>[] egFileParNames = new HashMap[]{new HashMap<>()};
                final HashMap<String,FJLabel> LabelList = new HashMap<>();
                HashMap<String,String> insertHits = new HashMap<>();
                FauxButton.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                // The first call sets checkFile without any file, so the rows are
                                // built from the template and sample names alone.
                                if (firstLoopRefresh[0]) {
                                    clickOnce[0] = true;
                                    firstLoopRefresh[0] = false;
                                    checkFile = true;

                                }
                                if (bbDate[0]) {
                                    // Single FCS file only, opened for reading, starting in
                                    // dataLocation when that is set.
                                    FileChooserRequest request = new FileChooserRequest();
                                    request.title = new DictKey("Select Example FCS File for Parameter Naming");
                                    ExtensionFileFilter fcsFilter = new ExtensionFileFilter(new DictKey("fj.document.type.fcs"), true,new String[]{"fcs"});
                                    request.filter = fcsFilter;
                                    request.saveFile = false;
                                    request.filesOnly = true;
                                    request.multiple = false;

                                    if (dataLocation != null && !dataLocation.isEmpty()) {
                                        File dataDirectory = new File(dataLocation);
                                        request.startLocation = new LocalFile(dataDirectory.getAbsolutePath());
                                    }

                                    File egFile = UtilitiesIJT.browseForFile(request);
                                    // After a cancelled chooser or a failed header read checkFile
                                    // is not set here, so the existing rows and selections are
                                    // left as they were.
                                    if (egFile != null && egFile.exists()) {

                                        try {
                                            egFileParNames[0] = UtilitiesIJT.readFCSHeader(egFile,templateParNames);
                                            checkFile = true;
                                            //flip debug to print the keys of egFileParNames
                                            if (debug) {
                                                System.out.println("What are the parameters coming from the FCS file selected?: ");
                                                for (String parNameKey : egFileParNames[0].keySet()) {
                                                    System.out.println("   Key: " + parNameKey + "  -  Value: " + egFileParNames[0].get(parNameKey));
                                                }
                                                debug = false;
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                            JOptionPane.showMessageDialog(null, "Error: Could not read the example FCS file header.", "Example File Error", JOptionPane.ERROR_MESSAGE);
                                        }

                                    }
                                    else {
                                        System.out.println("no example FCS file selected");

                                    }

                                }

                                // checkFile gates both the first build of the rows and every
                                // refresh after a successful header read.
                                if (checkFile) {



                                    //populate the panel with parameters!
                                    for (String parName : templateParNames.values()) {
                                        //create label and parameter drop boxes if they don't exist
                                        if (!ranOnce[0]) {textfield = new FJFormattedTextField();}

                                        // First build: each template name gets a right-aligned
                                        // label in column 0 and a combo box in column 1 of grid
                                        // row GBY[0], which then moves on by one.
                                        if (!ranOnce[0]) {
                                            label = new FJLabel(parName);
                                            label.setToolTipText(parName);
                                            label.setHorizontalAlignment(SwingConstants.RIGHT);
                                            label.setToolTipText(parName);
                                            GuiFactory.setSizes(label, new Dimension(200, labelH));
                                            //add label to the panel in its own cell
                                            componentList.add(new HBox(new Component[]{label}), UtilitiesIJT.addGBC(GBY[0], 0, 1, .2, 1.0, GridBagConstraints.HORIZONTAL));
                                            LabelList.put(parName,label);

                                            //make the drop list for the parameter name

                                            String selectThis = "";

                                            FJComboBox newParName = new FJComboBox();
                                            // not available sits at position 0 and the sample
                                            // parameters follow shifted by one; a row left on it
                                            // writes that text into the template, and gates using
                                            // it are deleted after the copy.
                                            newParName.insertItemAt("not available",0);
                                            for (Integer paramKey : sampleParamList.keySet()) {
                                                newParName.insertItemAt(sampleParamList.get(paramKey),paramKey + 1);
                                                // The last sample parameter whose whole name, or
                                                // whole marker or stain part around " :: ", equals
                                                // the template name becomes the preselection, so
                                                // "CD4" does not take "BV510-A :: CD45".
                                                if (sampleParamList.get(paramKey).equals(parName)
                                                        || Arrays.asList(sampleParamList.get(paramKey).split(" :: ")).contains(parName)) {
                                                    selectThis = sampleParamList.get(paramKey);
                                                }

                                            }

                                            ComboBoxFilterDecorator.decorate(newParName, CustomComboRenderer::getDisplayText, ComboBoxFilterDecorator::aNewFilter);
                                            newParName.setBackground(Color.white);

                                            // When no sample parameter matches, no item is
                                            // selected here and the combo keeps its default state.
                                            if (!selectThis.isEmpty()) {
                                                newParName.setSelectedItem(selectThis);
                                            }

                                            //add drop list to panel. batchList is necessary to get information off panel
                                            componentList.add(new HBox(new Component[]{newParName}), UtilitiesIJT.addGBC(GBY[0], 1, 1, .4, 1.0, GridBagConstraints.HORIZONTAL));
                                            batchList.put(parName,newParName);

                                            GBY[0]++;


                                        }
                                        else {
                                            // Refresh: the selection is cleared first, so a
                                            // template name with no entry in the FCS header ends
                                            // with no selection, which the copy writes as null.
                                            batchList.get(parName).setSelectedItem(null);
                                            //update label
                                            String oldParNamer = egFileParNames[0].get(parName);


                                            // The label now shows the name read from the example
                                            // file for this template name, while its tooltip still
                                            // shows the template name.
                                            LabelList.get(parName).setText(oldParNamer);

                                            //update drop box
                                            if (oldParNamer != null) {
                                                //remove the "value, fluor name" from the parameter names
                                                String fcsStain = "";
                                                // The greedy .+ drops everything up to the last " ::
                                                // ", so FITC-A :: CD3 becomes CD3.
                                                if (oldParNamer.contains(" :: ")) {
                                                    fcsStain = oldParNamer.replaceAll(".+( :: )","");
                                                }
                                                else {
                                                    fcsStain = oldParNamer;
                                                }
                                                String selectThis = "";
                                                boolean deselect = false;
                                                boolean stop = false;
                                                // The first sample parameter equal to that text, or
                                                // whose part after the last " :: " equals it, is
                                                // selected; with CD3, the entry FITC-A :: CD3
                                                // matches by the second test.
                                                for (Integer paramKey : sampleParamList.keySet()) {
                                                    //map the parameter name from the FCS file to the first matching dropdown entry
                                                    if (sampleParamList.get(paramKey).equals(fcsStain) && !stop) {
                                                        selectThis = sampleParamList.get(paramKey);
                                                        stop = true;
                                                    }
                                                    else if (sampleParamList.get(paramKey).replaceAll(".+( :: )","").equals(fcsStain) && !stop) {
                                                        selectThis = sampleParamList.get(paramKey);
                                                        stop = true;
                                                    }
                                                    else {
                                                        deselect = true;
                                                    }
                                                }
                                                batchList.get(parName).setSelectedItem(selectThis);
                                            }

                                        }
                                        //set the re-run flag down
                                        checkFile = false;
                                    }



                                }

                            }
                        }

                );

                // ranOnce is still false here, and doClick runs the listener on this thread, so
                // the rows exist before the scroll pane and dialog are built.
                if ( !ranOnce[0] ) {
                    FauxButton.doClick();
                }

                componentList.setSize(200,500);
                scrollPanel[0] = new JScrollPane(componentList);
                scrollPanel[0].createVerticalScrollBar();
                // The vertical bar is always shown and horizontal scrolling is off, so long lists
                // scroll down only.
                scrollPanel[0].setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                scrollPanel[0].setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPanel[0].validate();
                scrollPanel[0].setMinimumSize(new Dimension(16,400));


                FJLabel space00 = new FJLabel(UtilitiesIJT.makeHTMPar("<br/>&nbsp;", 400, 9, "left", false));
                space00.setHorizontalTextPosition(2);
                FJLabel citation = new FJLabel(UtilitiesIJT.makeHTMPar("For questions or comments, reach out to our applications experts, here:",400,9,"left",false));
                FJLabel HTML = UtilitiesIJT.makeCLink("mailto:applications@support.example",citation);

                VBox concatComponentBox = new VBox(new Component[]{Box.createVerticalGlue(), egDataButtonBox, topComponentsBox, scrollPanel[0], citation, HTML, Box.createVerticalGlue()});

                panelMain.add(concatComponentBox);



            }
            panelMain.setPreferredSize(new Dimension(700, 500));


            // The modal dialog blocks until OK or Cancel; building its title calls getName, which
            // sets runLock.
            int option = JOptionPane.showConfirmDialog(null, panelMain, getName() + " v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getIcon(imageLoc, 140));
            if (option == JOptionPane.OK_OPTION) {

                // One timestamp names both the output folder and the file, so each run writes to a
                // new place.
                long timeStamp = System.currentTimeMillis();

                //make the new template and open it when finishing
                File currentWSP = wsper.getDoc().getLocalFileRef();

                //identifies the path for the template workspace
                String templatePath = wsper.getDoc().getLocalFileRef().getAbsolutePath() + "t";
                File templateLocation = new File(templatePath);
                if (templateLocation == null || !templateLocation.exists()) {
                    templateLocation = wsper.getDoc().getLocalFileRef();
                }

                if(templateLocation != null && templateLocation.exists()) {
                    //create a new directory within the folder of the current workspace, and place the modified template within said folder
                    String curatedDir = null;
                    String NewTemplateFile = "";
                    try {
                        // The mkdir result is not checked; if the folder is missing the FileWriter
                        // below fails, and that error reaches the failure dialog through the
                        // Future.
                        Boolean curatedFolder = new File(currentWSP.getParent() + "/Curated_Template_" + timeStamp).mkdir();

                        curatedDir =  currentWSP.getParent() + "/Curated_Template_" + timeStamp;
                        String preName = curatedDir + "/" + wsper.getName().replaceAll("\\.wspt$","").replaceAll("\\.wsp$","") + "_" ;
                        // Example: the workspace "Panel.wsp" at time 1234 gives
                        // "<parent>/Curated_Template_1234/Panel_1234.wspt".
                        NewTemplateFile = preName + timeStamp + ".wspt";

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }


                    ExecutorService executor = Executors.newFixedThreadPool(2);
                    ReentrantLock lock = new ReentrantLock();
                    JFrame[] waiter = new JFrame[1];

                    // Effectively final copies so the lambda can capture the paths.
                    String finalNewTemplateFile = NewTemplateFile;
                    File finalTemplateLocation = templateLocation;
                    Future<?> copyTask = executor.submit(() -> {
                        lock.lock();
                        try {

                            // The wait window is opened from the worker thread and disposed in the
                            // finally block, whether the copy succeeds or fails.
                            waiter[0] = WaitWin("Curating Template - Please Wait");
                            waiter[0].setVisible(true);

                            // create new t-workspace with user selected parameters
                            try {


                                //writer for the curated template, reader for the original template
                                try (BufferedWriter curatedTemplateWriter = new BufferedWriter(new FileWriter(finalNewTemplateFile));
                                     BufferedReader templateReader = new BufferedReader(new FileReader(finalTemplateLocation))) {

                                // The non-null seed only lets the loop start; each pass reads one
                                // line, and the null at end of file skips substitution and writing
                                // and then ends the loop.
                                String tempLine = "first line:";

                                //write out the substituted lines to the template XML
                                while (tempLine != null) {

                                        tempLine = templateReader.readLine();
                                        if (debug) {System.out.println(tempLine);}
                                        int substitutionCount = 0;


                                    //snatch the simple names and newParameterName values from the batchList map: FJComboBox
                                    String newParameterName = "";
                                    // Every mapping is tried on every line, so the cost grows with
                                    // lines times template names.
                                    for (String simpleParName : batchList.keySet()) {

                                        //In the case that the parameter is not found (value is empty), swap in "null" for no value
                                        newParameterName = String.valueOf(batchList.get(simpleParName).getSelectedItem());
                                        if (newParameterName.isEmpty()) {
                                            newParameterName = "null";
                                        }
                                        if (debug) { System.out.println("====== SUBSTITUTION ====="); System.out.println("old parameter name is: " + simpleParName.replaceAll("\\[","\\\\[")); System.out.println("new parameter name to swap in is: " + newParameterName); System.out.println("========================="); debug = false;}

                                        // Only the part before " :: " is written, so choosing
                                        // FITC-A :: CD3 puts FITC-A into the template.
                                        if (newParameterName.contains(" :: ")) {
                                            newParameterName = newParameterName.replaceAll("( :: ).+", "");
                                        }
                                        substitutionCount++;
                                        // The plain contains test skips the regex for lines that
                                        // cannot hold this name.
                                        if (tempLine != null && tempLine.contains(simpleParName)) {


                                            // Example: the key CD4 in CD45 CD4-A CD4 rewrites only
                                            // the last CD4, since the lookbehind rejects a word
                                            // character before it and the lookahead rejects a word
                                            // character or hyphen after it.
                                            String prefix = "Comp-";
                                            String altPrefix = "FJComp-";
                                            String badPrefix = "Comp-FJComp-";

                                            // Each template name is matched as literal text, and
                                            // not where it is part of a longer name. Replacements chain within one
                                            // line: text written for one key can be matched by a
                                            // later key, and key order follows HashMap iteration.
                                            tempLine = tempLine.replaceAll("(?<![\\w])" + Pattern.quote(simpleParName) + "(?![\\w-])", Matcher.quoteReplacement(newParameterName));

                                            /*
                                            ===========================================
                                            ===========================================
                                            Section for correcting template formatting
                                            ===========================================
                                            ===========================================
                                            */
                                            //if the old parameter was an FJComp- prefixed, but the new isn't, put the Comp- prefix back in
                                            if (simpleParName.contains(altPrefix) && !newParameterName.contains(altPrefix)) {
                                                // Every literal occurrence of the new name in the
                                                // line gets the Comp- prefix, so FITC-A becomes
                                                // Comp-FITC-A, including text written there for
                                                // earlier keys.
                                                oldParIsFJComp = true;
                                                String keepComp = prefix + newParameterName;
                                                tempLine = tempLine.replaceAll(Pattern.quote(newParameterName), Matcher.quoteReplacement(keepComp));

                                            }

                                            //if the new parameter is an FJComp, but all instances are prefixed with comp instead (Comp-FJComp-), replace to keep FJComp-
                                            if (newParameterName.contains(altPrefix)) {
                                                newParIsFJComp = true;

                                                if (tempLine.contains(badPrefix)) {
                                                    // Example: Comp-FJComp-FITC-A becomes FJComp-FITC-A.
                                                    tempLine = tempLine.replaceAll(badPrefix, altPrefix);
                                                }

                                            }




                                        }

                                    }

                                    if (tempLine != null) {
                                        // Each line is written with a single newline whatever its
                                        // ending was in the source, and flushed at once.
                                        curatedTemplateWriter.write(tempLine + "\n");
                                    }
                                    curatedTemplateWriter.flush();

                                }

                                templateReader.close();
                                curatedTemplateWriter.flush();
                                curatedTemplateWriter.close();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Wrapping lets the error leave the lambda, which cannot throw
                                // IOException; it reaches the caller as an ExecutionException from
                                // copyTask.get().
                                throw new UncheckedIOException(e);
                            }


                            System.out.println("Where is your new template?: " + finalNewTemplateFile);






                        } finally {

                            // Runs on success and failure alike, so the lock is released and the
                            // wait window closed in both cases.
                            lock.unlock();
                            waiter[0].dispose();

                        }

                    });
                        // Opens the curated file at the path computed above once the copy has
                        // ended without error, and Work now refers to that workspace.
                        try {
                            // Blocks the calling thread until the copy ends, so the curated file
                            // is complete before anything opens it.
                            copyTask.get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(null, "Error: Could not write the curated template.", "Curation Failed", JOptionPane.ERROR_MESSAGE);
                            // On failure no workspace is opened; the plugin detaches and returns
                            // true as the normal path does.
                            executor.shutdown();
                            wsper.endServerSessions();
                            runLock = true;
                            endSession();
                            wsper.removeServer(this);
                            return true;
                        }
                        // Work and wssm now refer to the curated template.
                        Work = (Workspace) FJApplication.getInstance().openWorkspace(new File(NewTemplateFile));
                        System.out.println("\n\nWe've opened the new template workspace: " + Work.getName() + "\nLocated at: " + NewTemplateFile + "\n\n");

                        if (newParIsFJComp) {
                            Work.getMatrixMgr();
                            MatrixSet mSet = Work.getMatrices();
                            // Every compensation matrix in the opened template is removed by its
                            // ID.
                            for (CompensationMatrix comp : mSet.getMatrices()) {
                                mSet.remove(comp.getID());
                            }

                        }

                        // popsRemoved keys count deletions from 0 in the order the gates were
                        // visited.
                        int removedCount = 0;
                        HashMap<Integer,PopNode> popsRemoved = new HashMap<>();
                        Set<GroupNode> newGroupList = Work.getGroupMgr().getGroupNodeList();
                        for (GroupNode gn : newGroupList) {
                            List<PopNode> lpn = gn.getAllGates();

                            for (PopNode pn : lpn) {
                                List<String> lStrings = pn.getGateParams();

                                for (String par : lStrings) {
                                    if (debug) { System.out.println("what is the par found?: " + par);}
                                    // Exact names only; the first unmapped parameter deletes the
                                    // gate, and break stops checking its other parameters.
                                    if (par.equals("null") || par.equals("not available") || par.equals("Comp-null")) {
                                        //remove populations gated on unmapped parameters
                                        pn.delete();
                                        popsRemoved.put(removedCount,pn);
                                        removedCount++;
                                        break;
                                    }
                                }

                                //then remove the child stats that use unmapped parameters
                                NodeList nodes = pn.getChildren();
                                // Child names are tested with contains, so any child whose name
                                // holds null, such as Median : Comp-null, is deleted; this also
                                // runs for gates deleted just above.
                                for (AppNode node : nodes) {
                                    if (node.getName().contains("null") || node.getName().contains("not available") || node.getName().contains("Comp-null")) {
                                        node.delete();
                                    }
                                }

                            }

                        }
                        //brief pause before adding the samples
                        try {
                            // Fixed 1.5 second pause on this thread before samples are added.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        wssm = Work.getSampleMgr();

                        for (File file : files.values()) {
                            // Only paths that are still regular files are added; missing paths and
                            // directories are skipped.
                            if (file.isFile()) {
                                wssm.addSampleFromURI(file.toURI());
                            }
                        }

                        if (popsRemoved.size() > 0) {
                            FJLabel message = new FJLabel();
                            String text = "The Following Populations Were Created<br>from UnMapped Parameters and Were Removed<br>from the New Template:<br><br>";
                            for (Integer key : popsRemoved.keySet()) {
                                // Numbering starts at 1, so key 0 shows as 1. :  followed by the
                                // gate name.
                                text = text + (key +1) + ". :  " + popsRemoved.get(key).getName() + "<br>";
                            }

                            message.setText(UtilitiesIJT.makeHTMPar(text,3,9,"left",false));
                            JOptionPane.showMessageDialog(null,
                                    message,
                                    "CurateTemplate Removed Populations:",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }


                    // Set only after the copy succeeded and the curated template was opened.
                    exFinished = true;
                    executor.shutdown();

                }

                else {
                    JOptionPane.showMessageDialog(null, "Error: Could not find the template.", "No Template Found", JOptionPane.ERROR_MESSAGE);
                }

                //end the plugin's session and detach it from the workspace
                wsper.endServerSessions();
                // Reached after OK whether or not a template was found; runLock stays true so
                // getServerUrl will not start the picker again.
                runLock = true;
                endSession();
                wsper.removeServer(this);

            }
            else {

                // Cancel detaches the same way; runLock is not touched here because getName
                // already set it while building the dialog title.
                wsper.endServerSessions();
                endSession();
                wsper.removeServer(this);

            }
        }
        else {

            // The picker resets runLock only on this path, yet getServerUrl still will not restart
            // it because stop is already true.
            runLock = false;
            wsper.endServerSessions();
            endSession();
            wsper.removeServer(this);

        }
        return true;

	}





    /**
     * Return the name of the workspace plugin.
     */
	public String getName() {
        // Besides returning the name, this sets runLock, so any caller of getName blocks a later
        // getServerUrl from starting the picker.
        runLock = true;
        return pluginName;
    }

    /**
     * Should make sample names file system friendly
     *   - replace [space]
     */
    private String sanitize (String text) {
        // Null or empty input gives an empty string; otherwise spaces, commas, <, >, & and double
        // quotes each become an underscore, so A B,C gives A_B_C.
        if (text == null || text.isEmpty()) {
            return "";
        }

        return text.replaceAll(" ", "_")
                .replaceAll(",", "_")
                .replaceAll("<","_")
                .replaceAll(">","_")
                .replaceAll("&","_")
                .replaceAll("\"","_");
    }


    /**
     * Return the server url of the plugin. On the first call this also runs the parameter picker.
     */
    public String getServerUrl() {

        // The first call with both flags false blocks until the picker's dialog and any curation
        // finish; ParameterPicker returns true on every path, so runLock ends true and the URL is
        // returned unchanged either way.
        if (runLock == false && stop == false) {
            runLock = true;
            stop = true;
            // The element is discarded; the call is kept for its side effects of printing the
            // prefs and setting runLock.
            getElement();
            runLock = ParameterPicker();
        }

        return "http://localhost:8080/ServerPluginTest";

    }

    /**
     * Builds an element holding the plugin's state for the workspace XML.
     */
    public SElement getElement() {


        SElement pluginPrefs = new SElement("Prefs");
        if (opened != null && !opened.isEmpty()) {
            pluginPrefs.setString("opened", opened);
        }

        // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form.
        pluginPrefs.setString("TimeStamp", new Timestamp(System.currentTimeMillis()).toString());
        pluginPrefs.setBool("runRun", runRan);
        pluginPrefs.setBool("stop", stop);

        // The stored runLock is the value before this call, after which runLock is forced true.
        pluginPrefs.setBool("runLock", runLock);
        runLock = true;

        System.out.println(pluginPrefs.toString());
        return pluginPrefs;

    }

    /**
     * Called when the workspace is opened in FensaZa.
     */
    public boolean openWorkspace(SElement workspaceElement) {
        System.out.println("You're in the - 'openWorkspace' - method");

        // Only prints a trace and returns false; no state is read from the element.
        return false;
    }





    /**
     * Called when the workspace is saved.
     */
    public void save(SElement workspaceElement) {
        System.out.println("You're in the - 'save' - method");
    }

    /**
     * Called when the workspace is closed.
     */
    public void endSession() {
        System.out.println("You're in the - 'endSession' - method");
    }

    public String getVersion() {
        System.out.println("You're in the - 'getVersion' - method");

        return pluginVersion;

    }

    /**
     * Loads the named icon resource and scales it to imScale by imScale pixels.
     */
    public Icon getIcon(String iconString, int imScale) {
        ImageIcon myIcon = null;


        if (myIcon == null) {
            // The class loader looks the path up from the classpath root, so images/HiResIcon.png
            // must sit there; when the resource is missing null is returned.
            URL url = this.getClass().getClassLoader().getResource(iconString);
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }

        if (myIcon != null) {
            // Scale the icon.
            myIcon = new ImageIcon(myIcon.getImage().getScaledInstance(imScale,imScale, Image.SCALE_SMOOTH));
        }

        return myIcon;
    }

    //get and return a small gif for the loading screen
    public static ImageIcon gifIconifier(String iconLocation) {
        // A name without a leading slash is resolved against this class's package folder, so the
        // GIF must sit beside the class.
        URL cellUrl = CurateTemplate.class.getResource(iconLocation);
        // The static field keeps the most recently loaded icon and is replaced on every call.
        dankCon = new ImageIcon(cellUrl);

       return dankCon;
    }


    public JFrame WaitWin(String title) {

        // The frame holds only the centred animated icon and is shown before it is returned.
        JFrame frame = new JFrame();

        JLabel waitGif = new JLabel(gifIconifier(LoadingGIF));
        frame.add(waitGif);
        waitGif.setHorizontalAlignment(JLabel.CENTER);

        frame.setTitle(title);
        // Always on top so the wait window stays above other windows while the copy runs.
        frame.setAlwaysOnTop(true);
        frame.setSize(400,400);
        frame.getContentPane().setLocation(400,400);

        frame.setLocation(600,300);

        frame.setVisible(true);

        return frame;

    }

}
