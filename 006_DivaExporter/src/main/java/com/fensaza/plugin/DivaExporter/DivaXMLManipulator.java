/*
 * Copies a Diva experiment XML with the sample's populations written in as gates. ExportToDiva
 * runs its checks in order: populations, a name, a readable document, an experiment node and the
 * sample's tube. It stops at the first failure, so no output file is made. It then changes the
 * in-memory document step by step (names, tube parameters, gates, plots) and writes it out last.
 * Gate and region nodes come from FJtoDivaGateMapper, and parameter nodes from
 * DivaParamSettingList. The two static listing methods only read the document.
 */
package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes FensaZa populations into a copy of a Diva experiment XML, and lists what an experiment
 * holds. The copy gets the new experiment name, the parameters of the sample (their scaling and
 * compensation; the experiment's labels where the sample has no stain) in the sample's tube
 * (and, when asked, in every tube with the same parameters),
 * the chosen populations as Diva gates in place of the tube's (or the acquisition template's)
 * gates, and one plot of the chosen plot type for each gating plot. It is written to
 * &lt;output folder&gt;/&lt;name&gt;/&lt;name&gt;.xml. Problems go into TheErrorHandler.
 */
public class DivaXMLManipulator {

    /**
     * Collects the errors and messages of every ExportToDiva call on this instance, so they build
     * up across calls.
     */
    public DivaExporterErrorHandler TheErrorHandler;

    /** Diva plot types for DivaExportModel.getPlotType2D: 0 dot plots, 1 density plots. */
    private static final String[] PLOT_TYPES_2D = {"DOT_PLOT", "DENSITY_PLOT"};

    public DivaXMLManipulator() {
        TheErrorHandler = new DivaExporterErrorHandler();
    }

    /** Names of the acquisition worksheet templates of the experiment. */
    public static List<String> getListOfWorksheets(Document aDoc, DivaExporterErrorHandler aErrorHandler) {
        List<String> result = new ArrayList<>();
        for (Element curNode : XMLHelper.getNodeListByXMLPath(aDoc, "/bdfacs/experiment/acquisition_worksheets/worksheet_template", aErrorHandler)) {
            // A template without a name attribute still adds an entry, the empty string, so the
            // list has one entry per template.
            result.add(curNode.getAttributeValue("name", ""));
        }
        return result;
    }

    /** Data file names of all tubes of the experiment, in document order. */
    public static List<String> getListOfFcsFiles(Document aDoc, DivaExporterErrorHandler aErrorHandler) {
        List<String> result = new ArrayList<>();
        for (Element curTube : XMLHelper.getNodeListByXMLPath(aDoc, "/bdfacs/experiment/specimen/tube", aErrorHandler)) {
            String fileName = XMLHelper.getChildNodeText(curTube, "data_filename");
            // Tubes whose data_filename text comes back null are left out, so the list can be
            // shorter than the tube count.
            if (fileName != null) {
                result.add(fileName);
            }
        }
        return result;
    }

    public void ExportToDiva(DivaExportModel aModel) {
        if (aModel.getPopulationCBTree() == null || !aModel.hasValidPopList()) {
            TheErrorHandler.addError("There are no populations to export");
            return;
        }
        // A null name counts as empty, and the name is trimmed, so a name of only spaces fails the
        // check.
        String newName = aModel.getOutputFileName() == null ? "" : aModel.getOutputFileName().trim();
        if (newName.isEmpty()) {
            TheErrorHandler.addError("The new experiment needs a name");
            return;
        }
        Document doc = XMLHelper.ReadXMLFile(aModel.getInputFileName(), TheErrorHandler);
        if (doc == null) {
            return;
        }
        Element experiment = XMLHelper.getNodeByXMLPath(doc, "/bdfacs/experiment", TheErrorHandler);
        if (experiment == null) {
            return;
        }
        Sample sample = aModel.getRootSample();
        String dataFileName = aModel.getSampleFileName();
        Element sampleTube = null;
        List<Element> tubes = XMLHelper.getNodeListByXMLPath(doc, "/bdfacs/experiment/specimen/tube", TheErrorHandler);
        for (Element curTube : tubes) {
            // The loop does not break, so when several tubes name the same data file the last one
            // wins.
            if (dataFileName.equals(XMLHelper.getChildNodeText(curTube, "data_filename"))) {
                sampleTube = curTube;
            }
        }
        if (sampleTube == null) {
            TheErrorHandler.addError("The Diva experiment has no tube for the data file " + dataFileName);
            return;
        }

        experiment.setAttribute("name", newName);
        // The root element is renamed only when it already has a name attribute; none is added.
        if (doc.getRootElement().getAttribute("name") != null) {
            doc.getRootElement().setAttribute("name", newName);
        }

        // parameters: scaling and compensation of the sample
        Element sampleSettings = sampleTube.getChild("instrument_settings");
        // A missing settings node is created so the new parameters have a place in the tube.
        if (sampleSettings == null) {
            sampleSettings = new Element("instrument_settings");
            sampleTube.addContent(sampleSettings);
        }
        // The base list is read from the experiment's own parameters before they are replaced. It
        // supplies the labels below and the Diva scale that createDivaGateNodes uses for the
        // scatter correction.
        boolean useAutoBiexScale = "true".equals(XMLHelper.getChildNodeText(sampleSettings, "use_auto_biexp_scale"));
        DivaParamSettingList baseParamList = new DivaParamSettingList(sampleSettings.getChildren("parameter"), useAutoBiexScale);
        DivaParamSettingList paramList = new DivaParamSettingList(sample, TheErrorHandler);
        // Compensation must be set on paramList before createXMLNodeList runs further down, or the
        // written parameters would lack it.
        DivaCompensationMapper.setDivaCompensationFromFJ(sample, paramList, TheErrorHandler);
        // parameters without a stain keep the experiment's label
        for (DivaParamSetting curParam : paramList.theList) {
            DivaParamSetting baseParam = baseParamList.getParamInfoByName(curParam.getName());
            // Only empty stain labels are filled. For example, a sample parameter with no stain
            // whose experiment parameter of the same name is labelled CD3 is written as CD3, while
            // a stained parameter keeps its own stain.
            if (curParam.getLabelStainName().isEmpty() && baseParam != null) {
                curParam.setLabelStainName(baseParam.getLabelStainName());
            }
        }
        List<Element> settingsToUpdate = new ArrayList<>();
        settingsToUpdate.add(sampleSettings);
        if (aModel.getExportParamSettingsForAll()) {
            for (Element curTube : tubes) {
                Element curSettings = curTube.getChild("instrument_settings");
                // The sample tube is skipped here because it is already first in the list. Other
                // tubes are updated only when their parameters match paramList.
                if (curTube != sampleTube && curSettings != null && paramList.nodeParametersMatchList(curSettings)) {
                    settingsToUpdate.add(curSettings);
                }
            }
        }
        for (Element curSettings : settingsToUpdate) {
            curSettings.removeChildren("parameter");
            // A fresh node list is made for each settings node, since a JDOM element can have only
            // one parent.
            curSettings.addContent(paramList.createXMLNodeList());
        }

        // gates
        Element gatesParent = getGatesParentNode(doc, sampleTube);
        if (gatesParent == null) {
            return;
        }
        Element gatesNode = gatesParent.getChild("gates");
        if (gatesNode == null) {
            gatesNode = new Element("gates");
            gatesParent.addContent(gatesNode);
        }
        Element rootGate = null;
        for (Element curGate : gatesNode.getChildren("gate")) {
            // No break here either, so the last gate with the root full name is kept. It is cloned
            // before every gate child is removed below.
            if (FJtoDivaGateMapper.ROOT_NAME.equals(curGate.getAttributeValue("fullname"))) {
                rootGate = curGate.clone();
            }
        }
        gatesNode.removeChildren("gate");
        if (rootGate == null) {
            // Without a root gate in the experiment, a minimal Root_Classifier named All Events is
            // made, because every exported gate names a parent under it.
            rootGate = new Element("gate").setAttribute("type", "Root_Classifier").setAttribute("fullname", FJtoDivaGateMapper.ROOT_NAME);
            rootGate.addContent(new Element("name").setText(FJtoDivaGateMapper.ROOT_NAME));
        }
        gatesNode.addContent(rootGate);

        List<PopNode> chosen = new ArrayList<>();
        for (Pair<PopNode, Boolean> curSelection : aModel.getPopulationCBTree().getSelectedPopulations()) {
            PopNode curPop = curSelection.getKey();
            // The root population has no parent and is written as the All Events gate above.
            // ExternalPopNode populations are left out too.
            if (curPop.getParentPop() != null && !(curPop instanceof ExternalPopNode)) {
                chosen.add(curPop);
            }
        }
        if (chosen.isEmpty()) {
            TheErrorHandler.addError("No populations were chosen");
            return;
        }
        // Populations already written. For a quad gate, all its quadrants are added at once,
        // because createDivaGateNodes writes the composite and all four quadrants from any one of
        // them.
        Set<PopNode> done = new LinkedHashSet<>();
        Set<String> plots = new LinkedHashSet<>();
        Element plotsNode = new Element("plots");
        for (PopNode curPop : chosen) {
            if (done.contains(curPop)) {
                continue;
            }
            // A gate is shown unless one of its direct children is also chosen. For example, with
            // P1 and its child P2 chosen, P1 is hidden and P2 is visible. Show-all overrides this.
            boolean visible = aModel.getShowAllGates() || !hasChosenChild(curPop, chosen);
            List<Element> gateNodes = FJtoDivaGateMapper.createDivaGateNodes(curPop, paramList, baseParamList,
                    aModel.getCorrectScatterParams(), visible, TheErrorHandler);
            gatesNode.addContent(gateNodes);
            done.add(curPop);
            if (curPop.getGate() != null && curPop.getGate().isQuad()) {
                done.addAll(FJtoDivaGateMapper.getQuadGroup(curPop));
            }
            if (!gateNodes.isEmpty() && curPop.getGate() != null) {
                String x = curPop.getGate().getPrimaryParameterName();
                String y = curPop.getGate().getSecondaryParameterName();
                String parent = FJtoDivaGateMapper.getDivaFullName(curPop.getParentPop());
                // One plot per parent population and parameter pair. Two gates on FITC-A/PE-A
                // under the same parent share one plot, while a gate on FITC-A alone under that
                // parent gets its own histogram.
                if (plots.add(parent + "|" + x + "|" + y)) {
                    Element plot = new Element("plot");
                    // A missing y parameter means a histogram. For 2D plots only a setting of 1
                    // gives density plots, and any other value gives dot plots.
                    plot.setAttribute("type", y == null ? "HISTOGRAM" : PLOT_TYPES_2D[aModel.getPlotType2D() == 1 ? 1 : 0]);
                    plot.setAttribute("population", parent);
                    plot.setAttribute("xparm", x);
                    if (y != null) {
                        plot.setAttribute("yparm", y);
                    }
                    plotsNode.addContent(plot);
                }
            }
        }
        // Any plots already in the gate parent are replaced by the new set.
        gatesParent.removeChildren("plots");
        gatesParent.addContent(plotsNode);

        File outputFolder = new File(aModel.getOutputFolder(), newName);
        File outputFile = new File(outputFolder, newName + ".xml");
        // The folder is made only when it does not exist yet. FileOutputStream then overwrites any
        // file of the same name in it.
        if (!outputFolder.isDirectory() && !outputFolder.mkdirs()) {
            TheErrorHandler.addError("The folder " + outputFolder + " could not be made");
            return;
        }
        try (OutputStream out = new FileOutputStream(outputFile)) {
            new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
        } catch (Exception e) {
            TheErrorHandler.addError("The experiment could not be written to " + outputFile + ": " + e.getMessage());
            return;
        }
        // The count is the size of done, so each quad gate adds all its quadrants, including
        // populations whose gate nodes came back empty.
        TheErrorHandler.addMessage("Exported " + done.size() + " populations to " + outputFile.getAbsolutePath());
    }

    /**
     * Looks only at direct children, not deeper descendants.
     */
    private static boolean hasChosenChild(PopNode aPop, List<PopNode> aChosen) {
        for (AppNode curChild : aPop.getChildren()) {
            if (aChosen.contains(curChild)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the experiment keeps the gates, as the importer reads them: the first acquisition
     * template when the active group is ACQUISITION_TEMPLATES, else the sample's tube.
     */
    private Element getGatesParentNode(Document aDoc, Element aSampleTube) {
        // With no worksheet_config node, or any other active group, the gates go into the sample's
        // tube.
        Element wsConfigNode = XMLHelper.getNodeByXMLPath(aDoc, "/bdfacs/experiment/worksheet_config", TheErrorHandler);
        if (wsConfigNode != null && "ACQUISITION_TEMPLATES".equals(wsConfigNode.getAttributeValue("active_group"))) {
            List<Element> templates = XMLHelper.getNodeListByXMLPath(aDoc, "/bdfacs/experiment/acquisition_worksheets/worksheet_template", TheErrorHandler);
            if (templates.isEmpty()) {
                TheErrorHandler.addError("The Diva experiment has no acquisition template for the gates");
                return null;
            }
            // Only the first template receives the gates when there are several.
            return templates.get(0);
        }
        return aSampleTube;
    }
}
