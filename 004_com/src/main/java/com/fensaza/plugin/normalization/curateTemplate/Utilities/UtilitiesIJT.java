/*
 * Static helpers for a plugin's dialogs. Small builders put labelled combo boxes and ranged number
 * fields into a GridBagLayout panel through addGBC. The selector methods fill list panels, and
 * FJParSetter later reads those lists back. Other helpers make HTML tooltips and link labels, wrap
 * a file chooser so its dialog runs on the Swing event thread, and open a browser or the layout
 * editor. readFCSHeader reads the first line of a data file, pairs each parameter number with its
 * name and stain keywords, and maps the caller's parameter names to labels of the form "name ::
 * stain", the same separator FJParSetter strips. The class keeps no mutable state; only its
 * constants are shared.
 */
package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import com.fensaza.plugin.normalization.curateTemplate.CurateTemplate;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.lib.data.StringUtil;
import com.zaldaza.lib.file.FileChooserRequest;
import com.zaldaza.lib.file.FileUtil;
import com.zaldaza.lib.file.LocalFile;
import com.zaldaza.lib.file.ui.FJFileChooser;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.numberfields.IntlFormatter;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class UtilitiesIJT {
    /**
     * Width in pixels written into the tooltip prefix below. With 300 the prefix becomes <html><p
     * width="300">, so tooltip text wraps at that width.
     */
    public static final int fixedToolTipW = 300;
    /**
     * Opening half of a fixed-width HTML tooltip. Callers put their text between this prefix and
     * htmlTooltipSuff.
     */
    public static final String htmlTooltipPref = "<html><p width=\"" + fixedToolTipW + "\">";
    public static final String htmlTooltipSuff = "</p></html>";


    /**
     * Passes on the engine's platform check. Other helpers use it to choose between Windows and
     * non-Windows commands.
     */
    public static boolean isWindows() {
        if (EngineManager.isWindows()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the application name contains "seqgeq" in any letter case. A missing application
     * instance or a null name gives false rather than throwing.
     */
    public static boolean isSeqGeq() {
        if (FJApplication.getInstance() != null &&
                FJApplication.getInstance().getAppName() != null &&
                FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds an HTML paragraph string. Example: t="Hi", w=100, s=9, a="left", bold=false gives
     * <html><p style="width: 100px;" style="font-size:9px" text-align:"left">Hi</p></html>. The
     * text t is put in unescaped, so any markup it holds stays active. The tooltip fields further
     * down pass width 100 or 200 and size 9.
     */
    public static String makeHTMPar(String t, int w, int s, String a, boolean bold) {
        /*
           creates paragraph html text.
         * */
        //creating line wrapping...
        String ret = "<html><p style=\"width: " + w + "px;\" style=\"font-size:" + s + "px\" text-align:\"" + a + "\">";
        // The bold tag opens only when asked and closes in the matching check below, so the tags
        // always come in pairs.
        if (bold) {
            ret = ret + "<b>";
        }
        ret = ret + t;
        if (bold) {
            ret = ret + "</b>";
        }
        ret = ret + "</p></html>";
        return ret;
    }

    public static FJLabel makeCLink(String html, FJLabel wrapper) {
        String htmlShort = html.replace("https://", "").replace("http://", "").replace("mailto:", "");

        FJLabel CLink = new FJLabel(htmlShort);
        CLink.setForeground(Color.BLUE.darker());
        CLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        CLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the full string with the desktop's default handler. If the text is not
                    // a valid URI, or the desktop cannot open it, the stack trace is printed and
                    // nothing else happens.
                    Desktop.getDesktop().browse(new URI(html));
                } catch (IOException | URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }

            // On hover, the short text is wrapped in anchor markup so it looks like a link;
            // mouseExited puts the plain short text back.
            public void mouseEntered(MouseEvent e) {
                CLink.setText("<html><a href='" + html + "'>" + htmlShort + "</a></html>");
            }

            public void mouseExited(MouseEvent e) {
                CLink.setText(htmlShort);
            }
        });
        return CLink;
    }

    /**
     * Launches an external browser on the URL as a separate process, without waiting for it to
     * finish. A failure to start the process is only printed.
     */
    public static void chromeBeeZee(URL yoURL) {
        /**
         * Opens the URL in Google Chrome.
         * */
        Runtime rt;
        String cmd[];

        if (!isWindows()) {
            rt = Runtime.getRuntime();
            // On non-Windows systems, the open command with -a starts the application bundle at
            // this fixed path and passes it the URL.
            cmd = new String[]{"/usr/bin/open", "-a" ,"/Applications/Google Chrome.app",yoURL.toString()};
            try {
                rt.exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            try {
                // On Windows, cmd /c start runs the launch through the shell, so "chrome" is
                // resolved by the shell rather than by a full path.
                Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start chrome " + yoURL.toString()});
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Returns fresh GridBagConstraints at grid column horizonal, row currGY, spanning width
     * columns, with weights x and y. The align argument becomes the fill setting. Anchor, insets
     * and padding keep their Swing defaults.
     */
    public static GridBagConstraints addGBC(int currGY, int horizonal, int width, double x, double y, int align) {
        /** Helper for making GridBagConstraints easily. */
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = horizonal;
        gbc.gridy = currGY;
        gbc.gridwidth = width;
        gbc.fill = align;
        gbc.weightx = x;
        gbc.weighty = y;
        return gbc;
    }

    /**
     * Goes through the selected entries in order and keeps the text before " :: " in each. As a
     * result the last selected entry wins. For "FSC-A :: CD3" it returns "FSC-A". If nothing is
     * selected, parVar comes back unchanged.
     */
    public static String FJParSetter(JList parList, String parVar) {
        /*
         * Sets Fjparnames through parList (the list of selected elements)
         * */
        for (Object obj : parList.getSelectedValuesList()) {


            String parName = "" + obj;

            int parDescIndex = parName.indexOf(" :: ");
            // An index greater than zero is needed, so a separator at the very start, or no
            // separator at all, leaves the entry text whole.
            if (parDescIndex > 0) {
                parName = parName.substring(0, parDescIndex);
            }

            parVar = parName;

        }

        return parVar;
    }

    /**
     * Appends every parameter name to the model and returns a panel holding a multi-select scroll
     * list of fixed size 350x150. The model must be a DefaultListModel or the cast throws
     * ClassCastException. The names show up only if FJParNamList was built on this same model.
     * Each call appends again and never clears, so calling it twice lists every name twice.
     */
    public static JPanel universalStdParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int width, int height) {
        /*
         *
         * Standard parameter box setter, with multiple selection
         * */
        JPanel parPane = null;
        for (Object param : parameterNames) {
            ((DefaultListModel) model).addElement(param);
        }

        // Multiple interval selection lets FJParSetter receive several entries; it keeps only the
        // last one.
        FJParNamList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane FJpane = new JScrollPane(FJParNamList);

        //this sets the dimensions for length of selection panel
        GuiFactory.setSizes(FJpane, new Dimension(350, 150));
        FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
        parPane = new JPanel();

        parPane.add(FJpane);

        return parPane;
    }

    /**
     * Same as universalStdParamSelector, but the list allows one selection and the scroll pane is
     * fixed at 300x150. The same DefaultListModel cast and append-only rule apply.
     */
    public static JPanel universalSingleParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int Width) {
        /*
         * Standard parameter box setter, with single selection
         * */
        JPanel parPane = null;
        for (Object param : parameterNames) {
            ((DefaultListModel) model).addElement(param);
        }
        FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane FJpane = new JScrollPane(FJParNamList);
        GuiFactory.setSizes(FJpane, new Dimension(300, 150));
        FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
        parPane = new JPanel();
        parPane.add(FJpane);

        return parPane;
    }

    /**
     * Adds a right-aligned label and a combo box of the given strings as one HBox in row curGy,
     * column horizontal, and returns the box so the caller can read its choice.
     */
    public static JComboBox<String> fjSeListBox(JPanel home, int curGy, String[] stArrayList, String label, String toolTip, int horizontal) {
        /*
        adds a combobox with a label
         */


        FJLabel fjLabel = new FJLabel(label);
        JComboBox<String> fjSeListBox = new JComboBox<>(stArrayList);
        // Selecting index 0 requires stArrayList to be non-empty; an empty array makes JComboBox
        // throw IllegalArgumentException here.
        fjSeListBox.setSelectedIndex(0);
        // The tooltip is wrapped at 100 pixels with a 9 pixel font through makeHTMPar.
        fjSeListBox.setToolTipText(makeHTMPar(toolTip, 100, 9, "left", false));
        fjLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fjLabel.setSize(90, 25);
        GuiFactory.setSizes(fjLabel, new Dimension(100, 25));
        GuiFactory.setSizes(fjSeListBox, new Dimension(400, 25));

        // WEST goes in as addGBC's align argument, so it ends up as the constraint's fill value.
        home.add(new HBox(fjLabel, fjSeListBox), UtilitiesIJT.addGBC(curGy, horizontal, 1, 0.3, 0, GridBagConstraints.WEST));
        fjSeListBox.addActionListener(fjSeListBox);

        return fjSeListBox;
    }

    /**
     * Adds a labelled integer field limited to min..max in row curGy. Unlike the other builders it
     * is always placed at column 1, spanning two columns and filling both ways. The field is
     * returned for reading its value.
     */
    public static RangedIntegerTextField fjIntFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, int min, int max) {
        FJLabel fieldLabel = new FJLabel(fieldText);
        RangedIntegerTextField fjFieldBox = new RangedIntegerTextField(min, max);
        fjFieldBox.setToolTipText(makeHTMPar(fieldToolTip, 200, 9, "left", false));
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);
        fjFieldBox.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldLabel.setSize(90, 25);
        // setSizes fixes the label at 66x25; the earlier setSize(90, 25) call only sets its
        // current bounds.
        GuiFactory.setSizes(fieldLabel, new Dimension(66, 25));
        GuiFactory.setSizes(fjFieldBox, new Dimension(100, 25));

        home.add(new HBox(fieldLabel, fjFieldBox), UtilitiesIJT.addGBC(curGy, 1, 2, 0.3, 0, GridBagConstraints.BOTH));

        return fjFieldBox;
    }

    /**
     * Adds a labelled decimal field limited to min..max, pre-filled with deFault, at row curGy and
     * column horizontal. The field is returned for reading its value.
     */
    public static RangedDoubleTextField fjDblFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, double min, double max, double deFault, int horizontal) {
        FJLabel fieldLabel = new FJLabel(fieldText);
        RangedDoubleTextField fjFieldBox = new RangedDoubleTextField(min, max, new IntlFormatter(4));
        // The default is set before the field is added to the panel, so the first time it is shown
        // it already holds a value.
        fjFieldBox.setValue(deFault);

        fjFieldBox.setToolTipText(makeHTMPar(fieldToolTip, 200, 9, "left", false));
        fjFieldBox.setHorizontalAlignment(SwingConstants.RIGHT);
        fjFieldBox.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

        GuiFactory.setSizes(fieldLabel, new Dimension(66, 25));
        GuiFactory.setSizes(fjFieldBox, new Dimension(100, 25));
        home.add(new HBox(fieldLabel, fjFieldBox), UtilitiesIJT.addGBC(curGy, horizontal, 1, 0.5, 0.0, GridBagConstraints.BOTH));

        return fjFieldBox;
    }

    /**
     * Shows a file chooser set up from the request and returns the one chosen file. It returns
     * null when the dialog is cancelled or closed, or when running it on the event thread fails.
     */
    public static File browseForFile(final FileChooserRequest request) {
        FJFileChooser chooser = new FJFileChooser();
        chooser.setDialogTitle(request.getTitle().lookup());

        File directory = null;
        // Only a local start location is used. If it names a file, the dialog opens in that file's
        // parent folder. Any other case falls back to the user's home folder.
        if (request.startLocation instanceof LocalFile) {
            directory = request.startLocation.getLocalFile();
            if (directory.isFile()) {
                directory = directory.getParentFile();
            }
        }
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }
        chooser.setCurrentDirectory(directory);

        int mode = JFileChooser.FILES_AND_DIRECTORIES;
        if (request.filesOnly) {
            mode = JFileChooser.FILES_ONLY;
        }
        // directoriesOnly is checked after filesOnly, so if both flags are set the chooser shows
        // folders only.
        if (request.directoriesOnly) {
            mode = JFileChooser.DIRECTORIES_ONLY;
        }
        chooser.setFileSelectionMode(mode);
        // Even with multiple selection enabled, this method returns just getSelectedFile();
        // browseForFiles is the one that returns every selected file.
        chooser.setMultiSelectionEnabled(request.multiple);

        if (request.approveButton != null) {
            chooser.setApproveButtonText(request.getApproveButton().lookup());
        }

        // A default name is filled in only for save dialogs, placed inside the start folder.
        if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
            chooser.setSelectedFile(new File(directory, request.defaultFilename));
        }

        int result;

        // Swing dialogs have to run on the event thread. When the caller is already on it, the
        // modal dialog is shown directly and blocks until it closes.
        if (SwingUtilities.isEventDispatchThread()) {

            result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);

        } else {
            // From any other thread, invokeAndWait runs the dialog on the event thread and waits
            // for it. The AtomicInteger carries the dialog's result back out of the Runnable.
            final AtomicInteger aResult = new AtomicInteger();

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
                    }
                });
            } catch (Exception e) {
                // An interrupt, or an exception thrown inside the dialog, is printed and treated
                // like a cancel.
                e.printStackTrace();
                return null;
            }

            result = aResult.get();
        }

        // Any result other than approve, such as cancel or an error, gives null.
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File file = chooser.getSelectedFile();
        if (request.saveFile && request.saveFile) {
            // For saves, the chosen file's parent folder is created if needed, so the caller can
            // write to the path right away.
            FileUtil.ensureParentExists(file);
        }

        return file;
    }

    /**
     * Same chooser setup, thread handling and null-on-cancel rules as browseForFile, but the
     * result is a list. When there is more than one selection the list is the chooser's own array
     * wrapped by Arrays.asList, which has a fixed size: items cannot be added or removed, only
     * replaced.
     */
    public static List<File> browseForFiles(final FileChooserRequest request) {
        FJFileChooser chooser = new FJFileChooser();
        chooser.setDialogTitle(request.getTitle().lookup());

        File directory = null;
        if (request.startLocation instanceof LocalFile) {
            directory = request.startLocation.getLocalFile();
            if (directory.isFile()) {
                directory = directory.getParentFile();
            }
        }
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }
        chooser.setCurrentDirectory(directory);

        int mode = JFileChooser.FILES_AND_DIRECTORIES;
        if (request.filesOnly) {
            mode = JFileChooser.FILES_ONLY;
        }
        if (request.directoriesOnly) {
            mode = JFileChooser.DIRECTORIES_ONLY;
        }
        chooser.setFileSelectionMode(mode);
        chooser.setMultiSelectionEnabled(request.multiple);

        if (request.approveButton != null) {
            chooser.setApproveButtonText(request.getApproveButton().lookup());
        }

        if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
            chooser.setSelectedFile(new File(directory, request.defaultFilename));
        }

        int result;

        if (SwingUtilities.isEventDispatchThread()) {

            result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);

        } else {
            final AtomicInteger aResult = new AtomicInteger();

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            result = aResult.get();
        }

        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        // Only multi-select open dialogs return every selected file. Save dialogs and
        // single-select dialogs fall through to a one-element list.
        if (request.multiple && !request.saveFile) {
            return Arrays.asList(chooser.getSelectedFiles());
        }

        File file = chooser.getSelectedFile();
        if (request.saveFile && request.saveFile) {
            FileUtil.ensureParentExists(file);
        }

        // The one-element list holds the single selected file, after the parent folder has been
        // created for a save.
        return Arrays.asList(file);
    }

    /**
     * Creates a new template layout in the workspace's layout editor, names it, hides page breaks
     * and grid, and places the image on it. If the image file is absent, only a console message is
     * printed, but the empty layout is still created and, when asked, shown. A malformed file URL
     * is passed on to the caller.
     */
    public static void addImageToLE(File imageFile, Workspace wsp, String layoutName, boolean showLayout) throws MalformedURLException {
        LEditor layoutEditor = wsp.getLayoutEditor();
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // Position image on layout
        int x = 0;
        int y = 0;

        int yOffset = 0;
        int xOffset = 0;

        if (imageFile.exists()) {

            // x and y are zero, so the image goes at (25, 40) layout units. Other x or y values
            // would move it by 2500 units per step.
            xOffset = (x * 2500) + 25;
            yOffset = (y * 2500) + 40;

            layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFile.getAbsoluteFile().toURL());
        } else {
            System.out.println("Could not find image " + imageFile.getAbsolutePath());
        }

        if (showLayout) {
            layoutEditor.show();
        }
    }

    /**
     * Reads the header of a data file and returns a map from each name in parMap to a display
     * label "name :: stain". Only parMap entries whose name, with any leading "Comp-" removed,
     * matches a name found in the file appear in the result. I/O failures while reading are
     * printed and lead to an empty or partial result rather than an exception.
     */
    public static HashMap<String, String> readFCSHeader(File file, HashMap<Integer, String> parMap) throws IOException {
        HashMap<Integer, String> exampleParameterNames = new HashMap<>();
        HashMap<Integer, String> exampleParameterSName = new HashMap<>();
        HashMap<String, String> exampleToReturn = new HashMap<>();


        int parNCnt = 0;
        int parSCnt = 0;
        boolean takeNextName = false;
        boolean takeNextStain = false;

        try {
            // The three format tags for how the header tokens are separated: vertical bar, form
            // feed, or backslash.
            String[] FileTypes = new String[]{"barDelFile", "retCarFile", "bSlash"};
            boolean caseZero = false;
            boolean caseOne = false;
            String FCSTypeTest = "";


            // the delimiter is detected from the first 80 characters of the file
            BufferedReader testerbr = null;
            // Only the first 80 characters are checked to pick the separator; a file shorter than
            // that leaves the rest of the buffer as zero characters, which match neither test.
            char[] cbuf = new char[80];
            try {

                testerbr = new BufferedReader(new FileReader(file));
                testerbr.read(cbuf, 0, 80);
            } catch (IOException e) {
                e.printStackTrace();
            }


            String charOfInt = "|";

            // A vertical bar anywhere in the sample picks the bar format and stops the scan.
            for (char character : cbuf) {

                if (charOfInt.equals(String.valueOf(character))) {

                    caseZero = true;
                    caseOne = false;
                    break;
                }
            }

            // The form feed search runs only when no bar was found. If neither character shows up,
            // the backslash format is assumed without checking for it.
            if (caseZero == false) {

                charOfInt = "\f";
                for (char character : cbuf) {
                    if (charOfInt.equals(String.valueOf(character))) {

                        caseOne = true;
                        break;
                    }

                }
            }
            if (caseZero == true) {
                FCSTypeTest = FileTypes[0];

            } else if (caseOne == true) {
                FCSTypeTest = FileTypes[1];

            } else {
                FCSTypeTest = FileTypes[2];

            }
            assert testerbr != null;
            // The sampling reader is closed before the file is opened again from the start to read
            // the full first line.
            if (testerbr != null) testerbr.close();


            if (FCSTypeTest.equals(FileTypes[0])) {

                if (CurateTemplate.debug) {
                    System.out.println("we are dealing with the first file type! (bar delimited)");
                }

                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }


                try {

                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();

                        // Only the first line is split. Tokens can run across line breaks; tokens
                        // after the first line break are never seen.
                        String[] flParse = firstLine.split("\\|"); //takes parameters out of the first line

                        int takeANumber = 0;


                        boolean stop = false;
                        if (CurateTemplate.debug) {
                            System.out.println("\n\n========\n\n============");
                            System.out.println("\n\n========\n\n============");
                        }
                        // Each token may be a keyword or the value after one. A keyword sets a
                        // flag and saves its parameter number, and the next token is stored under
                        // that number. Example: "$P1N", "FSC-A", "$P1S", "CD3" gives name 1 =
                        // FSC-A and stain 1 = CD3.
                        for (String parseString : flParse) { //all the parameters are checked one at a time

                            if (CurateTemplate.debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }
                            // The number is copied before this token is checked as a keyword, so a
                            // value token is stored under the number of the keyword just before
                            // it.
                            int yourNumber = takeANumber;


                            // Once a token equals this literal, no later tokens are recorded as
                            // names or stains in this format.
                            if (parseString.equals("\\$ENDDATA")) {
                                stop = true;
                            }
                            // Slashes in values become underscores, so a name read as "A/B" is
                            // stored as "A_B".
                            String modParsedString = parseString.replaceAll("/", "_");
                            if (takeNextName == true && stop == false) {
                                takeNextName = false;//resets case
                                exampleParameterNames.put(yourNumber, modParsedString);

                                parNCnt++;


                            }

                            // Matches tokens such as "$P12N". Removing the dollar sign and then
                            // all letters leaves "12", which becomes the parameter number.
                            if (parseString.matches("^(\\$P)[0-9]+(N)") && stop == false) {
                                takeNextName = true;
                                String parInt = parseString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true && stop == false) {
                                takeNextStain = false;//resets case
                                exampleParameterSName.put(yourNumber, modParsedString);

                                parSCnt++;
                            }

                            // In this bar format, the stain keyword is matched against the
                            // slash-replaced token and the stain value is stored slash-replaced
                            // too. The other two formats match and store the raw token.
                            if (modParsedString.matches("^(\\$P)[0-9]+(S)") && stop == false) {
                                takeNextStain = true;
                                String parInt = modParsedString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);

                            }

                        }

                        if (CurateTemplate.debug) {
                            System.out.println("\n\n========\n\n============");
                            System.out.println("\n\n========\n\n============");
                        }
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }
            } else if (FCSTypeTest.equals(FileTypes[1])) {
                if (CurateTemplate.debug) {
                    System.out.println("We are dealing with the secondary file type (return carriage delimited)!");
                }


                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }


                try {

                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();

                        String charHere = "\f";
                        // Form feed format: the same keyword and value pairing as above, with no
                        // end marker check.
                        String[] flParse = firstLine.split(charHere);
                        int takeANumber = 0;


                        for (String parseString : flParse) {
                            if (CurateTemplate.debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }
                            String modParsedString = parseString.replaceAll("/", "_");


                            int yourNumber = takeANumber;


                            if (takeNextName == true) {
                                takeNextName = false;//resets case

                                exampleParameterNames.put(yourNumber, modParsedString);
                                parNCnt++;
                            }

                            if (parseString.matches("^(\\$P)[0-9]+(N)")) {
                                takeNextName = true;
                                String parInt = parseString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true) {
                                takeNextStain = false;//resets case

                                // The stain value is stored without slash replacement, while names
                                // still get it.
                                exampleParameterSName.put(yourNumber, parseString);
                                parSCnt++;
                            }

                            if (parseString.matches("^(\\$P)[0-9]+(S)")) {
                                takeNextStain = true;
                                String parInt = parseString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);

                            }

                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }


            } else {
                if (CurateTemplate.debug) {
                    System.out.println("We are dealing with the third file type (back-slash delimited)!");
                }

                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                try {
                    String firstLine = null;
                    if (br != null) {
                        firstLine = br.readLine();
                        // The regex "\\\\" matches one backslash, so the first line is split on
                        // single backslash characters.
                        String charHere = "\\\\";
                        String[] flParse = firstLine.split(charHere);
                        int takeANumber = 0;
                        for (String parseString : flParse) { //all the parameters are checked one at a time
                            if (CurateTemplate.debug) {
                                System.out.println("\n\n========\n\n============");
                                System.out.println("What is the parsedString?: " + parseString);
                            }

                            String modParsedString = parseString.replaceAll("/", "_");



                            int yourNumber = takeANumber;
                            // Backslash format: the same pairing rules as the form feed format;
                            // names are slash-replaced, stains are stored raw.
                            if (takeNextName == true) {
                                takeNextName = false;//resets case

                                exampleParameterNames.put(yourNumber, modParsedString);
                                parNCnt++;
                            }

                            if (parseString.matches("^(\\$P)[0-9]+(N)")) {
                                takeNextName = true;
                                String parInt = parseString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);
                            }
                            if (takeNextStain == true) {
                                takeNextStain = false;//resets case

                                exampleParameterSName.put(yourNumber, parseString);
                                parSCnt++;
                            }
                            if (parseString.matches("^(\\$P)[0-9]+(S)")) {
                                takeNextStain = true;
                                String parInt = parseString.replaceAll("\\$", "");
                                parInt = parInt.replaceAll("[a-zA-Z]", "");
                                takeANumber = Integer.valueOf(parInt);

                            }

                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (br != null) br.close();
                }


            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        if (CurateTemplate.debug) {
            System.out.println("What is the parameter name hashmap?: ");
            for (String pName : exampleParameterNames.values()) {
                System.out.println(pName);
            }
            System.out.println("What is the parameter stain hashmap?: ");
            for (String pStain : exampleParameterSName.values()) {
                System.out.println(pStain);
            }

            System.out.println("What is the parameter initial hashmap?: ");
            for (String par : parMap.values()) {
                System.out.println(par);
            }
        }


        // Re-keys the caller's map by name with a leading "Comp-" removed, so file names without
        // that prefix can match. Example: {1: "Comp-FSC-A"} becomes {"FSC-A": "Comp-FSC-A"}. If
        // two entries strip to the same name, the one iterated last wins.
        HashMap<String, String> parMapUpdate = new HashMap<String, String>();
        for (Integer r : parMap.keySet()) { //converts parMap into a hashmap keyed by parameter names without the Comp- prefix, with the original names as values
            String str = new String(parMap.get(r));
            if (str.contains("Comp-")) {
                str = str.replaceAll("^Comp-", "");
            }
            parMapUpdate.put(str, parMap.get(r));


        }
        // Each name read from the file that matches a stripped name yields one entry, keyed by the
        // caller's original name. With the example above and stain CD3 the result is
        // {"Comp-FSC-A": "FSC-A :: CD3"}.
        for (Integer parItter : exampleParameterNames.keySet()) {

            String parName = exampleParameterNames.get(parItter);
            String parSName = exampleParameterSName.get(parItter);
            String fullParName = null;

            if (parMapUpdate.keySet().contains(parName)) {

                // A missing or empty stain leaves just the name, so no separator is added.
                if (parSName != null && !parSName.isEmpty()) {

                    fullParName = parName + " :: " + parSName;
                } else {

                    fullParName = parName;

                }
                // Removes a trailing " ::  " (separator plus one more space). A stain that is a
                // single space therefore leaves just the name.
                fullParName = fullParName.replaceAll("( ::  )$", "");

                exampleToReturn.put(parMapUpdate.get(parName), fullParName);

            }
        }
        return exampleToReturn;

    }


}
