package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Ordered list of Diva parameter settings, built either from a FensaZa sample or from Diva
 * parameter XML nodes. List positions matter: nodeParametersMatchList compares by position, and
 * the compensatable-index methods return positions into this list.
 */
public class DivaParamSettingList
{
    List<DivaParamSetting> theList;
    /**
     * Matched by substring and case-sensitively, so any name that merely contains one of these,
     * such as "Comp-FITC-A", is dropped.
     */
    String[] excludeNamesArray = {"Event #", "tSNE", "Comp-", "Hyperfinder"};
    private Boolean useAutoBiexScale = true;

    public DivaParamSettingList(Sample aFJSampleNode, DivaExporterErrorHandler aErrMsgs)
    {
        // Populate the list with data from the current sample.
        this.theList = new ArrayList<DivaParamSetting>();
        DivaParamSetting timeDivaParamInfo = null;
        boolean isFSClog = false;
        boolean isSSClog = false;
        int numParams = 0;
        int numCompParams = 0;
        // Each parameter is cloned, so changing scale type or indexes here does not touch the
        // sample's own parameters.
        for (int idx = 0; idx < aFJSampleNode.getNParms(); idx ++) {
            GParameter curFJParam = aFJSampleNode.getParameter(idx).clone();
            curFJParam.setParameterIndex(aFJSampleNode.getParameter(idx).getParameterIndex()); // keep the original parameter index on the clone
            // This test runs before the exclusion test, so a Time parameter is never excluded. It
            // is held back and added at the end; if several names contain "Time", only the last
            // one survives.
            if (curFJParam.getName().contains("Time")) {
                timeDivaParamInfo = new DivaParamSetting(curFJParam);
            } else if (shouldExcludeParameter(curFJParam.getName())) {
                continue;
            } else {
                DivaParamSetting curDivaParamInfo = new DivaParamSetting(curFJParam);
                // Logarithmic FSC-/SSC- parameters are always exported as linear, with a warning
                // to the user.
                if (
                        (curFJParam.getName().startsWith("FSC-") | curFJParam.getName().startsWith("SSC-")) &&
                                curFJParam.getTransform().getPresentationString().contains("Logarithmic")
                )
                {
                    aErrMsgs.addMessage(
                            "Warning: "+curFJParam.getName()+" is being exported with linear scaling. " +
                            "This will not affect the gating results, although the plot may appear " +
                            "different. You may manually change the scaling back to log in Diva."
                    );
                    curDivaParamInfo.setScaleType(DivaParamSetting.fjToDivaScaleTypeMap.get("Linear").intValue());
                }
                // Counted so the log index range can start after the linear range.
                if (curDivaParamInfo.isCompensatedParamInDiva()) {
                    numCompParams++;
                }
                numParams++;
                this.theList.add(curDivaParamInfo);
            }
        }
        // Now go through the list and set the indexes for each param.
        // For each parameter, two indexes are needed: the Linear
        // index, and the Log index. The Linear indexes follow all the
        // parameters, and the Log indexes follow all the linear indexes.
        int linearIdx = numParams+1;
        int logIdx = numParams+numCompParams+1;
        // paramCntr is 1-based and becomes the parameter's own index; the list position is
        // paramCntr-1.
        for (int paramCntr = 1; paramCntr <= this.theList.size(); paramCntr++) {
            DivaParamSetting curDivaParamInfo = this.theList.get(paramCntr-1);
            curDivaParamInfo.setIndexes(paramCntr, linearIdx, logIdx);
            // Only compensated parameters use up a linear slot.
            if (curDivaParamInfo.isCompensatedParamInDiva()){
                linearIdx ++;
            }
            // Parameters ending in "-W" use no log slot.
            if (!curDivaParamInfo.getName().endsWith("-W")) {
                logIdx ++;
            }
        }
        // Add the time param last.
        if (timeDivaParamInfo != null) {
            // Time is indexed 0,0,0 and added after index assignment, so it uses up no slot.
            timeDivaParamInfo.setIndexes(0, 0, 0);
            this.theList.add(timeDivaParamInfo);
        }
        // Swap the indexes of the -H and -W scatter params.
        DivaParamSetting curDivaParamInfoH = getParamInfoByName("FSC-H");
        DivaParamSetting curDivaParamInfoW = getParamInfoByName("FSC-W");
        correctHandWScatterParams(curDivaParamInfoH, curDivaParamInfoW);
        curDivaParamInfoH = getParamInfoByName("SSC-H");
        curDivaParamInfoW = getParamInfoByName("SSC-W");
        correctHandWScatterParams(curDivaParamInfoH, curDivaParamInfoW);
    }

    public DivaParamSettingList(List<Element> paramInfoNodes, boolean aUseAutoBiexScale)
    {
        // Build the list of DivaParamSetting objects from Diva parameter XML nodes.
        this.useAutoBiexScale = aUseAutoBiexScale;
        this.theList = new ArrayList<DivaParamSetting>();
        for (int paramIdx = 0; paramIdx < paramInfoNodes.size(); paramIdx++) {
            this.theList.add(new DivaParamSetting(paramInfoNodes.get(paramIdx), aUseAutoBiexScale));
        }
    }

    public List<Element> createXMLNodeList()
    {
        // Use this list to create the Diva parameter info node list for this Diva setup file.
        List<Element> result = new ArrayList<>();
        for (DivaParamSetting curParamSetting: this.theList)
        {
            result.add(curParamSetting.getParamXMLNode().clone());
        }
        return result;
    }

    /**
     * Does nothing unless both -H and -W exist. After this, -H carries the -W raw and log indexes,
     * and -W carries the -H ones.
     */
    private void correctHandWScatterParams(DivaParamSetting pInfoH, DivaParamSetting pInfoW)
    {
        if (pInfoH != null & pInfoW != null)
        {
            // Get the raw and log indexes stashed away
            int hRawIdx = pInfoH.getRawIndex();
            int hLogIdx = pInfoH.getLogIndex();
            int wRawIdx = pInfoW.getRawIndex();
            int wLogIdx = pInfoW.getLogIndex();

            // Swap the indexes between the -H and -W params
            pInfoH.setIndexes(wRawIdx, wRawIdx, wLogIdx);
            pInfoW.setIndexes(hRawIdx, hRawIdx, hLogIdx);
            // Put the -H final_index into the XML node
            pInfoH.getParamXMLNode().getChild("log_index").setText(Integer.toString(hLogIdx));
            // Scale type 1 selects log_index as final_index; any other value selects linear_index.
            if (pInfoH.getScaleType().intValue() == 1)
            {
                pInfoH.getParamXMLNode().getChild("final_index")
                        .setText(pInfoH.getParamXMLNode().getChild("log_index").getText());
            } else {
                pInfoH.getParamXMLNode().getChild("final_index")
                        .setText(pInfoH.getParamXMLNode().getChild("linear_index").getText());
            }

            // Now put the -W final_index into the XML node
            pInfoW.getParamXMLNode().getChild("final_index")
                    .setText(pInfoW.getParamXMLNode().getChild("linear_index").getText());
            // Also reset the scale type for the -W param.
            pInfoW.setScaleType(0);
        }
    }

    /**
     * Returns true on the first entry of excludeNamesArray contained in the name.
     */
    private boolean shouldExcludeParameter(String aParamName)
    {
        // check to see if we should ignore/exclude a parameter from the DivaParamSettingList. This
        // occurs for params like Event #, tSNE, Comp- and Hyperfinder params.
        boolean result = false;
        for (String curString: this.excludeNamesArray)
        {
            if (aParamName.contains(curString))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Both sides are normalized before an exact compare. Returns the first matching list position,
     * or -1 when nothing matches.
     */
    public int findMatchingParamInDivaParamSettingList(String aParamName)
    {
        int result = -1;
        String divaParamName = GParameter.normalizeName(aParamName, true, null);
        for (int idx=0; idx < this.theList.size(); idx++) {
            String fjParamName = GParameter.normalizeName(this.theList.get(idx).getName(), true, null);
            if (fjParamName.equals(divaParamName)) {
                result = idx;
                break;
            }
        }
        return result;
    }

    public DivaParamSetting getParamInfoByName(String aParamName)
    {
        int listIdx = findMatchingParamInDivaParamSettingList(aParamName);
        if (listIdx > -1) {
            return this.theList.get(listIdx);
        } else {
            return null;
        }
    }

    /**
     * Returns null both when no parameter matches and when any exception is thrown while reading
     * the gate.
     */
    public DivaParamSetting getParamInfoX(PopNode aCurGatePop)
    {
        try {
            DivaParamSetting xParam = getParamInfoByName(aCurGatePop.getGate().getPrimaryParameterName());
            return xParam;
        } catch (Exception e) {
            return null;
        }
    }

    public DivaParamSetting getParamInfoY(PopNode aCurGatePop)
    {
        // Histograms have no Y parameter, so an empty placeholder is returned instead of null.
        if (FJtoDivaGateMapper.IsHistogram(aCurGatePop)) {
            // return a dummy param info object that will ensure the Diva substitution on the Y
            // axis does not error out.
            DivaParamSetting result = new DivaParamSetting();
            return result;
        } else {
            try {
                DivaParamSetting yParam = getParamInfoByName(aCurGatePop.getGate().getSecondaryParameterName());
                return yParam;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * FensaZa parameters with a null name or no matching entry are skipped. The scatter override
     * runs after updateScalingFromFJ, so log scatter still ends up linear.
     */
    public void syncParameterScalingFromFJ(Sample aFJSampleNode, DivaExporterErrorHandler aErrMessages)
    {
        // Take the parameter scaling for each param from FensaZa, and set
        // the scaling here.
        int numParms = aFJSampleNode.getNParms();
        for (int idx = 0; idx < numParms; idx++) {
            GParameter curFJParam = aFJSampleNode.getParameter(idx);
            if (curFJParam.getName() != null) {
                DivaParamSetting curDivaParamInfo = getParamInfoByName(curFJParam.getName());
                if (curDivaParamInfo != null) {
                    curDivaParamInfo.updateScalingFromFJ(curFJParam.getTransform(), aErrMessages);
                    if (
                            (curFJParam.getName().startsWith("FSC-") | curFJParam.getName().startsWith("SSC-")) &&
                                    curFJParam.getTransform().getPresentationString().contains("Logarithmic")
                    ) {
                        aErrMessages.addMessage(
                                "Warning: "+curFJParam.getName()+" is being exported with linear scaling. " +
                                        "This will not affect the gating results, although the plot may appear " +
                                        "different. You may manually change the scaling back to log in Diva."
                        );
                        curDivaParamInfo.setScaleType(DivaParamSetting.fjToDivaScaleTypeMap.get("Linear").intValue());
                    }
                }
            }
        }
    }

    /**
     * Reverse direction of syncParameterScalingFromFJ; entries with no FensaZa counterpart are left
     * alone.
     */
    public void syncParameterScalingFromDivaToFJ(Sample aFJSampleNode, DivaExporterErrorHandler aErrMessages)
    {
        // Take parameter scaling from Diva and put into FensaZa.
        int numParms = aFJSampleNode.getNParms();
        for (int idx = 0; idx < numParms; idx++) {
            GParameter curFJParam = aFJSampleNode.getParameter(idx);
            if (curFJParam.getName() != null) {
                DivaParamSetting curDivaParamInfo = getParamInfoByName(curFJParam.getName());
                if (curDivaParamInfo != null) {
                    curDivaParamInfo.updateFJScalingFromThis(curFJParam, this.useAutoBiexScale, aErrMessages);
                }
            }
        }
    }

    /**
     * Unlike the name lookups, this compares exact, unnormalized names position by position, so
     * the same names in another order do not match.
     */
    public Boolean nodeParametersMatchList(Element aParentNode)
    {
        // Loop through the parameters in the provided parent node, and compare with
        // the parameters in the theList object. Returns true if the lists match, false otherwise.
        List<Element> paramNodes = aParentNode.getChildren("parameter");
        List<String> paramNames = new ArrayList<>();
        for (Element curNode: paramNodes) {
            paramNames.add(curNode.getAttributeValue("name"));
        }
        if (paramNodes.size() != this.theList.size()) {
            return false;
        }
        for (int i = 0; i < paramNodes.size(); i++) {
            Element curNode = paramNodes.get(i);
            if (!curNode.getAttributeValue("name").equals(this.theList.get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns list positions of "-A" parameters whose names do not start with FSC, SSC or Time.
     */
    public List<Integer> getCompensatableParamIndexesArea()
    {
        List<Integer> result = new ArrayList<>();
        for (int paramCntr=0; paramCntr<this.theList.size();paramCntr ++) {
            String curParamName = this.theList.get(paramCntr).getName();
            if (
                    !(curParamName.startsWith("FSC") | curParamName.startsWith("SSC")) &
                            !curParamName.startsWith("Time")
            ) {
                // Not a scatter or time parameter, so a fluorochrome parameter, which is
                // compensatable.
                if (curParamName.endsWith("-A")) {
                    result.add(paramCntr);
                }
            }
        }
        return result;
    }

    public List<Integer> getCompensatableParamIndexesHeight()
    {
        List<Integer> result = new ArrayList<>();
        for (int paramCntr=0; paramCntr<this.theList.size();paramCntr ++) {
            String curParamName = this.theList.get(paramCntr).getName();
            // Uses contains, not startsWith, so any name holding FSC or SSC anywhere is skipped.
            // Time is not excluded here but is kept only if it ends in "-H".
            if (
                    !curParamName.contains("FSC") & !curParamName.contains("SSC")
            ) {
                // Scatter parameters are not compensatable.
                if (curParamName.endsWith("-H")) {
                    result.add(paramCntr);
                }
            }
        }
        return result;
    }

    /**
     * aIndexes are positions into this list, as returned by the two methods above. A position out
     * of range throws.
     */
    public List<String> getParamNamesListByIndexes(List<Integer> aIndexes)
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < aIndexes.size(); i++) {
            result.add(this.theList.get(aIndexes.get(i)).getName());
        }
        return result;
    }

    /**
     * Entries with an empty, "FSC" or "SSC" FL name are skipped.
     */
    public List<Pair<String, String>> getFLNamesAndLabels()
    {
        // This returns a List of Pair objects representing the distinct FLChannel/StainLabel
        // combinations from the list.
        List<Pair<String, String>> result = new ArrayList<>();
        for (DivaParamSetting curParam: this.theList) {
            if (
                    !curParam.getFLName().equals("") &
                    !curParam.getFLName().equals("FSC") &
                    !curParam.getFLName().equals("SSC")
            ) {
                Pair<String, String> curPair = new Pair(curParam.getFLName(), curParam.getLabelStainName());
                // Duplicates are dropped through List.contains, which relies on Pair.equals.
                if (!result.contains(curPair)) {
                    result.add(curPair);
                }
            }
        }
        return result;
    }
}
