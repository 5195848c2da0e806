package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.application.compeditor.model.ChannelList;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.nodes.AndNode;
import com.zaldaza.fensaza.core.nodes.NodeList;
import com.zaldaza.fensaza.core.nodes.NotGateNode;
import com.zaldaza.fensaza.core.nodes.OrNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.DisplayType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Imports a Diva experiment XML into FensaZa samples: compensation, gate tree and parameter
 * scaling. Problems are collected in TheErrorHandler rather than thrown.
 */
public class DivaXMLImporter {

	private DivaParamSettingList paramInfoList;
	public DivaExporterErrorHandler TheErrorHandler;
	public DivaImportModel modelRef;
		
	public DivaXMLImporter() {
		TheErrorHandler = new DivaExporterErrorHandler();
		modelRef = null;
	}
		
	/**
	 * Every lookup helper reads the XML document through modelRef, so it must be assigned before
	 * any of them runs. Processing stops after recording an error if the gates parent or
	 * instrument settings cannot be found.
	 */
	public void ImportFromDivaXML(List<Sample> aFJSampleList, DivaImportModel aInputParams) {
		
		modelRef = aInputParams;// have to do this first and set model to work with
		
		// get the gates parent node to hang the gates from
		Element gatesParentNode = getGatesParentNode(modelRef.getFcsFileName());
		
		if(gatesParentNode == null) {
			TheErrorHandler.addError("Cannot find the tube or global worksheets in the Diva experiment");
			return;
		}
		
		Element instrSettingsNode = getInstrumentSettingsNode(modelRef.getFcsFileName());
		
		if(instrSettingsNode == null) {
			TheErrorHandler.addError("The instrument settings for the specified data is missing");
			return;
		}
		
		// if instr setting are there, get params list and make list object
		//get list of params from Diva settings
		List<Element> divaParamNodes = instrSettingsNode.getChildren("parameter");
		
		// Auto biexponential scaling is on only when the child text is exactly "true". A missing
		// node or any other text turns it off.
		Boolean useAutoBiexScale = "true".equals(XMLHelper.getChildNodeText(instrSettingsNode, "use_auto_biexp_scale"));
		paramInfoList = new DivaParamSettingList(divaParamNodes,  useAutoBiexScale);

		// create comp matrix
		ChannelList divaCompList_A = DivaCompensationMapper.getCompensationMatrixFromDivaParamNodes(paramInfoList, "-A");
		ChannelList divaCompList_H = DivaCompensationMapper.getCompensationMatrixFromDivaParamNodes(paramInfoList, "-H");
			
		for(int sCntr=0; sCntr <aFJSampleList.size(); sCntr++) {
			Sample curSample = aFJSampleList.get(sCntr);
			DivaCompensationMapper.setFJCompMatrixFromDiva(curSample, divaCompList_A, divaCompList_H, TheErrorHandler);
			// use node list, param settings list and compmap to create the gates
			addDivaDataToFJSample(curSample, gatesParentNode, modelRef.getWorkspace(), modelRef.getImportParamSettingsOnly());
			// set param scaling
			paramInfoList.syncParameterScalingFromDivaToFJ(curSample, TheErrorHandler);
		} // end loop on each sample
	}

	private void addDivaDataToFJSample(Sample aFjSample, Element aGatesParentNode, Workspace aWorkspace, boolean aImportParamSettingsOnly) {

		// In settings-only mode no gates are added. Compensation and parameter scaling are still
		// applied by the caller.
		if(!aImportParamSettingsOnly) {
		
		// go through each gate and create a popNode and add to analysis tree
		List<Element> divaGateNodes = aGatesParentNode.getChild("gates").getChildren("gate");
		// gather list of new pop names to match new FJ gate names with parent gate path
		List<String> newGateNames =  new ArrayList<String>();
		PopNode curParentPopNode = null;
		// gather list of new FJ pop nodes, so can look up inputs for boolean gates
		List<PopNode> newFJPopNodes =  new ArrayList<PopNode>();
		
		for (int gateCntr = 0; gateCntr < divaGateNodes.size(); gateCntr++) {
			// "All Events" is the Diva root and maps to the existing FensaZa root node, so it is
			// not created as a gate.
			if(!divaGateNodes.get(gateCntr).getAttributeValue("fullname").equals("All Events")) { 
			
				Element curDivaGateXMLNode = divaGateNodes.get(gateCntr);
				// get the parent node in FJ - if parent is "All Events", set the parent node as root, else find the parent in the list of gates FJ already created
				String curParentGateName = curDivaGateXMLNode.getChild("parent").getText();
				if(!curParentGateName.equals("All Events")) {
					// Only the last backslash segment of the parent path is used as the lookup
					// name. For example, "All Events\P1\P2" becomes "P2", and the first created
					// gate with that name wins.
					curParentGateName = curParentGateName.substring(curParentGateName.lastIndexOf("\\")+1);
					// newGateNames and newFJPopNodes grow together in every branch, so an index in
					// one finds the matching node in the other. Only gates created earlier in this
					// call can be found, so parents must come before their children in the XML.
					int parentIdx = newGateNames.indexOf(curParentGateName);
					if(parentIdx > -1) {
						curParentPopNode =newFJPopNodes.get(parentIdx);
					}else {
						TheErrorHandler.addError("the parent gate " + curParentGateName + " was not found for " + curDivaGateXMLNode.getChild("name").getText());
						continue;
					}
				}else {
					curParentPopNode = (PopNode) aFjSample.getSampleNode().getRootNode();
				}
				
				if(curDivaGateXMLNode.getAttributeValue("type").equals("Composite_Classifier")) {
					// set FJ quad gate coords from Diva quad; the quadrants are saved like other gates, so sub gates find them
					for(PopNode quadrantPop : FJtoDivaGateMapper.addQuadGateNodesWithCoords(curDivaGateXMLNode, curParentPopNode, paramInfoList, modelRef.getCorrectScatterParams(),TheErrorHandler)) {
						newGateNames.add(quadrantPop.getName());
						newFJPopNodes.add(quadrantPop);
					}
					// step count so it skips the other quad gates from the composite
					gateCntr = gateCntr + 4;
				}else if(curDivaGateXMLNode.getAttributeValue("type").equals("NOT_Classifier")) {
					// NOT gate exception for FJ member import which requires a src pop to be defined, so can't use general node mapper
						String notGateSourcePopPath = curDivaGateXMLNode.getChild("input").getText();
						// remove Diva header still to match name exactly to stored FJ path 
						notGateSourcePopPath = notGateSourcePopPath.replaceAll("All Events\\\\", "");
						// convert to forward slash delimiters
						notGateSourcePopPath = notGateSourcePopPath.replaceAll("\\\\", "/");
						//see if it's in new FJ nodes list
						PopNode notGateSourcePop = null;
						// The XML path has its "All Events\" prefix removed and its backslashes
						// turned into slashes. For example, "All Events\P1\P2" becomes "P1/P2",
						// which must equal the analysis path string of a node created in this
						// call.
						for(int listCntr = 0; listCntr < newFJPopNodes.size(); listCntr++ ) {
							if(newFJPopNodes.get(listCntr).getAnalysisPathString().equals(notGateSourcePopPath)) {
								notGateSourcePop = newFJPopNodes.get(listCntr);
								break;
							}
						}
						
						if(notGateSourcePop != null) {
							// create NOT node
							NotGateNode newNotPopNode = new NotGateNode(notGateSourcePop);
							String newPopName = curDivaGateXMLNode.getChild("name").getText();
							newNotPopNode.setName(newPopName);
							// add gate to tree
							curParentPopNode.addAnalysisNode(newNotPopNode);
							// save FJ pop name in list
							newGateNames.add(newPopName);
							// save node to create sub gates
							((List) newFJPopNodes).add(newNotPopNode);
						}else {
							TheErrorHandler.addError("Could not create NOT gate, the source gate " + notGateSourcePopPath + " is missing");
						}	
				}else if((curDivaGateXMLNode.getAttributeValue("type").equals("AND_Classifier"))
								| (curDivaGateXMLNode.getAttributeValue("type").equals("OR_Classifier"))	){
					// Boolean gate exception for FJ member import which requires a list of gates to be defined, so can't use general node mapper
						//get parent node name from xml string
						String parentGatePath= curDivaGateXMLNode.getChild("parent").getText();
						// remove Diva header still to match name exactly to stored FJ path 
						parentGatePath = parentGatePath.replaceAll("All Events\\\\", "");
						// convert to forward slash delimiters
						parentGatePath = parentGatePath.replaceAll("\\\\", "/");
						
						// the first two inputs are used
						List<Element> inputNodes = curDivaGateXMLNode.getChildren("input");
						
						// Only the first two input children are used. With fewer than two,
						// List.get throws IndexOutOfBoundsException.
						String gatePath_1 = inputNodes.get(0).getText();
						String gatePath_2 = inputNodes.get(1).getText();
						
						gatePath_1 = gatePath_1.replaceAll("All Events\\\\", "");
						gatePath_1 = gatePath_1.replaceAll("\\\\", "/");
						
						gatePath_2 = gatePath_2.replaceAll("All Events\\\\", "");
						gatePath_2 = gatePath_2.replaceAll("\\\\", "/");
						
						//see if input pops are in new FJ nodes list
						PopNode gateSourcePop_1 = null;
						// Input paths are normalised the same way as for NOT gates and matched
						// only against nodes created in this call.
						for(int listCntr = 0; listCntr < newFJPopNodes.size(); listCntr++ ) {
							if(newFJPopNodes.get(listCntr).getAnalysisPathString().equals(gatePath_1)) {
								gateSourcePop_1 = newFJPopNodes.get(listCntr);
								break;
							}
						}
						
						PopNode gateSourcePop_2 = null;
						for(int listCntr = 0; listCntr < newFJPopNodes.size(); listCntr++ ) {
							if(newFJPopNodes.get(listCntr).getAnalysisPathString().equals(gatePath_2)) {
								gateSourcePop_2 = newFJPopNodes.get(listCntr);
								break;
							}
						}
						
						NodeList gatesList = new NodeList();
						gatesList.add(gateSourcePop_1);
						gatesList.add(gateSourcePop_2);
						
						// The boolean node is built only when the parent and both inputs are
						// found. Otherwise nothing is added to either lookup list.
						if((curParentPopNode != null) & (gateSourcePop_1 != null) & (gateSourcePop_2 != null)){
							String newPopName = curDivaGateXMLNode.getChild("name").getText();
							if(curDivaGateXMLNode.getAttributeValue("type").equals("AND_Classifier")) {
								AndNode newANDPopNode = new AndNode(modelRef.getWorkspace(), curParentPopNode.getSample(), gatesList);
								newANDPopNode.setName(newPopName);
								curParentPopNode.addAnalysisNode(newANDPopNode);
								// save node to create sub gates
								((List) newFJPopNodes).add(newANDPopNode);
							}else if(curDivaGateXMLNode.getAttributeValue("type").equals("OR_Classifier")) {
								OrNode newORPopNode = new OrNode(modelRef.getWorkspace(), curParentPopNode.getSample(), gatesList);
								newORPopNode.setName(newPopName);
								curParentPopNode.addAnalysisNode(newORPopNode);
								// save node to create sub gates
								((List) newFJPopNodes).add(newORPopNode);
							}
							// save FJ pop name in list
							newGateNames.add(newPopName);
						}else {
							TheErrorHandler.addError("Could not create NOT gate, the source gate " + parentGatePath + " is missing");
						}	
				} // end bool gate block
				else {
				
					// create new popnode - try to use error handler so no exceptions			
					Gate newFJgate = FJtoDivaGateMapper.createFJGateFromDivaGateNode(curDivaGateXMLNode, curParentPopNode, paramInfoList, modelRef.getCorrectScatterParams(), TheErrorHandler);
					
					// !!!!!! must set display type before creating popnode - if it's 1D, set displaytype param b to null 
					// see if it's a hist or a pseudo
					Boolean isHist = newFJgate.getSecondaryParameterName() == null;
					DisplayType type = isHist?DisplayType.Histogram:DisplayType.Pseudocolor;
					GraphSpec newSpec = new GraphSpec(newFJgate.getPrimaryParameterName(), newFJgate.getSecondaryParameterName(), type);
					String newPopName = curDivaGateXMLNode.getChild("name").getText();
					
					PopNode curNewPopNode = new PopNode(newPopName, newFJgate, newSpec, aWorkspace, curParentPopNode.getSample());
					curParentPopNode.addAnalysisNode(curNewPopNode);
									
					// save FJ pop name in list
					newGateNames.add(newPopName);
								
					// save node to create sub gates
					newFJPopNodes.add(curNewPopNode);
				
				}//end standard gate create block
			} // end of if not "all events", so can skip it
		} // end of loop on each nodes in the gate list - get each node coords and create

	}// end of if !param settings only
		
	}
	

	
	/**
	 * The active_group attribute chooses the gates parent: a named acquisition template, or the
	 * tube for the data file. Any other value records an error and returns null.
	 */
	private Element getGatesParentNode(String aFCSFileName) {
		
		// starting point in Diva XML for writing the gates
		// will need to find the appropriate node (or worksheet name) based on the
		// starting point  (tube, global or template name)

		// check for experiment.worksheet_config.active_group - if Acq Template, the parent node will
		// be /experiment/acquisition_worksheets node for the specified worksheet_name
		Element wsConfigNode = XMLHelper.getNodeByXMLPath(modelRef.getDivaInputXMLdoc(), "/bdfacs/experiment/worksheet_config", TheErrorHandler);
		if (wsConfigNode == null) {
			return null; // the helper has recorded why (no experiment read, or no worksheet_config)
		}
		String activeGroup = wsConfigNode.getAttributeValue("active_group");
		if (activeGroup.equals("ACQUISITION_TEMPLATES")) {
			return getAcquisitionTemplateNode();
		} else if (activeGroup.equals("ANALYSIS_WORKSHEETS")) {
			return getTubeNode(aFCSFileName);
		}
		else {
			TheErrorHandler.addError("The active group setting in the Diva experiment is unknown");
			return null;
		}
	}
	

	/**
	 * Returns the first template whose name equals the model's worksheet name, or null without
	 * recording an error. The caller records one on null.
	 */
	private Element getAcquisitionTemplateNode() {
		List<Element> nodeList = XMLHelper.getNodeListByXMLPath(modelRef.getDivaInputXMLdoc(), "/bdfacs/experiment/acquisition_worksheets/worksheet_template", TheErrorHandler);
		
		Element wsTemplateNode = null;
		for (Element curNode : nodeList) {
			if (curNode.getAttributeValue("name").equals(modelRef.getWorksheetName())) {
				wsTemplateNode = curNode;
				break;
			}
		}
		
		return wsTemplateNode;
	}
	
	
	/**
	 * getTubeNode records its own error when the tube is missing, so only a missing
	 * instrument_settings child is reported here.
	 */
	private Element getInstrumentSettingsNode(String aFCSFileName) {
		
		Element tubeNode = getTubeNode(aFCSFileName);
		if (tubeNode == null) {
			return null;
		}
		
		Element instrSettingsNode = tubeNode.getChild("instrument_settings");
		if (instrSettingsNode == null) {
			TheErrorHandler.addError("The instrument settings node is missing from the tube node");
			return null;
		}
		
		return instrSettingsNode;
	}
	
	
	/**
	 * break ends only the tube loop. When several specimens hold a tube with this file name, the
	 * tube from the last such specimen is returned.
	 */
	private Element getTubeNode(String aFCSFileName) {
		
		Element tubeNode = null;
		List<Element> nodeList = XMLHelper.getNodeListByXMLPath(modelRef.getDivaInputXMLdoc(), "/bdfacs/experiment/specimen", TheErrorHandler);
		for (Element curSpecimen : nodeList) {
			
			List<Element> tubeList = curSpecimen.getChildren("tube");
			
			for (Element curTube : tubeList) {
				if (curTube.getChild("data_filename").getText().equals(aFCSFileName)) {
					tubeNode = curTube;
					break;
				}
			}	
		}
		
		if (tubeNode == null) {
			TheErrorHandler.addError("The node for the specified data is missing");
			return null;
		}
		
		return tubeNode;
	}
}
