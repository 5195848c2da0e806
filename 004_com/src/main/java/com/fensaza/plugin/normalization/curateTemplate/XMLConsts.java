/*
 * Holds shared string keys. Each key's value is identical to its field name, so code that writes
 * these keys and code that reads them spell each one the same way. The keys cover a block name, an
 * entry name, a name, a ranBefore flag, and graph settings such as trim, overlay, dark, sizes,
 * legend and jitter options.
 */
package com.fensaza.plugin.normalization.curateTemplate;

public class XMLConsts {
    /**
     * The values are plain text, so changing a string here changes the key itself, while renaming
     * only the field does not.
     */
    public static final String Parameters = "Parameters";
    public static final String P = "P";
    public static final String name = "name";
    public static final String ranBefore = "ranBefore";
    public static final String routFile = "routFile";
    public static final String flipGraph = "flipGraph";
    public static final String trim = "trim";
    public static final String overlay = "overlay";
    public static final String jitter = "jitter";
    public static final String pdf = "pdf";
    public static final String dark = "dark";
    public static final String height = "height";
    public static final String width = "width";
    /**
     * width2 is a key of its own, separate from width.
     */
    public static final String width2 = "width2";
    public static final String legendSize = "legendSize";
    public static final String jitterSize = "jitterSize";
    public static final String maxSampleNameLen = "maxSampleNameLen";
    public static final String legendPos = "legendPos";
    public static final String jitterDodge = "jitterDodge";
    public static final String jitterDisp = "jitterDisp";

}
