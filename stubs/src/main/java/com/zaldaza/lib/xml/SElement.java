package com.zaldaza.lib.xml;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the host program FensaZa: the host's XML element, with typed attribute access. Names
 * may carry a prefix ("gating:id"); it is part of the name, no namespace is declared.
 */
public class SElement {

    private String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();
    private String text = "";

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addContent(SElement child) {
        if (child != null) {
            children.add(child);
        }
    }

    public void removeContent(SElement child) {
        children.remove(child);
    }

    public List<SElement> getChildren() {
        return children;
    }

    public List<SElement> getChildren(String childName) {
        List<SElement> result = new ArrayList<>();
        for (SElement c : children) {
            if (c.name.equals(childName)) {
                result.add(c);
            }
        }
        return result;
    }

    public SElement getChild(String childName) {
        for (SElement c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public String getAttributeValue(String key) {
        return attributes.get(key);
    }

    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        String v = attributes.get(key);
        return v == null ? def : v;
    }

    public void setString(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        String v = attributes.get(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setInt(String key, int value) {
        attributes.put(key, Integer.toString(value));
    }

    public void setInt(String key, Integer value) {
        setString(key, value == null ? null : value.toString());
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double def) {
        String v = attributes.get(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setDouble(String key, double value) {
        attributes.put(key, Double.toString(value));
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean def) {
        String v = attributes.get(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public void setBool(String key, boolean value) {
        attributes.put(key, Boolean.toString(value));
    }

    public void setBool(String key, Boolean value) {
        setString(key, value == null ? null : value.toString());
    }

    /** A deep copy. */
    public SElement copy() {
        SElement c = new SElement(name);
        c.attributes.putAll(attributes);
        c.text = text;
        for (SElement child : children) {
            c.children.add(child.copy());
        }
        return c;
    }

    /** The element as XML text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0);
        return sb.toString();
    }

    private void write(StringBuilder sb, int indent) {
        sb.append("  ".repeat(indent)).append('<').append(name);
        attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        sb.append(escape(text));
        if (!children.isEmpty()) {
            sb.append('\n');
            for (SElement c : children) {
                c.write(sb, indent + 1);
            }
            sb.append("  ".repeat(indent));
        }
        sb.append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads XML text written by toString (or any XML) back into elements. */
    public static SElement parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return fromDom(root);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not XML: " + e.getMessage(), e);
        }
    }

    public static SElement read(File file) throws java.io.IOException {
        return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void write(File file) throws java.io.IOException {
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + this).getBytes(StandardCharsets.UTF_8));
    }

    private static SElement fromDom(Element e) {
        SElement s = new SElement(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            s.attributes.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                s.children.add(fromDom((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        s.text = text.toString().trim();
        return s;
    }
}
