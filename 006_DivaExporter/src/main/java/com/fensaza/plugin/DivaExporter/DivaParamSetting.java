package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * The settings of one Diva parameter, kept in step with its XML node:
 * <pre>
 * &lt;parameter name="FITC-A"&gt;
 *   &lt;label&gt;CD3&lt;/label&gt;
 *   &lt;can_be_compensated&gt;true&lt;/can_be_compensated&gt;
 *   &lt;compensation&gt;&lt;compensation_coefficient&gt;1.0&lt;/compensation_coefficient&gt;...&lt;/compensation&gt;
 *   &lt;scale_type&gt;0&lt;/scale_type&gt;   (0 linear, 1 log, 2 biexponential)
 *   &lt;min&gt;0&lt;/min&gt; &lt;max&gt;262143&lt;/max&gt;
 *   &lt;biexp_scale&gt;-150&lt;/biexp_scale&gt;   (the linear width of the biexponential scale)
 *   &lt;linear_index&gt;7&lt;/linear_index&gt; &lt;log_index&gt;12&lt;/log_index&gt; &lt;final_index&gt;7&lt;/final_index&gt;
 * &lt;/parameter&gt;
 * </pre>
 * The compensation coefficients of a parameter are the shares of the signal of each compensated
 * parameter of its kind (-A or -H, in list order) that its detector sees; its own is 1.
 */
public class DivaParamSetting {

    /** Diva scale type for each FensaZa transform presentation name. */
    public static final Map<String, Integer> fjToDivaScaleTypeMap = new HashMap<>();

    static {
        fjToDivaScaleTypeMap.put("Linear", 0);
        fjToDivaScaleTypeMap.put("Logarithmic", 1);
        fjToDivaScaleTypeMap.put("Biex", 2);
    }

    private static final double DEFAULT_BIEX_WIDTH = 150;

    private String name = "";
    private String label = "";
    private Integer scaleType = 0;
    private double min = Double.NaN;
    private double max = Double.NaN;
    private double biexWidth = DEFAULT_BIEX_WIDTH;
    private boolean compensated;
    private List<Double> compensationCoefficients = new ArrayList<>();
    private int rawIndex;
    private int linearIndex;
    private int logIndex;
    private Element paramXMLNode;

    /** An empty setting (no name, linear), e.g. for the missing y axis of a histogram. */
    public DivaParamSetting() {
        paramXMLNode = new Element("parameter");
        writeNode();
    }

    /** The setting of a FensaZa parameter: its name, stain as label, and its scaling. */
    public DivaParamSetting(GParameter aFJParam) {
        name = aFJParam.getName();
        label = aFJParam.getStain();
        compensated = isFluorescenceParamName(name);
        rawIndex = aFJParam.getParameterIndex() + 1;
        paramXMLNode = new Element("parameter");
        updateScalingFromFJ(aFJParam.getTransform(), new DivaExporterErrorHandler());
    }

    /** The setting read from a Diva parameter node (the node itself is kept and updated). */
    public DivaParamSetting(Element aParamNode, boolean aUseAutoBiexScale) {
        paramXMLNode = aParamNode;
        name = aParamNode.getAttributeValue("name", "");
        label = textOr(aParamNode, "label", "");
        String canBeCompensated = XMLHelper.getChildNodeText(aParamNode, "can_be_compensated");
        compensated = canBeCompensated == null ? isFluorescenceParamName(name) : Boolean.parseBoolean(canBeCompensated);
        Element compNode = aParamNode.getChild("compensation");
        if (compNode != null) {
            for (Element coefficient : compNode.getChildren("compensation_coefficient")) {
                compensationCoefficients.add(parseDouble(coefficient.getTextTrim(), 0));
            }
        }
        scaleType = (int) parseDouble(textOr(aParamNode, "scale_type", "0"), 0);
        min = parseDouble(textOr(aParamNode, "min", ""), Double.NaN);
        max = parseDouble(textOr(aParamNode, "max", ""), Double.NaN);
        biexWidth = aUseAutoBiexScale ? DEFAULT_BIEX_WIDTH
                : Math.abs(parseDouble(textOr(aParamNode, "biexp_scale", ""), DEFAULT_BIEX_WIDTH));
        linearIndex = (int) parseDouble(textOr(aParamNode, "linear_index", "0"), 0);
        logIndex = (int) parseDouble(textOr(aParamNode, "log_index", "0"), 0);
        rawIndex = linearIndex;
    }

    /** Fluorescence parameters (not scatter, not time) are the ones Diva compensates. */
    private static boolean isFluorescenceParamName(String aName) {
        return !(aName.startsWith("FSC") || aName.startsWith("SSC") || aName.startsWith("Time"))
                && (aName.endsWith("-A") || aName.endsWith("-H"));
    }

    private static String textOr(Element aNode, String aChild, String aDefault) {
        String text = XMLHelper.getChildNodeText(aNode, aChild);
        return text == null ? aDefault : text;
    }

    private static double parseDouble(String aText, double aDefault) {
        try {
            return Double.parseDouble(aText.trim());
        } catch (NumberFormatException e) {
            return aDefault;
        }
    }

    /** Writes the fields into the parameter node, replacing the children they own. */
    private void writeNode() {
        paramXMLNode.setAttribute("name", name);
        setChildText("label", label);
        setChildText("can_be_compensated", Boolean.toString(compensated));
        Element compNode = paramXMLNode.getChild("compensation");
        if (compNode == null) {
            compNode = new Element("compensation");
            paramXMLNode.addContent(compNode);
        }
        compNode.removeChildren("compensation_coefficient");
        for (Double coefficient : compensationCoefficients) {
            compNode.addContent(new Element("compensation_coefficient").setText(Double.toString(coefficient)));
        }
        setChildText("scale_type", Integer.toString(scaleType));
        setChildText("min", Double.isNaN(min) ? "" : Double.toString(min));
        setChildText("max", Double.isNaN(max) ? "" : Double.toString(max));
        setChildText("biexp_scale", Double.toString(-biexWidth));
        setChildText("linear_index", Integer.toString(linearIndex));
        setChildText("log_index", Integer.toString(logIndex));
        setChildText("final_index", Integer.toString(scaleType == 1 ? logIndex : linearIndex));
    }

    private void setChildText(String aChild, String aText) {
        Element child = paramXMLNode.getChild(aChild);
        if (child == null) {
            child = new Element(aChild);
            paramXMLNode.addContent(child);
        }
        child.setText(aText);
    }

    /** Takes the scale type, range and biexponential width of a FensaZa transform. */
    public void updateScalingFromFJ(Transform aTransform, DivaExporterErrorHandler aErrMessages) {
        Integer divaScaleType = fjToDivaScaleTypeMap.get(aTransform.getPresentationString());
        if (divaScaleType == null) {
            aErrMessages.addMessage("Warning: the scaling " + aTransform.getPresentationString() + " of " + name
                    + " has no Diva counterpart; it is exported as linear");
            divaScaleType = fjToDivaScaleTypeMap.get("Linear");
        }
        scaleType = divaScaleType;
        min = aTransform.getMin();
        max = aTransform.getMax();
        biexWidth = aTransform.getCofactor();
        writeNode();
    }

    /**
     * Gives the FensaZa parameter this scaling: linear, log or biexponential over the Diva range
     * (the parameter's own range where Diva gives none), the biexponential width Diva's unless it
     * scales automatically.
     */
    public void updateFJScalingFromThis(GParameter aFJParam, boolean aUseAutoBiexScale, DivaExporterErrorHandler aErrMessages) {
        Transform.Type type;
        switch (scaleType) {
            case 0:
                type = Transform.Type.LINEAR;
                break;
            case 1:
                type = Transform.Type.LOG;
                break;
            case 2:
                type = Transform.Type.BIEX;
                break;
            default:
                aErrMessages.addMessage("Warning: the Diva scale type " + scaleType + " of " + name + " is unknown; the scaling is left as it is");
                return;
        }
        double newMin = Double.isNaN(min) ? aFJParam.getTransform().getMin() : min;
        double newMax = Double.isNaN(max) ? aFJParam.getTransform().getMax() : max;
        double width = aUseAutoBiexScale ? DEFAULT_BIEX_WIDTH : biexWidth;
        aFJParam.setTransform(new Transform(type, newMin, newMax, width));
    }

    /**
     * Sets the parameter's own index and its places among the linear and the log parameters; the
     * final index is the log one for log scaling, else the linear one.
     */
    public void setIndexes(int aRawIndex, int aLinearIndex, int aLogIndex) {
        rawIndex = aRawIndex;
        linearIndex = aLinearIndex;
        logIndex = aLogIndex;
        writeNode();
    }

    public int getRawIndex() {
        return rawIndex;
    }

    public int getLogIndex() {
        return logIndex;
    }

    public String getName() {
        return name;
    }

    public Integer getScaleType() {
        return scaleType;
    }

    public void setScaleType(int aScaleType) {
        scaleType = aScaleType;
        writeNode();
    }

    /** Upper end of the Diva scale; NaN when Diva gives none. */
    public double getMax() {
        return max;
    }

    public boolean isCompensatedParamInDiva() {
        return compensated;
    }

    public List<Double> getCompensationCoefficients() {
        return compensationCoefficients;
    }

    public void setCompensationCoefficients(List<Double> aCoefficients) {
        compensationCoefficients = new ArrayList<>(aCoefficients);
        writeNode();
    }

    /** The detector's name: the parameter name without its -A, -H or -W ending. */
    public String getFLName() {
        if (name.endsWith("-A") || name.endsWith("-H") || name.endsWith("-W")) {
            return name.substring(0, name.length() - 2);
        }
        return name;
    }

    public String getLabelStainName() {
        return label;
    }

    public void setLabelStainName(String aLabel) {
        label = aLabel == null ? "" : aLabel;
        writeNode();
    }

    public Element getParamXMLNode() {
        return paramXMLNode;
    }
}
