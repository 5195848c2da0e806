/*
 * Holds the settings for exporting gates to a DIVA file: output and input file names, output
 * folder, three display and mode flags, a 2D plot type and the chosen populations. getElement and
 * setElement carry the scalar settings to and from an SElement under fixed keys, together with the
 * inherited sample ID and scatter correction flag. The population tree and node list are not
 * stored in the element. Root node, sample and sample file name are read from the first population
 * in the tree once it has been set.
 */
package com.fensaza.plugin.DivaExporter;

import com.fensaza.plugin.elastigate.PopNodeCheckboxTree;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.NodeReference;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

import java.util.List;

public class DivaExportModel extends DivaTranslatorModel {

	private String outputFileName;
	private String outputFolder;
	private String inputFileName;
    private PopNodeCheckboxTree populationCBTree;
    /**
     * These defaults hold until a setter or setElement replaces them.
     */
    private Boolean showAllGates = true;
    private Boolean createNewFileMode = false;
    private Boolean exportParamSettingsForAll = true;
    private Integer plotType2D = 0;

    /** The gate nodes of interest */
    protected List<NodeReference> nodes;

	public DivaExportModel(Workspace workspace, String aSampleID, List<PopNode> populations) {
		super(workspace, aSampleID);
		// The populations are kept as NodeReference values rather than as the PopNode objects
		// passed in.
		this.nodes = NodeReference.fromNodes(populations);
	}

	public static String getElementName() {return "DivaExportModel";}
	
	@Override
	public SElement getElement() {
		// Keys written here must match those read in setElement. Nodes and the population tree are
		// left out, so a restored model needs setPopulationCBTree again before the root lookups
		// work.
		SElement e = new SElement(getElementName());
		e.setString("outputFileName", getOutputFileName());
		e.setString("outputFolder", getOutputFolder());
		e.setString("inputFileName", getInputFileName());
		e.setBool("showAllGates", getShowAllGates());
		e.setBool("createNewFileMode", getCreateNewFileMode());
		e.setBool("exportParamSettingsForAll", getExportParamSettingsForAll());
		e.setInt("plotType2D", getPlotType2D());
		e.setBool("correctScatterParams", getCorrectScatterParams());
		e.setString("sampleID", getSampleID());
		return e;
	}
	
	@Override
	public void setElement(SElement e, Workspace ws) {
		// A null element returns at once, leaving every current value, defaults included,
		// untouched.
		if(e == null)
				return;
		setOutputFileName(e.getString("outputFileName"));
		setOutputFolder(e.getString("outputFolder"));
		setInputFileName(e.getString("inputFileName"));
		setShowAllGates(e.getBool("showAllGates"));
		setCreateNewFileMode(e.getBool("createNewFileMode"));
		setExportParamSettingsForAll(e.getBool("exportParamSettingsForAll"));
		setPlotType2D(e.getInt("plotType2D"));
		setCorrectScatterParams(e.getBool("correctScatterParams"));
		setSampleID(e.getString("sampleID"));
	}

    public AppNode getRootAppNode() {
        // Requires setPopulationCBTree to have been called, because hasValidPopList reads the tree
        // directly. With a null or empty list this returns null.
        if (hasValidPopList()) {
        	// Only the first entry in the list is consulted; its root node is returned.
        	return getPopulationCBTree().popNodeList.get(0).getRootNode();
        }
        return null;
    }

    public Sample getRootSample() {
        if (hasValidPopList()) {
        	return getPopulationCBTree().popNodeList.get(0).getSample();
        }
        return null;
    }

    public Boolean hasValidPopList()
	    {
	        Boolean result = false;
	         
	        // Both checks are needed: a null list and an empty one each give false, and get(0) in
	        // the root lookups runs only when this is true.
	        if (getPopulationCBTree().popNodeList != null && getPopulationCBTree().popNodeList.size() > 0)
	            { result = true; }

	        return result;
	    }
    
    public String getSampleFileName()
    	{
    		// Relies on getRootSample being non-null, so the population list must be non-empty.
    		// The name comes from the sample's local file reference.
    		return getRootSample().getLocalFileRef().getName();
    	}
	
	/* SETTERS & GETTERS ***********************************************************************/
    public void setPlotType2D(Integer plotType2D) {
		this.plotType2D = plotType2D;
	}
    
    public void setShowAllGates(Boolean showAllGates) {
		this.showAllGates = showAllGates;
	}

	public void setCreateNewFileMode(Boolean createNewFileMode) {
		this.createNewFileMode = createNewFileMode;
	}

	public void setExportParamSettingsForAll(Boolean exportParamSettingsForAll) {
		this.exportParamSettingsForAll = exportParamSettingsForAll;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	/**
	 * Must be set before hasValidPopList or any of the root lookups are used.
	 */
	public void setPopulationCBTree(PopNodeCheckboxTree populationCBTree) {
		this.populationCBTree = populationCBTree;
	}

	public void setNodes(List<NodeReference> nodes) {
		this.nodes = nodes;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}

	public Integer getPlotType2D() {
		return plotType2D;
	}
    
    public Boolean getShowAllGates() {
		return showAllGates;
	}
    
    public Boolean getCreateNewFileMode() {
		return createNewFileMode;
	}

	public Boolean getExportParamSettingsForAll() {
		return exportParamSettingsForAll;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public String getOutputFolder() {
		return outputFolder;
	}
	
	public PopNodeCheckboxTree getPopulationCBTree() {
		return populationCBTree;
	}

	public List<NodeReference> getNodes() {
		return nodes;
	}

}
