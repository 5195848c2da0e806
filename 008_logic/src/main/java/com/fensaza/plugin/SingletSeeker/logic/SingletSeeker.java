/*
 * Wraps an external SingletSeeker executable as a population plugin whose dialog text says it
 * identifies singlets, debris and multiplets. promptForOptions shows a dialog that stores a
 * feature-set index and a density coefficient, then checks that the sample has the parameters that
 * feature set needs. invokeAlgorithm copies the platform's executable out of the jar into the
 * output folder and runs it on the exported sample with those settings. If the result CSV appears,
 * it returns that CSV as a cluster parameter along with Gating-ML for a parent gate and three
 * child gates. getName assigns a random run ID once, and getElement and setElement save and
 * restore the settings under keys suffixed with that ID.
 */
package com.fensaza.plugin.SingletSeeker.logic;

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
import com.zaldaza.lib.parsing.interpreter.ParseUtil;
import com.zaldaza.lib.xml.SElement;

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
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Instance fields carry the run settings between promptForOptions, invokeAlgorithm and the
 * workspace save and load; only the version, the icon and the executable names are static.
 */
public class SingletSeeker  implements PopulationPluginInterface{
	/**
	 * Shown in the options dialog title and returned by getVersion.
	 */
	private static final String gVersion =  "1.2.5";
	/**
	 * Cached for all instances after the first successful load in getIcon; it stays null while the
	 * image resource is missing, so each later call looks again.
	 */
	private static Icon gIcon  = null;
	
	
	//***************GLOBAL PLUGIN VARIABLES*************
	private String pluginName = "SingletSeeker";
	/**
	 * Holds the value from this instance's most recent getName or setElement call. Every saved
	 * key and every gate and column name is suffixed with it.
	 */
	private String runID = "1";
	/**
	 * Returned as is by getParameters; nothing in this class adds to it, so it stays empty.
	 */
	private final List<String> parameterNames = new ArrayList<String>();

	//***************COMPUATION VARIABLES****************
	private static final String SS_EXE ="SingletSeeker";
	private static final String SS_EXE_FILE = "SingletSeeker" + ".exe";
	/**
	 * Resource paths inside the jar; getSingletSeekerScriptDriver uses the unsuffixed one on UNIX
	 * and the .exe one otherwise, and copies it to the output folder under SS_EXE or SS_EXE_FILE.
	 */
	private static final String SS_EXE_PATH = "/com/fensaza/plugin/SingletSeeker/scripts/SingletSeeker"; //full path to executable file in package
	private static final String SS_EXE_PATH_WINDOWS = "/com/fensaza/plugin/SingletSeeker/scripts/SingletSeeker.exe"; //full path to executable file in package

	
	/**
	 * Absolute paths set by invokeAlgorithm before the arguments are built: outputFile is the
	 * results CSV and dataFile the exported sample; getElement saves both.
	 */
	private String outputFile = "";
	private String dataFile ="";
	private boolean verbose = false; 
	/**
	 * When true, which is the default, commands and process output are printed, and the exported
	 * sample file is kept after a successful run.
	 */
	private boolean debug = true;

	//***************PLUGIN/WORKSPACE RUNTIME VARIABLES***************
	private boolean nameSet  = false; //set to true if plugin has been created for the first time in the workspace
	private boolean showOutput = false; //whether output messages are shown
	private boolean invFlag =false; //true if the plugin has been invoked on the current sample
	/**
	 * Slider value from 0 to 100, taken from the options dialog and passed as --den_coef; 50
	 * matches the slider's starting value.
	 */
	private int den_coef = 50; //variable for density coefficient parameter
	/**
	 * Index 0 to 4 of the chosen combo-box entry, so 0 is Feature Set 1; it is passed as
	 * --selectedFeatures and shown plus one in the parent gate's name.
	 */
	private int selectedFeatures =0;

	//*************POPULATION PLUGIN INTERFACE TASKS**********************
	public PopNode theNode;
	public String fPopName = "fPopName";

	/**
	 * Sample element captured after a successful run and written into the saved element by
	 * getElement; setElement reloads it from the Sample child.
	 */
	private SElement selement;

	@Override
	public String getName() {
		// The first call draws a random run ID and builds the name from it. Later calls, and calls
		// after setElement has restored nameSet, return the stored name unchanged, so every key
		// and gate name keeps the same suffix.
		if (! nameSet) {
			runID  = Utilities_MVP.getSaltString(4);
			pluginName = "SingletSeeker" + "_" +runID;
			nameSet = true;
			if (debug) System.out.println("Set plugin name SET to: " +pluginName);
			return pluginName;
		} else return pluginName;
	}

	@Override
	public Icon getIcon() {
		if (gIcon == null) {
			final String plugin_Icon = "/com/fensaza/plugin/SingletSeeker/images/SingletSeeker_tiny.jpg";
			final URL url = this.getClass().getResource(plugin_Icon);
			if (url == null) {
				if(debug)System.out.println("Could not find icon in jar");
				return null;
			}
			if(debug)System.out.println("Set icon "+url.getPath());
			gIcon = new ImageIcon(url);
		}
		return gIcon;
	}

	@Override
	public List<String> getParameters() {
		return parameterNames;
	}

	
	  /** 
	     * @return the version of the plugin.
	     */
	@Override
	public String getVersion() {
		return gVersion;
	}

	   /** 
	    * @return how the plugin uses export file types.
	    */
	@Override
	public ExportFileTypes useExportFileType() {
		return ExportFileTypes.NONE;
	}

	@Override
	public SElement getElement() {
		// read some variables from logic class and copy to element
		SElement result = new SElement(getName());
		// getName has already run above, so the run ID is fixed before any suffixed key is built;
		// only runID itself goes under a plain key, so setElement can read it first.
		result.setString("runID", runID);
		result.setString("fPopName" + runID, fPopName);
		result.setBool("verbose" + runID, verbose);
		result.setBool("showOutput" + runID, showOutput);
		result.setBool("nameSet" + runID, nameSet);
		result.setString("pluginName" + runID, pluginName);
		result.setBool("invokeFlag"+ runID,invFlag);
		// Adds the sample element kept from the last successful run.
		result.addContent(selement);
		result.setString("outputFile" + runID, outputFile);
		result.setString("dataFile" + runID, dataFile);
		result.setInt("den_coef" + runID, den_coef);
		result.setInt("selectedFeatures" + runID, selectedFeatures);

		return result;	
	}

	@Override
	public void setElement(SElement element) {
		// The runID is read first because every later key is built from it. If no "runID" key is
		// present, the current value is used.
		runID = element.getString("runID", runID); // make this value overwrite each time the plugin is run
		// Each value falls back to the current field when its key is missing; getElement writes no
		// debug key, so debug normally keeps its current value.
		nameSet = element.getBool("nameSet" + runID, nameSet);
		pluginName = element.getString("pluginName" + runID, pluginName);
		debug = element.getBool("debug" + runID, debug);
		outputFile = element.getString("outputFile"+ runID,outputFile);
		dataFile = element.getString("dataFile"+ runID,dataFile);

		element.getChild("Parameters"); 
		fPopName = element.getString("fPopName" + runID, fPopName);
		verbose = element.getBool("verbose" + runID, verbose);
		showOutput = element.getBool("showOutput" + runID);
		invFlag = element.getBool("invokeFlag"+ runID,invFlag);
		// Replaces selement with the element's Sample child.
		selement = element.getChild("Sample");
		den_coef = element.getInt("den_coef" + runID, den_coef);
		selectedFeatures =element.getInt("selectedFeatures" + runID, selectedFeatures);

	}

	//******* IMPLEMENTED FUNCTIONS FROM INTERFACE*********

	public boolean promptForOptions(
			com.zaldaza.lib.xml.SElement fcmlQueryElement,
			List<String> pNames) {
		// The checks below use the sample's own parameter names, read from the query element, not
		// the list the caller passed in.
		pNames = FJPluginHelper.getSample(fcmlQueryElement).getParameterNameList();
		// Create a frame
        JFrame parent = new JFrame();
        // Create an instance of JOptionPane
        JOptionPane optionPane = new JOptionPane();
        // Create the label component
        JLabel label = new JLabel(
		"<html>SingletSeeker automatically identifies singlets, debris, and multiplets.<br>" +
		"Select a Feature Set and Density Coefficient below to adjust performance, then press OK to continue. <br>" +
			"Please refer to plugin documentation for more information on feature set descriptions.<br><br>");

 
        String RFE = "Feature Set 1 (Balanced)";
		String LightLoss = "Feature Set 2 (Best Precision)";
		String RFC = "Feature Set 3 (Best Recall)";
		String SFS = "Feature Set 4";
		String FSC = "Feature Set 5 (FSC-based)";
	    // Only the order of this array matters to the code: the selected index becomes
	    // selectedFeatures, which the checks below and the executable both read, so index 0 is
	    // Feature Set 1.
	    String[] featureSets = new String[] {RFE,LightLoss,RFC,SFS,FSC};
	    JComboBox comboBox = getComboBox(featureSets);
	    // getSlider also stores 50 as the pane's input value, so getDensityCoefficient returns 50
	    // if the slider is never moved.
	    JSlider slider = getSlider(optionPane,label,comboBox);

	    // Set the message to be an array of Objects
	    optionPane.setMessage(new Object[] { label,
	    		"Select Feature Set:",comboBox,"<html><br>Select Density Coefficient:",slider});

	    // Set the option type on the OptionPane
	    optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

	    // Create the dialog
	    JDialog dialog = optionPane.createDialog(parent, "SingletSeeker v" +gVersion);
	   
	    // Display the dialog
	    dialog.setVisible(true);
	    
        // Get the user's response; closing the dialog leaves no Integer value
	    Object value = optionPane.getValue();
	    // The combo box and the pane keep their values after disposal, so they are still read
	    // below.
	    dialog.dispose();
	    parent.dispose();
	    int option = (value instanceof Integer) ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
        if (option == JOptionPane.OK_OPTION){
        	// OK WAS PRESSED	
    	    den_coef = getDensityCoefficient(optionPane);
    	    selectedFeatures = getSelectedFeatures(comboBox);
    	    System.out.println("Density Coefficient selected: " +den_coef);
    	    System.out.println("Features selected: " +selectedFeatures);
    	    //check parameter names of the workspace
    	   if (selectedFeatures ==0) {
           	// Each feature set accepts a parameter under either its plain name or the form "name
           	// :: name"; index 0 needs all five names listed here.
           	if(
          			
      			( (pNames.contains("LightLoss (Violet)-A")||pNames.contains("LightLoss (Violet)-A :: LightLoss (Violet)-A")))	
      			&&((pNames.contains("LightLoss (Violet)-W") ||pNames.contains("LightLoss (Violet)-W :: LightLoss (Violet)-W")))
      			&& ((pNames.contains("Size (FSC)")||pNames.contains("Size (FSC) :: Size (FSC)")))	
      			&& ((pNames.contains("FSC-A") ||pNames.contains("FSC-A :: FSC-A")))
      			&& ((pNames.contains("Radial Moment (LightLoss (Imaging))") || pNames.contains("Radial Moment (LightLoss (Imaging)) :: Radial Moment (LightLoss (Imaging))")))
          			 )  return true; else { 
    				// A missing name shows a warning and returns false, leaving the choice
    				// unaccepted.
    				JOptionPane.showMessageDialog(null, "You do not have the appropriate parameters to use this feature set.","Missing Parameters",JOptionPane.WARNING_MESSAGE);return false;}   	   
    	   } else if (selectedFeatures ==1) {
   			// Index 1 also needs five names, either form accepted.
   			if(
          			
       			( (pNames.contains("LightLoss (Violet)-A :: LightLoss (Violet)-A")||pNames.contains("LightLoss (Violet)-A")))	
       			&&((pNames.contains("Long Axis Moment (SSC (Imaging)) :: Long Axis Moment (SSC (Imaging))") || pNames.contains("Long Axis Moment (SSC (Imaging))")))
       			&& ((pNames.contains("Radial Moment (FSC) :: Radial Moment (FSC)")||pNames.contains("Radial Moment (FSC)")))	
       			&& ((pNames.contains("Radial Moment (LightLoss (Imaging)) :: Radial Moment (LightLoss (Imaging))")||pNames.contains("Radial Moment (LightLoss (Imaging))")))
       			&& ((pNames.contains("Radial Moment (SSC (Imaging)) :: Radial Moment (SSC (Imaging))") || pNames.contains("Radial Moment (SSC (Imaging))")))
           			 )  return true; else { 
     				JOptionPane.showMessageDialog(null, "You do not have the appropriate parameters to use this feature set.","Missing Parameters",JOptionPane.WARNING_MESSAGE);return false;}   	
    	   } else if (selectedFeatures ==2) {	
  			// Index 2 needs five names, either form accepted.
  			if(
         			
      			( (pNames.contains("LightLoss (Violet)-A :: LightLoss (Violet)-A") || pNames.contains("LightLoss (Violet)-A")))	
      			&&((pNames.contains("Short Axis Moment (LightLoss (Imaging)) :: Short Axis Moment (LightLoss (Imaging))") || pNames.contains("Short Axis Moment (LightLoss (Imaging))")))
      			&& ((pNames.contains("SSC (Imaging)-A :: SSC (Imaging)-A") || pNames.contains("SSC (Imaging)-A")))
      			&&  ((pNames.contains("LightLoss (Imaging)-A :: LightLoss (Imaging)-A")|| pNames.contains("LightLoss (Imaging)-A")))
      			&& ((pNames.contains("SSC (Violet)-A :: SSC (Violet)-A")||pNames.contains("SSC (Violet)-A")))
          			 )  return true; else { 
    				JOptionPane.showMessageDialog(null, "You do not have the appropriate parameters to use this feature set.","Missing Parameters",JOptionPane.WARNING_MESSAGE);return false;}   	
   	   } else if (selectedFeatures ==3) {	
   			// Index 3 needs only the violet light-loss area and height.
   			if(
          			
       			( (pNames.contains("LightLoss (Violet)-A")||pNames.contains("LightLoss (Violet)-A :: LightLoss (Violet)-A")))	
       			&& ((pNames.contains("LightLoss (Violet)-H") || pNames.contains("LightLoss (Violet)-H :: LightLoss (Violet)-H")))
           			 )  return true; else { 
     				JOptionPane.showMessageDialog(null, "You do not have the appropriate parameters to use this feature set.","Missing Parameters",JOptionPane.WARNING_MESSAGE);return false;}   	
   	
    	   } else if (selectedFeatures ==4) {
  			// Index 4 needs only FSC-A and FSC-H.
  			if(
       			( (pNames.contains("FSC-A")||pNames.contains("FSC-A :: FSC-A")))	
       			&& ((pNames.contains("FSC-H")|| pNames.contains("FSC-H :: FSC-H")))
           			 )  return true; else {
    				JOptionPane.showMessageDialog(null, "You do not have the appropriate parameters to use this feature set.","Missing Parameters",JOptionPane.WARNING_MESSAGE);return false;}   	
    	   } else return false;
        }else return false;

	}
	
	public JComboBox getComboBox(String[]  featureSet){
	    JComboBox comboBox = new JComboBox(featureSet);
		return comboBox;	
	}
	
	/**
	 * Builds a 0 to 100 slider that starts at 50, with labels at 0, 50 and 100, and sets 50 as the
	 * pane's input value so a read is valid before any move.
	 */
	public JSlider getSlider(JOptionPane optionPane,JLabel label,JComboBox comboBox){		    int initValue = 50;
		    optionPane.setInputValue(initValue);
		    final JSlider slider = new JSlider(0, 100, initValue);
		    java.util.Hashtable<Integer,JLabel> labelTable = new java.util.Hashtable<Integer,JLabel>();    
		    labelTable.put( new Integer( 0 ), new JLabel("More Recall") );
		    labelTable.put( new Integer( 50 ), new JLabel("Balanced") );
		    labelTable.put( new Integer( 100 ), new JLabel("More Precise") );
		    slider.setLabelTable( labelTable );
		    slider.setPaintTicks(true);
		    slider.setPaintLabels(true);
		    ChangeListener changeListener = new ChangeListener() {
		      public void stateChanged(ChangeEvent changeEvent) {
		        JSlider theSlider = (JSlider) changeEvent.getSource();
		        // During a drag, the value is stored only on release: dragging from 50 to 70
		        // stores nothing until the mouse is let go, then stores 70. Keyboard steps are not
		        // adjusting and are stored at once.
		        if (!theSlider.getValueIsAdjusting()) {
		          optionPane.setInputValue(new Integer(theSlider.getValue()));
		        }
		        // Every change, including mid-drag, sets the same five-part message again, which
		        // makes the pane rebuild its content with these same components.
		        optionPane.setMessage(new Object[] { label,"Select Feature Set:",comboBox,"<html><br>Select Density Coefficient:",slider});

		      }
		    };
		    slider.addChangeListener(changeListener);	 		    
			return slider;
	}

	public static int getDensityCoefficient(JOptionPane optionPane) {
		// The cast relies on getSlider having put an Integer in the input value; the listener only
		// ever stores Integers.
		int den_coef = ((Integer) optionPane.getInputValue()).intValue();
		return den_coef;
	}
	
	public static int getSelectedFeatures(JComboBox  comboBox) {
		// Returns -1 if nothing is selected, and promptForOptions then matches no feature set and
		// returns false.
		int selectedFeatures = comboBox.getSelectedIndex();
		return selectedFeatures;
	}
	

	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement,
			File sampleFile, File outputFolder) {
		 //check if plugin is being run on subpopulation; if so, return empty result
				if (FJPluginHelper.getParentPopNode(fcmlQueryElement)!=null){
					// Message type 0 is JOptionPane.ERROR_MESSAGE.
					JOptionPane.showMessageDialog(null, "Plugin cannot be run on subpopulations.", "Singlet_Plugin Error", 0);
					return new ExternalAlgorithmResults();
				} 
				
				// For example, a sample file named A.csv gives Results_SS_A.csv in the output
				// folder; the executable is told to write there, and whether that file exists
				// later decides success.
				File SS_Results = new File(outputFolder, "Results_SS_" + sampleFile.getName() + ".csv"); 
		        this.outputFile = SS_Results.getAbsolutePath();
				this.dataFile = sampleFile.getAbsolutePath();
				
				// Built only after both paths are set, because the arguments embed them. The paths
				// go unquoted because ProcessBuilder passes each list entry as one argument,
				// without a shell.
				List<String> args = getProcessArguments(); //get command
				File scriptFile = getSingletSeekerScriptDriver(outputFolder); //copies SingletSeeker executable from jar
				if (scriptFile == null) {
					JOptionPane.showMessageDialog(null, "Error in calculating results contact Technical Support.");
					return new ExternalAlgorithmResults();
				}
				Sample s = FJPluginHelper.getSample(fcmlQueryElement);

				
				// The runners' return values are not used, and success is judged by the results
				// file alone; on a platform that is neither UNIX nor Windows, nothing runs.
				if (CMLFlowCalculator.isUNIX()) {
					executeUNIX(scriptFile,args);
				} else if (CMLFlowCalculator.isWindows()) {
					executeWindows(scriptFile,args);
				} 
								
					// set the predictions file as a cluster parameter
				if (SS_Results.exists()){
					// The exported sample is removed only when debug is off; the copied executable
					// is removed either way.
					if (!debug) sampleFile.delete(); //remove the sample file
					scriptFile.delete(); //delete SingletSeeker
					ExternalAlgorithmResults results = new ExternalAlgorithmResults();
					results.setWorkspaceString("SingletSeeker completed");
					// Subpopulations returned early above, so this picks the sample's own node.
					theNode = (FJPluginHelper.getParentPopNode(fcmlQueryElement) == null)? s.getSampleNode():FJPluginHelper.getParentPopNode(fcmlQueryElement);
						// Kept so that getElement saves it with the workspace.
						selement  = s.getElement();
						PluginHelper.createClusterParameter(results,"plugin", SS_Results);				
						// Gate names are built from the runID field and the current feature-set
						// and density settings.
						addGatingML(results,runID);
						// getElement saves this under the invokeFlag key.
						invFlag=true;
			        return results;

				}else {JOptionPane.showMessageDialog(null, "Error in calculating results contact Technical Support.");					return new ExternalAlgorithmResults();}
	}
	
	
	/**
	 * Builds one parent rectangle gate on the Singlet Class_<runID> column spanning 800 to 3200,
	 * plus three child gates over 900 to 1100, 1900 to 2100 and 2900 to 3100. Each child range
	 * lies inside the parent's range and apart from the others.
	 */
	private void addGatingML(ExternalAlgorithmResults results,String popName) {
			//add gating ml
		SElement gatingML = new SElement("gating:Gating-ML");

		SElement parentGate = new SElement("gating:RectangleGate");
		// For example, runID "1", selectedFeatures 0 and den_coef 50 give the id "SingletSeeker_1
		// (FS: 1, DC: 50)". The children's parent_id strings are built the same way and must match
		// it exactly to nest under it.
		parentGate.setString("gating:id", "SingletSeeker_"+ runID + " (FS: " + String.valueOf(selectedFeatures+1) + ", DC: "+  String.valueOf(den_coef) +")");
		    gatingML.addContent(parentGate);
		    
		    SElement parentDimElem = new SElement("gating:dimension");
		    parentDimElem.setDouble("gating:min", 800);
		    parentDimElem .setDouble("gating:max", 3200);
		    parentGate  .addContent(parentDimElem);

		    SElement fcsParentDimElem = new SElement("data-type:fcs-dimension");
		    // Every gate uses this same column name built from runID, which is also passed to the
		    // executable as --runID.
		    fcsParentDimElem.setString("data-type:name", "Singlet Class_"+ runID);
		    parentDimElem.addContent(fcsParentDimElem);

		//add debris gate
		SElement debrisGate = new SElement("gating:RectangleGate");
		debrisGate.setString("gating:id", "Debris");
		debrisGate.setString("gating:parent_id","SingletSeeker_"+ runID + " (FS: " + String.valueOf(selectedFeatures+1) + ", DC: "+  String.valueOf(den_coef) +")");
		gatingML.addContent(debrisGate);
		SElement dimElem1 = new SElement("gating:dimension");
	    dimElem1.setDouble("gating:min", 900);
	    dimElem1 .setDouble("gating:max", 1100);
	    debrisGate  .addContent(dimElem1);

	    SElement fcsDimElem1 = new SElement("data-type:fcs-dimension");
	    fcsDimElem1.setString("data-type:name", "Singlet Class_"+ runID);
	    dimElem1.addContent(fcsDimElem1);
		//add singlet gate
		SElement singletGate = new SElement("gating:RectangleGate");
		singletGate.setString("gating:id", "Singlets");
		singletGate.setString("gating:parent_id","SingletSeeker_"+ runID + " (FS: " + String.valueOf(selectedFeatures+1) + ", DC: "+  String.valueOf(den_coef) +")");
		gatingML.addContent(singletGate);
		SElement dimElem2 = new SElement("gating:dimension");
	    dimElem2.setDouble("gating:min", 1900);
	    dimElem2.setDouble("gating:max", 2100);
	    singletGate  .addContent(dimElem2);

	    SElement fcsDimElem2 = new SElement("data-type:fcs-dimension");
	    fcsDimElem2.setString("data-type:name", "Singlet Class_"+ runID);
	    dimElem2.addContent(fcsDimElem2);
	    
		//add multiplet gate
		SElement multipletGate = new SElement("gating:RectangleGate");
		multipletGate.setString("gating:id", "Multiplets");
		multipletGate.setString("gating:parent_id","SingletSeeker_"+ runID + " (FS: " + String.valueOf(selectedFeatures+1) + ", DC: "+  String.valueOf(den_coef) +")");
		gatingML.addContent(multipletGate);
		SElement dimElem3 = new SElement("gating:dimension");
		dimElem3.setDouble("gating:min", 2900);
		dimElem3.setDouble("gating:max", 3100);
	    multipletGate  .addContent(dimElem3);

	    SElement fcsDimElem3 = new SElement("data-type:fcs-dimension");
	    fcsDimElem3.setString("data-type:name", "Singlet Class_"+ runID);
	    dimElem3.addContent(fcsDimElem3);
	    
	    
	    // The whole tree is returned as one serialized string.
	    results.setGatingML(gatingML.toString());

	}
	
	/**
	 * Merges the results CSV with the sample's event numbers through
	 * generateDerivedParameterCSVFile, then hands the merged file to
	 * PythonFlowCalculator.generateDerivedParameterCSVFile with the sample's total event count and
	 * name. It registers the file that comes back as a cluster parameter. An IOException at any
	 * step is caught and dropped, leaving that step's variable null.
	 */
	private void mergeCSVFile(
			com.zaldaza.lib.xml.SElement fcmlQueryElement,
			ExternalAlgorithmResults results, File SingletSeekerResults,
			File sampleFile, File outputFolder) {
		// merge the CSV file back to EventNumberDP
		File restFile = null;
		try {
			restFile = generateDerivedParameterCSVFile(
					fcmlQueryElement,results,SingletSeekerResults, sampleFile,
					getName(), outputFolder.getAbsolutePath(), 0);
		} catch (IOException e1) {
		}
		FJFileRef csvFile=null;
		try {
			 csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
		} catch (IOException e1) {
		}
		int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
		String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
		PythonFlowCalculator cal = new PythonFlowCalculator();
		FJFileRef retFile = null;
		try {
			retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport,
					sampleName, outputFolder.getAbsolutePath());
		} catch (IOException e1) {
		}
		PluginHelper.createClusterParameter(results, "plugin", retFile
				.getLocalFile());

	}
	
	
	
	
	//********* helper functions ****************
	private static File generateDerivedParameterCSVFile(SElement fcmlElem,  
			ExternalAlgorithmResults algorithmResults, File pluginCSVFile,
			File sampleCSVFile, String pluginName, String outputFolder,
			double noVal) throws IOException {
		// Returns null without writing when either input file is missing, when the sample is FCS
		// (also setting an error message), or when no external pop node element exists. Otherwise
		// it writes a CSV with one row per event, in which each sample event number is paired with
		// the plugin row read alongside it.
		if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) 
			return null;

		if (sampleCSVFile.getName().endsWith(".fcs")){
			algorithmResults.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create derived embedding parameters.");
			return null;
		}
		SElement externalPopNodeElement = PluginHelper
				.getExternalPopNodeElement(fcmlElem);
		if (externalPopNodeElement == null)
			return null;
		
		int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

		BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(
				sampleCSVFile));
		String sampleCSVLine = sampleCSVFileReader.readLine();

		// Index of the last header column whose name contains EventNumberDP, or -1 if none;
		// StringTokenizer skips empty fields, so a blank header column shifts the count.
		int eventNumColumnIndex = -1; 
		int colCt = 0;
		StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.contains("EventNumberDP"))
				eventNumColumnIndex = colCt;
			colCt++;
		}

		BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(
				pluginCSVFile));
		// read plugin CSV header
		String pluginCSVLine = pluginCSVFileReader.readLine();
		// get the no event line values

		// add comma separated noVal tokens: one for EventNumberDP plus one per
		// plugin column
		colCt = 0;
		tokenizer = new StringTokenizer(pluginCSVLine, ",");
		// Filler row for events with no plugin row: noVal for the event-number column plus one per
		// plugin column. For example, noVal 0 and plugin header a,b give " 0.0,0.0,0.0", since the
		// double prints as 0.0.
		String noEventLine = " " + noVal + ",";
		while (tokenizer.hasMoreTokens()) {
			noEventLine += (noVal + ",");
			tokenizer.nextToken();
			colCt++;
		}
		// remove last comma
		if (noEventLine.endsWith(","))
			noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
		noEventLine += "\n";

		// compose output csv file
		String pathString = externalPopNodeElement.getString("path");
		// For example, path elements A, B and C become "A.B." after the last one is dropped; a
		// single element is kept.
		List<String> paths = StringUtil.stringToPath(pathString);
		paths = new ArrayList<String>(paths);
		// remove the last name, it is the current derived-parameter
		// (cluster/tSNE/patch..etc) population name
		if (paths.size() > 1)
			paths.remove(paths.size() - 1);
		pathString = "";
		for (String p : paths)
			pathString += (p + ".");

		String sampleName =  FJPluginHelper.getSampleName(fcmlElem);
		if (sampleName.endsWith(".fcs"))
			sampleName = sampleName.substring(0, sampleName.length()
					- ".fcs".length());
		// ".txt" has the same length as ".csv", so one subtraction strips either extension.
		if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt"))
			sampleName = sampleName.substring(0, sampleName.length()
					- ".csv".length());
		// For example, prefix "A.B." and sample s1.fcs give A.B.s1.EPA.csv.
		String outFileName = pathString + sampleName + ".EPA" + ".csv";

		File outFile = new File(outputFolder, outFileName);

		Writer output = new BufferedWriter(new FileWriter(outFile));
		
		// ct counts the data rows written so far; row k, counting from 1, is meant for event
		// number k.
		int ct = 0;
		int eventNum = 0;
	    // write plugin CSV header
		output.write("EventNumberDP,"+pluginCSVLine+"\n");
		// Sample and plugin rows are read in step, and the loop ends at whichever file ends first;
		// once the sample file is exhausted, the plugin line is no longer read.
		while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null
				&& (pluginCSVLine = pluginCSVFileReader.readLine()) != null) {

			tokenizer = new StringTokenizer(sampleCSVLine, ",");
			colCt = 0;
			String line = " ";
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (colCt == eventNumColumnIndex){
					// If no EventNumberDP column was found, eventNum keeps its previous value,
					// starting at 0, and the row gets no event number.
					eventNum = (int)ParseUtil.getDouble(token);
					line += (eventNum +",");
				}
				colCt++;
			}
			// bad csv file (fail to read termin string like #Ignore)
			if (eventNum < 0)
				break;
			
			// Writes filler rows until the next row lands at its event number, capped at
			// numEvents. For example, ct 0 and eventNum 3 write two filler rows, then the data
			// row, leaving ct at 3.
			for (; ct < eventNum - 1 && ct < numEvents; ct++)
				output.write(noEventLine);
			
			line+=pluginCSVLine;
			output.write(line);
			output.write("\n");
			ct++;

		}
		
		// Fills the rest so the file reaches numEvents rows; rows already written past that count
		// are left in place.
		for (; ct < numEvents; ct++)
			output.write(noEventLine);
		
		pluginCSVFileReader.close();
		sampleCSVFileReader.close();
	    output.close();
		return outFile;
	}
	
	
	/* Returns list of arguments used to call SingletSeeker  */
	public List<String> getArguments() {
		// Same five arguments as getProcessArguments, but both paths go through
		// CMLFlowCalculator.wrapQuotes.
		List<String> args = new ArrayList<String>();
		args.add("--input=" + CMLFlowCalculator.wrapQuotes(dataFile)); // samples
		args.add("--output=" + CMLFlowCalculator.wrapQuotes(outputFile)); //output file
		args.add("--runID=" + runID );
		args.add("--selectedFeatures=" + selectedFeatures );
		args.add("--den_coef=" + den_coef); 
		return args;
	}
	
	/* Returns the arguments passed one by one to the SingletSeeker process */
	private List<String> getProcessArguments() {
		// The executable gets the input and output paths, run ID, feature-set index and density
		// coefficient as --name=value pairs; invokeAlgorithm must have set both paths first.
		List<String> args = new ArrayList<String>();
		args.add("--input=" + dataFile);
		args.add("--output=" + outputFile);
		args.add("--runID=" + runID);
		args.add("--selectedFeatures=" + selectedFeatures);
		args.add("--den_coef=" + den_coef);
		return args;
	}
	
	/* Returns the SingletSeeker executable for the current platform, copied to the output folder */
	private File getSingletSeekerScriptDriver(File outputFolder){
		// Any exception while copying is swallowed and null is returned, which invokeAlgorithm
		// reports as an error.
		File scriptFile = null;
		if (CMLFlowCalculator.isUNIX()){
			try {
				scriptFile = getSingletSeekerScript(SS_EXE_PATH, SS_EXE, outputFolder);
			} catch (Exception e) {}    
		}	else {
			try {
	        	scriptFile = getSingletSeekerScript(SS_EXE_PATH_WINDOWS, SS_EXE_FILE, outputFolder);
			} catch (Exception e) {}    
		}
		return scriptFile;
	}
	
	
	/* Script that GETS the SingletSeeker executable shell script  */

	private File getSingletSeekerScript( String resourceName,String newName, File outputFolder) throws Exception {
		InputStream stream = null;
		OutputStream resStreamOut = null;
		File outFile = null;

		try {
			stream = SingletSeeker.class.getResourceAsStream(resourceName);//note that each / is a directory down in the "jar tree" been using the classloader

			if(stream == null) {
			    // A missing resource becomes an exception, logged and rethrown below, rather than
			    // an empty file.
			    throw new Exception("Jar did not contain resource");
			}
			int readBytes;
			byte[] buffer = new byte[4096];

			// Overwrites any file of the same name already in the output folder.
			outFile = new File(outputFolder, newName);
			resStreamOut = new FileOutputStream(outFile);
			// Copies in 4096-byte chunks; read returns -1 at the end of the stream.
			while ((readBytes = stream.read(buffer)) > 0) {
			    resStreamOut.write(buffer, 0, readBytes);
			}
		} catch(Exception ex) {
			System.out.println("Exception at getting SingletSeeker");
			throw ex;
		} finally {
			if(resStreamOut != null)  resStreamOut.close();
			if (stream != null) stream.close();
		}
		if (debug) System.out.println("Wrote SingletSeeker script: " + outFile);
		// The copy needs the executable bit before it can be started directly on UNIX.
		outFile.setExecutable(true);
		return outFile;
	}

	
	/* Execute SingletSeeker Windows Executable */
	private boolean executeWindows(File scriptFile, List<String> arguments) {
			try {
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
			    // The command is the executable's path followed by the arguments.
			    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			    
			    // The process output is read and printed only in debug mode. Standard error is
			    // merged into standard output.
			    if (debug) {
				    BufferedReader stdInput = new BufferedReader(new 
			    	     InputStreamReader(p.getInputStream()));

				    BufferedReader stdError = new BufferedReader(new 
				         InputStreamReader(p.getErrorStream()));
				    String s;
				    // read the output from the command
				    while ((s = stdInput.readLine()) != null) System.out.println(s);
					 // read any errors from the attempted command
				    while ((s = stdError.readLine()) != null) System.out.println(s);
			    }
			    
			    
			    // Blocks until the executable exits; returns true whatever the exit code, and
			    // false only if starting or waiting throws.
			    p.waitFor();
			    return true;
			} catch (IOException | InterruptedException e) {
		    	 System.err.println("Error in calculating results");
		        System.out.println(e);
		        return false;
		    }
		}
	
	
	/* Execute SingletSeeker Unix Executable */
	private File runSingletSeekerUNIX(File SingletSeekerFile, List<String> arguments) {
	    BufferedReader br = null;
		try {
			List<String> cmdList = new ArrayList<String>();
			// Runs the file through a python interpreter found on the PATH, unlike executeUNIX,
			// which starts the file directly.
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

		    Process p = Runtime.getRuntime().exec(cmd);
		  
	        // Standard output is read to its end before standard error, and both are read here
	        // whether or not debug is on.
	        BufferedReader stdInput = new BufferedReader(new 
		         InputStreamReader(p.getInputStream()));

		    BufferedReader stdError = new BufferedReader(new 
		         InputStreamReader(p.getErrorStream()));
		    String s = null;
		    // read the output from the command
		    while ((s = stdInput.readLine()) != null) {
		        System.out.println(s);
		    }
		    // read any errors from the attempted command
		    while ((s = stdError.readLine()) != null) {
		        System.out.println(s);
		    }    
		    p.waitFor();
		} catch (IOException  |  InterruptedException e) {
	        System.err.println("Exception raised when executing plugin");
	        System.out.println(e);
	    } finally {
	        try {
	            if (br != null) {
	                br.close();
	            }
	        } catch (IOException ex) {
	        }
	    }
		
		// When debug is off, the script copy is deleted; the returned File is the exported sample
		// path, not the results file.
		if (debug) System.out.println("End Executing script");
		else SingletSeekerFile.delete();
		return new File(dataFile);
	    	    	
    }
	
	/* Execute SingletSeeker Unix Executable */
	private File executeUNIX(File SingletSeekerFile, List<String> arguments) {
	    BufferedReader br = null;
		try {
			List<String> cmdList = new ArrayList<String>();
			cmdList.add(SingletSeekerFile.getAbsolutePath());
			cmdList.addAll(arguments);
			String[] cmd = cmdList.toArray(new String[0]);

			if (debug) {
				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println(" ");
				System.out.println("Start executing script");
		    	}

		    // Started directly, so the copied file must be executable; standard error is merged
		    // into standard output, which leaves the separate error stream empty.
		    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		    
		    // Output is drained only in debug mode.
		    if (debug) {
		        BufferedReader stdInput = new BufferedReader(new 
			         InputStreamReader(p.getInputStream()));

			    BufferedReader stdError = new BufferedReader(new 
			         InputStreamReader(p.getErrorStream()));
			    String s = null;
			    // read the output from the command
			    while ((s = stdInput.readLine()) != null) {
			        System.out.println(s);
			    }
			    // read any errors from the attempted command
			    while ((s = stdError.readLine()) != null) {
			        System.out.println(s);
			    }    
		    }    

		    // Blocks until the process exits; failures are printed and not reported to the caller,
		    // which checks the results file instead.
		    p.waitFor();
		} catch (IOException  |  InterruptedException e) {
	        System.err.println("Exception when executing SingletSeeker Unix Executable");
	        System.out.println(e);
	    } finally {
	        try {
	            if (br != null) {
	                br.close();
	            }
	        } catch (IOException ex) {
	        }
	    }	
		// When debug is off, the copied executable is deleted here; the returned sample-data File
		// is not used by invokeAlgorithm.
		if (debug) System.out.println("End Executing script");
		else SingletSeekerFile.delete();
		return new File(dataFile);
	    	    	
    }
}
