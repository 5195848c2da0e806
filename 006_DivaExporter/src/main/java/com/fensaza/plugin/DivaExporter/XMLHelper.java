package com.fensaza.plugin.DivaExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reading of the Diva experiment XML. Paths are absolute element paths such as
 * "/bdfacs/experiment/specimen": the first name must be the root element's, each following name
 * selects the children of that name. Problems go to the error handler; nothing is thrown.
 */
public class XMLHelper {

    /**
     * Returns the parsed document, or null with an error when the file is missing or is not XML.
     */
    public static Document ReadXMLFile(String aFilePath, DivaExporterErrorHandler aErrorHandler) {
        File xmlFile = new File(aFilePath);
        if (!xmlFile.isFile()) {
            aErrorHandler.addError("The Diva experiment file " + aFilePath + " was not found");
            return null;
        }
        try {
            return new SAXBuilder().build(xmlFile);
        } catch (Exception e) {
            aErrorHandler.addError("The Diva experiment file " + aFilePath + " could not be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * Text of the first child of that name, trimmed; null when there is no such child.
     */
    public static String getChildNodeText(Element aParentNode, String aChildName) {
        Element child = aParentNode.getChild(aChildName);
        return child == null ? null : child.getTextTrim();
    }

    /**
     * The first element on the path; null with an error when there is none.
     */
    public static Element getNodeByXMLPath(Document aDoc, String aXMLPath, DivaExporterErrorHandler aErrorHandler) {
        List<Element> nodes = getNodeListByXMLPath(aDoc, aXMLPath, aErrorHandler);
        if (nodes.isEmpty()) {
            aErrorHandler.addError("The Diva experiment has no " + aXMLPath + " node");
            return null;
        }
        return nodes.get(0);
    }

    /**
     * All elements on the path, in document order; an empty list when there are none (or no
     * document, which is an error).
     */
    public static List<Element> getNodeListByXMLPath(Document aDoc, String aXMLPath, DivaExporterErrorHandler aErrorHandler) {
        List<Element> result = new ArrayList<>();
        if (aDoc == null || !aDoc.hasRootElement()) {
            aErrorHandler.addError("No Diva experiment has been read");
            return result;
        }
        String[] names = aXMLPath.replaceFirst("^/", "").split("/");
        if (!aDoc.getRootElement().getName().equals(names[0])) {
            return result;
        }
        result.add(aDoc.getRootElement());
        for (int i = 1; i < names.length; i++) {
            List<Element> next = new ArrayList<>();
            for (Element curNode : result) {
                next.addAll(curNode.getChildren(names[i]));
            }
            result = next;
        }
        return result;
    }
}
