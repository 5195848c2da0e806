/*
 * Holds the settings for importing from a DIVA XML file: the input file name, two flags, the
 * parsed JDOM Document, worksheet and FCS file names, and the populations as node references.
 * getElement and setElement move only the input file name, the two flags, and the inherited sample
 * ID and scatter correction flag through an SElement. The Document, the worksheet and FCS names
 * and the nodes live only in memory, so they must be set again after a restore.
 */
package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.NodeReference;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

import java.util.List;

import org.jdom2.Document;

public class DivaImportModel extends DivaTranslatorModel {

	/**
	 * Stays null until setDivaInputXMLdoc supplies a parsed document.
	 */
	private Document divaInputXMLdoc = null;
	private String worksheetName;
	private String fcsFileName;
	private String inputFileName;
	/**
	 * These defaults hold until a setter or setElement replaces them.
	 */
	private Boolean showAllGates = true;
	private Boolean importParamSettingsOnly = false;

    /** The gate nodes of interest */
    protected List<NodeReference> nodes;

	public DivaImportModel(Workspace workspace, String aSampleID, List<PopNode> populations) {
		super(workspace, aSampleID);
		this.nodes = NodeReference.fromNodes(populations);
	}

	public static String getElementName() {return "DivaImportModel";}
	
	@Override
	public SElement getElement() {
		// Keys here are the same strings setElement reads, so adding a persisted field means
		// changing both methods.
		SElement e = new SElement(getElementName());
		e.setString("inputFileName", getInputFileName());
		e.setBool("showAllGates", getShowAllGates());
		e.setBool("importParamSettingsOnly", getImportParamSettingsOnly());
		e.setString("sampleID", getSampleID());
		e.setBool("correctScatterParams", getCorrectScatterParams());
		return e;
	}
	
	@Override
	public void setElement(SElement e, Workspace ws) {
		// A null element returns at once and keeps the current values.
		if(e == null)
				return;
		setInputFileName(e.getString("inputFileName"));
		setShowAllGates(e.getBool("showAllGates"));
		setImportParamSettingsOnly(e.getBool("importParamSettingsOnly"));
		setSampleID(e.getString("sampleID"));
		setCorrectScatterParams(e.getBool("correctScatterParams"));
	}
	
	/* SETTERS & GETTERS ***********************************************************************/
	public Document getDivaInputXMLdoc() {
		return divaInputXMLdoc;
	}

	public void setDivaInputXMLdoc(Document divaInputXMLdoc) {
		this.divaInputXMLdoc = divaInputXMLdoc;
	}
	
	public void setShowAllGates(Boolean showAllGates) {
		this.showAllGates = showAllGates;
	}

	public void setImportParamSettingsOnly(Boolean importParamSettingsOnly) {
		this.importParamSettingsOnly = importParamSettingsOnly;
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

    public Boolean getShowAllGates() {
		return showAllGates;
	}
    
    public Boolean getImportParamSettingsOnly() {
		return importParamSettingsOnly;
	}

	public List<NodeReference> getNodes() {
		return nodes;
	}

	public String getWorksheetName() {
		return worksheetName;
	}

	public void setWorksheetName(String worksheetName) {
		this.worksheetName = worksheetName;
	}

	public String getFcsFileName() {
		return fcsFileName;
	}

	public void setFcsFileName(String fcsFileName) {
		this.fcsFileName = fcsFileName;
	}
}
