package com.fensaza.plugin.graphs.violin;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.core.SeqGeqExternalAlgorithmResults;
import com.zaldaza.lib.data.StringUtil;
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

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * User interface to create Violin plots of expression values. This class takes care of most of the plumbing
 * to interact with FensaZa and the ViolinCalc class contains the code to generate/execute the R script
 * to generate the image.
 */
public class ViolinBox implements PopulationPluginInterface, ActionListener {

	// Plugin version and name
    public static final String pluginVersion = "0.4";    
	/**
	 * This name is also the XML root element, the layout name and part of dialog titles.
	 */
	public static final String pluginName = "ViolinBox";  
	
	// Constants for GUI design
    public static final String NONE = "NONE";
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
	public static final String Failed = "Failed";
	public static final String NoRepeat = "Cannot repeat";
	public static final String cellIdParName = "CellId";

	// Labels for the extra GUI button to show the R script output
	protected static final String fShowOutputButtonLabel = "Show R script output";
	protected static final String fShowOutputButtonTooltip = "Show the execution of the R script that is creating the violin plot";

	// Constants for GUI design for description texts
	public static final String explainLabel = "Select parameters (genes) to be plotted";
	public static final String explainLabel2 = "Parameters used to create a violin plot.";
	
	// Tooltip with pre-texts (html) for design
	public static final String explainTooltip = "Violin plots are commonly used to visualize the distributions of the expression for selected genes.<br/>This is a selection of genes to be plotted; one plot per gene will be created.<br/>Please select no more than " + ViolinBox.maxPars + " genes.";
	/**
	 * The fixed paragraph width makes long tooltips wrap at fixedToolTipW pixels instead of
	 * running on one line.
	 */
	private static final String htmlTooltipPref = "<html><p width=\"" + fixedToolTipW + "\">";
	private static final String htmlTooltipSuff = "</p></html>";

	// Maxium number of genes to be plotted
	private static final int maxPars =20;
	
	// Icon to show as plugin figure
	protected static Icon myIcon = null;
	protected static final String sIconName = "images/violinIcon.png";

	// list of selected parameters/genes
	protected List<String> fParameterNames = new ArrayList<String>();

	// the (cleaned up) sample name of a previous run, empty if the plugin was not run before
	protected String fRanBefore = "";
	
	// a fully specified path name of the R output file
	protected String fRoutFile = "";
	
	// a boolean indicating if the graph should be horizontal instead of vertical
	private FJCheckBox fFlipGraphCheckbox = null;
	private boolean fFlipGraph = false;
	
	// a boolean indicating if the graph should be trimmed
	private FJCheckBox fTrimCheckbox = null;
	private boolean fTrim = true;
	
	// a boolean indicating if jitter dots should be added
	private FJCheckBox fJitterCheckbox = null;
	private boolean fJitter = true;
	
	// a boolean indicating if a pdf should be created
	private FJCheckBox fPdfCheckbox = null;
	private boolean fPdf = false;

	// a boolean indicating if the grey background and axes should be kept
	private FJCheckBox fBgCheckbox = null;
	private boolean fBg = true;
	
	// boolean indicating if the plot type should be Violin or if false it should be Box
	private boolean fViolin = true;
	
	// Integer input boxes for various image parameters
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
	private FJComboBox fLegendPossitionCombo = new FJComboBox(legendPossionsHuman);
	/**
	 * The human labels and legendPossions are matched by index: the saved fLegendPossition is the
	 * combo index. Entries must stay in the same order, with 0 (bottom) as the default.
	 */
	public static final String[] legendPossionsHuman = { "Bottom", "Left", "Top", "Right", "None" };
	public static final String[] legendPossions = { "bottom", "left", "top", "right", "none" };
	// default position is bottom
	private int fLegendPossition = 0;
	
	/**
	 * Get the name (of the plugin)
	 */
	public String getName() {
		return pluginName;
	}

	/**
	 * Get plugin version information
	 */
	public String getVersion() {
		return pluginVersion;
	}
	
	/**
	 * Get the icon used
	 */
	@Override 
	public Icon getIcon() {
		// The icon is cached in a static field shared by all instances. If the resource is not
		// found it stays null, and the lookup is repeated on the next call.
		if(myIcon == null){
			URL url = this.getClass().getClassLoader().getResource(getIconName());
			if(url != null){
				myIcon = new ImageIcon(url);
			}
		}
		return myIcon;
	}
	
	/**
	 * Get the icon name based on the placement under the resources folder
	 */
	protected String getIconName() {
		return sIconName;
	}

	/*
	 * Function to define the used input file type. CSV can be used.
	 */
	@Override
	public ExportFileTypes useExportFileType() {
		return ExportFileTypes.CSV_PIR_SCALE;
	}

	
	
	/*
	 * Function to construct a sample specific filename for the Violin data frame.
	 */
	public static String getRDataFileName(String sampleName) {
		return sampleName + ".Violin.csv.viDF.RData";
	}
	
	
	/*
	 * Called for each sample to be analyzed with the sample file and the output folder to be filled in with the result.
	 * 
	 * The actual calculation is done through an instance of a ViolinCalc class.
	 * 
	 */
	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();
		
		// check the input
		if (!sampleFile.exists()) {
			JOptionPane.showMessageDialog(null, "Input file did not exist", pluginName + " error", JOptionPane.ERROR_MESSAGE);
			results.setWorkspaceString(Failed);
			return results;
		}		
		// The gene limit is checked only here at run time; the selection dialog accepts any
		// number. With maxPars at 20, selecting 21 genes fails every sample.
		if (fParameterNames.size() > maxPars) {
			JOptionPane.showMessageDialog(null, "Too many parameters (genes) were selected.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
			results.setWorkspaceString(Failed);
			return results;
		}
		

		// Define a file name to be used
		String sampleName = sampleFile.getName();
		// String.replace removes every occurrence, not just a trailing extension, and it is
		// case-sensitive. The order matters: "S1.FCS.ExtNode.csv" loses ".FCS", then ".ExtNode",
		// then ".csv", giving "S1". ".Fcs" is left in place.
		sampleName = sampleName.replace(".FCS","");
		sampleName = sampleName.replace(".CSV","");
		sampleName = sampleName.replace(".ExtNode","");
		sampleName = sampleName.replace(".fcs","");
		sampleName = sampleName.replace(".LMD","");
		sampleName = sampleName.replace(".csv","");
		sampleName = sampleName.trim();
		sampleName = StringUtil.rtrim(sampleName, ".");
	
		
		// Reuse a result of a previous calculation (cached version of RData). 
		String applyOn = NONE;
		// Read fRanBefore before line 244 overwrites it, so applyOn names the previous sample's
		// cached RData and not the current one. On the first run it stays NONE. From then on, each
		// sample reuses the RData of the sample run just before it.
		if(!fRanBefore.isEmpty()){
			// The name built here must keep the same suffix as getRDataFileName, because it points
			// at the RData file that the previous run left in the output folder.
			applyOn = fRanBefore + ".Violin.csv.viDF.RData";
		}		
		// fRanBefore is set before the calculation runs, whatever its outcome. Once it is
		// non-empty, promptForOptions shows a read-only dialog and no longer accepts changes.
		fRanBefore = ViolinCalc.fixFileName(sampleName);	// assign (cleaned up) sample name to ranbefore flag

		// invoke the core calculation
		ViolinCalc calculator = new ViolinCalc();
		File resultCSV = calculator.runCalc(sampleFile, sampleName, fParameterNames, applyOn, fFlipGraph, fTrim, fJitter, fPdf, fBg, fViolin, fHeight, fWidth, fWidth2, fLegendSize, fJitterSize, fMaxSampleNameLen, fLegendPossition, fJitterDisp, fJitterDodge, outputFolder.getAbsolutePath());
		
		// add a time stamp to the output PNG and PDF, so that diferent versions of the same sample are not hidden from the user
		long timeStamp = System.currentTimeMillis();
		
		// create a timestamped image
		try {
			// Any exception here, including one from a null resultCSV, is caught below. The run
			// still continues to cleanup and reports "Done".
			File imageFile = new File(resultCSV.getAbsolutePath().toString() + ".png");
			File timeStampedImageFile = new File(resultCSV.getAbsolutePath().toString()  + "." + timeStamp + ".png");
			// The rename only happens when the timestamped name is still free. If the rename
			// fails, no image URL is set on the results and only the dialog is shown.
			if (imageFile.exists() == true && timeStampedImageFile.exists() == false) {
				if(imageFile.renameTo(timeStampedImageFile) == true) {
					results.setImageURL(timeStampedImageFile.toURI().toURL());
					List<File> imageFiles = new ArrayList<File>();
					Sample sample = FJPluginHelper.getSample(fcmlQueryElement);		
					imageFiles.add(timeStampedImageFile);
			        try 
			        {	
			        	// Only one image is passed here. With addRows false, images would all be
			        	// placed in a single row.
			        	addImageToLE(imageFiles,sample,ViolinBox.pluginName,4,true, false);
			        }
			        catch (MalformedURLException e) 
			        {}
				}
				else {
					JOptionPane.showMessageDialog(null, "Failed to timestamp the image result.", pluginName + " error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		catch (Exception e) {
			// if the image file cannot be created for some reason... no image will be returned
		}
		
		
		// timestamp the pdf file too
		try {
			File pdfFile = new File(resultCSV.getAbsolutePath().toString() + ".pdf");
			File timeStampledPdfFile = new File(resultCSV.getAbsolutePath().toString()  + "." + timeStamp + ".pdf");	
			if (pdfFile.exists() == true && timeStampledPdfFile.exists() == false){
				pdfFile.renameTo(timeStampledPdfFile);
			}
		}
		catch (Exception e) {
			// if the file cannot be created for some reason nothing will be done here
		}
		
		
		// clean up the generated script
		calculator.deleteScriptFile();
		File rOutFile = calculator.renameROutFile();
		// if the renaming worked out, point the fRoutFile variable to the corrct location
		if (rOutFile != null) {
			// If the rename returns null, fRoutFile keeps the path from an earlier run, which may
			// no longer exist.
			fRoutFile = rOutFile.getAbsolutePath();
		}
		
        
        // a message FensaZa can display to user after the computation completed
		results.setWorkspaceString("Done, drag to layout.");
		return results;
	}

	
	/*
	 * Get an XML representation of the plugin state.
	 */
	@Override
	public SElement getElement() {
		// The root element is named after the plugin name, so renaming pluginName changes the
		// saved XML's root.
		SElement result = new SElement(getName());
		if (!fParameterNames.isEmpty()) {
			SElement elem = new SElement("Parameters");
			result.addContent(elem);
            for (String pName : fParameterNames) {
                SElement e = new SElement("P");
                e.setString("name", pName);
                elem.addContent(e);
            }
		}
		result.setString("ranBefore", fRanBefore); 
		result.setString("routFile", fRoutFile); 
		result.setBool("flipGraph", fFlipGraph); 
		result.setBool("trim", fTrim); 
		result.setBool("jitter", fJitter); 
		result.setBool("pdf", fPdf); 
		result.setBool("bg", fBg);
		result.setInt("height", fHeight); 
		result.setInt("width", fWidth); 
		result.setInt("width2", fWidth2); 
		result.setInt("legendSize", fLegendSize); 
		result.setInt("jitterSize", fJitterSize); 
		result.setInt("jitterDodge", fJitterDodge); 
		result.setInt("jitterDisp", fJitterDisp); 
		result.setInt("maxSampleNameLen", fMaxSampleNameLen); 
		result.setInt("legendPos", fLegendPossition);
		result.setBool("fViolin", fViolin); 
		return result;	
	}
	
	/*
	 * Restore the plugin state from the XML representation.
	 */
	@Override
	public void setElement(SElement element) {
		// The Parameters element is only written when the list is non-empty. Without it, the
		// current list is kept rather than cleared.
		SElement params = element.getChild("Parameters");
		if (params != null) {
			fParameterNames.clear();
            for (SElement elem : params.getChildren()) {
            	fParameterNames.add(elem.getString("name"));
            }
		}
		
		// Each default is the current field value, so an attribute missing from saved XML leaves
		// that setting unchanged. Keys must match those written in getElement, including "fViolin"
		// and "legendPos".
		fRanBefore = element.getString("ranBefore",fRanBefore);
		fRoutFile = element.getString("routFile", fRoutFile);
		fFlipGraph = element.getBool("flipGraph", fFlipGraph);
		fTrim = element.getBool("trim", fTrim);
		fJitter = element.getBool("jitter", fJitter);
		fPdf = element.getBool("pdf", fPdf);
		fBg = element.getBool("bg", fBg);
		fHeight = element.getInt("height", fHeight);
		fWidth = element.getInt("width", fWidth);
		fWidth2 = element.getInt("width2", fWidth2);
		fLegendSize = element.getInt("legendSize", fLegendSize);
		fJitterSize = element.getInt("jitterSize", fJitterSize);
		fJitterDodge = element.getInt("jitterDodge", fJitterDodge);
		fJitterDisp = element.getInt("jitterDisp", fJitterDisp);
		fMaxSampleNameLen = element.getInt("maxSampleNameLen", fMaxSampleNameLen);
		fLegendPossition = element.getInt("legendPos", fLegendPossition);
		fViolin = element.getBool("fViolin", fViolin); 
	}

	@Override
    public List<String> getParameters(){
		// This returns the live list, so changes by the caller change the plugin state.
		return fParameterNames;
    }

	/*
	 * Prompt the user for the genes to be plotted and the plot options.
	 */
	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
		if (mgr == null) {
			return false;
		}
		// assemble gui objects
		List<Object> guiObjects = new ArrayList<Object>();
		FJCheckBox plotTypeViolin = new FJCheckBox("Violin");
		plotTypeViolin.setSelected(true);
		FJCheckBox plotTypeBnW = new FJCheckBox("Box");  

		guiObjects.add(plotTypeViolin);
		guiObjects.add(plotTypeBnW);
		// The two boxes act as a radio pair: unchecking one checks the other, so exactly one is
		// always selected. fViolin is read from the Violin box only.
		plotTypeViolin.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (plotTypeViolin.isSelected())
					plotTypeBnW.setSelected(false);
				else
					plotTypeBnW.setSelected(true);
			}
		});
		plotTypeBnW.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (plotTypeBnW.isSelected())
					plotTypeViolin.setSelected(false);
				else
					plotTypeViolin.setSelected(true); 
			}
		});

		FJLabel explainText = new FJLabel(explainLabel);
		if(!fRanBefore.isEmpty()){
			explainText.setText(explainLabel2);
		}
		explainText.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
		guiObjects.add( new HBox(new Component[] { explainText }));

		// add the gene selection list (or list of already selected genes if not repeatable)
		ParameterSelectionPanel parSelPanel = null;
		// After a run, the gene list is shown read-only, so the same genes apply when the cached
		// RData is reused.
		if (!fRanBefore.isEmpty()) {
			// switches on repeat prohibition, scrollable list of already selected genes
			JList<String> jlistScroll = new JList<String>(fParameterNames.toArray(new String[]{}));
			jlistScroll.setEnabled(false);
			JScrollPane sp = new JScrollPane(jlistScroll);
			Dimension dim = new Dimension(parSelPaneW, 100);
			sp.setMaximumSize(dim);
			sp.setMinimumSize(dim);
			sp.setPreferredSize(dim);
			jlistScroll.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
			sp.setToolTipText(htmlTooltipPref + explainTooltip + htmlTooltipSuff);
			guiObjects.add(sp);
		}
		else {
			// should offer a normal gene selection list
			parSelPanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
			parSelPanel.setSelectedParameters(fParameterNames);
			Dimension dim = new Dimension(parSelPaneW, parSelPaneH);
			parSelPanel.setMaximumSize(dim);
			parSelPanel.setMinimumSize(dim);
			parSelPanel.setPreferredSize(dim);
			guiObjects.add(parSelPanel);
		}

		// Add additional boolean parameters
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
		guiObjects.add(new HBox(new Component[] {fFlipGraphCheckbox, fTrimCheckbox, fJitterCheckbox, fPdfCheckbox, fBgCheckbox }));
		
		// Height
		FJLabel lbHeight = new FJLabel("Figure height");
		// The field ranges bound what can be stored from the dialog: height 20..10000 px, violin
		// width 10..2000 and legend width 0..2000. Values restored from XML are not range-checked.
		fHeightField = new RangedIntegerTextField(20, 10000);
		fHeightField.setInt(fHeight);
		fHeightField.setToolTipText(htmlTooltipPref + "The height of the generated figure in pixels." + htmlTooltipSuff);		
		// set sizes to maintain consistency
		GuiFactory.setSizes(fHeightField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbHeight, new Dimension(fixedLabelW2, fixedLabelH));
		// Width
		FJLabel lbWidth = new FJLabel("Violin width");
		fWidthField = new RangedIntegerTextField(10, 2000);
		fWidthField.setInt(fWidth);
		fWidthField.setToolTipText(htmlTooltipPref + "The width reserved for each violin plot in the generated figure in pixels. The total width will be the number of violins plotted times this value, plus extra space for the legend if needed." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fWidthField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbWidth, new Dimension(fixedLabelW, fixedLabelH));
		// Width 2
		FJLabel lbWidth2 = new FJLabel("Legend width");
		fWidthField2 = new RangedIntegerTextField(0, 2000);
		fWidthField2.setInt(fWidth2);
		fWidthField2.setToolTipText(htmlTooltipPref + "Additional width reserved for the legend if plotted on the right or left side of the plot." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fWidthField2, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbWidth2, new Dimension(fixedLabelW, fixedLabelH));
		// goes in the same row
		guiObjects.add(new HBox(new Component[] {lbHeight, fHeightField, lbWidth, fWidthField, lbWidth2, fWidthField2, }));

		// Max sample name length, legend size
		FJLabel lbMaxSampleNameLen = new FJLabel("Max name length");
		fMaxSampleNameLenField = new RangedIntegerTextField(5, 1000);
		fMaxSampleNameLenField.setInt(fMaxSampleNameLen);
		fMaxSampleNameLenField.setToolTipText(htmlTooltipPref + "The maximum number of characters to identify samples (populations); names longer than this will be shortened by keeping the right n characters from the name." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fMaxSampleNameLenField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbMaxSampleNameLen, new Dimension(fixedLabelW2, fixedLabelH));
		// Legend size
		FJLabel lbLegendSize = new FJLabel("Legend size");
		fLegendSizeField = new RangedIntegerTextField(0, 1000);
		fLegendSizeField.setInt(fLegendSize);
		fLegendSizeField.setToolTipText(htmlTooltipPref + "The relative size of the legend and other text in the figure, 100% will correspond to 24 points, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fLegendSizeField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbLegendSize, new Dimension(fixedLabelW, fixedLabelH));
		// goes in the same row
		guiObjects.add(new HBox(new Component[] {lbMaxSampleNameLen, fMaxSampleNameLenField, lbLegendSize, fLegendSizeField }));
		
		// Jitter dispersion, jitter dodge, jitter size
		FJLabel lbJitterDisp = new FJLabel("Jitter dispersion");
		fJitterDispField = new RangedIntegerTextField(0, 100);
		fJitterDispField.setInt(fJitterDisp);
		fJitterDispField.setToolTipText(htmlTooltipPref + "The dispersion of the jitter dots (if present)." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fJitterDispField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbJitterDisp, new Dimension(fixedLabelW2, fixedLabelH));
		// dodge
		FJLabel lbJitterDodge = new FJLabel("Jitter dodge");
		fJitterDodgeField = new RangedIntegerTextField(0, 150);
		fJitterDodgeField.setInt(fJitterDodge);
		fJitterDodgeField.setToolTipText(htmlTooltipPref + "Dodge factor for the jitter dots (if present); applicable if multiple samples are used per gene." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fJitterDodgeField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbJitterDodge, new Dimension(fixedLabelW, fixedLabelH));
		// jitter size
		FJLabel lbJitterSize = new FJLabel("Jitter size");
		fJitterSizeField = new RangedIntegerTextField(0, 1000);
		fJitterSizeField.setInt(fJitterSize);
		fJitterSizeField.setToolTipText(htmlTooltipPref + "The relative size of the jitter dost (if present) 100% will correspond to an absolute size of 0.5, smaller values will create smaller text, larger values larger text." + htmlTooltipSuff);
		// set sizes to maintain consistency
		GuiFactory.setSizes(fJitterSizeField, new Dimension(fixedFieldW, fixedFieldH));
		GuiFactory.setSizes(lbJitterSize, new Dimension(fixedLabelW, fixedLabelH));
		// goes in the same row
		guiObjects.add(new HBox(new Component[] {lbJitterDisp, fJitterDispField, lbJitterDodge, fJitterDodgeField, lbJitterSize, fJitterSizeField }));

		// legendPossition
		FJLabel lbLegendPos = new FJLabel("Legend position");
		// A restored index outside the list, for example from edited XML, falls back to Bottom so
		// setSelectedIndex is not given an invalid value.
		if (fLegendPossition >= 0 && fLegendPossition < legendPossionsHuman.length){
			fLegendPossitionCombo.setSelectedIndex(fLegendPossition);
		}
		else {
			fLegendPossitionCombo.setSelectedIndex(0);
		}
		fLegendPossitionCombo.setToolTipText(htmlTooltipPref + "Where do you want to place the legend?"  + htmlTooltipSuff);
		GuiFactory.setSizes(fLegendPossitionCombo, new Dimension(fixedComboW, fixedComboH));
		// set sizes to maintain consistency
		GuiFactory.setSizes(lbLegendPos, new Dimension(fixedLabelW2 - 2, fixedLabelH));
		//goes into the same row
		guiObjects.add(new HBox(new Component[] {lbLegendPos, fLegendPossitionCombo }));

        // if the plot was run before, allow showing the R output
        if(!fRanBefore.isEmpty()){
        	// provide option to see R output if it is available
        	if (fRoutFile != null && !fRoutFile.isEmpty()) {
        		// check if it exists
        		File rOut = new File(fRoutFile);
        		// The button is offered only when the R output file is still present on disk.
        		if (rOut != null && rOut.exists()) {
        			guiObjects.add(new HBox(new Component[]{Box.createHorizontalGlue(), createShowOutputButton(), Box.createHorizontalGlue()}));
        		}
        	}
        	
        	// disable secondary parameters, they are irrelevant in this case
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
        	// In the rerun case the dialog has no OK/Cancel, and returning false leaves every
        	// stored option unchanged.
        	JOptionPane.showMessageDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.PLAIN_MESSAGE);
        	// since nothing can be changed, the options stay as they are
        	return false;
        }
        
        int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), getName() + " " + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION) {	
			// parSelPanel is null only in the rerun case, which has already returned above.
			if(parSelPanel != null){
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
			// The stored value is the index into legendPossions, not the label text.
			fLegendPossition = fLegendPossitionCombo.getSelectedIndex();
			fViolin = plotTypeViolin.isSelected();
			System.out.println("fViolin is " + fViolin + " plotTypeBnW is " + plotTypeBnW.isSelected());
			return true;
		}
		return false;

	}
	
	/**
	 * Create the button that shows the R script output
	 */
	private Component createShowOutputButton() {
		// actionPerformed matches on this label as the action command, so the label and the check
		// there must stay the same string.
		FJButton outButton = new FJButton(new FJAction(this, fShowOutputButtonLabel), FontUtil.dlog10);
		outButton.setToolTipText(fShowOutputButtonTooltip);
		return outButton;
	}
	

	/**
	 * Define the action for the show R script output button
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (fShowOutputButtonLabel.equals(e.getActionCommand()) && fRoutFile != null && !fRoutFile.isEmpty()) {
				// open the log (launch the OS default app that can open output files)
				// directly open the file if it can be open by some native app
				File file = new File(fRoutFile);
				// An existing local file is opened with the default app. Otherwise the stored path
				// is tried as a URI. Both kinds of failure are swallowed without a message.
				if (file != null && file.exists()) {
					Desktop.getDesktop().open(file);
				} else {
					Desktop.getDesktop().browse(new URI(fRoutFile));
				}
			}
		} catch (IOException | URISyntaxException e1) {
		}
	}

	
	/*
	 * Copy images from the application directory to a new FensaZa layout. Each file is converted into an URL first. 
	 */
	public static void addImageToLE(List<File> imageFile, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) throws MalformedURLException
    {           
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        // Every call creates a new layout, so each sample's run adds its own layout named
        // layoutName.
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
		layout.setShowPageBreaks(false);
		layout.setShowGrid(false);
        int y = 0;
        int x = 0;
        int yOffset = 0;
        int xOffset = 0;
        // place individual images on layout
        for (int i=0; i< imageFile.size();i++)
        {
			// A missing file is skipped without advancing x or y, so the next existing image takes
			// its slot.
			if (imageFile.get(i).exists())
			{
                // offset each consecutive image along x and y
				xOffset = 500 * x;
				yOffset = 525 * y;
				if (addRows){
                	if (x >= maxColumns - 1){
                		x = 0;
                		y++;
                	}
                	else{
                		x++;
                	}
                }
                else{
                	x++;
                }

                layoutEditor.addImageUrl  (new Point(xOffset, yOffset), imageFile.get(i).getAbsoluteFile().toURL());           
			}
			else
			{
				System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
			}
        }
        if(showLayout == true)
		{
			layoutEditor.show();
		}
    }
	

	
}
